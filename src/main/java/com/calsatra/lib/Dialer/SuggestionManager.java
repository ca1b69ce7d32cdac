package com.calsatra.lib.Dialer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.calsatra.lib.R;
import com.calsatra.lib.Contacts.Contacts;
import com.calsatra.lib.Dialer.SuggestionItem.PhoneNumberItem;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Loads the call log and the phone's contacts in the background and filters them for the
 * characters typed on the pad ("DigiAlpha"): numbers by their digits, names by the keypad letters
 * of each digit. The delegate gets a fresh list on the UI thread, history before contacts.
 */
public class SuggestionManager {

	public interface Delegate {
		void suggestionsUpdated(List<SuggestionItem> suggestions, Pattern constraintNamePattern, Pattern constraintNumberPattern);
	}

	/** Keypad letters of the digits 2..9, in that order. */
	private static final int[] KEY_LETTERS = { R.string.dial_2, R.string.dial_3, R.string.dial_4, R.string.dial_5, R.string.dial_6, R.string.dial_7,
			R.string.dial_8, R.string.dial_9 };

	private final Context mContext;
	private Delegate mDelegate;

	/**
	 * Stays null until the first load ends, and marks that state. mContacts is set together with
	 * it.
	 */
	private List<HistoryItem> mHistory = null;
	private List<ContactsItem> mContacts = null;
	private String mConstraint = "";

	public SuggestionManager(Context context) {
		mContext = context;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Reads the call log and the contacts off the UI thread, then answers the last constraint
	 * again. Until the first load ends no suggestions are handed out.
	 */
	public void loadSource() {
		new AsyncTask<Void, Void, Void>() {
			// Filled off the UI thread and published only in onPostExecute, so the fields are
			// never seen half filled.
			private List<HistoryItem> history = new ArrayList<HistoryItem>();
			private List<ContactsItem> contacts = new ArrayList<ContactsItem>();

			@Override
			protected Void doInBackground(Void... params) {
				readHistory(history);
				readContacts(contacts);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mHistory = history;
				mContacts = contacts;
				// Forced, because the constraint has not changed since it was stored.
				refreshForDigiAlphaConstraint(mConstraint, true);
			}
		}.execute();
	}

	/**
	 * An empty constraint suggests everything. Unless forced, an unchanged constraint is not
	 * answered again.
	 */
	public void refreshForDigiAlphaConstraint(String constraint, boolean force) {
		// The constraint must not be null.
		if (!force && constraint.equals(mConstraint))
			return;
		// Stored before the load check, so a constraint typed before the load ends is the one
		// answered after it.
		mConstraint = constraint;
		if (mHistory == null || mDelegate == null)
			return;

		// A non-empty constraint without digits, such as "*#", gives two null patterns, so nothing
		// matches and the list is empty.
		final Pattern namePattern = constraint.length() > 0 ? namePattern(constraint) : null;
		final Pattern numberPattern = constraint.length() > 0 ? numberPattern(constraint) : null;

		final List<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
		for (SuggestionItem item : mHistory)
			if (constraint.length() == 0 || matches(item, namePattern, numberPattern))
				suggestions.add(item);
		for (SuggestionItem item : mContacts)
			if (constraint.length() == 0 || matches(item, namePattern, numberPattern))
				suggestions.add(item);

		mDelegate.suggestionsUpdated(suggestions, namePattern, numberPattern);
	}

	private static boolean matches(SuggestionItem item, Pattern namePattern, Pattern numberPattern) {
		// Numbers are tried before names. find() lets the digits sit anywhere in the number.
		for (PhoneNumberItem number : item.getItemNumbers())
			if (numberPattern != null && numberPattern.matcher(number.getPhone()).find())
				return true;
		for (String name : item.getItemDisplayNames())
			if (namePattern != null && namePattern.matcher(name).find())
				return true;
		return false;
	}

	/**
	 * The typed digits inside a number, any separators between them, a leading 7 or 8 before 9
	 * alike: "+7912" gives [78]\D*9\D*1\D*2. Null when there is no digit.
	 */
	private static Pattern numberPattern(String constraint) {
		String digits = constraint.replaceAll("\\D", "");
		if (digits.length() == 0)
			return null;
		// 7 and 8 are only swapped when 9 follows: "8912" also gives [78]\D*9\D*1\D*2, while "812"
		// stays 8\D*1\D*2.
		StringBuilder regex = new StringBuilder(digits.matches("^[78]9.*") ? "[78]" : digits.substring(0, 1));
		for (int i = 1; i < digits.length(); i++)
			regex.append("\\D*").append(digits.charAt(i));
		return Pattern.compile(regex.toString());
	}

	/**
	 * T9: each digit stands for itself or one of its keypad letters, matched from the start of a
	 * word, ignoring case: "26" gives [2abc][6mno]. Other characters are left out. Null when there
	 * is no digit.
	 */
	private Pattern namePattern(String constraint) {
		String digits = constraint.replaceAll("\\D", "");
		if (digits.length() == 0)
			return null;
		// A match starts at the start of the name or right after whitespace, never in the middle
		// of a word.
		StringBuilder regex = new StringBuilder("(?:^|(?<=\\s))");
		for (char digit : digits.toCharArray())
			regex.append('[').append(digit).append(digit >= '2' ? mContext.getString(KEY_LETTERS[digit - '2']) : "").append(']');
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/**
	 * One item per number, newest call first: later calls of the same number (compared in the
	 * formatted form) are merged into it, adding to its count.
	 */
	private void readHistory(List<HistoryItem> history) {
		// Keeps the order of first sight, which is newest first because of the DATE DESC sort.
		Map<String, HistoryItem> byNumber = new LinkedHashMap<String, HistoryItem>();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME }, null, null, CallLog.Calls.DATE + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(0);
				String key = new PhoneNumber(number).getFormattedNumber();
				HistoryItem call = new HistoryItem();
				call.setDate(cursor.getLong(1));
				call.setType(cursor.getInt(2));
				call.addDisplayName(cursor.getString(3));
				HistoryItem first = byNumber.get(key);
				if (first == null) {
					// Only the first call adds the number, so an item never holds the same number
					// twice in two spellings.
					call.addPhoneNumber(new PhoneNumberItem(number, ""));
					byNumber.put(key, call);
				} else
					first.merge(call);
			}
		} catch (SecurityException e) {
			// Without READ_CALL_LOG there is no history.
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Calls read before a SecurityException are kept.
		history.addAll(byNumber.values());
	}

