/*
 * Exercises the library's dialogs and screens on a HostActivity or RootViewActivity, with an
 * ApiStandIn started for each test. The screens covered are login, registration, user info, about,
 * number choice, the auth layout buttons, the price list with a tariff change, the splash
 * animation and a style picker. Tests drive the UI with clicks, then read widget text, the
 * server's recorded request fields, shown dialogs and started intents. Steps that wait on API
 * replies use idleUntil or awaitDialogWith rather than a fixed idle.
 */
package com.calsatra.lib.App;

import static com.calsatra.service.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calsatra.lib.Billing.CountryPriceDialog;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialogs.AboutDialog;
import com.calsatra.lib.Dialogs.InfoDialog;
import com.calsatra.lib.Dialogs.LoginDialog;
import com.calsatra.lib.Dialogs.RegistrationDialog;
import com.calsatra.lib.Dialogs.SelectNumberDialog;
import com.calsatra.lib.Dialogs.UserinfoDialog;
import com.calsatra.lib.R;
import com.calsatra.lib.slidermenu.SliderMenuItem;
import com.calsatra.service.RootViewActivity;
import com.calsatra.standin.ApiStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/** The dialogs a plain CalsatraFragmentActivity shows, the other library screens, and a slider subclass's style picker. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDialogsTest {

	private ApiStandIn mApi;

	@Before
	public void startApi() {
		mApi = ApiStandIn.start();
	}

	@After
	public void stopApi() {
		mApi.stop();
	}

	private static void idle() {
		// Runs one second of main looper time for work that is only posted to the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Waits until the latest dialog shown is up and holds this view. */
	private static Dialog awaitDialogWith(final int id) throws Exception {
		// Polls until the newest dialog is showing and holds the view; checking the view skips a
		// dialog that is up but is not the expected one.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d.isShowing() && d.findViewById(id) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void signedOutHostShowsLoginDialogWhichSignsIn() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "dlguser", "secret1");
		assertTrue(host.getCalsatraUser().isRegistered());
		assertEquals("dlguser", mApi.lastFields(1).get("username"));
		Dialog login = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof LoginDialog) login = d;
		// The login dialog belongs to the host and is closed once sign-in succeeds.
		assertEquals(host, login.getOwnerActivity());
		assertFalse(login.isShowing());
	}

	@Test
	public void registrationDialogFromLoginCreatesTheAccountAndSignsIn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The line number set on the telephony service is what the registration dialog prefills
		// into its mobile field.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+4930123456");
		final HostActivity host = HostActivity.launch();
		// The signed-out host's latest dialog is the login one, and its register button opens
		// registration.
		ShadowDialog.getLatestDialog().findViewById(R.id.registerButton).performClick();
		Dialog registration = ShadowDialog.getLatestDialog();
		assertTrue(registration instanceof RegistrationDialog && registration.isShowing());
		assertEquals("+4930123456", text(registration, R.id.regMobileEdit));

		((EditText) registration.findViewById(R.id.regLoginEdit)).setText("newuser");
		((EditText) registration.findViewById(R.id.regPasswordEdit)).setText("secret1");
		registration.findViewById(R.id.regBtn).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.getCalsatraUser().isRegistered();
			}
		});
		// The prefilled mobile number is the one the registration request sent.
		assertEquals("+4930123456", mApi.lastFields(11).get("mobile"));
		assertEquals("newuser", host.getCalsatraUser().getUsername());
		assertFalse(registration.isShowing());
	}

	@Test
	public void userinfoDialogShowsTheProfileRefreshesAndLogsOut() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "infouser", "secret1");
		shadowOf(host).clickMenuItem(R.id.comtubeact_userinfo);
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof UserinfoDialog);
		assertEquals("infouser", text(info, R.id.uiUsername));
		assertEquals(host.getCalsatraUser().getAccount(), text(info, R.id.uiAccDetail));
		assertEquals("Basic", text(info, R.id.uiTPlanDetail));

		// new user info keeps the access numbers shown; authorising texts the first SMS one, reported to this app only
		idleUntil(() -> text(info, R.id.uiSMSDetail).startsWith("+79001234567"));
		((UserinfoDialog) info).onNewUserInfo(host.getCalsatraUser());
		assertEquals("+74951234567", text(info, R.id.uiVirtDetail));
		info.findViewById(R.id.uiAuthNumberButton).performClick();
		// Confirming the alert sends the text; the idle lets it go out before the SmsManager
		// shadow is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+79001234567", sms.getDestinationAddress());
		assertEquals(host.getPackageName(), shadowOf(sms.getSentIntent()).getSavedIntent().getPackage());
		assertEquals(host.getPackageName(), shadowOf(sms.getDeliveryIntent()).getSavedIntent().getPackage());

		// After the balance is raised on the server, menu item 1400 refreshes the dialog, which
		// shows the balance with two decimals: 12.5 as 12.50.
		mApi.setBalance("infouser", "12.5");
		info.onMenuItemSelected(0, new RoboMenuItem(1400));
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(info, R.id.uiBalDetail).startsWith("12.50");
			}
		});

		// Logout both closes the dialog and signs the host's user out.
		info.findViewById(R.id.uiLogout).performClick();
		assertFalse(info.isShowing());
		assertFalse(host.getCalsatraUser().isRegistered());
	}

	@Test
	public void aboutDialogShowsTheAppAndLinksToTheStore() {
		HostActivity host = HostActivity.launch();
		shadowOf(host).clickMenuItem(R.id.comtubeact_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog && about.isShowing());
		assertEquals(host.getString(com.calsatra.service.R.string.app_name), text(about, R.id.aboutAppName));
		assertEquals("1.0", text(about, R.id.aboutVersionDetail));
		assertEquals(View.GONE, about.findViewById(R.id.aboutLicenseSheat).getVisibility());

		// The download link starts an activity whose data is a market URI for the named package.
		about.findViewById(R.id.aboutMoarIPPhoneDownload).performClick();
		assertEquals("market://details?id=com.example.ipphone", shadowOf(host).getNextStartedActivity().getDataString());
	}

	@Test
	public void selectNumberDialogSavesTheChosenDefault() {
		HostActivity host = HostActivity.launch();
		SharedPreferences prefs = host.getSharedPreferences("HostPreferences", 0);
		// Built directly with a SIM number and a second number, 100001, so both radio labels are
		// known; the dialog is not cancelable.
		SelectNumberDialog dialog = new SelectNumberDialog(host, "+79001234567", "100001", prefs, host.getCalsatraUser());
		dialog.show();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("100001", ((RadioButton) dialog.findViewById(R.id.rbCT)).getText().toString());

		((RadioButton) dialog.findViewById(R.id.rbSim)).setChecked(true);
		// Submitting with the SIM choice stores its number as def_number in the given preferences
		// and as the user's default number, then closes.
		dialog.findViewById(R.id.snSubmit).performClick();
		assertEquals("+79001234567", prefs.getString("def_number", null));
		assertEquals("+79001234567", host.getCalsatraUser().getDefaultNumber().getFormattedNumber());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void authLayoutButtonsOpenInfoLoginAndRegistration() {
		HostActivity host = HostActivity.launch();
		// Closes the login dialog the signed-out host opened, so the dialogs the buttons open
		// become the latest ones.
		ShadowDialog.getLatestDialog().dismiss();
		CalsatraAssist.setAuthLayout(host, R.layout.auth_layout);

		host.findViewById(R.id.regInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof InfoDialog);
		assertEquals(host.getString(R.string.auth_info), text(info, R.id.dialog_message));
		host.findViewById(R.id.regBtnRegister).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RegistrationDialog && ShadowDialog.getLatestDialog().isShowing());
		host.findViewById(R.id.regBtnSignin).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void priceListShowsCountryPricesAndOtherPlans() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "priceuser", "secret1");
		RoboMenu menu = new RoboMenu(host);
		// HostActivity's shouldListPrices returns true, and the price item is expected to be
		// visible.
		host.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.comtubeact_list_prices).isVisible());
		shadowOf(host).clickMenuItem(R.id.comtubeact_list_prices);
		Dialog prices = ShadowDialog.getLatestDialog();
		assertTrue(prices instanceof CountryPriceDialog);

		ListView countries = (ListView) prices.findViewById(R.id.countrySelectorDialogList);
		int germany = 0;
		// Finds Germany's position by its alpha-2 code, so the test does not depend on list order.
		while (!"de".equals(((CountryInfo) countries.getAdapter().getItem(germany)).getAlpha2()))
			germany++;
		countries.performItemClick(null, germany, 0);
		// Prices show in dollars per minute with four decimals, for example $0.0200/min.
		final Dialog details = awaitDialogWith(R.id.countryPriceDetailsLabel);
		assertEquals("+49: Germany", text(details, R.id.countryPriceDetailsLabel));
		assertEquals("$0.0200/min", text(details, R.id.countryPriceDetailsLandlinePrice));
		assertEquals("$0.0900/min", text(details, R.id.countryPriceDetailsMobilePrice));
		// The tariff button appears later than the prices, so the test waits until it is visible
		// before reading its label.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return details.findViewById(R.id.countryPriceDetailsTariffButton).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Tariff plan: Basic", text(details, R.id.countryPriceDetailsTariffButtonLabel));

		details.findViewById(R.id.countryPriceDetailsTariffButton).performClick();
		ListView plans = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tariffDialogList);
		assertEquals(2, plans.getAdapter().getCount());
		// Choosing the second of the two plans sends a request whose tplan field is 2; the shown
		// landline price and plan label then refresh.
		plans.performItemClick(null, 1, 2);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(details, R.id.countryPriceDetailsLandlinePrice).equals("$0.0150/min");
			}
		});
		assertEquals("2", mApi.lastFields(24).get("tplan"));
		assertEquals("Tariff plan: Premium", text(details, R.id.countryPriceDetailsTariffButtonLabel));
	}

	@Test
	public void splashActivityKeepsTurningTheLogo() throws Exception {
		// The logo drawable is awaited once, then awaited again until it changes, which shows the
		// animation keeps turning.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		final ImageView logo = (ImageView) splash.get().findViewById(R.id.splash_foreground);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return logo.getDrawable() != null;
			}
		});
		final Drawable first = logo.getDrawable();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return logo.getDrawable() != first;
			}
		});
		// without its view the animation ends
		splash.get().setContentView(new FrameLayout(splash.get()));
		// A short real sleep and an idle let pending animation work run after the view is gone;
		// the test passes if nothing throws.
		Thread.sleep(200);
		idle();
	}

	/** A slider activity that offers two styles through the library's style row. */
	public static class StyledActivity extends RootViewActivity {
		/**
		 * Set to the chosen style id by the picker callback, then read by the test.
		 */
		String mChosen;

		@Override
		protected List<SliderMenuItem> getSliderMenuItems() {
			List<SliderMenuItem> items = super.getSliderMenuItems();
			// Appends the library's switch-style row last, which the test opens by clicking the
			// final slider item.
			items.add(getCommonMenuItemSwitchStyle());
			return items;
		}

		@Override
		protected List<String> getStylePickerThemesIDs() {
			return Arrays.asList("light", "dark");
		}

		@Override
		protected int getCurrentStylePosition() {
			// Reports position 0, light, as current, so the picker checks the first row.
			return 0;
		}

		@Override
		protected String getStyleName(int position, String styleID) {
			return styleID.equals("dark") ? "Dark" : "Light";
		}

		@Override
		protected void onStylePickerDialogSelectedItem(int which) {
			mChosen = getStylePickerThemesIDs().get(which);
		}
	}

	@Test
	public void stylePickerOffersTheSubclassStyles() {
		StyledActivity activity = Robolectric.buildActivity(StyledActivity.class).setup().get();
		idle();
		activity.getSlideHolder().open();
		ListView items = (ListView) activity.findViewById(R.id.sliderItemsView);
		items.performItemClick(null, items.getAdapter().getCount() - 1, 0);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		ListView styles = picker.getListView();
		// Row 1's label comes from getStyleName, which turns the id dark into Dark.
		assertEquals("Dark", ((TextView) styles.getAdapter().getView(1, null, styles).findViewById(android.R.id.text1)).getText().toString());
		assertEquals(0, styles.getCheckedItemPosition());

		// Clicking row 1 passes index 1 to onStylePickerDialogSelectedItem, which maps it back to
		// dark; the picker then closes.
		shadowOf(picker).clickOnItem(1);
		assertEquals("dark", activity.mChosen);
		assertFalse(picker.isShowing());
	}
}
