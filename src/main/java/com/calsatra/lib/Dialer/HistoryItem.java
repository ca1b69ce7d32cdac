/*
 * A call-history suggestion with a date, a type and a call count; merging another HistoryItem
 * keeps the later date, sums the counts and picks a type.
 */
package com.calsatra.lib.Dialer;

public class HistoryItem extends SuggestionItem {
	
	private int mRawID=-1;
	private long mDate = 0;
	private int mCount = 1;
	private int mType;
	
	public int getRawId(){
		return mRawID;
	}
	
	public void setDate(long date) {
		this.mDate = date;
	}
	
	public long getDate() {
		return mDate;
	}
	
	public void setType(int type) {
		this.mType = type;
	}
	
	public int getType() {
		return mType;
	}

	public void setCount(int mCount) {
		this.mCount = mCount;
	}

	public int getCount() {
		return mCount;
	}

	@Override
	public void merge(SuggestionItem toBeMerged) {
		super.merge(toBeMerged);
		if(toBeMerged instanceof HistoryItem) {
			HistoryItem item = (HistoryItem)toBeMerged;
			 
			mDate = ((mDate>item.getDate())?mDate:item.getDate());
			// Compares against the already updated mDate: own date 9 against 5 keeps its own type,
			// while 5 against 9, or equal dates, takes the other item's type.
			mType = ((mDate>item.getDate())?mType:item.getType());
			mCount += item.getCount();
		}
	}
}
