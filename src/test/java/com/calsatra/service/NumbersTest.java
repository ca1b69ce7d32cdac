/*
 * Drives RootViewActivity through its number features against ApiStandIn, which each test starts
 * fresh and stops afterwards: buying a number in three steps with a passport and two scans, the
 * country price list, the owned numbers with one number's settings, and call statistics. Screens
 * are reached through tapSliderItem, which finds a slider row by its label text. Asynchronous
 * results are awaited with idleUntil conditions on views, dialogs or ApiStandIn's recorded
 * requests. ApiStandIn also returns the fields of a request number's last call and counts its
 * calls, which is how the tests check what the app sent.
 */
package com.calsatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.lib.API.DefaultApiUIDelegate;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.slidermenu.SliderMenuAdapter;
import com.calsatra.standin.ApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import standin.MediaStoreStandIn;

/** The number jobs through RootViewActivity, its slider menu and the API stand-in, in native graphics as the start runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NumbersTest {

	/**
	 * Started before and stopped after each test, so no account, balance or request count carries
	 * from one test to the next.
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

	@Test
	public void buyNumberInThreeSteps() throws Exception {
		// Registering with a +44 mobile number gives the user the country that step 1 is expected
		// to preselect, United Kingdom.
		final RootViewActivity activity = registerSignedIn("alice", "secret1", "+447700900123");
		tapSliderItem(activity, R.string.slider_menu_buy);
		// the first step is a root screen: the menu button opens the slider instead of going back
		activity.findViewById(R.id.quasiActionBarMenuButton).performClick();
		assertTrue(activity.getSlideHolder().isOpened());
		assertFalse(activity.isFinishing());
		activity.getSlideHolder().close();

		// step 1: countries of API 70 with the user's country preselected, prefixes of API 71
		final Spinner countries = (Spinner) activity.findViewById(R.id.didFragmentBuyFirstStepCountrySelector);
		final Spinner prefixes = (Spinner) activity.findViewById(R.id.didFragmentBuyFirstStepPrefixSelector);
		final View next = activity.findViewById(R.id.didFragmentBuyFirstStepNext);
		// The test treats an enabled Next button as the sign that both lists have loaded before it
		// reads them.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return next.isEnabled();
			}
		});
		assertEquals(4, countries.getCount());
		// The selected view is null until the spinner is laid out, so the null branch makes the
		// check fail with a message instead of throwing.
		assertEquals("United Kingdom", countries.getSelectedView() == null ? null : ((TextView) countries.getSelectedView()).getText().toString());
		// The prefix request carries the preselected country's id, so the prefixes shown belong to
		// that country.
		assertEquals("48", mApi.lastFields(71).get("country_id"));
		assertEquals("4420: London", prefixes.getSelectedItem().toString());
		assertEquals("4420: (London)", text(activity, R.id.didFragmentBuyFirstStepPrefixCityView));
		assertEquals("3.00", text(activity, R.id.didFragmentBuyFirstStepPrefixConnectionPriceView));
		assertEquals("5.00", text(activity, R.id.didFragmentBuyFirstStepPrefixLicensePriceView));
		assertEquals("usd.", text(activity, R.id.didFragmentBuyFirstStepPrefixLicenseCurrencyView));
		next.performClick();

		// step 2: the passport of API 80, two scans picked from the gallery and the camera, API 82
		idleUntil(visible(activity, R.id.passportViewLayout));
		assertEquals(activity.getString(R.string.passport_action_bar_title), text(activity, R.id.quasiActionBarTitleView));
		fill(activity, R.id.passportViewFirstName, "John");
		fill(activity, R.id.passportViewLastName, "Smith");
		fill(activity, R.id.passportViewMiddleName, "Q");
		fill(activity, R.id.passportViewNumber, "1234 567890");
		fill(activity, R.id.passportViewIssuedBy, "Office 5");
		fill(activity, R.id.passportViewIssuedAt, "01.02.2010");
		// Registers camera 0 with Robolectric's camera shadow before any scan is picked.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Registers MediaStoreStandIn under the media store authority, so the app's content
		// resolver queries for images and camera output reach it, and addImage can make the Uri
		// the gallery result carries.
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowActivity shadow = shadowOf(activity);

		// Choice 1 is the existing-image entry, as pickScan checks, so the app asks for content
		// from the gallery.
		pickScan(activity, R.id.passportScanLayout1, 1);
		ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// writeImage makes this picture 40 by 30, and scanShown later recognises it by its width
		// of 40.
		File page1 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page1.jpg");
		writeImage(page1);
		// Replays the gallery's answer to the very intent the app started, with the image's Uri as
		// result data.
		shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(media.addImage(page1)));
		idleUntil(scanShown(activity, R.id.passportScanLayout1));

		// Choice 0 is the camera entry.
		pickScan(activity, R.id.passportScanLayout2, 0);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The app names the capture's output Uri; querying its DATA column gives the file path the
		// camera would write, and the test writes the picture there itself.
		Cursor output = activity.getContentResolver().query((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		output.moveToFirst();
		File scan2 = new File(output.getString(0));
		writeImage(scan2);
		output.close();
		// A capture that writes to EXTRA_OUTPUT returns no data, so the result is null and the app
		// must read the file it named.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		idleUntil(scanShown(activity, R.id.passportScanLayout2));

		activity.findViewById(R.id.passportBtnProceed).performClick();
		idleUntil(visible(activity, R.id.didFragmentBuySecondStepProceed));
		// The last fields of passport request 82 show the typed last name and issue date were sent
		// as entered.
		assertEquals("Smith", mApi.lastFields(82).get("last_name"));
		assertEquals("01.02.2010", mApi.lastFields(82).get("when_issued"));
		// the camera's scan is kept in the app's own storage and removed once uploaded; the gallery's stays
		assertTrue(scan2.getPath().startsWith(activity.getExternalFilesDir(null).getPath()));
		assertFalse(scan2.exists());
		assertTrue(page1.exists());

		// step 3: city, prefix, fees and balance; too little money, then a recharge and the purchase
		assertEquals(activity.getString(R.string.verify_action_bar_title), text(activity, R.id.quasiActionBarTitleView));
		assertEquals("London", text(activity, R.id.didFragmentBuySecondStepCity));
		assertEquals("+4420", text(activity, R.id.didFragmentBuySecondStepPrefix));
		assertEquals("$3.00", text(activity, R.id.didFragmentBuySecondStepConnection));
		assertEquals("$5.00", text(activity, R.id.didFragmentBuySecondStepLicence));
		assertEquals("0.00 USD", text(activity, R.id.didFragmentBuySecondStepBalance));
		// With 0.00 against 8.00 of fees the failure dialog is expected, and answerDialog
		// dismisses it.
		activity.findViewById(R.id.didFragmentBuySecondStepProceed).performClick();
		answerDialog(R.string.verify_failure);

		// Changing the balance in ApiStandIn shows nothing until the user info is fetched again,
		// so the test calls doRequestUserInfo and waits for the new balance text.
		mApi.setBalance("alice", "10.00");
		activity.doRequestUserInfo(false);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.didFragmentBuySecondStepBalance).equals("10.00 USD");
			}
		});
		activity.findViewById(R.id.didFragmentBuySecondStepProceed).performClick();
		// 10.00 now covers the 8.00, so the success dialog is expected.
		answerDialog(R.string.verify_success);
		// The purchase request carries the prefix without its country code: 4420, shown as +4420,
		// is sent as 20.
		assertEquals("20", mApi.lastFields(76).get("prefix"));
		// After the purchase the flow returns to step 1.
		idleUntil(visible(activity, R.id.didFragmentBuyFirstStepNext));
		assertEquals(activity.getString(R.string.buy_first_step_action_bar_title), text(activity, R.id.quasiActionBarTitleView));

		// the stored passport comes back with its pages (API 81) and, unchanged, is not sent again
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.didFragmentBuyFirstStepNext).isEnabled();
			}
		});
		activity.findViewById(R.id.didFragmentBuyFirstStepNext).performClick();
		idleUntil(scanShown(activity, R.id.passportScanLayout1));
		idleUntil(scanShown(activity, R.id.passportScanLayout2));
		assertEquals("Smith", text(activity, R.id.passportViewLastName));
		// Two requests for the stored passport by now, while the upload count stays at one, show
		// that an unchanged passport is not sent again.
		assertEquals(2, mApi.requestCount(81));
		activity.findViewById(R.id.passportBtnProceed).performClick();
		idleUntil(visible(activity, R.id.didFragmentBuySecondStepProceed));
		assertEquals(1, mApi.requestCount(82));
	}

	@Test
	public void allCountriesShowsFeesOfATappedCountry() throws Exception {
		RootViewActivity activity = AppTestSupport.launchSignedIn(mApi, "bob", "secret2", "USD");
		tapSliderItem(activity, R.string.slider_menu_all_countries);
		final ListView list = listOf(activity);
		assertEquals(activity.getString(R.string.ab_all_countries), text(activity, R.id.quasiActionBarTitleView));
		assertEquals("Germany", ((TextView) list.getChildAt(0).findViewById(R.id.didCountryListItemName)).getText().toString());

		// Tapping position 1, the second country, opens an alert dialog with that country's fees.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Russia", ((TextView) dialog.findViewById(R.id.dialogCountryPriceCountry)).getText().toString());
		assertEquals("$4.00", ((TextView) dialog.findViewById(R.id.dialogCountryConnection)).getText().toString());
		assertEquals("$8.00", ((TextView) dialog.findViewById(R.id.dialogCountryStepLicence)).getText().toString());
	}

	@Test
	public void myNumbersAndTheSettingsOfOne() throws Exception {
		mApi.addAccount("carol", "secret3", "RUB");
		// Built with buildActivity instead of a launch helper because the controller is needed
		// later to recreate the activity.
		ActivityController<RootViewActivity> controller = Robolectric.buildActivity(RootViewActivity.class).setup();
		final RootViewActivity activity = AppTestSupport.signIn(controller.get(), "carol", "secret3");
		mApi.setBalance("carol", "500.00");
		// Buys a number with prefix 812 through the activity's own API object, with a
		// DefaultApiUIDelegate bound to the activity.
		activity.getApi().buyNumber("812", new DefaultApiUIDelegate(activity));
		// Done means one purchase request reached ApiStandIn and the latest dialog exists but no
		// longer shows, so the purchase has finished before the list is opened.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mApi.requestCount(76) == 1 && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		tapSliderItem(activity, R.string.settings_title);
		ListView list = listOf(activity);
		assertEquals("!Settings", text(activity, R.id.quasiActionBarTitleView));
		String number = ((TextView) list.getChildAt(0).findViewById(R.id.didDIDListItemNumber)).getText().toString();
		// The number starts with +7 and the 812 prefix; the rest is not fixed, so the test reads
		// it from the row and reuses it below.
		assertTrue(number, number.startsWith("+7812"));
		assertEquals("Saint Petersburg", ((TextView) list.getChildAt(0).findViewById(R.id.didDIDListItemPlace)).getText().toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		idleUntil(visible(activity, R.id.didFragmentSettingsDidView));
		assertEquals("!Settings for: " + number, text(activity, R.id.quasiActionBarTitleView));
		assertEquals(number, text(activity, R.id.didFragmentSettingsDidView));
		assertEquals("Saint Petersburg", text(activity, R.id.didFragmentSettingsPlaceView));
		// The connection date is the day of purchase, which is today in yyyy-MM-dd form.
		assertTrue(text(activity, R.id.didFragmentSettingsConnectedView).startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
		assertEquals("240.00 RUB", text(activity, R.id.didFragmentSettingsMonthlyFeeView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.didFragmentPayDateView).getVisibility());
		assertTrue(text(activity, R.id.didFragmentPayDateView).matches("\\d{4}-\\d\\d-\\d\\d"));

		// recreated (e.g. turned), it keeps its states: with a parent state the menu button goes back to the list
		controller.recreate();
		// recreate replaces the activity, so the new instance must be taken from the controller.
		RootViewActivity turned = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("!Settings for: " + number, text(turned, R.id.quasiActionBarTitleView));
		turned.findViewById(R.id.quasiActionBarMenuButton).performClick();
		idleUntil(visible(turned, android.R.id.list));
		assertEquals("!Settings", text(turned, R.id.quasiActionBarTitleView));
	}

	@Test
	public void callStatisticsListTheCalls() throws Exception {
		RootViewActivity activity = AppTestSupport.launchSignedIn(mApi, "dave", "secret4", "USD");
		// The last argument, 75, is shown in the first row as 1:15, minutes and seconds.
		mApi.addCallRecord("dave", "IN", "+79001234567", "+12125550100", "2024-03-01 10:00:00", 5, 75);
		mApi.addCallRecord("dave", "OUT", "+12125550100", "+4930123456", "2024-03-02 11:00:00", 0, 30);
		tapSliderItem(activity, R.string.slider_menu_statistics);
		ListView list = listOf(activity);
		assertEquals("!Statistics", text(activity, R.id.quasiActionBarTitleView));
		assertEquals(2, list.getAdapter().getCount());
		// Each row shows the other party: the caller for the IN record, the dialled number for the
		// OUT record.
		assertEquals("+79001234567", ((TextView) list.getChildAt(0).findViewById(R.id.didDIDListItemNumber)).getText().toString());
		assertEquals("2024-03-01 10:00:00  1:15  $0.0200", ((TextView) list.getChildAt(0).findViewById(R.id.didDIDListItemPlace)).getText().toString());
		assertEquals("+4930123456", ((TextView) list.getChildAt(1).findViewById(R.id.didDIDListItemNumber)).getText().toString());
	}

	/** A new account registered through the library's doRegister with a mobile number, so API 1 gives its country. */
	static RootViewActivity registerSignedIn(String user, String pass, String mobile) throws Exception {
		final RootViewActivity activity = AppTestSupport.launch();
		activity.doRegister(user, pass, mobile);
		// Returns once the account is registered and its country differs from CountriesInfo's
		// default, that is, once the mobile number's country has been looked up.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCalsatraUser().isRegistered() && activity.getCalsatraUser().getCountryInfo() != CountriesInfo.getDefault();
			}
		});
		return activity;
	}

	/**
	 * Opens the slider and clicks the row whose label equals the given string resource, so row
	 * order does not matter; it idles the main looper once and throws AssertionError when no row
	 * matches.
	 */
	static void tapSliderItem(RootViewActivity activity, int label) throws Exception {
		activity.getSlideHolder().open();
		ListView items = (ListView) activity.findViewById(R.id.sliderItemsView);
		SliderMenuAdapter adapter = (SliderMenuAdapter) items.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (activity.getString(label).equals(adapter.getItem(i).getLabel())) {
				// A null view is enough for a click by adapter position.
				items.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no slider item " + activity.getString(label));
	}

	/**
	 * Waits until android.R.id.list exists, has an adapter and has laid out at least one row,
	 * since callers read getChildAt(0) right away.
	 */
	private static ListView listOf(final Activity activity) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(android.R.id.list);
				return list != null && list.getAdapter() != null && list.getChildCount() > 0;
			}
		});
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Clicks the scan area inside the given layout, checks the chooser lists camera first and
	 * existing image second, then clicks entry choice.
	 */
	private static void pickScan(Activity activity, int layout, int choice) {
		activity.findViewById(layout).findViewById(R.id.passportScanImageLayout).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.passport_scan_camera), chooser.getListView().getAdapter().getItem(0));
		assertEquals(activity.getString(R.string.passport_scan_existing), chooser.getListView().getAdapter().getItem(1));
		shadowOf(chooser).clickOnItem(choice);
	}

	/**
	 * True once the scan image in that layout holds a bitmap 40 pixels wide, the width writeImage
	 * uses, so any other drawable does not count.
	 */
	private static Callable<Boolean> scanShown(final Activity activity, final int layout) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View scans = activity.findViewById(layout);
				ImageView scan = scans == null ? null : (ImageView) scans.findViewById(R.id.passportScanImage);
				return scan != null && scan.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
						&& ((android.graphics.drawable.BitmapDrawable) scan.getDrawable()).getBitmap().getWidth() == 40;
			}
		};
	}

	/**
	 * Writes a 40 by 30 JPEG at quality 90, making the parent folders first so a path in a folder
	 * not yet created can be written.
	 */
	private static void writeImage(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * Waits for the latest alert dialog to show exactly the given message, then presses its
	 * positive button and idles so the button's handling has run.
	 */
	private static void answerDialog(final int message) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing()
						&& RuntimeEnvironment.getApplication().getString(message).equals(shadowOf(dialog).getMessage().toString());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * True when the view exists and isShown, which also needs every ancestor to be visible.
	 */
	private static Callable<Boolean> visible(final Activity activity, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View view = activity.findViewById(id);
				return view != null && view.isShown();
			}
		};
	}

	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		AppTestSupport.idleUntil(condition);
	}
}
