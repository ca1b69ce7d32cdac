/*
 * Stand-in (test only) for the phone's contacts provider (authority com.android.contacts), which
 * Robolectric does not have. A test registers it with
 *   ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
 * and fills it with addContact / addPhone / addPhoto. It answers only the queries the library makes:
 *   data/phones                 (Phone.CONTENT_URI) one row per phone number, joined with its contact
 *   data/phones/filter/<text>   (Phone.CONTENT_FILTER_URI) those whose name has a word starting with
 *                               the text, or whose number's digits start with the text's digits
 *   phone_lookup/<number>       (PhoneLookup.CONTENT_FILTER_URI) contacts holding a number equal to
 *                               <number> by PhoneNumberUtils.compare, one row per matching number
 *   data/<id>                   (Data.CONTENT_URI/id) one data row, e.g. a photo's Photo.PHOTO blob
 *   contacts/<id>/photo         (Contacts.openContactPhotoInputStream) the contact's photo row
 * with projection, selection and sort order handled by InMemoryTable.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsStandIn extends ContentProvider {

	private static final int PHONES = 1, PHONES_FILTER = 2, PHONE_LOOKUP = 3, DATA_ID = 4, CONTACT_PHOTO = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}

	private static final String[] PHONE_COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.DISPLAY_NAME,
			Phone.PHOTO_ID, Phone.IN_VISIBLE_GROUP, "times_contacted" };
	private static final String[] LOOKUP_COLUMNS = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
			ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.PHOTO_ID };
	private static final String[] DATA_COLUMNS = { ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
			ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, Photo.PHOTO };

	private final Map<Long, Map<String, Object>> mContacts = new HashMap<Long, Map<String, Object>>();
	private final List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private long mNextContactID = 1, mNextDataID = 1;

	/** Adds a contact in the visible group and returns its contact id. */
	public synchronized long addContact(String displayName) {
		Map<String, Object> contact = new HashMap<String, Object>();
		contact.put(Phone.DISPLAY_NAME, displayName);
		contact.put(Phone.PHOTO_ID, null);
		contact.put(Phone.IN_VISIBLE_GROUP, 1);
		contact.put("times_contacted", 0);
		mContacts.put(mNextContactID, contact);
		return mNextContactID++;
	}

	/** Adds a phone number (Phone.TYPE_*, label for TYPE_CUSTOM) and returns its data id. */
	public synchronized long addPhone(long contactID, String number, int type, String label) {
		Map<String, Object> row = dataRow(contactID, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, number);
		row.put(Phone.TYPE, type);
		row.put(Phone.LABEL, label);
		return (Long) row.get(Phone._ID);
	}

	/** Adds a photo (image bytes) that becomes the contact's photo; returns its data id. */
	public synchronized long addPhoto(long contactID, byte[] image) {
		Map<String, Object> row = dataRow(contactID, Photo.CONTENT_ITEM_TYPE);
		row.put(Photo.PHOTO, image);
		mContacts.get(contactID).put(Phone.PHOTO_ID, row.get(Photo._ID));
		return (Long) row.get(Photo._ID);
	}

	private Map<String, Object> dataRow(long contactID, String mimeType) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (String column : DATA_COLUMNS)
			row.put(column, null);
		row.put(ContactsContract.Data._ID, mNextDataID++);
		row.put(ContactsContract.Data.CONTACT_ID, contactID);
		row.put(ContactsContract.Data.MIMETYPE, mimeType);
		mData.add(row);
		return row;
	}

	/** Phone rows joined with their contact's columns. */
	private List<Map<String, Object>> phoneRows() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> data : mData)
			if (Phone.CONTENT_ITEM_TYPE.equals(data.get(Phone.MIMETYPE))) {
				Map<String, Object> row = new HashMap<String, Object>(mContacts.get(data.get(Phone.CONTACT_ID)));
				row.putAll(data);
				row.remove(Photo.PHOTO);
				rows.add(row);
			}
		return rows;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		switch (MATCHER.match(uri)) {
		case PHONES:
			return InMemoryTable.query(phoneRows(), PHONE_COLUMNS, projection, selection, selectionArgs, sortOrder);
		case PHONES_FILTER: {
			String text = uri.getLastPathSegment(), digits = text.replaceAll("\\D", "");
			for (Map<String, Object> row : phoneRows()) {
				String name = String.valueOf(row.get(Phone.DISPLAY_NAME)), number = String.valueOf(row.get(Phone.NUMBER));
				if (InMemoryTable.like(name, text + "%") || InMemoryTable.like(name, "% " + text + "%")
						|| (digits.length() > 0 && number.replaceAll("\\D", "").startsWith(digits)))
					rows.add(row);
			}
			return InMemoryTable.query(rows, PHONE_COLUMNS, projection, selection, selectionArgs, sortOrder);
		}
		case PHONE_LOOKUP:
			for (Map<String, Object> phone : phoneRows())
				if (PhoneNumberUtils.compare((String) phone.get(Phone.NUMBER), uri.getLastPathSegment())) {
					Map<String, Object> row = new HashMap<String, Object>(phone);
					row.put(ContactsContract.PhoneLookup._ID, phone.get(Phone.CONTACT_ID));
					row.put(ContactsContract.PhoneLookup.NUMBER, phone.get(Phone.NUMBER));
					row.put(ContactsContract.PhoneLookup.TYPE, phone.get(Phone.TYPE));
					row.put(ContactsContract.PhoneLookup.LABEL, phone.get(Phone.LABEL));
					rows.add(row);
				}
			return InMemoryTable.query(rows, LOOKUP_COLUMNS, projection, selection, selectionArgs, sortOrder);
		case DATA_ID:
			for (Map<String, Object> data : mData)
				if (data.get(ContactsContract.Data._ID).equals(ContentUris.parseId(uri)))
					rows.add(data);
			return InMemoryTable.query(rows, DATA_COLUMNS, projection, selection, selectionArgs, sortOrder);
		case CONTACT_PHOTO: {
			Map<String, Object> contact = mContacts.get(Long.parseLong(uri.getPathSegments().get(1)));
			for (Map<String, Object> data : mData)
				if (contact != null && data.get(ContactsContract.Data._ID).equals(contact.get(Phone.PHOTO_ID)))
					rows.add(data);
			return InMemoryTable.query(rows, DATA_COLUMNS, projection, selection, selectionArgs, sortOrder);
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri gives null here, where the real contacts provider gives the MIME type of what
		// the Uri names, such as Phone.CONTENT_TYPE for data/phones.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The real provider takes inserts of raw contacts and data rows; this one refuses every
		// insert.
		throw new UnsupportedOperationException("stand-in: use addContact/addPhone/addPhoto");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes are refused here, though the real provider carries them out.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates are refused here, though the real provider carries them out.
		throw new UnsupportedOperationException();
	}
}
