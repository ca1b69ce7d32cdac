/*
 * Drives RootViewActivity through AppTestSupport, with an ApiStandIn server started before each
 * test and stopped after it. The tests act through views, menu items and direct fragment calls.
 * Asserts cover visible views, the requests and fields the server recorded, and the keys in the
 * "ComtubeServicePreferences0" preferences. Work that finishes later is awaited with idleUntil on
 * a condition before anything is asserted.
 */
package com.calsatra.service;

import static com.calsatra.service.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.App.UserinfoFragment;
import com.calsatra.lib.Countries.CountriesListDialog;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.slidermenu.SliderMenuItem;
import com.calsatra.lib.slidermenu.SliderMenuItemBalance;
import com.calsatra.standin.ApiStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs (log in, register, restart and refresh, log out, first start, warnings) through RootViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Replaced in firstStartIsSentOnceAndRetriedWhileItFails, so stopApi stops whichever server is
	 * current.
	 */
	private ApiStandIn mApi;

	@Before
	public void startApi() {
		mApi = ApiStandIn.start();
	}

	@After
	public void stopApi() {
		mApi.stop();
	}

	/** The text of the showing info or warning dialog (layout dialog_common), or null. */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog was shown or the latest one is dismissed; it reads the
		// dialog_message view.
		TextView tv = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_message);
		return tv == null ? null : tv.getText().toString();
	}

	static String text(RootViewActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String balanceLabel(RootViewActivity a) {
		ListView items = (ListView) a.findViewById(R.id.sliderItemsView);
		// Returns the label of the first SliderMenuItemBalance in the slider list, or null if the
		// list has none.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			SliderMenuItem item = (SliderMenuItem) items.getAdapter().getItem(i);
			if (item instanceof SliderMenuItemBalance) return item.getLabel();
		}
		return null;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ComtubeServicePreferences0", 0);
	}

	@Test
	public void logInShowsProfileHeaderAndBalance() throws Exception {
		final RootViewActivity a = AppTestSupport.launchSignedIn(mApi, "alice", "secret1", "USD");
		// The virtual number and the user image arrive after login, so the asserts below wait for
		// both.
		idleUntil(() -> "+74951234567".equals(text(a, R.id.uiVirtDetail)) && a.getCalsatraUser().getUserImage() != null);

		// The username typed at login is among the last fields recorded for request 1.
		assertEquals("alice", mApi.lastFields(1).get("username"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dialogUserinfoRoot).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.dialogLoginRoot).getVisibility());
		String account = a.getCalsatraUser().getAccount();
		assertTrue(account.matches("\\d{6}"));
		assertEquals("alice", text(a, R.id.uiUsername));
		assertEquals(account, text(a, R.id.uiAccDetail));
		assertEquals("Basic", text(a, R.id.uiTPlanDetail));
		assertEquals("0.00 USD", text(a, R.id.uiBalDetail));
		assertEquals(account + "@sip.calsatra.com", text(a, R.id.uiSipDetail));
		assertEquals(account, text(a, R.id.uiIntDetail));
		assertEquals(View.VISIBLE, a.findViewById(R.id.uiUserImage).getVisibility());
		assertEquals("+79001234567", text(a, R.id.uiSMSDetail));
		assertEquals("+74957654321", text(a, R.id.uiVoiceDetail));
		// With a single access number, the "more" button stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.uiVirtBtnMoar).getVisibility());
		// the slider header and the Balance item
		assertEquals("alice", text(a, R.id.sliderUserName));
		assertEquals(View.GONE, a.findViewById(R.id.sliderLogin).getVisibility());
		assertEquals("Balance: 0.00 USD", balanceLabel(a));

		// a second access number brings the "more" button, which opens and closes the rest
		UserinfoFragment profile = (UserinfoFragment) a.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
		// Two access numbers, no numbers in the second list, and one SMS number.
		profile.onNewAccessNumbers(a.getCalsatraUser(), Arrays.asList("+74951234567", "+74959876543"),
				Collections.<String>emptyList(), Collections.singletonList("+79001234567"));
		View more = a.findViewById(R.id.uiVirtBtnMoar);
		LinearLayout rest = (LinearLayout) a.findViewById(R.id.uiVirtLayoutMoar);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The voice detail now shows a number with a 'p' followed by the account.
		assertEquals("+70000000003p" + account, text(a, R.id.uiVoiceDetail));
		more.performClick();
		assertEquals(View.VISIBLE, rest.getVisibility());
		assertEquals("+74959876543", ((TextView) rest.getChildAt(0)).getText().toString());
		// A second click hides the list again; the first click showed the second access number as
		// its first child.
		more.performClick();
		assertEquals(View.GONE, rest.getVisibility());
	}

	@Test
	public void logInErrorsShowTheServerTextOrTheUsernameWarning() throws Exception {
		mApi.addAccount("bob", "right1", "USD");
		final RootViewActivity a = AppTestSupport.launch();
		EditText user = (EditText) a.findViewById(R.id.loginLoginEdit);
		EditText pass = (EditText) a.findViewById(R.id.loginPassEdit);
		user.setText("bob");
		pass.setText("wrong1");
		a.findViewById(R.id.loginBtn).performClick();
		// The server's error text is shown unchanged in the dialog, and the user stays signed out.
		idleUntil(() -> "authentication failed".equals(dialogMessage()));
		assertFalse(a.getCalsatraUser().isRegistered());

		// An empty name and one with '@' and a space are rejected without a request. The dialog is
		// asserted at once, and request 1 still counts only the first attempt.
		for (String bad : new String[] { "", "b@d name" }) {
			user.setText(bad);
			a.findViewById(R.id.loginBtn).performClick();
			assertEquals(a.getString(R.string.api_invalid_username), dialogMessage());
		}
		assertEquals(1, mApi.requestCount(1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dialogLoginRoot).getVisibility());
	}

	@Test
	public void registerFromTheFormThenShowsInfoAndProfile() throws Exception {
		// With the phone permissions granted and a line number set, the registration form prefills
		// the mobile field.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number("+79161234567");
		final RootViewActivity a = AppTestSupport.launch();
		a.findViewById(R.id.registerButton).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.dialogRegistrationRoot).getVisibility());
		EditText mobile = (EditText) a.findViewById(R.id.regMobileEdit);
		assertEquals("+79161234567", mobile.getText().toString());

		EditText password = (EditText) a.findViewById(R.id.regPasswordEdit);
		a.findViewById(R.id.regShowPassword).performClick();
		// Only the variation bits are compared, so the toggle is checked to switch the field to a
		// visible password.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				password.getInputType() & InputType.TYPE_MASK_VARIATION);

		// the flag button opens the country list; Ukraine writes its code and shows its flag
		CountryButton flagButton = (CountryButton) a.findViewById(R.id.regCountryButton);
		flagButton.performClick();
		CountriesListDialog countries = (CountriesListDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) countries.findViewById(R.id.countrySelectorDialogList);
		int ukraine = 0;
		while (((CountryInfo) list.getAdapter().getItem(ukraine)).getID() != 230) ukraine++;
		list.performItemClick(null, ukraine, 230);
		assertFalse(countries.isShowing());
		assertEquals("+380", mobile.getText().toString());
		ImageView flag = (ImageView) flagButton.getChildAt(0);
		assertEquals(R.drawable.flag_ua, shadowOf(flag.getDrawable()).getCreatedFromResId());
		mobile.setText("+79161234567");
		// Typing a full number changes the flag again, so the flag follows the field text, not
		// only the list choice.
		assertEquals(R.drawable.flag_ru, shadowOf(flag.getDrawable()).getCreatedFromResId());

		((EditText) a.findViewById(R.id.regLoginEdit)).setText("carol");
		password.setText("pass_1");
		a.findViewById(R.id.regBtn).performClick();
		idleUntil(() -> "carol".equals(text(a, R.id.uiUsername)));

		assertEquals("carol", mApi.lastFields(11).get("login"));
		assertEquals("pass_1", mApi.lastFields(11).get("password"));
		assertEquals("+79161234567", mApi.lastFields(11).get("mobile"));
		// After registering, the dialog shows two strings joined by a newline, and the profile is
		// open.
		assertEquals(a.getString(R.string.api_registration_completed) + "\n" + a.getString(R.string.auth_info), dialogMessage());
		assertEquals(View.VISIBLE, a.findViewById(R.id.dialogUserinfoRoot).getVisibility());
		assertTrue(a.getCalsatraUser().isRegistered());
	}

	@Test
	public void restartRestoresTheSavedUserRefreshesAndHeaderOpensProfile() throws Exception {
		AppTestSupport.launchSignedIn(mApi, "dave", "pw1234", "RUB");
		mApi.setBalance("dave", "12.50");
		// Counts for requests 1, 2 and 3 are taken before the relaunch, so the checks below
		// measure only what the relaunch sends.
		final int userinfo = mApi.requestCount(1), picture = mApi.requestCount(2), numbers = mApi.requestCount(3);

		final RootViewActivity b = AppTestSupport.launch();
		// The relaunched activity restores the saved user and asks the server again. The wait
		// lasts until the new balance shows and requests 2 and 3 have each been sent again.
		idleUntil(() -> "Balance: 12.50 RUB".equals(balanceLabel(b)) && mApi.requestCount(2) > picture
				&& mApi.requestCount(3) > numbers);
		// Exactly one more request 1 was sent on restart.
		assertEquals(userinfo + 1, mApi.requestCount(1));
		assertEquals("dave", b.getCalsatraUser().getUsername());
		assertEquals("dave", text(b, R.id.sliderUserName));

		// the options menu's refresh asks again
		mApi.setBalance("dave", "7.25");
		// The refresh menu item sends request 1 once more and shows the new balance.
		shadowOf(b).clickMenuItem(R.id.comtubeact_refresh_info);
		idleUntil(() -> "Balance: 7.25 RUB".equals(balanceLabel(b)));
		assertEquals(userinfo + 2, mApi.requestCount(1));

		// the slider header opens the profile
		b.findViewById(R.id.sliderUserLayout).performClick();
		// Idling lets the profile screen opened by the header click appear before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, b.findViewById(R.id.dialogUserinfoRoot).getVisibility());
		assertEquals("dave", text(b, R.id.uiUsername));
		assertEquals("7.25 RUB", text(b, R.id.uiBalDetail));
	}

	@Test
	public void logOutShowsLoginAndForgetsTheAccount() throws Exception {
		RootViewActivity a = AppTestSupport.launchSignedIn(mApi, "erin", "pw1234", "USD");
		// Checks first that signing in saved the account, so the later absence really comes from
		// logging out.
		assertTrue(prefs().contains("account"));
		a.findViewById(R.id.uiLogout).performClick();

		assertFalse(a.getCalsatraUser().isRegistered());
		assertEquals(View.VISIBLE, a.findViewById(R.id.dialogLoginRoot).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.dialogUserinfoRoot).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.sliderLogin).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.sliderUserName).getVisibility());
		assertEquals("Balance", balanceLabel(a));
		for (String key : new String[] { "username", "password", "account", "def_number", "crcy", "critbalance", "balance", "t_plan" })
			assertFalse(key, prefs().contains(key));
	}

	@Test
	public void firstStartIsSentOnceAndRetriedWhileItFails() throws Exception {
		mApi.stop(); // the first notice fails: nothing answers
		AppTestSupport.launch();
		// Twenty rounds of 100 ms main-looper time and 20 ms real sleep let the failed request run
		// out. "first_start" stays true, which is also its default when missing.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(prefs().getBoolean("first_start", true));
		mApi = ApiStandIn.start();
		// Advancing the main looper clock by 20 s lets a retry run against the restarted server;
		// the wait then lasts until the flag is cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		idleUntil(() -> !prefs().getBoolean("first_start", true));
		assertEquals(1, mApi.requestCount(12));
		// The single request 12 carries a phone_model ending in ')'.
		assertTrue(mApi.lastFields(12).get("phone_model").endsWith(")"));

		AppTestSupport.launch();
		// Once the flag is false, a later launch sends no request 12.
		assertEquals(1, mApi.requestCount(12));
	}

	@Test
	public void obsoleteDefaultNumberIsWarnedAfterUserInfo() throws Exception {
		AppTestSupport.launchSignedIn(mApi, "frank", "pw1234", "USD");
		// After signing in, the saved default is replaced by a number the account doesn't have,
		// then the app is relaunched.
		prefs().edit().putString("def_number", "+79990001122").commit();
		AppTestSupport.launch();
		idleUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.app_common_number_obsolete).equals(dialogMessage()));
		Dialog warning = ShadowDialog.getLatestDialog();
		warning.findViewById(R.id.dialog_button).performClick();
		assertFalse(warning.isShowing());
		// Dismissing the warning closes it but leaves the saved default unchanged.
		assertEquals("+79990001122", prefs().getString("def_number", null));
	}
}
