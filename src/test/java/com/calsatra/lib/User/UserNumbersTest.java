/*
 * Tests the default-number rules of CalsatraNumbers and UserNumbers, then a round trip of
 * CalsatraUser through SharedPreferences. UserinfoCommandExtended.onSuccess takes a reply map,
 * fills the user and writes the preferences. A new CalsatraUser then reads them back with
 * loadFromPreferences.
 */
package com.calsatra.lib.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.calsatra.lib.API.commands.UserinfoCommand;
import com.calsatra.lib.App.UserinfoCommandExtended;
import com.calsatra.lib.common.PhoneNumber;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The default number rules of CalsatraNumbers/UserNumbers, and CalsatraUser saved by UserinfoCommand and loaded back. */
@RunWith(RobolectricTestRunner.class)
public class UserNumbersTest {

	private static final PhoneNumber A = new PhoneNumber("+79161234567");
	private static final PhoneNumber B = new PhoneNumber("+380501234567");
	private static final PhoneNumber C = new PhoneNumber("+12125550000");
	/**
	 * Six digits only; PhoneNumberTest expects such a number to get a different type from full
	 * international numbers.
	 */
	private static final PhoneNumber SIP = new PhoneNumber("100001");

	@Test
	public void defaultIsTheChosenNumberThenUserMobileAppAndProfileInThatOrder() {
		for (PhoneNumber pick : Arrays.asList(A, B, C)) {
			CalsatraNumbers numbers = new CalsatraNumbers();
			numbers.setNumbers(Arrays.asList(A, B, C));
			numbers.setDefault(pick);
			assertEquals(pick, numbers.getDefault());
			// Besides becoming the default, the chosen number is moved to the front of toList.
			assertEquals(pick, numbers.toList().get(0));
		}
		CalsatraNumbers numbers = new CalsatraNumbers();
		assertNull(numbers.getDefault());
		numbers.setNumbers(Arrays.asList(A, B));
		numbers.setDefault("+70000000000"); // not in the set: a member is picked and kept
		PhoneNumber picked = numbers.getDefault();
		assertTrue(picked.equals(A) || picked.equals(B));
		// Asking again returns the same member, so the pick is stored rather than made on every
		// call.
		assertEquals(picked, numbers.getDefault());

		UserNumbers profile = new UserNumbers();
		profile.setNumbers(Arrays.asList(A, B, C));
		profile.setProfileDefault(B);
		assertEquals(B, profile.getDefault());
		// With only a profile default set, that number is the default and counts as valid.
		assertTrue(profile.defaultIsValid());

		UserNumbers user = new UserNumbers();
		user.setNumbers(Arrays.asList(A, B, C));
		user.setProfileDefault(B);
		user.setAppNumbers(Collections.singleton(SIP));
		user.setMobileNumber("8 916 000-11-22");
		// The mobile number beats both the app number and the profile default, and it comes back
		// normalised: "8 916 000-11-22" becomes "+79160001122".
		assertEquals("+79160001122", user.getDefault().toString());
		UserNumbers app = new UserNumbers();
		app.setProfileDefault(B);
		app.setAppNumbers(Collections.singleton(SIP));
		// Without a mobile number, the app number beats the profile default.
		assertEquals(SIP, app.getDefault());

		user.setDefault("+79990001122");
		assertEquals("+79990001122", user.getDefault().toString());
		// An explicit default outside the known numbers is still returned, but defaultIsValid
		// reports false.
		assertFalse(user.defaultIsValid());
		user.clear(); // the mobile number stays
		assertEquals("+79160001122", user.getDefault().toString());
		assertTrue(user.defaultIsValid());
	}

	@Test
	public void userInfoIsSavedToPreferencesAndLoadedBack() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("account-test", 0);
		CalsatraUser user = new CalsatraUser();
		user.setUserInfo("alice", "secret1", null);
		UserinfoCommand command = new UserinfoCommandExtended(RuntimeEnvironment.getApplication(), false, user, prefs);
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("sip", "100001");
		reply.put("account", "100001");
		reply.put("tplan", "Basic");
		reply.put("balanceCurrent", "12.5");
		reply.put("balanceCritical", "1.00");
		reply.put("balanceCurrency", "USD");
		reply.put("userNumbers", Arrays.asList(C, A, B));
		// The reply holds the balances as strings, and its profile numbers come in the order C, A,
		// B. The first of them becomes the default and is saved under "def_number".
		command.onSuccess(1, reply);
		assertEquals(C, user.getDefaultNumber()); // the first profile number
		assertEquals("+12125550000", prefs.getString("def_number", null));
		assertFalse(user.isObsolete());

		CalsatraUser loaded = new CalsatraUser();
		loaded.loadFromPreferences(prefs);
		assertTrue(loaded.isRegistered());
		// A user loaded from preferences reports obsolete, unlike the one just filled by
		// onSuccess.
		assertTrue(loaded.isObsolete());
		assertEquals("alice", loaded.getUsername());
		assertEquals("secret1", loaded.getPassword());
		assertEquals("100001", loaded.getAccount());
		assertEquals("Basic", loaded.getTariffPlan());
		assertEquals("100001", loaded.getSip());
		// "12.5" is formatted with two decimals and the currency: "12.50 USD".
		assertEquals("12.50 USD", loaded.getBalance().getCurrentFormated());
		assertEquals(C, loaded.getDefaultNumber());

		// with no saved default the usual choice, here the mobile number, is the default
		prefs.edit().remove("def_number").commit();
		CalsatraUser noDefault = new CalsatraUser();
		noDefault.getNumbers().setMobileNumber("+79160001122");
		noDefault.loadFromPreferences(prefs);
		assertEquals("+79160001122", noDefault.getDefaultNumber().toString());

		// With "account" removed, loading yields no user at all, even though the username and
		// password keys remain.
		prefs.edit().remove("account").commit();
		CalsatraUser none = new CalsatraUser();
		none.loadFromPreferences(prefs);
		assertNull(none.getUsername());
		assertFalse(none.isRegistered());
	}
}
