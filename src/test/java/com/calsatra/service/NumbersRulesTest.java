/*
 * Checks the data the number-buying screens depend on, from API replies parsed into model objects
 * to the rules those objects keep and the passport form's checks. The first test seeds an account
 * on the ApiStandIn, stores a passport, buys a number and waits for that request. It then sends
 * six list requests through CalsatraApi with a single Replies object and asserts only once all six
 * have returned on the main thread. It also calls two handlers' onSuccess directly with prepared
 * results. The other tests build model objects by hand, or mount a fragment in a launched
 * RootViewActivity and drive it with clicks, reading toasts and started intents from Robolectric's
 * shadows.
 */
package com.calsatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.API.DefaultApiUIDelegate;
import com.calsatra.lib.API.commands.DIDAllPricesHandler;
import com.calsatra.lib.API.commands.DIDCountriesHandler;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.Passport;
import com.calsatra.lib.dids.CountryDIDPrice;
import com.calsatra.lib.dids.DIDInfo;
import com.calsatra.lib.dids.DIDStat;
import com.calsatra.lib.dids.PrefixDIDPrice;
import com.calsatra.lib.fragments.DIDBuySecondStepFragment;
import com.calsatra.service.fragments.DIDSettingsFragment;
import com.calsatra.standin.ApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Rules the number jobs rest on: the parsers of the stand-in's replies, prices, DIDInfo, the passport's checks. */
@RunWith(RobolectricTestRunner.class)
public class NumbersRulesTest {

	/**
	 * Created by startApi before each test and released by stopApi after it; request counts such
	 * as those for 76 and 82 are read from it.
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

	/** Takes every receiver's reply; done counts the replies back on the main thread. */
	private static class Replies implements CalsatraApi.DidAllCountriesReceiver, CalsatraApi.DidCountryPrefixesReceiver,
			CalsatraApi.DidAllPricesReceiver, CalsatraApi.DidDIDsReceiver, CalsatraApi.DIDStatsReceiver, CalsatraApi.PassportReceiver {
		/**
		 * Each list field holds what its callback last delivered and stays null until then.
		 */
		List<CountryInfo> countries;
		List<PrefixDIDPrice> prefixes;
		List<CountryDIDPrice> prices;
		List<DIDInfo> dids;
		List<DIDStat> stats;
		Passport passport;
		/**
		 * Counts the requests that have ended. It is changed only in onReturnedToMainThread, which
		 * also fails the test if a request reports failure.
		 */
		int done;

		public void onCountriesReceived(List<CountryInfo> list) { countries = list; }
		public void onPrefixesReceived(List<PrefixDIDPrice> list) { prefixes = list; }
		public void onPricesReceived(List<CountryDIDPrice> list) { prices = list; }
		public void onDIDsReceived(List<DIDInfo> list) { dids = list; }
		public void onStatsReceived(List<DIDStat> list) { stats = list; }
		public void onPassportReceived(Passport p) { passport = p; }
		public void onLeftMainThread() { }
		public void onReturnedToMainThread(boolean success) { assertTrue(success); done++; }
	}

