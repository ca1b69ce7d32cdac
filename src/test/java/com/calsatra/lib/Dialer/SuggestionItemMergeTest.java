/*
 * Plain JVM tests of how HistoryItem and ContactsItem merge a second row into themselves, and how
 * PhoneNumberItem equality decides which numbers collapse. The helper call builds a one-number
 * history row. Each test then merges rows and checks the resulting date, type, count, names,
 * numbers and photo ids.
 */
package com.calsatra.lib.Dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;

import com.calsatra.lib.Dialer.SuggestionItem.PhoneNumberItem;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** The merge rules of suggestion rows (plain JVM: these classes use no Android). */
public class SuggestionItemMergeTest {

	/**
	 * Builds a history row with a single number under an empty label; name may be null, and the
	 * later tests pass null where names don't matter.
	 */
	private static HistoryItem call(String number, long date, int type, String name) {
		HistoryItem item = new HistoryItem();
		item.addPhoneNumber(new PhoneNumberItem(number, ""));
		item.addDisplayName(name);
		item.setDate(date);
		item.setType(type);
		return item;
	}

	@Test
	public void historyMergeAddsCountsAndKeepsTheNewestCall() {
		HistoryItem older = call("+79001234567", 1000, CallLog.Calls.INCOMING_TYPE, "Anna");
		// Merging the later call into the earlier one: date and type follow the newer call (3000
		// beats 1000), counts add (1 + 1 = 2), both names are kept, and the two loosely equal
		// numbers collapse to one.
		older.merge(call("+79001234567", 3000, CallLog.Calls.MISSED_TYPE, "Anya"));
		assertEquals(3000, older.getDate());
		assertEquals(CallLog.Calls.MISSED_TYPE, older.getType());
		assertEquals(2, older.getCount());
		List<String> names = older.getItemDisplayNames();
		// The order of names after a merge isn't asserted, so they are sorted before the string
		// comparison.
		Collections.sort(names);
		assertEquals("[Anna, Anya]", names.toString());
		assertEquals(1, older.getItemNumbers().size());

		HistoryItem newer = call("+79001234567", 5000, CallLog.Calls.OUTGOING_TYPE, null);
		// The receiver is now the newer row with count 3; absorbing the older row (count 2) gives
		// 3 + 2 = 5 while keeping its own date 5000 and type.
		newer.setCount(3);
		newer.merge(older);
		assertEquals(5000, newer.getDate());
		assertEquals(CallLog.Calls.OUTGOING_TYPE, newer.getType());
		assertEquals(5, newer.getCount());

		HistoryItem tie = call("+79001234567", 5000, CallLog.Calls.INCOMING_TYPE, null);
		// With equal dates (5000 and 5000) the merged-in row's type wins, so MISSED replaces
		// INCOMING.
		tie.merge(call("+79001234567", 5000, CallLog.Calls.MISSED_TYPE, null));
		assertEquals(CallLog.Calls.MISSED_TYPE, tie.getType());
	}

	@Test
	public void suggestionMergeJoinsNamesNumbersAndPhotos() {
		ContactsItem contact = new ContactsItem(7);
		contact.addDisplayName("Boris");
		contact.addPhoneNumber(new PhoneNumberItem("+7 912 300-00-00", "Mobile"));
		contact.addPhotoID(11);
		// The -1 photo id, the null name and the number with null text are expected to be dropped.
		// The same number under another label counts once. That leaves 1 name, 2 numbers and
		// photos 11 and 12.
		contact.addPhotoID(-1);
		contact.addDisplayName(null);
		contact.addPhoneNumber(new PhoneNumberItem(null, "Home"));
		ContactsItem other = new ContactsItem(8);
		other.addDisplayName("Boris");
		other.addPhoneNumber(new PhoneNumberItem("+7 912 300-00-00", "Work"));
		other.addPhoneNumber(new PhoneNumberItem("+7 912 400-00-00", "Home"));
		other.addPhotoID(12);
		contact.merge(other);
		assertEquals(1, contact.getItemDisplayNames().size());
		assertEquals(2, contact.getItemNumbers().size());
		List<Long> photos = contact.getItemPhotoIDs();
		Collections.sort(photos);
		assertEquals("[11, 12]", photos.toString());
	}

	@Test
	public void numbersMatchLooselyAcrossPlusSevenAndEight() {
		PhoneNumberItem plus = new PhoneNumberItem("+79001234567", "");
		// A leading "+7", a bare "7" and a leading "8" are treated as the same number. A different
		// last digit doesn't match, and neither does the same digits written with spaces.
		assertTrue(plus.equals(new PhoneNumberItem("79001234567", "")));
		assertTrue(plus.equals(new PhoneNumberItem("89001234567", "")));
		assertFalse(plus.equals(new PhoneNumberItem("+79001234568", "")));
		assertFalse(plus.equals(new PhoneNumberItem("+7 900 123 45 67", "")));
		// Loosely equal numbers share a hash, so merging keeps one of them.
		HistoryItem merged = call("+79001234567", 1000, CallLog.Calls.INCOMING_TYPE, null);
		merged.merge(call("89001234567", 2000, CallLog.Calls.INCOMING_TYPE, null));
		assertEquals(1, merged.getItemNumbers().size());
	}
}
