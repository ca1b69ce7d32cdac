/*
 * Turns a contact into one phone number and phone types into display text. resolvePhoneType maps a
 * Phone.TYPE code to a string resource or to its text. processContactPickerResponse takes the
 * contact id from a picker result and hands it to processContactID, which loads that contact's
 * numbers and reports them to a ContactReceiver. It reports directly when there are zero or one
 * distinct numbers, and through a single-choice dialog when there are more.
 */
package com.calsatra.lib.Contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.calsatra.lib.R;

import java.util.HashMap;
import java.util.Map;

public class Contacts {
	protected static final String TAG = "CalsatraContactsHelper";
	
	/**
	 * Returns a string resource id; TYPE_OTHER, TYPE_CUSTOM and any unlisted code all map to the
	 * generic "other" text.
	 */
	public static int resolvePhoneType(int type){
		int retval;
		switch(type){
			case Phone.TYPE_WORK : retval = R.string.contacts_type_work; break;
			case Phone.TYPE_HOME : retval = R.string.contacts_type_home; break;
			case Phone.TYPE_MOBILE : retval = R.string.contacts_type_mobile; break;
			case Phone.TYPE_FAX_WORK: retval = R.string.contacts_type_fax_work; break;
			case Phone.TYPE_FAX_HOME : retval = R.string.contacts_type_fax_home; break;
			case Phone.TYPE_PAGER : retval = R.string.contacts_type_pager; break;
			case Phone.TYPE_ASSISTANT : retval = R.string.contacts_type_assistant; break;
			case Phone.TYPE_MMS : retval = R.string.contacts_type_mms; break;
			case Phone.TYPE_CALLBACK : retval = R.string.contacts_type_callback; break;
			case Phone.TYPE_CAR : retval = R.string.contacts_type_car; break;
			case Phone.TYPE_COMPANY_MAIN : retval = R.string.contacts_type_company_main; break;
			case Phone.TYPE_ISDN :  retval = R.string.contacts_type_isdn; break;
			case Phone.TYPE_MAIN :  retval = R.string.contacts_type_main; break;
			case Phone.TYPE_OTHER_FAX :  retval = R.string.contacts_type_other_fax; break;
			case Phone.TYPE_RADIO :  retval = R.string.contacts_type_radio; break;
			case Phone.TYPE_TELEX :  retval = R.string.contacts_type_telex; break;
			case Phone.TYPE_TTY_TDD :  retval = R.string.contacts_type_tty; break;
			case Phone.TYPE_WORK_MOBILE :  retval = R.string.contacts_type_work_mobile; break;
			case Phone.TYPE_WORK_PAGER :  retval = R.string.contacts_type_work_pager; break;
			case Phone.TYPE_OTHER: 
			case Phone.TYPE_CUSTOM:
			default : retval = R.string.contacts_type_other; break;
		}
		return retval;
	}
	/**
	 * Same lookup, returning the localized text; null only if the resolved id is 0.
	 */
	public static String resolvePhoneType(Context ctx, int type){
		String retval = null;
		int resolved = resolvePhoneType(type);
		if(resolved != 0){
			retval = ctx.getString(resolved);
		}
		return retval;
	}

	/**
	 * Callback for processContactID. With several numbers, onPhoneSelected is called only after
	 * the user taps one in the dialog, so it is not called if the dialog is closed another way.
	 */
	public interface ContactReceiver {
		void onPhoneSelected(String num);
		void onNoPhones();
	}
	
	public static void processContactPickerResponse(Context ctx, Intent data, ContactReceiver receiver) {
		Uri result = data.getData();
		// The last path segment of the returned contact URI is used as its CONTACT_ID.
		String id = result.getLastPathSegment();
		processContactID(ctx, id, receiver);
	}
	
	public static void processContactID(Context ctx, String id, ContactReceiver receiver) {
		// Keyed by number, so the same number stored twice collapses to one entry, and the later
		// row's label wins.
		Map<String, ContactHolder> numbersWithLabels = new HashMap<String, ContactHolder>();
		Cursor phones = null;
		try {
			phones = ctx.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL }, Phone.CONTACT_ID
							+ "=?", new String[] { id }, null);
			while (phones.moveToNext()) {
				String number = phones.getString(phones.getColumnIndexOrThrow(Phone.NUMBER));
				int type = phones.getInt(phones.getColumnIndexOrThrow(Phone.TYPE));
				String label = null;
				// Only custom types carry their own label; a missing label falls back to the
				// type's resource text.
				if (type == Phone.TYPE_CUSTOM)
					label = phones.getString(phones.getColumnIndexOrThrow(Phone.LABEL));
				if (label == null)
					label = resolvePhoneType(ctx, type);
				ContactHolder holder = new ContactHolder();
				holder.phone = number;
				holder.label = label;
				numbersWithLabels.put(number, holder);
			}
		} catch (Exception e) {
			Log.e(TAG, "phone: error retreiving contact data");
		} finally {
			if (phones != null)
				phones.close();
		}
		int size = numbersWithLabels.size();
		if (size == 0) {
			receiver.onNoPhones();
		} else if (size == 1) {
			String number = null;
			// The map holds exactly one key here, so the loop only extracts it.
			for (String str : numbersWithLabels.keySet()) {
				number = str;
			}
			receiver.onPhoneSelected(number);
		} else {
			// HashMap order is not defined, so the dialog may list the numbers in a different
			// order than the provider returned them.
			final ContactHolder[] contactsWithLabels = numbersWithLabels.values().toArray(new ContactHolder[0]);
			// ArrayAdapter shows each holder through its toString, so a row reads as the number
			// followed by its type text in parentheses.
			ArrayAdapter<ContactHolder> adapter = new ArrayAdapter<ContactHolder>(ctx, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, contactsWithLabels);
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					receiver.onPhoneSelected(contactsWithLabels[which].phone);
					dialog.dismiss();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setSingleChoiceItems(adapter, -1, onClick).create().show();
		}
	}
	
	private static class ContactHolder {
		String phone;
		String label;
		@Override
		public String toString() {
			return phone  + " (" + label + ")";
		}
	}
}
