/*
 * Checks the credential rules that apply before the activity calls the API, and how user-info
 * results and network state turn into warning dialogs. Each test starts an ApiStandIn and reads
 * its per-call request counts to prove whether a request went out. takeWarning reads the latest
 * dialog's message and dismisses it, so the next check starts with no warning showing.
 */
package com.calsatra.lib.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.service.AppTestSupport;
import com.calsatra.service.RootViewActivity;
import com.calsatra.standin.ApiStandIn;

import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The username and password rules of doRegister/doRequestUserInfo, and the no-number warning after API 1. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	private ApiStandIn mApi;

	@Before
	public void startApi() {
		mApi = ApiStandIn.start();
	}

	@After
	public void stopApi() {
		mApi.stop();
	}

	/** The message of the showing warning, which is then closed; null when none shows. */
	private static String takeWarning() {
		// The latest dialog may already be closed or may lack the message view; both cases count
		// as no warning.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.findViewById(R.id.dialog_message) == null) return null;
		// Dismissed before returning, so a later call gives null unless a new warning has
		// appeared.
		d.dismiss();
		return ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
	}

	@Test
	public void usernameAndPasswordMustMatchTheirPatterns() {
		// Builds "a" plus 63 "b"s, 64 characters in all, which the username pattern accepts; the
		// same name plus "c" is rejected, so 64 is the upper length.
		String name64 = "a" + new String(new char[63]).replace('\0', 'b');
		for (String ok : new String[] { "ab", "a_1", "Bob-2", "9lives", name64 })
			assertTrue(ok, Pattern.matches(CalsatraFragmentActivity._usernameTemplate, ok));
		// Rejected names: a single character, a leading underscore or hyphen, 65 characters, and
		// names with symbols, spaces or non-ASCII letters.
		for (String bad : new String[] { "a", "_ab", "-ab", name64 + "c", "b@d", "bo b", "pëtr" })
			assertFalse(bad, Pattern.matches(CalsatraFragmentActivity._usernameTemplate, bad));
		for (String ok : new String[] { "p@ss.w0rd", "(a+b)=c*d|e!%#&,_-" })
			assertTrue(ok, Pattern.matches(CalsatraFragmentActivity._passwordTemplate, ok));
		for (String bad : new String[] { "", "pass word", "semi;colon", "dollar$", "пароль" })
			assertFalse(bad, Pattern.matches(CalsatraFragmentActivity._passwordTemplate, bad));

		RootViewActivity a = AppTestSupport.launch();
		String badName = a.getString(R.string.api_invalid_username), badPass = a.getString(R.string.api_invalid_password);
		// Each malformed input is stopped before any request; both server counts checked at the
		// end stay at zero.
		a.doRegister("_ab", "good1", "");
		assertEquals(badName, takeWarning());
		a.doRegister("goodname", "bad pass", "");
		assertEquals(badPass, takeWarning());
		a.doRegister(null, "good1", "");
		assertEquals(badName, takeWarning());

		// missing credentials warn only when the result is shown; malformed ones always
		CalsatraUser user = a.getCalsatraUser();
		user.setUserInfo(null, null, null);
		// With showResult false and no credentials set, nothing warns; with true, the missing
		// username is reported before the password.
		a.doRequestUserInfo(false);
		assertNull(takeWarning());
		a.doRequestUserInfo(true);
		assertEquals(badName, takeWarning());
		user.setUserInfo("goodname", null, null);
		a.doRequestUserInfo(false);
		assertNull(takeWarning());
		a.doRequestUserInfo(true);
		assertEquals(badPass, takeWarning());
		user.setUserInfo("goodname", "bad pass", null);
		// A password that is set but malformed warns even when the result is not to be shown.
		a.doRequestUserInfo(false);
		assertEquals(badPass, takeWarning());
		user.setUserInfo("b@d", "good1", null);
		a.doRequestUserInfo(false);
		assertEquals(badName, takeWarning());
		assertEquals(0, mApi.requestCount(11));
		assertEquals(0, mApi.requestCount(1));
	}

	@Test
	public void userInfoWithoutAnyNumberWarnsThatNoPhoneWasFound() throws Exception {
		mApi.addAccount("nonum", "pw1234", "USD");
		final RootViewActivity a = AppTestSupport.launch();
		final CalsatraUser user = new CalsatraUser();
		user.setUserInfo("nonum", "pw1234", null);
		SharedPreferences prefs = a.getSharedPreferences("no-number-test", 0);
		// The anonymous subclass routes onNoNumbers to the activity so that its warning dialog
		// appears; the same object then serves as both command and delegate.
		UserinfoCommandExtended command = new UserinfoCommandExtended(a, false, user, prefs) {
			@Override
			protected void onNoNumbers() {
				a.onNoProfileNumbers();
			}
		};
		new CalsatraApi(user, "YOUR_AGENT_ID").getUserinfo(Collections.<Integer>emptySet(), command, command);
		AppTestSupport.idleUntil(() -> a.getString(R.string.app_common_failed_to_detect_phone).equals(takeWarning()));
		// The account counts as registered, yet no def_number is written to the preferences passed
		// in.
		assertTrue(command.noNumbers());
		assertFalse(command.numberIsObsolete());
		assertTrue(user.isRegistered());
		assertFalse(prefs.contains("def_number"));
	}

	@Test
	public void requestsWaitForAnAllowedNetwork() throws Exception {
		mApi.addAccount("olga", "pw1234", "USD");
		final RootViewActivity a = AppTestSupport.launch();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Mobile is marked disconnected and no network is active, so login shows the no-network
		// warning instead of sending.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(null);
		a.doLogin("olga", "pw1234");
		assertEquals(a.getString(R.string.app_common_no_network), takeWarning());
		a.doRequestUserInfo(false); // silent: tried again every 2 s until connected
		assertNull(takeWarning());
		// Restoring the saved mobile info lets the pending silent retry go through, and the server
		// then counts exactly one request.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		AppTestSupport.idleUntil(() -> a.getCalsatraUser().isRegistered());
		assertEquals(1, mApi.requestCount(1));

		// With use_gsm false in these preferences, the mobile connection is no longer accepted:
		// the shown request warns to change network settings, and the count stays at one.
		a.getSharedPreferences("ComtubeServicePreferences0", 0).edit().putBoolean("use_gsm", false).commit();
		a.doRequestUserInfo(true);
		assertEquals(a.getString(R.string.app_common_change_network_settings), takeWarning());
		assertEquals(1, mApi.requestCount(1));
	}
}
