/*
 * Drives the billing screens of a signed-in RootViewActivity against an ApiStandIn started anew
 * for each test, pressing real views and reading what Robolectric's shadows record: dialogs shown,
 * activities started, text SMS sent and toasts. Replies and dialogs arrive only after the main
 * looper runs, so every step that waits goes through AppTestSupport.idleUntil, by way of
 * awaitDialog, awaitStarted or a direct condition. Request counts kept by the ApiStandIn show
 * which calls the app made, while payOnSite and lastSms read the outcome of the web and SMS
 * payment paths.
 */
package com.calsatra.service;

import static com.calsatra.service.AppTestSupport.idleUntil;
import static com.calsatra.service.AppTestSupport.launchSignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.Billing.CalsatraPaymentDialog;
import com.calsatra.lib.Billing.CalsatraSmsPaymentDialog;
import com.calsatra.lib.Dialogs.InfoDialog;
import com.calsatra.lib.Dialogs.TariffPlansListDialog;
import com.calsatra.lib.Dialogs.WarningDialog;
import com.calsatra.lib.User.UserSession;
import com.calsatra.lib.slidermenu.SliderMenuItem;
import com.calsatra.standin.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: tariff plan change, recharge by web or SMS, authorising the number, the SMS receivers. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Created by startApi before each test and released by stopApi after it; the request counts
	 * asserted below are read from this instance.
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

	/**
	 * Idles the main looper until the most recently shown dialog is both an instance of type and
	 * showing, then returns it cast. An older dialog of the same type that is still open does not
	 * count; only the latest one does. Ten seconds without a match fails through idleUntil's
	 * assertion.
	 */
	private static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
		idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/**
	 * Waits until the activity has started another activity, then takes that intent.
	 * getNextStartedActivity removes it from the queue, so a later call waits for the next start
	 * instead of returning the same intent again.
	 */
	private static Intent awaitStarted(final Activity activity) throws Exception {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Presses the web payment dialog's pay button; returns the payment page's hash. */
	private static String payOnSite(Activity activity) throws Exception {
		// The pay button must start an activity whose data is the payment page; its host and app
		// parameter are fixed, and its hash parameter is what the tests compare with the user's
		// session hash.
		awaitDialog(CalsatraPaymentDialog.class).findViewById(R.id.payBtn).performClick();
		Uri page = awaitStarted(activity).getData();
		assertEquals("www.payments.example", page.getHost());
		assertEquals("CalsatraVirtualNumber", page.getQueryParameter("app"));
		return page.getQueryParameter("hash");
	}

	/**
	 * Opens the slider menu and clicks every item whose label starts with the given string, not
	 * just the first one. The match is by prefix, so a label with more text after that string is
	 * still clicked.
	 */
	private static void clickSliderItem(RootViewActivity activity, int labelResId) {
		activity.findViewById(R.id.quasiActionBarMenuButton).performClick();
		ListView items = (ListView) activity.findViewById(R.id.sliderItemsView);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (String.valueOf(((SliderMenuItem) items.getAdapter().getItem(i)).getLabel()).startsWith(activity.getString(labelResId)))
				items.performItemClick(null, i, 0);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the alert's positive button, then runs the main looper once, so that work posted by
	 * the click, such as sending an SMS, has happened before the caller checks it.
	 */
	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Parameters of the latest text SMS recorded by Robolectric. The tests compare these objects
	 * by identity to show that no new SMS went out.
	 */
	private static TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void tariffPlanChangeFromProfileShowsNewPlan() throws Exception {
		RootViewActivity activity = launchSignedIn(mApi, "anna", "secret1", "USD");
		final TextView plan = (TextView) activity.findViewById(R.id.uiTPlanDetail);
		// A newly added account shows the Basic plan in its profile.
		assertEquals("Basic", plan.getText().toString());

		activity.findViewById(R.id.uiTPlanChange).performClick();
		TariffPlansListDialog dialog = awaitDialog(TariffPlansListDialog.class);
		ListView list = (ListView) dialog.findViewById(R.id.tariffDialogList);
		// Two plans are offered; row 1 is Premium and is billed per second.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Premium", ((TextView) row.findViewById(R.id.tariffName)).getText().toString());
		assertEquals(activity.getString(R.string.billing_per_second), ((TextView) row.findViewById(R.id.tariffIncr)).getText().toString());
		// Picking row 1 sends request 22 with tplan=2. The profile label changes only after the
		// reply is handled, hence the wait before checking the request's fields.
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));

		idleUntil(() -> plan.getText().toString().equals("Premium"));
		assertEquals("2", mApi.lastFields(22).get("tplan"));
		assertEquals(activity.getString(R.string.ui_tariff_changed), text(awaitDialog(InfoDialog.class), R.id.dialog_message));
	}

	@Test
	public void rechargeOfNonRoubleBalanceOpensPaymentPageWithSession() throws Exception {
		RootViewActivity activity = launchSignedIn(mApi, "anna", "secret1", "USD");
		// A USD balance does not take the SMS path, so recharge goes straight to the web payment
		// dialog.
		activity.findViewById(R.id.uiRechargeBtn).performClick();

		String hash = payOnSite(activity);
		UserSession session = activity.getCalsatraUser().getSession();
		assertEquals(session.getHash(), hash);
		// Opening the page made exactly one request 60 and left the balance at 0.00 USD.
		assertEquals(1, mApi.requestCount(60));
		assertEquals("0.00 USD", activity.getCalsatraUser().getBalance().getCurrentFormated());
	}

	@Test
	public void paymentSessionIsReusedThenRenewedWhenExpired() throws Exception {
		RootViewActivity activity = launchSignedIn(mApi, "anna", "secret1", "USD");
		// The options menu's recharge item, and later the slider's balance and billing items, all
		// lead to the same web payment dialog.
		shadowOf(activity).clickMenuItem(R.id.comtubeact_recharge);
		String first = payOnSite(activity);

		clickSliderItem(activity, R.string.ui_balance);
		// A second payment while the session is held reuses its hash, and the counts of requests
		// 60 and 61 both stay at one.
		assertEquals(first, payOnSite(activity));
		assertEquals(1, mApi.requestCount(60));
		assertEquals(1, mApi.requestCount(61));

		// After the user's session is swapped for new UserSession("expired", "0"), the next
		// payment makes both requests a second time, the page gets a different hash, and the user
		// ends up holding that new hash.
		activity.getCalsatraUser().setSession(new UserSession("expired", "0"));
		clickSliderItem(activity, R.string.billing_title);
		String renewed = payOnSite(activity);
		assertEquals(2, mApi.requestCount(61));
		assertEquals(2, mApi.requestCount(60));
		assertNotEquals(first, renewed);
		assertEquals(activity.getCalsatraUser().getSession().getHash(), renewed);
	}

	/**
	 * Signs in a RUB account and sets the operator name that the TelephonyManager reports; the SMS
	 * payment dialog shows this name in its operator view.
	 */
	private static RootViewActivity launchRouble(ApiStandIn api, String operator) throws Exception {
		RootViewActivity activity = launchSignedIn(api, "boris", "secret1", "RUB");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName(operator);
		return activity;
	}

	@Test
	public void rechargeOfRoubleBalanceSendsPaymentSmsToOperator() throws Exception {
		RootViewActivity activity = launchRouble(mApi, "MegaFon");
		// A rouble balance opens the SMS payment dialog rather than the web one.
		activity.findViewById(R.id.uiRechargeBtn).performClick();
		CalsatraSmsPaymentDialog dialog = awaitDialog(CalsatraSmsPaymentDialog.class);
		assertEquals("MegaFon", text(dialog, R.id.opView));
		// Choosing the carrier block selects payment by SMS, and the commission line then follows
		// the typed sum.
		dialog.findViewById(R.id.payment_block_carrier).performClick();
		((TextView) dialog.findViewById(R.id.editSum)).setText(".");
		// A sum that is only a dot counts as zero, so the commission reads 0.00 at this operator's
		// 0.10% rate.
		assertEquals("Extra charge: 0.00 (0.10%)", text(dialog, R.id.pay_commission));
		((TextView) dialog.findViewById(R.id.editSum)).setText("500");
		// 500 at 0.10% gives 500 × 0.001 = 0.50, shown with two decimals.
		assertEquals("Extra charge: 0.50 (0.10%)", text(dialog, R.id.pay_commission));
		dialog.findViewById(R.id.payBtn).performClick();

		// Paying closes the dialog and sends one SMS to the operator's short number. For this
		// operator the text is a space, the account and the sum.
		assertFalse(dialog.isShowing());
		assertEquals("848184", lastSms().getDestinationAddress());
		assertEquals(" " + activity.getCalsatraUser().getAccount() + " 500", lastSms().getText());
	}

	@Test
	public void smsPaymentSumLimitsCommissionAndSiteChoice() throws Exception {
		RootViewActivity activity = launchRouble(mApi, "Unknown");
		activity.findViewById(R.id.uiRechargeBtn).performClick();
		CalsatraSmsPaymentDialog dialog = awaitDialog(CalsatraSmsPaymentDialog.class);
		dialog.findViewById(R.id.payment_block_carrier).performClick();
		// With an operator name the app does not recognise, the pay button stays hidden until an
		// operator is picked by hand.
		assertEquals(View.GONE, dialog.findViewById(R.id.payBtn).getVisibility());
		// Kept so that a later identity check can show that the rejected sums sent no SMS.
		TextSmsParams before = lastSms();

		// no operator from the network: picked by hand (MTS RUS: no commission, at most 4000)
		dialog.findViewById(R.id.changeOpBtn).performClick();
		// The operator chooser is the latest alert opened by changeOpBtn; item 0 is MTS RUS.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);
		assertEquals("MTS RUS", text(dialog, R.id.opView));
		// The manual choice is saved under set_op in the ComtubeSmsPayment0 preferences, which is
		// what lets it survive reopening the dialog.
		assertEquals("MTS RUS", activity.getSharedPreferences("ComtubeSmsPayment0", 0).getString("set_op", ""));
		TextView sum = (TextView) dialog.findViewById(R.id.editSum);
		sum.setText("4001");
		// For this operator the commission line shows no rate, only the zero amount.
		assertEquals("Extra charge: 0.00", text(dialog, R.id.pay_commission));
		dialog.findViewById(R.id.payBtn).performClick();
		// 4001 is above this operator's upper limit and 9 is below the minimum. Each one opens a
		// warning dialog, and neither sends an SMS.
		assertEquals(activity.getString(R.string.pay_sms_limit), text(awaitDialog(WarningDialog.class), R.id.dialog_message));
		sum.setText("9");
		dialog.findViewById(R.id.payBtn).performClick();
		assertEquals(activity.getString(R.string.pay_sms_min), text(awaitDialog(WarningDialog.class), R.id.dialog_message));
		assertSame(before, lastSms());

		// Megafon has no upper limit
		dialog.findViewById(R.id.changeOpBtn).performClick();
		// Item 1 is Megafon, and a sum of 5000 is accepted and sent to its short number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		sum.setText("5000");
		dialog.findViewById(R.id.payBtn).performClick();
		assertEquals("848184", lastSms().getDestinationAddress());

		// the manual choice stays while the network reports the same operator; the site goes the web way
		activity.findViewById(R.id.uiRechargeBtn).performClick();
		dialog = awaitDialog(CalsatraSmsPaymentDialog.class);
		assertEquals("Megafon", text(dialog, R.id.opView));
		// The chronopay block turns the pay button into the web path, which opens the payment page
		// with the current session hash instead of sending an SMS.
		dialog.findViewById(R.id.payment_block_chronopay).performClick();
		dialog.findViewById(R.id.payBtn).performClick();
		String hash = awaitStarted(activity).getData().getQueryParameter("hash");
		assertEquals(activity.getCalsatraUser().getSession().getHash(), hash);
	}

	@Test
	public void authorisingNumberSendsAddnumSmsToFirstSmsAccessNumber() throws Exception {
		RootViewActivity activity = launchSignedIn(mApi, "anna", "secret1", "USD");
		// The profile's SMS detail is filled from a reply; waiting until it shows the access
		// number means the authorise button has a number to send to.
		idleUntil(() -> ((TextView) activity.findViewById(R.id.uiSMSDetail)).getText().toString().startsWith("+79001234567"));
		activity.findViewById(R.id.uiAuthNumberButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must name the number; its text doubles as the failure message.
		assertTrue(shadowOf(confirm).getMessage().toString(), shadowOf(confirm).getMessage().toString().contains("+79001234567"));
		confirm(confirm);

		// The authorising SMS goes to the number shown in the profile and carries #addnum followed
		// by the login and the password.
		assertEquals("+79001234567", lastSms().getDestinationAddress());
		assertEquals("#addnum anna secret1", lastSms().getText());
	}

	/**
	 * Fires a sent or delivery PendingIntent with a result code, as the radio would, and waits
	 * until the app's receiver toasts the expected text. Each call's toast becomes the latest one,
	 * so the calls can be chained.
	 */
	private static void assertToast(PendingIntent report, int resultCode, String expected) throws Exception {
		report.send(resultCode);
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void smsReceiversToastOkAndFailureResults() throws Exception {
		RootViewActivity activity = launchRouble(mApi, "Beeline");
		activity.findViewById(R.id.uiAuthNumberButton).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		TextSmsParams auth = lastSms();
		// Each of the authorising SMS's two intents toasts one text for RESULT_OK and another for
		// the failure codes tried here.
		assertToast(auth.getSentIntent(), Activity.RESULT_OK, activity.getString(R.string.auth_sms_sent));
		assertToast(auth.getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE, activity.getString(R.string.auth_sms_unsent));
		assertToast(auth.getDeliveryIntent(), Activity.RESULT_OK, activity.getString(R.string.auth_sms_delivered));
		assertToast(auth.getDeliveryIntent(), Activity.RESULT_CANCELED, activity.getString(R.string.auth_sms_undelivered));

		activity.findViewById(R.id.uiRechargeBtn).performClick();
		CalsatraSmsPaymentDialog dialog = awaitDialog(CalsatraSmsPaymentDialog.class);
		dialog.findViewById(R.id.payment_block_carrier).performClick();
		((TextView) dialog.findViewById(R.id.editSum)).setText("100");
		dialog.findViewById(R.id.payBtn).performClick();
		TextSmsParams pay = lastSms();
		// For this operator the payment text is calsatra, two spaces, the account and the sum.
		String msg = "calsatra  " + activity.getCalsatraUser().getAccount() + " 100";
		assertEquals(msg, pay.getText());
		// Payment toasts are formatted with the SMS text and the operator's short number, for both
		// outcomes of both intents.
		assertToast(pay.getSentIntent(), Activity.RESULT_OK, activity.getString(R.string.pay_sms_sent, msg, "3116"));
		assertToast(pay.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, activity.getString(R.string.pay_sms_unsent, msg, "3116"));
		assertToast(pay.getDeliveryIntent(), Activity.RESULT_OK, activity.getString(R.string.pay_sms_delivered, msg, "3116"));
		assertToast(pay.getDeliveryIntent(), Activity.RESULT_CANCELED, activity.getString(R.string.pay_sms_undelivered, msg, "3116"));
	}
}
