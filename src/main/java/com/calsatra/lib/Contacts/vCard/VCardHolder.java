/*
 * Holds one parsed vCard's fields for display and import. It also provides helpers that turn a
 * phone's vCard TYPE set into a contacts phone type and a localized label. VCardHelper fills the
 * fields; ContactImportDialog reads them.
 */
package com.calsatra.lib.Contacts.vCard;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.calsatra.lib.R;

import java.util.Set;

public class VCardHolder {
	protected static final String TAG = VCardHolder.class.getSimpleName();
	public String name, company, title, phone, phoneSec, phoneTer, email, emailSec, emailTer, url;
	public Set<String> phoneType, phoneSecType, phoneTerType;

	/**
	 * Resets every field, including the phone type sets, so the same holder can be refilled for
	 * another card.
	 */
	public void clear(){
		name = null;
		company = null;
		title = null;
		phone = null;
		phoneType = null;
		phoneSec = null;
		phoneSecType = null;
		phoneTer = null;
		phoneTerType = null;
		email = null;
		emailSec = null;
		emailTer = null;
		url = null;
	}

	/**
	 * Home, mobile and work get a localized label; every other type gives "".
	 */
	public String getPhoneTypeStr(Context context, int no){
		String typeName;
		switch(getPhoneTypeInt(no)){
		case Phone.TYPE_HOME:
			typeName = context.getString(R.string.contacts_type_home);
			break;
		case Phone.TYPE_MOBILE:
			typeName = context.getString(R.string.contacts_type_mobile);
			break;
		case Phone.TYPE_WORK:
			typeName = context.getString(R.string.contacts_type_work);
			break;
		default:
			typeName = "";
			break;
		}
		return typeName;
	}

	/**
	 * no 0, 1 or 2 selects the primary, secondary or tertiary phone; any other index or a null set
	 * gives TYPE_CUSTOM. Entries are checked in the set's iteration order, and the first one
	 * containing cell, home or work in all-lowercase or all-uppercase decides the result. So
	 * "X-CELL" gives mobile, "Cell" matches nothing, and the result for {"HOME","CELL"} depends on
	 * that order.
	 */
	public int getPhoneTypeInt(int no){
		Set<String> types = null;
		switch(no){
		case 0:
			types = phoneType;
			break;
		case 1:
			types = phoneSecType;
			break;
		case 2:
			types = phoneTerType;
			break;
		}
		if(types != null){
			for (String type : types) {
				if(type.contains("cell") || type.contains("CELL")){
					return Phone.TYPE_MOBILE;
				}else if(type.contains("home") || type.contains("HOME")){
					return Phone.TYPE_HOME;
				}else if(type.contains("work") || type.contains("WORK")){
					return Phone.TYPE_WORK;
				}
			}
		}
		return Phone.TYPE_CUSTOM;
	}
}
