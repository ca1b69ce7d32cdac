/*
 * A suggestion entry that carries a raw id fixed at construction.
 */
package com.calsatra.lib.Dialer;

public class ContactsItem extends SuggestionItem {
	private int mRawID;
	
	public ContactsItem(int rawID) {
		super();
		mRawID =  rawID;
	}
	
	public int getRawId(){
		return mRawID;
	}
}
