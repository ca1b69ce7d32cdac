/*
 * Drives DialerFragment the way a host app would: a support FragmentActivity adds it, and content
 * providers registered under the contacts and call-log authorities supply its rows. Tests press
 * keys, scroll the suggestion list, and read back views, dialogs and started intents. The fragment
 * fills its suggestions asynchronously, so host and type wait in settle, which idles the main
 * looper until a condition holds or a bound runs out. Helpers find views inside the hosted
 * fragment, list the suggestion rows, read bold spans and fetch footer buttons. The last two tests
 * check DialerControlButton tinting and TitleFragment on their own.
 */
package com.calsatra.lib.Dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.Dialer.DialerFragment.DialerStyle;
import com.calsatra.lib.User.UserBalance;
import com.calsatra.lib.common.PhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CallLogStandIn;
import standin.ContactsStandIn;

/**
 * The dialer as a host app uses it: a plain support FragmentActivity that adds the fragment, with
 * the phone's contacts and call log played by the stand-in providers.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

	/**
	 * New provider instances are registered in each setUp, and tests add rows to them before
	 * hosting the dialer.
	 */
	private ContactsStandIn contacts;
	private CallLogStandIn calls;
	private FragmentActivity activity;
	private DialerFragment dialer;

	@Before
	public void setUp() {
		contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		calls = Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The fragment is created but not attached, so a test can call setNumber or set listeners
		// before host attaches it.
		dialer = new DialerFragment();
	}

	private void host(final Fragment fragment) {
		// The transaction is committed and then run at once, so the fragment's view exists when
		// host returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// For the dialer, the wait lasts until the suggestion list has an adapter, which shows
		// that the first load has posted back.
		settle(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Any other fragment needs no wait, so the condition is true at once.
				return !(fragment instanceof DialerFragment) || list().getAdapter() != null;
			}
		});
	}

	/** Lets background loads (AsyncTask) finish and post back until done holds, within a bounded wait. */
	static void settle(BooleanSupplier done) {
		// The loop runs at most 300 rounds of 20 ms looper idle plus a 5 ms real sleep, which is
		// about 6 s of looper time.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			// idleFor advances the paused main looper's clock and runs the posted and delayed
			// messages that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				// The real sleep lets the background thread make progress, since idling the looper
				// does not run it.
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		// A last idle runs anything posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * This waits on wall-clock time rather than a specific condition, for results of key presses
	 * and scrolls that arrive asynchronously.
	 */
	private static void settle() {
		// until is fixed once, and each round sleeps at least 5 ms, so the loop ends after at most
		// about 20 rounds.
		final long until = System.currentTimeMillis() + 100;
		settle(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return System.currentTimeMillis() > until;
			}
		});
	}

	private View view(int id) {
		// This only works after host, because getView is null until the fragment's view is
		// created.
		return dialer.getView().findViewById(id);
	}

	private String number() {
		return ((TextView) view(R.id.dialerNumberEdit)).getText().toString();
	}

	/**
	 * KEYS and KEY_IDS run in parallel: a character's index in KEYS picks the button id, so '*'
	 * presses dialerBtnP and '#' presses dialerBtnHash.
	 */
	private static final String KEYS = "0123456789*#";
	private static final int[] KEY_IDS = { R.id.dialerBtn0, R.id.dialerBtn1, R.id.dialerBtn2, R.id.dialerBtn3, R.id.dialerBtn4, R.id.dialerBtn5, R.id.dialerBtn6,
			R.id.dialerBtn7, R.id.dialerBtn8, R.id.dialerBtn9, R.id.dialerBtnP, R.id.dialerBtnHash };

	/**
	 * A character not in KEYS gives index -1 and throws ArrayIndexOutOfBoundsException.
	 */
	private void type(String keys) {
		for (char key : keys.toCharArray())
			view(KEY_IDS[KEYS.indexOf(key)]).performClick();
		// The wait runs once after all the keys, not after each one.
		settle();
	}

	private ListView list() {
		return (ListView) view(R.id.dialerSuggestionList);
	}

	/** Suggestion rows as the list adapter hands them out (the footer left out). */
	private List<SuggestionItem> suggestions() {
		// The result is an empty list while the list has no adapter yet.
		List<SuggestionItem> items = new ArrayList<SuggestionItem>();
		Adapter adapter = list().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof SuggestionItem)
				items.add((SuggestionItem) adapter.getItem(i));
		return items;
	}

	/** The text shown in bold in a view's (HTML) text. */
	private static String bold(View row, int id) {
		// The text must be a Spanned, such as text built from HTML. Plain text throws
		// ClassCastException.
		Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
		for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class))
			if (span.getStyle() == Typeface.BOLD)
				return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
		// Returns null when no span in the text is bold.
		return null;
	}

	private View footerButton(int index) {
		Adapter adapter = list().getAdapter();
		// The footer is the adapter's last position. In the tests below, child 0 opens the
		// save-contact dialog and child 1 sends an SMS.
		return ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list())).getChildAt(index);
	}

	@Test
	public void padTypesDigitsErasesAndLongPressOnZeroGivesPlus() {
		host(dialer);
		// A long press on 0 enters '+'.
		view(R.id.dialerBtn0).performLongClick();
		type("7912*#");
		assertEquals("+7912*#", number());

		// Erase removes the character before the cursor, which is at the end here.
		view(R.id.dialerErase).performClick();
		assertEquals("+7912*", number());
		((NumberEdit) view(R.id.dialerNumberEdit)).setSelection(2);
		// With the cursor at 2, just after "+7", the 5 is inserted there, so "+7912*" becomes
		// "+75912*".
		type("5");
		assertEquals("+75912*", number());

		// A long press on erase clears both the field and the current PhoneNumber's source number.
		view(R.id.dialerErase).performLongClick();
		assertEquals("", number());
		assertEquals("", dialer.getCurrentNumber().getSourceNumber());
	}

	@Test
	public void numberShowsItsCountryFlag() {
		// The number is set before host, so the view starts with it.
		dialer.setNumber("+44 20 7946 0000");
		host(dialer);
		ImageView flag = (ImageView) ((ViewGroup) view(R.id.dialerCountryButton)).getChildAt(0);
		// getCreatedFromResId tells which drawable resource the flag image was loaded from.
		assertEquals(R.drawable.flag_gb, shadowOf(flag.getDrawable()).getCreatedFromResId());

		view(R.id.dialerErase).performLongClick();
		// An empty number shows the default flag.
		assertEquals(R.drawable.flag_def, shadowOf(flag.getDrawable()).getCreatedFromResId());
		type("77011234567");
		assertEquals(R.drawable.flag_kz, shadowOf(flag.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void suggestionsComeFromCallLogAndContactsWithTheTypedPartInBold() {
		// The first two calls are the same number written in two ways, and are expected to merge
		// into one history row.
		calls.addCall("+7 912 345-67-89", 2000, CallLog.Calls.OUTGOING_TYPE, null);
		calls.addCall("89123456789", 1000, CallLog.Calls.INCOMING_TYPE, null);
		calls.addCall("+1 555 0100", 500, CallLog.Calls.MISSED_TYPE, null);
		long boris = contacts.addContact("Boris Ivanov");
		contacts.addPhone(boris, "8 (912) 300-00-00", Phone.TYPE_MOBILE, null);
		long zed = contacts.addContact("Zed");
		contacts.addPhone(zed, "+1 555 0199", Phone.TYPE_HOME, null);
		host(dialer);
		// One merged history row, the missed call and two contacts make four rows before anything
		// is typed.
		assertEquals(4, suggestions().size());

		// Typing 7912 keeps the merged history row, counted 2, and the contact whose number starts
		// with 8 (912.
		type("7912");
		List<SuggestionItem> found = suggestions();
		assertEquals(2, found.size());
		assertTrue(found.get(0) instanceof HistoryItem);
		assertEquals(2, ((HistoryItem) found.get(0)).getCount());
		assertTrue(found.get(1) instanceof ContactsItem);
		View history = list().getAdapter().getView(0, null, list());
		// The bold span covers the matched digits and the separators between them, so "7 912" is
		// bold in "+7 912 345-67-89".
		assertEquals("7 912", bold(history, R.id.dialer_suggestion_phone));
		assertEquals("(2)", ((TextView) history.findViewById(R.id.dialer_suggestion_count)).getText().toString());
		View contact = list().getAdapter().getView(1, null, list());
		// The contact's leading 8 matches the typed 7, so the bold span runs over "8 (912".
		assertEquals("8 (912", bold(contact, R.id.dialer_suggestion_phone));
		assertEquals(View.VISIBLE, contact.findViewById(R.id.dialer_suggestion_delimiter).getVisibility());

		view(R.id.dialerErase).performLongClick();
		// On the phone keypad's letters, 2-6-7-4 spells "Bori", so the digits match the start of a
		// contact's name.
		type("2674");
		assertEquals(1, suggestions().size());
		assertEquals("Bori", bold(list().getAdapter().getView(0, null, list()), R.id.dialer_suggestion_displayname));
	}

	@Test
	public void tappedSuggestionFillsTheNumber() {
		calls.addCall("+7 913 000-11-22", 1000, CallLog.Calls.OUTGOING_TYPE, "Vera");
		long olga = contacts.addContact("Olga");
		contacts.addPhone(olga, "+7 913 000-33-44", Phone.TYPE_MOBILE, null);
		contacts.addPhone(olga, "+7 913 000-55-66", Phone.TYPE_WORK, null);
		host(dialer);

		// Position 1 is the contact row. A contact with two numbers opens an AlertDialog listing
		// both.
		list().performItemClick(null, 1, 1);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, choices.getAdapter().getCount());
		// The list items are PhoneNumberItem, and picking one puts its number in the field.
		String second = ((SuggestionItem.PhoneNumberItem) choices.getAdapter().getItem(1)).getPhone();
		choices.performItemClick(null, 1, 1);
		assertEquals(second, number());

		view(R.id.dialerErase).performLongClick();
		// Position 0 is the call-log row, and its stored number fills the field.
		list().performItemClick(null, 0, 0);
		assertEquals("+7 913 000-11-22", number());
	}

	@Test
	public void scrollingSwitchesToContactsModeAndBackOrTouchReturnsToThePad() {
		calls.addCall("+7 914 000-00-01", 3000, CallLog.Calls.OUTGOING_TYPE, null);
		calls.addCall("+7 914 000-00-02", 2000, CallLog.Calls.OUTGOING_TYPE, null);
		host(dialer);
		// pad is the keypad container, which is hidden while the list is in contacts mode.
		View pad = view(R.id.dialerDialerPad);

		scrollList();
		assertEquals(View.GONE, pad.getVisibility());
		// The first back press in contacts mode brings the pad back and returns false. With the
		// pad already shown, back returns true.
		assertFalse(dialer.onBackPressed());
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertTrue(dialer.onBackPressed());

		scrollList();
		// In contacts mode the left control button brings the pad back. Elsewhere it starts the
		// contact picker, as contactsButtonPicksAContactsNumber shows.
		view(R.id.dialerLeftControlButton).performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());

		scrollList();
		View edit = view(R.id.dialerNumberEdit);
		// A touch down on the number field also returns to the pad.
		assertTrue(edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertEquals(View.VISIBLE, pad.getVisibility());
	}

	private void scrollList() {
		ListView lv = list();
		long t = SystemClock.uptimeMillis();
		// The list must already be laid out, so that getWidth gives a real centre for the drag.
		int x = lv.getWidth() / 2, y = 5;
		// The drag is 100 px down from near the top, sent as down, move and up events 10 ms apart.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y + 100, 0));
		settle();
	}

	@Test
	public void contactsButtonPicksAContactsNumber() {
		long ivan = contacts.addContact("Ivan");
		contacts.addPhone(ivan, "+7 915 123-45-67", Phone.TYPE_MOBILE, null);
		host(dialer);

		// Outside contacts mode, the left button starts ACTION_PICK on the contacts URI.
		view(R.id.dialerLeftControlButton).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

		// The pick result is handed straight to onActivityResult with a contact URI built from the
		// inserted id. Ivan's single number then fills the field.
		dialer.onActivityResult(1338, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ivan)));
		assertEquals("+7 915 123-45-67", number());
	}

	@Test
	public void callAndTariffButtonsCallTheHostsListeners() {
		final List<String> heard = new ArrayList<String>();
		// A title set before host must show on the call button.
		dialer.setCallButtonTitle("Call out");
		host(dialer);
		assertEquals("Call out", ((TextView) view(R.id.dialerBtnCall)).getText().toString());
		dialer.setCallButtonListener(new DialerFragment.OnControlClickListener() {
			@Override
			public void onControlClick(boolean listAllPrices, PhoneNumber phoneNumber) {
				heard.add("call " + listAllPrices + " " + phoneNumber.getFormattedNumber());
			}
		});
		dialer.setCallButtonLongListener(new DialerFragment.OnControlLongClickListener() {
			@Override
			public void onControlLongClick(boolean listAllPrices, PhoneNumber phoneNumber) {
				heard.add("long " + phoneNumber.getFormattedNumber());
			}
		});
		dialer.setTariffButtonListener(new DialerFragment.OnControlClickListener() {
			@Override
			public void onControlClick(boolean listAllPrices, PhoneNumber phoneNumber) {
				heard.add("tariff " + listAllPrices + " " + phoneNumber.getSourceNumber());
			}
		});

		// Each tariff press receives the current source number. listAllPrices is expected true on
		// the first press and false after a digit has been typed.
		dialer.setNumber("+4412");
		view(R.id.dialerRightControlButton).performClick();
		type("3");
		view(R.id.dialerRightControlButton).performClick();
		type("4567890");
		// Call is enabled once a number is present.
		assertTrue(view(R.id.dialerBtnCall).isEnabled());
		view(R.id.dialerBtnCall).performClick();
		view(R.id.dialerBtnCall).performLongClick();
		// The call listeners get the formatted number and the tariff listener gets the source
		// number. These read the same here because no separators were typed.
		assertEquals("[tariff true +4412, tariff false +44123, call true +441234567890, long +441234567890]", heard.toString());
		view(R.id.dialerErase).performLongClick();
		// An empty number disables the call button.
		assertFalse(view(R.id.dialerBtnCall).isEnabled());
	}

	@Test
	public void saveContactAndSendSmsStartTheirIntents() {
		host(dialer);
		// With no number, the save-contact button is hidden.
		assertEquals(View.GONE, footerButton(0).getVisibility());
		type("89161234567");
		assertEquals(View.VISIBLE, footerButton(1).getVisibility());

		footerButton(1).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The leading 8 becomes +7, and the '+' is percent-encoded as %2B in the smsto URI.
		assertEquals("smsto:%2B79161234567", sms.getData().toString());

		footerButton(0).performClick();
		// The dialog's new button starts SHOW_OR_CREATE_CONTACT with force-create set and the
		// number in the data URI.
		ShadowDialog.getLatestDialog().findViewById(R.id.scdNewBtn).performClick();
		Intent create = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, create.getAction());
		assertTrue(create.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));
		assertEquals("+79161234567", create.getData().getSchemeSpecificPart());

		footerButton(0).performClick();
		// The dialog's add button starts INSERT_OR_EDIT with the number as the phone extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.scdAddBtn).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("+79161234567", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void everyStyleAppliesAndLongPressOnHashAsksForTheNext() {
		final List<Integer> requested = new ArrayList<Integer>();
		dialer.setOnStyleChangeRequestListener(new DialerFragment.OnStyleChangeRequestListener() {
			@Override
			public void onStyleChangeRequested(int styleID) {
				requested.add(styleID);
			}
		});
		host(dialer);
		// The ids run from 0 to STYLES_COUNT inclusive, so id 0 is also applied. It is expected to
		// resolve to DARK_STYLE.
		for (int id = 0; id <= DialerStyle.STYLES_COUNT; id++) {
			DialerStyle style = DialerStyle.styleByID(id);
			dialer.applyStyle(style);
			assertEquals(activity.getResources().getColor(style.textColorRes()), ((TextView) view(R.id.dialerNumberEdit)).getCurrentTextColor());
			assertEquals(activity.getResources().getColor(style.backgroundColorRes()), ((ColorDrawable) view(R.id.dialerRootLayout).getBackground()).getColor());
			assertEquals(style.dialerButtonBackgroundRes(), shadowOf(view(R.id.dialerBtn5).getBackground()).getCreatedFromResId());
			// A long press on # only asks the listener for the next style and does not apply it.
			view(R.id.dialerBtnHash).performLongClick();
		}
		assertEquals(DialerStyle.DARK_STYLE, DialerStyle.styleByID(0));
		// The current ids 0 and 1 both request 2, and the last id wraps round to request 1.
		assertEquals("[2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1]", requested.toString());
	}

	@Test
	public void controlButtonImageTakesThePressedColourWhateverStatesFollow() {
		DialerControlButton button = new DialerControlButton(activity, null);
		button.setButtonImage(R.drawable.btn_dialer_contacts_white, R.string.dialer_contacts);
		// The pressed state maps to red, and every other state to blue.
		button.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { Color.RED, Color.BLUE }));
		LayerDrawable image = (LayerDrawable) ((ImageView) ((ViewGroup) button.getChildAt(0)).getChildAt(0)).getDrawable();
		// The extra enabled state must not stop the pressed colour from being chosen.
		image.setState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled });
		// The first layer is expected to be tinted with the pressed colour in SRC_ATOP mode.
		// PorterDuffColorFilter equality compares colour and mode.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), image.getDrawable(0).getColorFilter());
	}

	@Test
	public void titleFragmentShowsNumberAndBalance() {
		TitleFragment title = new TitleFragment();
		// A TitleFragment has no suggestion list, so host does not wait for it.
		host(title);
		title.setNumber("+7 916 000-00-00");
		TextView number = (TextView) title.getView().findViewById(R.id.titleLayoutNumberView);
		assertEquals("+7 916 000-00-00", number.getText().toString());
		final List<View> clicks = new ArrayList<View>();
		title.setNumberClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicks.add(v);
			}
		});
		number.performClick();
		assertEquals(1, clicks.size());
		// Setting a click listener is expected to add a right-hand compound drawable, which is
		// index 2 of left, top, right, bottom.
		assertNotNull(number.getCompoundDrawables()[2]);

		TextView balance = (TextView) title.getView().findViewById(R.id.titleLayoutBalanceView);
		UserBalance low = new UserBalance();
		low.set(1.5f, 10f, "RUB");
		title.setBalance(low);
		assertEquals(low.getCurrentFormated(), balance.getText().toString());
		// A balance of 1.5 against 10 is expected to show in opaque red.
		assertEquals(0xFFFF0000, balance.getCurrentTextColor());
		low.set(20f, 10f, "RUB");
		// The same UserBalance is changed and only the theme is set again. The balance then shows
		// black, so setTheme recolours it from the current values.
		title.setTheme(TitleFragment.Theme.LIGHT_THEME);
		assertEquals(0xFF000000, balance.getCurrentTextColor());
		// A null balance hides the balance view.
		title.setBalance(null);
		assertEquals(View.GONE, balance.getVisibility());
		title.hideLoginButton();
		assertEquals(View.GONE, title.getView().findViewById(R.id.titleLayoutLoginButton).getVisibility());
	}
}