	@Test
	public void parsersReadTheStandInsReplies() throws Exception {
		// The balance and one call record are seeded before any list is requested, so the
		// call-stats reply contains that record.
		RootViewActivity activity = AppTestSupport.launchSignedIn(mApi, "erin", "secret5", "RUB");
		mApi.setBalance("erin", "1000");
		mApi.addCallRecord("erin", "OUT", "+74950000001", "+4930123456", "2024-05-06 07:08:09", 3, 61);
		CalsatraApi api = activity.getApi();
		Map<String, String> fields = new HashMap<String, String>();
		for (String name : new String[] { "first_name", "last_name", "middle_name", "document_num", "who_issued", "when_issued" })
			fields.put(name, name + "!");
		// Every passport field is set to its own name followed by "!", which the asserts on the
		// stored passport read back.
		api.updatePassport(fields, null, null, new DefaultApiUIDelegate(activity));
		// The purchase is asynchronous. idleUntilCount waits until the ApiStandIn has counted one
		// request 76, so that the DID list requested below already holds the bought number.
		api.buyNumber("495", new DefaultApiUIDelegate(activity));
		idleUntilCount(76, 1);

		final Replies r = new Replies();
		// All six requests share one receiver; the order in which they finish does not matter
		// because each one writes its own field.
		api.didListAllCountries(activity, r);
		api.didListPrefixesForCountry(183, r);
		api.didListAllPrices(activity, r);
		api.didListDIDs(r);
		api.getCallStats(r);
		api.getPassportData(r);
		AppTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Six is one completion per request above, so every field has been filled by now.
				return r.done == 6;
			}
		});

		// API 70 and 73: countries by name; a country's lowest fees per currency
		assertEquals(Arrays.asList("Germany", "Russia", "United Kingdom", "United States"), names(r.countries));
		// Four price rows; row 1 is Russia, with the USD fee written with the $ symbol before the
		// amount and the RUB fee with the code after it.
		assertEquals(4, r.prices.size());
		assertEquals("Russia", r.prices.get(1).getCountryInfo().getName());
		assertEquals("$4.00", r.prices.get(1).getPriceForCurrencyCode("USD").getFormattedConnectionFee());
		assertEquals("240.00 RUB", r.prices.get(1).getPriceForCurrencyCode("RUB").getFormattedMonthlyFee());
		// API 71: prefixes by city, the rows of one prefix merged into its prices
		assertEquals("7495: Moscow", r.prefixes.get(0).toString());
		assertEquals("7812: Saint Petersburg", r.prefixes.get(1).toString());
		assertEquals("495", r.prefixes.get(0).getCityPrefix());
		// The Moscow prefix received rows in two currencies, merged into a single entry with two
		// prices.
		assertEquals(2, r.prefixes.get(0).getPrices().size());
		assertEquals("150.00 RUB", r.prefixes.get(0).getPriceForCurrencyCode("RUB").getFormattedConnectionFee());
		// API 74: the bought number
		DIDInfo did = r.dids.get(0);
		assertEquals(1, r.dids.size());
		// The bought number begins with +7 and the 495 prefix passed to buyNumber; its place,
		// status 1 and 300.00 RUB price come from the DID list reply.
		assertTrue(did.getDID(), did.getDID().startsWith("+7495"));
		assertEquals("Moscow", did.getPlace());
		assertEquals(1, did.getStatus());
		assertEquals("300.00 RUB", did.getPrice());
		// API 75: the call record
		DIDStat stat = r.stats.get(0);
		assertEquals(1, r.stats.size());
		// Direction, destination and the 61-second duration come back as given to addCallRecord,
		// and the call time string is returned unchanged.
		assertSame(DIDStat.Direction.OUT, stat.getDirection());
		assertEquals("+4930123456", stat.getDnis());
		assertEquals(61, stat.getDuration());
		assertEquals("2024-05-06 07:08:09", stat.getCall());
		// API 80: the stored passport
		assertEquals("last_name!", r.passport.getLastName());
		assertEquals("when_issued!", r.passport.getIssuedWhen());
		// updatePassport was given null for the two arguments after the fields, and the stored
		// passport reports no first page.
		assertFalse(r.passport.hasPage1());

		// ids the app's country table does not know are dropped
		final List<List<?>> lists = new ArrayList<List<?>>();
		// Each handler is built with empty background callbacks and has onSuccess called directly
		// with a prepared result, with no request made; onList receives whatever survives the
		// filtering.
		new DIDCountriesHandler(activity) {
			protected void onList(List<CountryInfo> list) { lists.add(list); }
			public void apiWillEnterBackground(int id) { }
			public void apiDidLeaveBackground(int id) { }
			public void apiDidLeaveBackgroundWithError(int id, int code, String desc) { }
		}.onSuccess(70, new ArrayList<Integer>(Arrays.asList(183, 999, 64)));
		// A price map keyed by country id: the entry for 999 is dropped and the one for 48 becomes
		// a single CountryDIDPrice.
		Map<Integer, List<CountryDIDPrice.Price>> byCountry = new HashMap<Integer, List<CountryDIDPrice.Price>>();
		byCountry.put(999, Collections.singletonList(new CountryDIDPrice.Price("1", "2", "USD", "$")));
		byCountry.put(48, Collections.singletonList(new CountryDIDPrice.Price("3", "4", "USD", "$")));
		new DIDAllPricesHandler(activity) {
			protected void onList(List<CountryDIDPrice> list) { lists.add(list); }
			public void apiWillEnterBackground(int id) { }
			public void apiDidLeaveBackground(int id) { }
			public void apiDidLeaveBackgroundWithError(int id, int code, String desc) { }
		}.onSuccess(73, byCountry);
		assertEquals(Arrays.asList("Germany", "Russia"), names(lists.get(0)));
		assertEquals(1, lists.get(1).size());
		assertEquals("United Kingdom", ((CountryDIDPrice) lists.get(1).get(0)).getCountryInfo().getName());
	}

	@Test
	public void pricesByCurrencyAndTheirFormat() {
		PrefixDIDPrice prefix = new PrefixDIDPrice("7495", "Moscow", "495");
		prefix.addPrice(new PrefixDIDPrice.Price("5.00", "10.00", "USD", "$"));
		prefix.addPrice(new PrefixDIDPrice.Price("150.00", "300.00", "RUB", "RUB"));
		prefix.addPrice(new PrefixDIDPrice.Price("9.99", "9.99", "usd", "$"));
		prefix.addPrice(null);
		// Four adds leave three prices.
		assertEquals(3, prefix.getPrices().size());
		// Lookup ignores case and returns the first match, so "usd" finds the 5.00 USD entry, not
		// the later 9.99 one.
		PrefixDIDPrice.Price usd = prefix.getPriceForCurrencyCode("usd");
		assertEquals("$5.00", usd.getFormattedConnectionFee());
		assertEquals("$10.00", usd.getFormattedLicenseFee());
		assertEquals("5.00", usd.getFormattedConnectionPrice());
		// The currency on its own is shown in lower case with a trailing dot.
		assertEquals("usd.", usd.getFormattedCurrency());
		// With symbol $ the amount follows the symbol ($10.00); RUB, whose symbol is its code,
		// formats as 300.00 RUB.
		assertEquals("300.00 RUB", prefix.getPriceForCurrencyCode("RUB").getFormattedLicenseFee());
		assertNull(prefix.getPriceForCurrencyCode("EUR"));
		// Unknown and null codes both return null.
		assertNull(prefix.getPriceForCurrencyCode(null));
		// Equality does not depend on the city's case or on the last constructor argument:
		// 7495/MOSCOW/1 equals 7495/Moscow/495.
		assertEquals(new PrefixDIDPrice("7495", "MOSCOW", "1"), prefix);

		// A null CountryInfo is accepted, and lookup on this type ignores case in the same way
		// ("Usd", "rub").
		CountryDIDPrice country = new CountryDIDPrice(null);
		country.addPrice(new CountryDIDPrice.Price("4.00", "8.00", "USD", "$"));
		country.addPrice(new CountryDIDPrice.Price("120.00", "240.00", "RUB", "RUB"));
		assertEquals("$4.00", country.getPriceForCurrencyCode("Usd").getFormattedConnectionFee());
		assertEquals("$8.00", country.getPriceForCurrencyCode("USD").getFormattedMonthlyFee());
		assertEquals("120.00 RUB", country.getPriceForCurrencyCode("rub").getFormattedConnectionFee());
		assertNull(country.getPriceForCurrencyCode("EUR"));
		assertNull(country.getPriceForCurrencyCode(null));
	}

	@Test
	public void didInfoFreeAndChargeRules() throws Exception {
		// A number with no charge date, price or currency is free; it shows a price of 0.00 and an
		// empty charge date.
		DIDInfo free = new DIDInfo("+74951234567", "1", "2", "Moscow", "2024-01-01 10:00:00", null, null, null);
		// A price of 0.000001 also counts as free, while 3.5 is paid and is shown with two
		// decimals and its currency: 3.50 USD.
		DIDInfo zero = new DIDInfo("+74951234567", "1", "2", "Moscow", "2024-01-01 10:00:00", "2024-02-01", "0.000001", "USD");
		DIDInfo paid = new DIDInfo("+74951234568", "1", "1", "Moscow", "2024-01-01 10:00:00", "2024-02-01", "3.5", "USD");
		assertTrue(free.isFree());
		assertTrue(zero.isFree());
		assertFalse(paid.isFree());
		assertEquals("0.00", free.getPrice());
		assertEquals("", free.getWhenCharge());
		assertEquals("3.50 USD", paid.getPrice());

		// the settings screen hides the next charge of a free number and shows a paid one's
		Activity activity = AppTestSupport.launch();
		// viewSettingsForDID is called before the fragment is attached, and the views show that
		// number's data once the transaction has run.
		DIDSettingsFragment settings = new DIDSettingsFragment();
		settings.viewSettingsForDID(free);
		((RootViewActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, settings).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Moscow", NumbersTest.text(activity, R.id.didFragmentSettingsPlaceView));
		assertEquals(View.GONE, activity.findViewById(R.id.didFragmentPayDateView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.didFragmentPayDateLabel).getVisibility());
		// Called again on the attached fragment, it updates the shown views in place, bringing
		// back the pay date label and value that were hidden for the free number.
		settings.viewSettingsForDID(paid);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.didFragmentPayDateLabel).getVisibility());
		assertEquals("2024-02-01", NumbersTest.text(activity, R.id.didFragmentPayDateView));
		assertEquals("3.50 USD", NumbersTest.text(activity, R.id.didFragmentSettingsMonthlyFeeView));
	}

	@Test
	public void passportChecksItsFieldsInOrder() throws Exception {
		final RootViewActivity activity = AppTestSupport.launchSignedIn(mApi, "frank", "secret6", "USD");
		// Opens the buy flow from the slider and waits until its Next button is enabled before
		// going on to the passport form.
		NumbersTest.tapSliderItem(activity, R.string.slider_menu_buy);
		AppTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.didFragmentBuyFirstStepNext).isEnabled();
			}
		});
		activity.findViewById(R.id.didFragmentBuyFirstStepNext).performClick();
		AppTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.passportViewLayout) != null && activity.findViewById(R.id.passportViewLayout).isShown();
			}
		});
		int[] fields = { R.id.passportViewFirstName, R.id.passportViewLastName, R.id.passportViewMiddleName, R.id.passportViewNumber,
				R.id.passportViewIssuedBy, R.id.passportViewIssuedAt };
		int[] toasts = { R.string.passport_entry_first_name_not_provided, R.string.passport_entry_last_name_not_provided,
				R.string.passport_entry_middle_name_not_provided, R.string.passport_entry_number_not_provided,
				R.string.passport_issued_by_not_provided, R.string.passport_issued_on_not_provided };
		((EditText) activity.findViewById(fields[0])).setText(" \t ");
		// The first field holds only whitespace, which counts as empty. Each pass presses Proceed,
		// expects the toast for the first empty field, then fills that field with x, so the toasts
		// prove the check order: first name, last name, middle name, number, issued by, issued at.
		for (int i = 0; i < fields.length; i++) {
			assertEquals(activity.getString(toasts[i]), proceedToast(activity));
			((EditText) activity.findViewById(fields[i])).setText("x");
		}
		// With all text given, the first scan page is the next thing required.
		assertEquals(activity.getString(R.string.passport_scan1_not_provided), proceedToast(activity));

		// with no camera the scan area goes straight to the gallery; a file Uri comes back
		activity.findViewById(R.id.passportScanLayout1).findViewById(R.id.passportScanImageLayout).performClick();
		// No camera info has been added yet, so tapping the scan area starts a GET_CONTENT request
		// for a result directly.
		ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// A real 20×20 JPEG is written to the cache directory and returned as a file Uri, so the
		// app can read it as the first page.
		File page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.jpg");
		FileOutputStream out = new FileOutputStream(page);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(page)));
		assertEquals(activity.getString(R.string.passport_scan2_not_provided), proceedToast(activity));

		// a page that can't be read stops the upload
		activity.findViewById(R.id.passportScanLayout2).findViewById(R.id.passportScanImageLayout).performClick();
		gallery = shadowOf(activity).getNextStartedActivityForResult();
		// The second page points to a file that was never created. Proceed passes the field
		// checks, the read fails, a not-uploaded toast appears and no request 82 reaches the
		// ApiStandIn.
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(page.getParent(), "gone.jpg"))));
		ShadowToast.reset();
		activity.findViewById(R.id.passportBtnProceed).performClick();
		AppTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(R.string.passport_not_uploaded).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, mApi.requestCount(82));

		// with a camera but no folder for its scans, the camera choice starts nothing
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		assertTrue(new File(activity.getExternalFilesDir(null), Environment.DIRECTORY_PICTURES).createNewFile());
		activity.findViewById(R.id.passportScanLayout1).findViewById(R.id.passportScanImageLayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void secondStepShowsTheBalanceOfTheUserItIsGiven() {
		RootViewActivity activity = AppTestSupport.launch();
		DIDBuySecondStepFragment step = new DIDBuySecondStepFragment();
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, step).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// A new CalsatraUser is handed straight to onNewUserInfo; the step shows the first value
		// passed to set together with its currency.
		CalsatraUser user = new CalsatraUser();
		user.getBalance().set("7.50", "1.00", "USD");
		step.onNewUserInfo(user);
		assertEquals("7.50 USD", NumbersTest.text(activity, R.id.didFragmentBuySecondStepBalance));
	}

	private static String proceedToast(Activity activity) {
		// Clears the recorded toasts first, so the text returned comes from this click only.
		ShadowToast.reset();
		activity.findViewById(R.id.passportBtnProceed).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Waits until the ApiStandIn has counted exactly count requests with apiId, then idles the
	 * main looper once more so that the reply's main-thread work has finished.
	 */
	private void idleUntilCount(final int apiId, final int count) throws Exception {
		AppTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mApi.requestCount(apiId) == count;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Casts each element to CountryInfo, so it serves both the typed list from Replies and the
	 * List<?> entries filled by the handlers.
	 */
	private static List<String> names(List<?> list) {
		List<String> names = new ArrayList<String>();
		for (Object o : list)
			names.add(((CountryInfo) o).getName());
		return names;
	}
}
