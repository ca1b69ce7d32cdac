/*
 * Holds a contact's id, name, phone and optional photo, and can fill itself from the contacts
 * provider by looking up a phone number. Only id, name and phone are serialized; the photo is
 * transient and is null after deserialization. getName falls back to the phone when there is no
 * name, and getPhone adds a "+" to all-digit numbers of seven or more digits.
 */
package com.calsatra.lib.Contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ContactDetails implements Serializable {
	private static final long serialVersionUID = 737925773371632634L;
	
	private long userId;
	private String userName;
	private String userPhone;
	/**
	 * Transient, so defaultWriteObject skips it and a deserialized copy has no photo.
	 */
	private transient Bitmap userImage;

	/* Setters */
	public void setId(long id) {
		userId = id;
	}
	
	public void setName(String name) {
		userName = name;
	}
	
	public void setPhone(String phone) {
		userPhone = phone;
	}
	
	public void setImage(Bitmap image) {
		userImage = image;
	}
	
	
	/* Getters */
	public long getId() {
		return userId;
	}
	
	public boolean hasName() {
		// Null and empty both count as no name.
		return (userName != null && userName.length() > 0);
	}
	
	public String getName() {
		// Returns null when both name and phone are null.
		return (!hasName()) ? userPhone : userName;
	}
	
	public String getPhone() {
		if(userPhone == null) return ""; 
		if(!userPhone.matches("[+]?[\\d]+")) return userPhone; // Is text
		// Examples: "12345678" becomes "+12345678"; "123456" (six digits) and "+4412345" come back
		// unchanged; "123-456" fails the digits-only check above and is returned as text.
		return (userPhone.startsWith("+")) ? userPhone : userPhone.length() < 7 ? userPhone : "+" + userPhone;
		
	}
	
	public Bitmap getImage() {
		return userImage;
	}

	/* Constructors */
	public ContactDetails() {
		userId = 0;
		userName = null;
		userPhone = null;
		userImage = null;
	}
	
	public ContactDetails(long id, String name, String phone) {
		userId = id;
		userName = name;
		userPhone = phone;
		userImage = null;
	}
	
	public ContactDetails(long id, String name, String phone, Bitmap image) {
		this(id, name, phone);
		userImage = image;
	}
	
	public ContactDetails(Context context, String phone) {
		// Starts with id 0 and empty name and phone, so a null phone leaves getName and getPhone
		// returning "".
		this(0, "", "");
		
		if(phone != null) {
			userPhone = phone;
			if (phone.length() > 0) {
				ContentResolver cr = context.getContentResolver();
				String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.PhoneLookup.NUMBER };
				
				Cursor cursor = cr.query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
								Uri.encode(phone)), projection, null, null, null);
				
				// No match leaves the empty name and the given phone; a match replaces name, id
				// and phone with the provider's values.
				if (cursor.moveToFirst()) {
					this.userName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
					this.userId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
					this.userPhone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.NUMBER));
					
					InputStream input;
					// Advances through matching rows until one has a photo, reading each row's
					// contact id; userId stays the first match's.
					do {
					    input = ContactsContract.Contacts.openContactPhotoInputStream(
					                context.getContentResolver(), 
					                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					                cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID))));
					    // The cursor advances before the check, so the loop stops once the last
					    // row has been tried.
					    cursor.moveToNext();
					} while (input == null && !cursor.isAfterLast());
					// The decoder closes the stream itself.
					if (input != null)
						this.userImage = ContactCommon.decodeBitmapStream(input);
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * Looks up the current phone and overwrites name and id from the first match, but, unlike the
	 * constructor, leaves the phone as it is. A photo is set only if some matching row has one;
	 * otherwise any existing image is kept.
	 */
	public void resolvePhoto(Context context) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
		
		Cursor cursor = cr.query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(userPhone)), projection, null, null, null);
		
		if (cursor.moveToFirst()) {
			this.userName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
			this.userId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
			
			
			InputStream input;
			do {
			    input = ContactsContract.Contacts.openContactPhotoInputStream(
			                context.getContentResolver(), 
			                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
			                cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID))));
			    cursor.moveToNext();
			} while (input == null && !cursor.isAfterLast());
			if (input != null)
				this.userImage = ContactCommon.decodeBitmapStream(input);
		}
		cursor.close();
	}
	
	public void convertPhone() {
		// Same seven-character rule as getPhone, but without the digits-only check, and it changes
		// the stored value; "1234567" becomes "+1234567".
		if(userPhone != null && !userPhone.startsWith("+") && userPhone.length() > 6) userPhone = "+"+userPhone;
	}
	
	
	//Serialization functions
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default serialization writes id, name and phone; the transient photo is left out.
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}


}
