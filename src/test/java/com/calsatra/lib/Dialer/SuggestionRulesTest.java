/*
 * Runs SuggestionManager under Robolectric against the contacts and call log providers that setUp
 * registers under their platform authorities. load installs a delegate that captures the list and
 * both patterns, then waits until that delegate has fired. gotNames and marked turn the result
 * into strings the asserts can compare. The last test checks that ContactDetails and
 * SuggestionAdapter find a photo by number when the first contact with that number has none.
 */
package com.calsatra.lib.Dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ImageView;

import com.calsatra.lib.R;
import com.calsatra.lib.Contacts.ContactDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.CallLogStandIn;
import standin.ContactsStandIn;

/** What SuggestionManager hands its delegate for a constraint, and the photo lookups by number. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionRulesTest {

	private Application app;
	private ContactsStandIn contacts;
	private CallLogStandIn calls;
	/**
	 * Written only by the delegate; it stays null until the first suggestionsUpdated call, which
	 * is what load waits for.
	 */
	private List<SuggestionItem> got;
	private Pattern names, numbers;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registering under ContactsContract.AUTHORITY routes the manager's content resolver
		// queries to this provider.
		contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		calls = Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
	}

	/** A manager that was asked for constraint before its source loaded. */
	private SuggestionManager load(String constraint) {
		SuggestionManager manager = new SuggestionManager(app);
		manager.setDelegate(new SuggestionManager.Delegate() {
			@Override
			public void suggestionsUpdated(List<SuggestionItem> suggestions, Pattern constraintNamePattern, Pattern constraintNumberPattern) {
				got = suggestions;
				names = constraintNamePattern;
				numbers = constraintNumberPattern;
			}
		});
		manager.refreshForDigiAlphaConstraint(constraint, false);
		manager.loadSource();
		// Only this first update is waited for. Later refreshForDigiAlphaConstraint calls are
		// asserted right away, so the tests expect the delegate to be called before refresh
		// returns once the source is loaded.
		DialerFragmentTest.settle(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return got != null;
			}
		});
		return manager;
	}

	private List<String> gotNames() {
		List<String> list = new ArrayList<String>();
		for (SuggestionItem item : got)
			list.add(item.getItemDisplayNames().get(0));
		return list;
	}

	private static String marked(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		// Returns the text of the first match, or null when the pattern finds nothing.
		return m.find() ? m.group() : null;
	}

	@Test
	public void namesMatchTheKeypadLettersOfEachDigitFromAWordStart() {
		for (String name : new String[] { "Boris Ivanov", "ivan boris", "Aboris", "Borya", "Anna" })
			contacts.addPhone(contacts.addContact(name), "+1 555 01" + name.length(), Phone.TYPE_MOBILE, null);
		// On a phone keypad 2, 6, 7 and 4 cover ABC, MNO, PQRS and GHI, so "2674" matches "Bori"
		// at the start of a word. "ivan boris" matches at its second word. "Aboris" fails because
		// the match would start mid-word, "Borya" fails because y sits on 9, and "Anna" fails at
		// its third letter.
		SuggestionManager manager = load("2674");
		assertEquals("[Boris Ivanov, ivan boris]", gotNames().toString());
		assertEquals("Bori", marked(names, "Boris Ivanov"));

		// The '*' and '#' keys are expected to be ignored for name matching, giving the same two
		// rows.
		manager.refreshForDigiAlphaConstraint("*26#74", false);
		assertEquals("[Boris Ivanov, ivan boris]", gotNames().toString());
		// An empty constraint returns all five rows and clears both patterns.
		manager.refreshForDigiAlphaConstraint("", false);
		assertEquals(5, got.size());
		assertNull(names);
		assertNull(numbers);
	}

	@Test
	public void numbersMatchTheTypedDigitsAcrossSeparatorsAndHistoryComesFirst() {
		contacts.addPhone(contacts.addContact("Eight"), "8 (912) 345-67-89", Phone.TYPE_MOBILE, null);
		contacts.addPhone(contacts.addContact("Other"), "+7 912 345 00 00", Phone.TYPE_MOBILE, null);
		calls.addCall("+7 912 345-67-00", 1000, CallLog.Calls.OUTGOING_TYPE, "Called");
		// "+79123456" matches the 8-prefixed contact and the logged call, but not "+7 912 345 00
		// 00", whose digit after 345 is 0. The call row is listed before the contact.
		load("+79123456");
		assertEquals("[Called, Eight]", gotNames().toString());
		// The marked span crosses brackets, spaces and dashes. It starts at the 8 for the contact,
		// but excludes the '+' of the call's number.
		assertEquals("8 (912) 345-6", marked(numbers, "8 (912) 345-67-89"));
		assertEquals("7 912 345-6", marked(numbers, "+7 912 345-67-00"));
	}

	@Test
	public void photoLookupsTryEachContactWithTheNumber() throws Exception {
		long first = contacts.addContact("No Photo");
		contacts.addPhone(first, "+7 917 555-00-00", Phone.TYPE_MOBILE, null);
		long second = contacts.addContact("With Photo");
		// Both contacts hold the same number in different formats, and only the second gets a
		// photo (a 33×21 PNG). A width of 33 therefore proves the second contact's photo was used.
		contacts.addPhone(second, "+7 (917) 555 00 00", Phone.TYPE_HOME, null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(33, 21, BufferedImage.TYPE_INT_RGB), "png", png);
		contacts.addPhoto(second, png.toByteArray());

		ContactDetails details = new ContactDetails(app, "+79175550000");
		// The id comes from the first contact with the number, while the image comes from the
		// second.
		assertEquals(first, details.getId());
		assertEquals(33, details.getImage().getWidth());
		details = new ContactDetails(first, "", "+79175550000");
		// Even with the first contact's id given, resolvePhoto still reaches the photo through the
		// number.
		details.resolvePhoto(app);
		assertEquals(33, details.getImage().getWidth());

		HistoryItem call = new HistoryItem();
		call.addPhoneNumber(new SuggestionItem.PhoneNumberItem("+79175550000", ""));
		final SuggestionAdapter adapter = new SuggestionAdapter(app, Collections.<SuggestionItem> singletonList(call), null, null, null);
		// The adapter's photo isn't there at once, so getView is polled until the image's bitmap
		// has the 33-pixel width.
		DialerFragmentTest.settle(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				ImageView photo = (ImageView) adapter.getView(0, null, null).findViewById(R.id.dialer_suggestion_image);
				return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 33;
			}
		});
		ImageView photo = (ImageView) adapter.getView(0, null, null).findViewById(R.id.dialer_suggestion_image);
		assertEquals(33, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}
}
