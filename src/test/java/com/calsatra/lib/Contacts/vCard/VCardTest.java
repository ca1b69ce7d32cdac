/*
 * Checks the vCard helpers under Robolectric. A card string is parsed into a VCardHolder kept as
 * the button's tag, and the button shows a "vCard: name" label. Clicking the button opens a
 * ContactImportDialog, and its import button starts a contacts insert intent. Two sample cards
 * cover version 2.1 and 3.0 syntax. Other tests cover the plain-text and link forms, a card cut
 * off before its END line, and how phone type sets map to contact phone types.
 */
package com.calsatra.lib.Contacts.vCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calsatra.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class VCardTest {

	/** vCard 2.1 as phones send it: bare types, quoted-printable UTF-8 with a soft line break, CRLF. */
	static final String V21 = "BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=D0=98=D0=B2=D0=B0=D0=BD;;;\r\n"
			+ "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=D0=98=D0=B2=D0=B0=D0=BD =D0=9F=D0=B5=\r\n=D1=82=D1=80=D0=BE=D0=B2\r\n"
			+ "TEL;CELL;VOICE:+79001234567\r\nTEL;HOME:+74951234567\r\nEMAIL;INTERNET:ivan@example.org\r\nEND:VCARD\r\n";
	/** vCard 3.0: TYPE lists, groups, escapes, folded lines, LF only. */
	static final String V30 = "BEGIN:VCARD\nVERSION:3.0\nFN:Jane Doe\\, PhD\nORG:Acme\\, Inc.;Sales;\nTITLE:Head of\n  sales\n"
			+ "item1.TEL;TYPE=WORK,VOICE:+15550100\nTEL;type=\"cell,voice\":+15550101\nTEL;TYPE=pref:+15550102\nTEL:+15550103\n"
			+ "EMAIL;TYPE=INTERNET:jane@example.org\nEMAIL:j2@example.org\nEND:VCARD\n";

	/**
	 * A fresh activity and fresh views are made in setUp for each test, so one test never sees
	 * another's state.
	 */
	private Activity activity;
	/**
	 * button receives the parsed card as its tag, and error is the view shown instead when the
	 * text is not a card.
	 */
	private TextView button, error;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so it can show the dialogs
		// that the clicks open.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		button = new TextView(activity);
		error = new TextView(activity);
	}

	@Test
	public void vCardButtonOpensTheImportDialogThatInsertsTheCheckedFields() {
		// On a card, vCardToButton returns true, shows button and hides error.
		assertTrue(VCardHelper.vCardToButton(activity, V21, button, error));
		assertEquals("vCard: Иван Петров", button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, error.getVisibility());

		// ShadowDialog.getLatestDialog returns the dialog that the helper's click listener showed.
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ContactImportDialog);
		// The first TEL line, typed CELL and VOICE, becomes the main phone and is labelled with
		// the mobile type string.
		assertEquals("+79001234567", ((TextView) dialog.findViewById(R.id.importContactPhoneView)).getText().toString());
		assertEquals(activity.getString(R.string.contacts_type_mobile), ((TextView) dialog.findViewById(R.id.importContactPhoneTypeView)).getText().toString());
		// The card has no ORG line and only two TEL lines, so the company row and the third phone
		// row stay hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.importContactCompanyLayout).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.importContactPhoneTerLayout).getVisibility());
		((CheckBox) dialog.findViewById(R.id.importContactEmailCheckBox)).setChecked(false);
		// The email box is unchecked before import, so EMAIL must be left out while the name and
		// both phones still go in.
		dialog.findViewById(R.id.importContactImportButton).performClick();

		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("Иван Петров", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+79001234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
		// The default 0 matches no phone type constant, so a missing extra makes this assertion
		// fail.
		assertEquals(Phone.TYPE_HOME, insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, 0));
		assertFalse(insert.hasExtra(ContactsContract.Intents.Insert.EMAIL));
		// Importing is expected to dismiss the dialog as well.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void vCardLinkSimpleTextAndSimpleString() {
		// vCardToLink gives the same label as the button, with exactly one UnderlineSpan over it.
		assertTrue(VCardHelper.vCardToLink(activity, V30, button, error));
		// The escaped comma in FN is unescaped in the label.
		assertEquals("vCard: Jane Doe, PhD", button.getText().toString());
		assertEquals(1, ((Spanned) button.getText()).getSpans(0, button.length(), UnderlineSpan.class).length);
		button.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ContactImportDialog);

		// vCardToSimpleText returns whether the text was a card. It uses the last colour for a
		// card and the earlier one for anything else.
		assertTrue(VCardHelper.vCardToSimpleText(V30, error, Color.BLACK, Color.BLUE));
		assertEquals("vCard: Jane Doe, PhD", error.getText().toString());
		assertEquals(Color.BLUE, error.getCurrentTextColor());
		assertFalse(VCardHelper.vCardToSimpleText("hello", error, Color.BLACK, Color.BLUE));
		assertEquals(Color.BLACK, error.getCurrentTextColor());

		assertEquals("vCard: Иван Петров", VCardHelper.vCardToSimpleString(V21));
		// vCardToSimpleString returns text that is not a card unchanged.
		assertEquals("hello", VCardHelper.vCardToSimpleString("hello"));
		// A failed link hides the button and shows the error view.
		assertFalse(VCardHelper.vCardToLink(activity, "hello", button, error));
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, error.getVisibility());
	}

	@Test
	public void cardsOfVersions21And30AreRead() {
		// In the 2.1 card, bare parameters such as CELL and VOICE form the type set and TEL;HOME
		// is the second phone. With only two phones, phoneTer stays null.
		VCardHelper.vCardToButton(activity, V21, button, error);
		VCardHolder card = (VCardHolder) button.getTag();
		assertEquals(new HashSet<String>(Arrays.asList("CELL", "VOICE")), card.phoneType);
		assertEquals("+74951234567", card.phoneSec);
		assertEquals("ivan@example.org", card.email);
		assertNull(card.phoneTer);

		// The same button reads another card into the same holder, keeping nothing of the first.
		VCardHelper.vCardToButton(activity, V30, button, error);
		// The holder is reused: the tag after the second card is the same instance, and every
		// field must be overwritten or cleared.
		assertEquals(card, button.getTag());
		assertEquals("Jane Doe, PhD", card.name);
		// The escaped comma is unescaped and the ORG components stay joined by ';', with the
		// trailing empty component dropped.
		assertEquals("Acme, Inc.;Sales", card.company);
		// The folded TITLE line is unfolded by removing the line break and one leading space,
		// which leaves one space between the words.
		assertEquals("Head of sales", card.title);
		// The item1. group prefix is stripped, so the grouped TEL is still read as the first
		// phone.
		assertEquals("+15550100", card.phone);
		assertEquals(new HashSet<String>(Arrays.asList("WORK", "VOICE")), card.phoneType);
		// A quoted, comma-separated, lower-case type= value is split and upper-cased into CELL and
		// VOICE.
		assertEquals(new HashSet<String>(Arrays.asList("CELL", "VOICE")), card.phoneSecType);
		// Only three phones are kept, so the fourth, untyped TEL is dropped.
		assertEquals("+15550102", card.phoneTer);
		// The untyped second EMAIL fills emailSec, and with no third EMAIL, emailTer is null.
		assertEquals("j2@example.org", card.emailSec);
		assertNull(card.emailTer);
	}

	@Test
	public void aCardWithoutEndIsRefused() {
		// There is no END:VCARD line, so the card is refused even though BEGIN and FN are present.
		String cut = "BEGIN:VCARD\nVERSION:3.0\nFN:Cut Off\nTEL:+1555";
		// The helper still returns true and shows a bare "vCard" label, but the holder carries no
		// name.
		assertTrue(VCardHelper.vCardToButton(activity, cut, button, error));
		assertEquals("vCard", button.getText().toString());
		assertNull(((VCardHolder) button.getTag()).name);
		assertEquals("vCard", VCardHelper.vCardToSimpleString(cut));
		// Clicking a refused card shows a message dialog with the bad-vCard string instead of the
		// import dialog.
		button.performClick();
		assertEquals(activity.getString(R.string.contact_bad_vcard),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
	}

	@Test
	public void holderMapsPhoneTypes() {
		// Indexes 0, 1 and 2 read phoneType, phoneSecType and phoneTerType.
		VCardHolder card = new VCardHolder();
		card.phoneType = new HashSet<String>(Arrays.asList("VOICE", "CELL"));
		card.phoneSecType = new HashSet<String>(Arrays.asList("WORK"));
		card.phoneTerType = new HashSet<String>(Arrays.asList("PREF"));
		// VOICE alongside CELL still maps to mobile. PREF alone maps to TYPE_CUSTOM, with an empty
		// label.
		assertEquals(Phone.TYPE_MOBILE, card.getPhoneTypeInt(0));
		assertEquals(Phone.TYPE_WORK, card.getPhoneTypeInt(1));
		assertEquals(Phone.TYPE_CUSTOM, card.getPhoneTypeInt(2));
		assertEquals(activity.getString(R.string.contacts_type_work), card.getPhoneTypeStr(activity, 1));
		assertEquals("", card.getPhoneTypeStr(activity, 2));
		// The lower-case "home" maps to TYPE_HOME, so type matching ignores case.
		card.phoneTerType = new HashSet<String>(Arrays.asList("home"));
		assertEquals(Phone.TYPE_HOME, card.getPhoneTypeInt(2));
		// No types, or a phone number beyond the third, are custom.
		card.phoneType = null;
		assertEquals(Phone.TYPE_CUSTOM, card.getPhoneTypeInt(0));
		assertEquals(Phone.TYPE_CUSTOM, card.getPhoneTypeInt(3));
	}
}
