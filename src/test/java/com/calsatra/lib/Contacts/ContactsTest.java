/*
 * Tests the contact pickers, number lookup, autocomplete, details toast, save dialog and
 * phone-type names against a ContactsStandIn registered as the contacts provider. setUp seeds two
 * contacts: Ann Lee with a mobile number and a custom "Dacha" one, and Bob Stone with one work
 * number, so an unfiltered picker list holds three rows. Pickers start with an optional m_pattern
 * extra and are checked through their result code and intent. await polls a condition while idling
 * the main looper, as list loading and filtering finish later.
 */
package com.calsatra.lib.Contacts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private ContactsStandIn contacts;
	/**
	 * Row ids of the seeded contacts, compared with the ids the pickers and lookups return.
	 */
	private long ann, bob;

	@Before
	public void setUp() {
		// Registering under ContactsContract.AUTHORITY makes queries to the contacts authority
		// reach this provider.
		contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		ann = contacts.addContact("Ann Lee");
		contacts.addPhone(ann, "5550001", Phone.TYPE_MOBILE, null);
		contacts.addPhone(ann, "5550002", Phone.TYPE_CUSTOM, "Dacha");
		bob = contacts.addContact("Bob Stone");
		contacts.addPhone(bob, "+4930123", Phone.TYPE_WORK, null);
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Up to 300 rounds of idle plus a 10 ms sleep, about three seconds; after that the
		// condition must hold or the assert fails.
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/** Starts a picker as a caller would and waits until its list holds rows. */
	private static <T extends Activity> T startPicker(Class<T> picker, String pattern) throws Exception {
		// The filter text goes in as the m_pattern extra; with null the list shows all three rows.
		final T activity = Robolectric.buildActivity(picker, new Intent().putExtra("m_pattern", pattern)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.contactsListView);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.contactsListView);
	}

	@Test
	public void contactPickerFiltersAndReturnsTheTappedContact() throws Exception {
		ContactPicker picker = startPicker(ContactPicker.class, null);
		final ListView list = list(picker);
		// One row per number: Ann's two, then Bob's one.
		assertEquals(3, list.getChildCount());
		// A contact's second number shows without name; each row names its phone type.
		assertEquals("Ann Lee", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name_view)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.contact_name_view).getVisibility());
		assertEquals("Dacha", ((TextView) list.getChildAt(1).findViewById(R.id.contact_phone_type)).getText().toString());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.contact_name_view).getVisibility());
		assertEquals(picker.getString(R.string.contacts_type_work), ((TextView) list.getChildAt(2).findViewById(R.id.contact_phone_type)).getText().toString());

		((EditText) picker.findViewById(R.id.patternET)).setText("bo");
		await(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		ContactDetails cd = (ContactDetails) shadowOf(picker).getResultIntent().getSerializableExtra("contact0");
		assertEquals(bob, cd.getId());
		assertEquals("Bob Stone", cd.getName());
		assertEquals("+4930123", cd.getPhone());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void contactPickerExtReturnsTheNumberOrTheTypedText() throws Exception {
		// The field starts with "+"; typing digits filters by number.
		ContactPickerExt picker = startPicker(ContactPickerExt.class, "5550");
		ListView list = list(picker);
		// Only Ann's two numbers contain 5550.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Intent result = shadowOf(picker).getResultIntent();
		// Row 1 returns id 1 and its number with a + in front: stored as 5550002, it returns as
		// +5550002.
		assertEquals(1, result.getIntExtra("id", -1));
		assertEquals("+5550002", result.getStringExtra("phone"));

		// Without a pattern the field holds just "+"; Go returns the text as typed, spaces
		// included.
		ContactPickerExt go = Robolectric.buildActivity(ContactPickerExt.class).setup().get();
		EditText pattern = (EditText) go.findViewById(R.id.patternET);
		assertEquals("+", pattern.getText().toString());
		pattern.append("7 12");
		go.findViewById(R.id.goBtn).performClick();
		assertEquals("+7 12", shadowOf(go).getResultIntent().getStringExtra("phone"));
	}

	@Test
	public void contactPickerMCReturnsEveryCheckedRow() throws Exception {
		ContactPickerMC picker = startPicker(ContactPickerMC.class, null);
		ListView list = list(picker);
		assertEquals(3, list.getAdapter().getCount());
		// A tap checks a row without finishing; OK then returns each checked contact as contact0
		// and contact1, and nothing else.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		// The checked rows show their tick.
		assertTrue(((ContactCheckableLayout) list.getChildAt(2)).isChecked());
		assertFalse(((ContactCheckableLayout) list.getChildAt(1)).isChecked());
		assertFalse(picker.isFinishing());
		picker.findViewById(R.id.contact_btn_ok).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(2, result.getExtras().size());
		assertEquals("Ann Lee", ((ContactDetails) result.getSerializableExtra("contact0")).getName());
		assertEquals("Bob Stone", ((ContactDetails) result.getSerializableExtra("contact1")).getName());

		// Filtering by "ann" leaves her two rows; cancel finishes with RESULT_CANCELED.
		ContactPickerMC cancelled = startPicker(ContactPickerMC.class, "ann");
		assertEquals(2, list(cancelled).getAdapter().getCount());
		cancelled.findViewById(R.id.contact_btn_cancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void pickersCloseTheCursorsTheyReplaceAndTheLastOneAtDestroy() throws Exception {
		// For both filterable pickers, appending to the pattern swaps in a new cursor; the
		// replaced one must be closed at once, and the last one when the activity is destroyed.
		for (Class<? extends Activity> picker : Arrays.asList(ContactPickerExt.class, ContactPickerMC.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(picker).setup();
			final ListView list = list(controller.get());
			await(() -> list.getAdapter() != null);
			final Cursor first = ((CursorAdapter) list.getAdapter()).getCursor();
			((EditText) controller.get().findViewById(R.id.patternET)).append("5");
			await(() -> ((CursorAdapter) list.getAdapter()).getCursor() != first);
			assertTrue(first.isClosed());
			Cursor last = ((CursorAdapter) list.getAdapter()).getCursor();
			controller.destroy();
			assertTrue(last.isClosed());
		}
	}

	@Test
	public void pickerResponseChoosesAmongTheContactsNumbers() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> got = new ArrayList<String>();
		Contacts.ContactReceiver receiver = new Contacts.ContactReceiver() {
			public void onPhoneSelected(String num) {
				got.add(num);
			}

			public void onNoPhones() {
				got.add("none");
			}
		};
		// A picker result is a contact URI; Ann has two numbers, so a chooser lists them and
		// nothing is delivered until one is tapped.
		Intent picked = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann));
		Contacts.processContactPickerResponse(activity, picked, receiver);
		assertTrue(got.isEmpty());
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView numbers = chooser.getListView();
		assertEquals(2, numbers.getAdapter().getCount());
		// The test does not rely on entry order and finds the Dacha entry by its text; each entry
		// reads as the number followed by its type label in brackets.
		int dacha = numbers.getAdapter().getItem(0).toString().equals("5550002 (Dacha)") ? 0 : 1;
		assertEquals("5550001 (" + activity.getString(R.string.contacts_type_mobile) + ")", numbers.getAdapter().getItem(1 - dacha).toString());
		shadowOf(chooser).clickOnItem(dacha);
		assertEquals("5550002", got.get(0));

		// One number is chosen at once; a contact without numbers is reported.
		Contacts.processContactPickerResponse(activity, picked.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bob)), receiver);
		// A contact id with no phones leads to onNoPhones, recorded here as "none".
		Contacts.processContactID(activity, "99", receiver);
		assertEquals("+4930123", got.get(1));
		assertEquals("none", got.get(2));
	}

	@Test
	public void autoCompleteSuggestsContactsWithTheTypedTextHighlighted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoCompleteTextView field = new AutoCompleteTextView(activity);
		activity.setContentView(field);
		final AutoComplete adapter = new AutoComplete(activity, null);
		field.setAdapter(adapter);
		// "sto" matches the start of "Stone", so Bob is the only suggestion, and the matched part
		// carries one colour span.
		field.setText("sto");
		await(() -> adapter.getCount() > 0);
		assertEquals(1, adapter.getCount());
		ViewGroup row = (ViewGroup) adapter.getView(0, null, new LinearLayout(activity));
		TextView name = (TextView) row.findViewById(R.id.nameView);
		assertEquals("Bob Stone", name.getText().toString());
		assertEquals("+4930123", ((TextView) row.findViewById(R.id.numberView)).getText().toString());
		assertEquals(1, ((android.text.Spanned) name.getText()).getSpans(0, name.length(), android.text.style.ForegroundColorSpan.class).length);

		// The user taps the first suggestion.
		field.showDropDown();
		// AutoCompleteTextView keeps its popup in the private mPopup field, which is read through
		// reflection to click the first row.
		ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
		popup.getListView().performItemClick(null, 0, 0);
		// Choosing a suggestion fills the field with the number, not the name.
		assertEquals("+4930123", field.getText().toString());

		// Characters that mean something in a regex are matched as typed.
		contacts.addPhone(contacts.addContact("Eve [Work]"), "5550003", Phone.TYPE_HOME, null);
		// "[w" would be an unclosed bracket as a regex, yet it must match "Eve [Work]" literally
		// and regardless of case, with one span over the match.
		field.setText("[w");
		// Waits until the first suggestion converts to Eve's number, because refiltering ends
		// later.
		await(() -> "5550003".equals(adapter.convertToString((Cursor) adapter.getItem(0))));
		name = (TextView) adapter.getView(0, null, new LinearLayout(activity)).findViewById(R.id.nameView);
		assertEquals("Eve [Work]", name.getText().toString());
		assertEquals(1, ((android.text.Spanned) name.getText()).getSpans(0, name.length(), android.text.style.ForegroundColorSpan.class).length);
	}

	@Test
	public void contactDetailsLookUpANumberAndShowItInAToast() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 200 by 90 PNG is stored as Bob's photo; looking up his number returns the contact with
		// the image at its full width of 200.
		ImageIO.write(new BufferedImage(200, 90, BufferedImage.TYPE_INT_RGB), "png", png);
		contacts.addPhoto(bob, png.toByteArray());

		ContactDetails cd = new ContactDetails(activity, "+4930123");
		assertEquals(bob, cd.getId());
		assertEquals("Bob Stone", cd.getName());
		assertEquals(200, cd.getImage().getWidth());

		TextView anchor = new TextView(activity);
		// The toast uses TOP gravity; its first child, the picture, is laid out 128 wide, and its
		// second child shows the name and number on two lines.
		Toast toast = ContactDetailsToast.makeToastUnderView(activity, cd, anchor);
		toast.show();
		assertEquals(toast, ShadowToast.getLatestToast());
		assertEquals(Gravity.TOP, toast.getGravity());
		LinearLayout view = (LinearLayout) toast.getView();
		assertEquals(128, view.getChildAt(0).getLayoutParams().width);
		assertEquals("Bob Stone\n+4930123", ((TextView) view.getChildAt(1)).getText().toString());

		// An unknown number keeps the number as its name and gets the default picture.
		ContactDetails unknown = new ContactDetails(activity, "123");
		assertFalse(unknown.hasName());
		assertEquals("123", unknown.getName());
		assertNull(unknown.getImage());
	}

	@Test
	public void saveContactDialogOffersNewOrExistingContact() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> created = new ArrayList<String>();
		// newContact is overridden to record m_sc_number; the New button keeps the dialog open,
		// while Add closes it.
		SaveContactDialog dialog = new SaveContactDialog(activity, "+4930999") {
			@Override
			protected void newContact() {
				created.add(m_sc_number);
			}
		};
		dialog.show();
		assertEquals("+4930999", ((TextView) dialog.findViewById(R.id.scdNumber)).getText().toString());
		dialog.findViewById(R.id.scdNewBtn).performClick();
		assertEquals("+4930999", created.get(0));
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.scdAddBtn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void resolvePhoneTypeNamesEveryKnownType() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertEquals(R.string.contacts_type_mobile, Contacts.resolvePhoneType(Phone.TYPE_MOBILE));
		assertEquals(R.string.contacts_type_fax_work, Contacts.resolvePhoneType(Phone.TYPE_FAX_WORK));
		assertEquals(R.string.contacts_type_tty, Contacts.resolvePhoneType(Phone.TYPE_TTY_TDD));
		assertEquals(R.string.contacts_type_work_pager, Contacts.resolvePhoneType(Phone.TYPE_WORK_PAGER));
		// Other, custom and unknown types are all "other".
		assertEquals(R.string.contacts_type_other, Contacts.resolvePhoneType(Phone.TYPE_OTHER));
		assertEquals(R.string.contacts_type_other, Contacts.resolvePhoneType(Phone.TYPE_CUSTOM));
		assertEquals(R.string.contacts_type_other, Contacts.resolvePhoneType(4242));
		// The Context overload returns the resolved string instead of the resource id.
		assertEquals(activity.getString(R.string.contacts_type_home), Contacts.resolvePhoneType(activity, Phone.TYPE_HOME));
	}
}
