/*
 * Binds phone rows from a cursor carrying CONTACT_ID, DISPLAY_NAME, NUMBER, TYPE and LABEL to list
 * entries, and turns a row into a ContactDetails through getItem. In single-choice mode,
 * consecutive rows of the same contact are grouped: isNewContact compares each row with the
 * previous one, and only the first row of a group shows the name and photo. Multi-choice mode uses
 * a checkable layout and shows every row in full.
 */
package com.calsatra.lib.Contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

import java.io.InputStream;

public class ContactsAdapter extends CursorAdapter {

	private boolean m_multiChoice;
	
	public ContactsAdapter(Context context, Cursor c, boolean multiChoice) {
		this(context, c, true, multiChoice);
	}

	public ContactsAdapter(Context context, Cursor c, boolean autoRequery, boolean multiChoice) {
		super(context, c, autoRequery);
		m_multiChoice = multiChoice;
	}

	@Override
	public Object getItem(int pos) {
		// Moves the shared cursor to pos under its lock, then copies the id, name and number into
		// a new ContactDetails.
		synchronized (getCursor()) {
			getCursor().moveToPosition(pos);
			long user_id = getCursor().getLong(getCursor().getColumnIndexOrThrow(Phone.CONTACT_ID));
			String user_name = getCursor().getString(getCursor().getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			String user_phone = getCursor().getString(getCursor().getColumnIndexOrThrow(Phone.NUMBER));
			return new ContactDetails(user_id, user_name, user_phone);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not provider row ids.
		return position;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView user_name = (TextView) view.findViewById(R.id.contact_name_view);
		TextView user_phone = (TextView) view.findViewById(R.id.contact_phone_view);
		TextView user_phone_type = (TextView) view.findViewById(R.id.contact_phone_type);
		ImageView m_user_image = (ImageView) view.findViewById(R.id.contact_image_view);
		user_name.setText(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
		user_phone.setText(cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)));
		int type = cursor.getInt(cursor.getColumnIndexOrThrow(Phone.TYPE));
		String label = null;
		if(type == Phone.TYPE_CUSTOM)
			try{
				label = cursor.getString(cursor.getColumnIndexOrThrow(Phone.LABEL));
			} catch (Exception e){};
		if (label == null)
			label = Contacts.resolvePhoneType(context, type);
		user_phone_type.setText(label);
		// A repeated contact in single-choice mode shows only its number, with the phone delimiter
		// in place of the contact one.
		if (!isNewContact(cursor.getPosition()) && !m_multiChoice) {
			m_user_image.setVisibility(View.GONE);
			user_name.setVisibility(View.GONE);
			view.findViewById(R.id.delim_contact).setVisibility(View.GONE);
			view.findViewById(R.id.delim_phone).setVisibility(View.VISIBLE);
		} else {
			m_user_image.setVisibility(View.VISIBLE);
			user_name.setVisibility(View.VISIBLE);
			// The first row needs no delimiter above it.
			view.findViewById(R.id.delim_contact).setVisibility(cursor.isFirst() ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.delim_phone).setVisibility(View.INVISIBLE);
		}

		// Column 1 is read as the contact id, which holds only for projections that put CONTACT_ID
		// second, as the picker's does.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(1)));
		if (input != null) {
			m_user_image.setImageBitmap(ContactCommon.decodeBitmapStream(input));
		} else {
			m_user_image.setImageResource(R.drawable.icon_def_user);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return m_multiChoice ? inflater.inflate(R.layout.contact_list_entry_checkable_2, parent, false)
				: inflater.inflate(R.layout.contact_list_entry, parent, false);
	}

	/**
	 * CursorAdapter has already moved the cursor to the bound row, so isFirst checks that row.
	 * Otherwise this row's CONTACT_ID is compared with the previous row's, and the cursor is moved
	 * back. For example, if rows 3 and 4 both have id 17, row 4 is not new.
	 */
	private boolean isNewContact(int position) {
		boolean res = true;
		Cursor c = getCursor();
		if (!c.isFirst()) {
			c.moveToPosition(position);
			long cid = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
			c.moveToPrevious();
			long pid = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
			c.moveToNext();
			if (cid == pid)
				res = false;
		}
		return res;
	}
}