	/**
	 * One item per contact, sorted by name, with each of its numbers once and its photo id.
	 */
	private void readContacts(List<ContactsItem> contacts) {
		Map<Long, ContactsItem> byContact = new LinkedHashMap<Long, ContactsItem>();
		// Keyed by contact id and formatted number, so one number under two contacts stays with
		// both, while two spellings within one contact count once.
		Set<String> numbers = new HashSet<String>();
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.PHOTO_ID },
					null, null, Phone.DISPLAY_NAME + " ASC");
			while (cursor != null && cursor.moveToNext()) {
				long contactID = cursor.getLong(0);
				// Rows come sorted by name, and the map keeps first appearance, so the contacts
				// stay in name order.
				ContactsItem contact = byContact.get(contactID);
				if (contact == null) {
					contact = new ContactsItem((int) contactID);
					// Name and photo come from the contact's first row only.
					contact.addDisplayName(cursor.getString(1));
					contact.addPhotoID(cursor.getLong(5));
					byContact.put(contactID, contact);
				}
				String number = cursor.getString(2);
				// A row without a number still creates its contact, so a contact can end up with
				// no numbers.
				if (number != null && numbers.add(contactID + " " + new PhoneNumber(number).getFormattedNumber())) {
					int type = cursor.getInt(3);
					// Only a custom type carries its own label. A custom type with no label falls
					// back to the resolved type name.
					String label = type == Phone.TYPE_CUSTOM ? cursor.getString(4) : null;
					contact.addPhoneNumber(new PhoneNumberItem(number, label != null ? label : Contacts.resolvePhoneType(mContext, type)));
				}
			}
		} catch (SecurityException e) {
			// Without READ_CONTACTS there are no contacts.
		} finally {
			if (cursor != null)
				cursor.close();
		}
		contacts.addAll(byContact.values());
	}
}
