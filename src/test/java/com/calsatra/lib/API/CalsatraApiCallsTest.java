/*
 * Checks API calls the way a library caller makes them, against the mApi object that answers
 * requests and records each one's fields and count by request number. Each test either signs a
 * HostActivity in or builds a bare Activity, starts a call, and waits with idleUntil for the
 * visible result, because replies arrive asynchronously. The results checked are dialogs, toasts,
 * updates to the SMS store and shared preferences. Some tests skip the request and feed a command
 * its result through onSuccess and apiDidLeaveBackground to check how it maps that result.
 */
package com.calsatra.lib.API;

import static com.calsatra.service.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.API.commands.CallbackCommand;
import com.calsatra.lib.API.commands.SMSStatusCommand;
import com.calsatra.lib.API.commands.SendSMSCommand;
import com.calsatra.lib.API.commands.SenderIDCommand;
import com.calsatra.lib.API.commands.TariffCommand;
import com.calsatra.lib.App.HostActivity;
import com.calsatra.lib.Dialogs.TariffDetails;
import com.calsatra.lib.R;
import com.calsatra.lib.aux.Debug;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.standin.ApiStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The CalsatraApi calls that no screen of the app makes, as a library caller makes them, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class CalsatraApiCallsTest {

	private static final String TO = "+79001234567";

	private ApiStandIn mApi;

	/**
	 * A fresh instance per test, so request counts and the last recorded fields start empty; the
	 * checks that a count is exactly 1 depend on this.
	 */
	@Before
	public void startApi() {
		mApi = ApiStandIn.start();
	}

	@After
	public void stopApi() {
		mApi.stop();
	}

	/**
	 * Assumes the view with that id exists and is a TextView. A missing id throws a
	 * NullPointerException.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Waits until a dialog shown after this call is up and holds this view. */
	private static Dialog awaitDialogWith(final int id) throws Exception {
		// The dialog that was latest before the wait is kept, so a dialog left over from an
		// earlier step is not mistaken for the new one.
		final Dialog before = ShadowDialog.getLatestDialog();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Also requiring the view rules out any other dialog that becomes the latest one
				// but lacks it.
				return d != before && d.isShowing() && d.findViewById(id) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The values of the SMS store updates of one message, in order. */
	private static List<Object> smsUpdates(Context context, long id, String column) {
		List<Object> values = new ArrayList<Object>();
		// Walks every update the shadow resolver recorded, keeping those on this message's uri
		// that set the column. The result lists that column's values in the order they were
		// written.
		for (ShadowContentResolver.UpdateStatement u : shadowOf(context.getContentResolver()).getUpdateStatements())
			if (u.getUri().toString().equals("content://sms/" + id) && u.getContentValues().containsKey(column))
				values.add(u.getContentValues().get(column));
		return values;
	}

	/** Sends one message from the signed-in host; returns the server's id stored with it. */
	private static String send(HostActivity host, long when, final List<Uri> sent) throws Exception {
		// The ExtraAction collects the uris reported as sent. It asks for no further action when
		// sending fails.
		host.getApi().sendSMS(host, Arrays.asList(new PhoneNumber(TO)), host.getCalsatraUser().getAccount(), "Hello",
				Collections.singletonMap(TO, 7L), when, new SendSMSCommand.ExtraAction() {
					public void onSMSSent(List<Uri> uriList) { sent.addAll(uriList); }
					public void onSMSUnsent(int errorCode, String errorDesc) { }
					public boolean onSMSUnsentRequiresExtraAction() { return false; }
				});
		// Waits for both the sent uris and a toast, so the caller reads the store only after the
		// send has been reported.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !sent.isEmpty() && ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// The server's id is the last value written to the protocol column of message 7. An empty
		// list would throw here.
		List<Object> ids = smsUpdates(host, 7, "protocol");
		return (String) ids.get(ids.size() - 1);
	}

	@Test
	public void sendSmsMarksTheStoredMessageAndSendsWhenAsTheServersTime() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "smsuser", "secret1");
		host.getApi().sendSMS(host, Arrays.asList(new PhoneNumber(TO)), host.getCalsatraUser().getAccount(), "Hello",
				Collections.singletonMap(TO, 7L), 0, null);
		// With no balance set, the send is refused with a not-sent warning, and message 7 gets a
		// single status write of 128.
		Dialog warning = awaitDialogWith(R.id.dialog_message);
		assertTrue(text(warning, R.id.dialog_message).startsWith(host.getString(R.string.api_message_not_sent)));
		assertEquals(Arrays.<Object>asList(128), smsUpdates(host, 7, "status"));

		// With a balance the same message goes through. Counting the earlier refusal, its status
		// column gets 128, 64 and -1 in turn.
		mApi.setBalance("smsuser", "1.00");
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.MARCH, 5, 0, 15, 40);
		List<Uri> sent = new ArrayList<Uri>();
		String id = send(host, at.getTimeInMillis(), sent);

		Map<String, String> fields = mApi.lastFields(31);
		// The 40 seconds set on the Calendar are not sent; the time is cut to the minute and sent
		// with :00.
		assertEquals("2026-03-05 00:15:00", fields.get("when"));
		assertEquals(TO, fields.get("number"));
		assertEquals(host.getCalsatraUser().getAccount(), fields.get("senderid"));
		assertEquals(Arrays.asList(Uri.parse("content://sms/7")), sent);
		assertTrue(id.length() > 0);
		assertEquals(Arrays.<Object>asList(128, 64, -1), smsUpdates(host, 7, "status"));
		assertEquals(host.getString(R.string.api_message_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsStatusShowsADialogOrToastsTheFinalStatus() throws Exception {
		final HostActivity host = HostActivity.launchSignedIn(mApi, "statususer", "secret1");
		mApi.setBalance("statususer", "1.00");
		String id = send(host, 0, new ArrayList<Uri>());
		PhoneNumber number = new PhoneNumber(TO);

		// With the flag false, the result is an AlertDialog naming the number and the queued
		// status.
		host.getApi().getSMSStatus(host, number, id, R.string.dialer_send_sms, R.drawable.m_info, 7, 0, false, null);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// ProgressDialog is itself an AlertDialog, so it is excluded for the wait to end
				// only on the result dialog.
				return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});
		String report = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(report, report.contains(TO) && report.contains(host.getString(R.string.api_message_queued)));

		// walking along: sending and sent stay silent, delivered is toasted
		for (int i = 2; i <= 4; i++) {
			host.getApi().getSMSStatus(host, number, id, R.string.dialer_send_sms, R.drawable.m_info, 7, 0, true, null);
			final int count = i;
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// After i status requests, message 7 holds 2 + i status writes: two from the
					// send and one per request. Matching both counts shows this request's update
					// has been written.
					return mApi.requestCount(32) == count && smsUpdates(host, 7, "status").size() == 2 + count;
				}
			});
			Thread.sleep(100); // the result is posted just after the store update
			shadowOf(Looper.getMainLooper()).idle();
			// Only the fourth request toasts delivered. For i = 2 and 3, the latest toast is still
			// an earlier one, such as the one after sending.
			assertEquals(i == 4, ShadowToast.getTextOfLatestToast().contains(host.getString(R.string.api_message_delivered)));
		}
		List<Object> statuses = smsUpdates(host, 7, "status");
		// After delivery, the last status written to message 7 is 0.
		assertEquals(0, statuses.get(statuses.size() - 1));

		// An id the server does not know produces a warning: the not-found text with code 204 on
		// its own line.
		host.getApi().getSMSStatus(host, number, "999999", R.string.dialer_send_sms, R.drawable.m_info, 8, 0, false, null);
		Dialog warning = awaitDialogWith(R.id.dialog_message);
		assertEquals(host.getString(R.string.api_message_no_message) + "\n(Error code: 204)", text(warning, R.id.dialog_message));
	}

	@Test
	public void smsStatusCommandMapsServerStatuses() {
		// No request is made. Each case passes one server status straight to onSuccess and reads
		// what the ExtraAction receives.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// server status -> local SMS status, status shown to the user
		int[][] cases = { { 0, 128, 128 }, { 10, -1, 10 }, { 12, 0, 0 }, { 20, -1, 20 }, { 30, -1, 30 }, { 64, -1, -1 } };
		for (int[] c : cases) {
			final int[] got = new int[2];
			SMSStatusCommand command = new SMSStatusCommand(activity, 0, 0, TO, 5, 0, true);
			command.setExtraAction(new SMSStatusCommand.ExtraAction() {
				public void onSuccess(long id, int smsStatus, int calsatraStatus) {
					got[0] = smsStatus;
					got[1] = calsatraStatus;
				}
			});
			int toasts = ShadowToast.shownToastCount();
			command.onSuccess(32, c[0]);
			// The command is driven the way a finished request would drive it, onSuccess and then
			// apiDidLeaveBackground; got is read only after both.
			command.apiDidLeaveBackground(32);
			assertEquals("status " + c[0], c[1], got[0]);
			assertEquals("status " + c[0], c[2], got[1]);
			// A toast appears exactly when the local status becomes 0 or 128. For example, server
			// 12 gives 0 and a toast, while server 10 gives -1 and none.
			assertEquals("toast for " + c[0], c[1] == 0 || c[1] == 128, ShadowToast.shownToastCount() > toasts);
		}
	}

	@Test
	public void senderIdsSetTheDefaultNumberOrFlagAnObsoleteOne() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "senderuser", "secret1");
		final SharedPreferences prefs = host.getSharedPreferences("HostPreferences", 0);
		// A new sign-in has no def_number yet; the first SenderIDCommand stores the account under
		// that key.
		assertFalse(prefs.contains("def_number"));
		SenderIDCommand command = new SenderIDCommand(host.getCalsatraUser(), prefs);
		host.getApi().getSenderIDs(command, command);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.contains("def_number");
			}
		});
		assertEquals(host.getCalsatraUser().getAccount(), prefs.getString("def_number", null));

		// Sets a default the sender-id reply does not confirm. The second command then calls
		// onObsoleteNumber, and the preference keeps its value.
		prefs.edit().putString("def_number", "+79990000000").commit();
		host.getCalsatraUser().setDefaultNumber("+79990000000");
		final boolean[] obsolete = { false };
		command = new SenderIDCommand(host.getCalsatraUser(), prefs) {
			@Override
			protected void onObsoleteNumber() {
				obsolete[0] = true;
			}
		};
		host.getApi().getSenderIDs(command, command);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return obsolete[0];
			}
		});
		assertEquals("+79990000000", prefs.getString("def_number", null));
	}

	@Test
	public void callbackIsOrderedThenTerminatedAndARefusalWarns() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "cbuser", "secret1");
		final String[] uid = { null };
		// Overriding showCallbackDialog captures the uid instead of showing a dialog, and
		// terminateCallback must then send that same uid.
		CallbackCommand command = new CallbackCommand(host) {
			@Override
			protected void showCallbackDialog(String callbackUID) {
				uid[0] = callbackUID;
			}
		};
		host.getApi().orderCallback(new PhoneNumber(TO), new PhoneNumber("+4930123456"), command, command);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return uid[0] != null;
			}
		});
		// The second number of orderCallback reaches the server in the number2 field.
		assertEquals("+4930123456", mApi.lastFields(51).get("number2"));
		host.getApi().terminateCallback(uid[0]);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mApi.requestCount(52) == 1;
			}
		});
		assertEquals(uid[0], mApi.lastFields(52).get("uid"));

		// A plain command with no second number is refused, and the warning ends with code 400.
		CallbackCommand refused = new CallbackCommand(host);
		host.getApi().orderCallback(new PhoneNumber(TO), null, refused, refused);
		Dialog warning = awaitDialogWith(R.id.dialog_message);
		assertTrue(text(warning, R.id.dialog_message).endsWith("(Error code: 400)"));
	}

	@Test
	public void tariffOfNumbersShowsEachPriceAndTheTotal() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "tariffuser", "secret1");
		host.getApi().getTariff(host, null, R.string.tariff_country_price_per_minute_label, new PhoneNumber(TO),
				new PhoneNumber("+4930123456"));
		Dialog dialog = awaitDialogWith(R.id.tariffDetailsSummary);

		// Several numbers travel in one number field, joined by semicolons in argument order.
		assertEquals(TO + ";+4930123456", mApi.lastFields(21).get("number"));
		assertEquals("Tariff plan: Basic", text(dialog, R.id.tariffDetailsTPlan));
		assertEquals("Total: 0.0450 USD /min", text(dialog, R.id.tariffDetailsSummary));
		ListView list = (ListView) dialog.findViewById(R.id.tariffDetailsList);
		// Two numbers give two list rows, and row 1 is the second number, so the total is not a
		// row of the list.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("+4930123456", ((TextView) row.findViewById(R.id.tariffDetailsPhone)).getText().toString());
		assertEquals("Germany, 0.0200 USD /min", ((TextView) row.findViewById(R.id.tariffDetailsLocation)).getText().toString());
	}

	/**
	 * Builds an entry as ApiTariffParser does, with its validity set from the code string.
	 */
	private static TariffDetails entry(String phone, String price, String currency, String region, String code) {
		TariffDetails details = new TariffDetails(phone, price, currency, region);
		details.setValidity(code);
		return details;
	}

	/** Shows what TariffCommand makes of a parsed reply: the total first, then the entries. */
	private static Dialog tariffDialog(Context context, TariffDetails... reply) {
		// Runs the command's result path without a request: enter the background, deliver the
		// list, leave the background, then take the latest dialog as its output.
		TariffCommand command = new TariffCommand(context, 0, null);
		command.apiWillEnterBackground(21);
		command.onSuccess(21, new ArrayList<TariffDetails>(Arrays.asList(reply)));
		command.apiDidLeaveBackground(21);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tariffCommandTakesTheTotalFirstAndShowsOneOrManyEntries() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// A total plus one entry shows the single-entry layout, with the plan line gone and no
		// summary view.
		Dialog single = tariffDialog(activity, entry("", "0.0250", "USD", null, "200"), entry(TO, "0.0250", "USD", "Russia", "200"));
		assertEquals(View.GONE, single.findViewById(R.id.tariffDetailsTPlan).getVisibility());
		View item = single.findViewById(R.id.tariffTheOnlyItem);
		assertEquals("Russia, 0.0250 USD ", ((TextView) item.findViewById(R.id.tariffDetailsLocation)).getText().toString());
		assertNull(single.findViewById(R.id.tariffDetailsSummary));

		// An entry without a price and coded 404 shows the wrong-number text; the price 1.5 is
		// shown as 1.50.
		Dialog many = tariffDialog(activity, entry("", "1.5", "RUB", null, "200"), entry(TO, "1.5", "RUB", "Russia", "200"),
				entry("12", null, null, null, "404"));
		assertEquals("Total: 1.50 RUB ", text(many, R.id.tariffDetailsSummary));
		ListView list = (ListView) many.findViewById(R.id.tariffDetailsList);
		assertEquals("Russia, 1.50 RUB ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tariffDetailsLocation)).getText().toString());
		assertEquals(activity.getString(R.string.api_wrong_number_or_no_tariff),
				((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tariffDetailsLocation)).getText().toString());

		// When no entry is valid, the summary is hidden even though a total was given.
		Dialog noneValid = tariffDialog(activity, entry("", "0", "USD", null, "200"), entry("12", null, null, null, "404"),
				entry("34", null, null, null, null));
		assertEquals(View.GONE, noneValid.findViewById(R.id.tariffDetailsSummary).getVisibility());
	}

	@Test
	public void forwardToEmailSendsTheMessage() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "fwduser", "secret1");
		// The last argument true is sent as direction in.
		host.getApi().forwardToEmail("me@example.org", TO, "Hi there", true);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mApi.requestCount(42) == 1;
			}
		});
		Map<String, String> fields = mApi.lastFields(42);
		assertEquals("me@example.org", fields.get("to"));
		assertEquals(TO, fields.get("number"));
		assertEquals("Hi there", fields.get("message"));
		assertEquals("in", fields.get("direction"));
	}

	@Test
	public void debugReportSendsCodeAgentAndDescription() throws Exception {
		// Debug.report sends with no signed-in host, and the wait is for exactly one error report
		// request.
		Debug.report(501, "HOST_AGENT", "disk full");
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mApi.requestCount(ApiStandIn.ERROR_REPORT) == 1;
			}
		});
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("code", "501");
		expected.put("agent", "HOST_AGENT");
		expected.put("desc", "disk full");
		assertEquals(expected, mApi.lastFields(ApiStandIn.ERROR_REPORT));
	}

	@Test
	public void errorResolverNamesTheKnownCodes() {
		Context context = Robolectric.buildActivity(Activity.class).get();
		// Each code maps to a string resource: -1 and -2 share the server-error text, and 500, 501
		// and 503 share the unknown text. The codes 0, -14 and 404 give 0, and codeToDescStr then
		// returns null.
		int[][] codes = { { -12, R.string.api_conn_failed }, { -2, R.string.api_server_error }, { -1, R.string.api_server_error },
				{ -13, R.string.api_malformed_url }, { 400, R.string.api_wrong_arg }, { 401, R.string.api_auth_error },
				{ 402, R.string.api_unsufficient_balance }, { 403, R.string.api_acc_blocked }, { 500, R.string.api_unknown_error },
				{ 501, R.string.api_unknown_error }, { 503, R.string.api_unknown_error }, { 0, 0 }, { -14, 0 }, { 404, 0 } };
		for (int[] c : codes)
			assertEquals("code " + c[0], c[1], ErrorResolver.codeToDescRes(c[0]));
		assertEquals(context.getString(R.string.api_unsufficient_balance), ErrorResolver.codeToDescStr(context, 402));
		assertNull(ErrorResolver.codeToDescStr(context, 0));
		assertNull(ErrorResolver.codeToDescStr(context, 404));
	}
}
