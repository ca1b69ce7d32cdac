/*
 * Covers RootViewActivity's options menu, the common settings dialog, the About screen and the
 * More apps screen, each test starting from launch or launchSignedIn with ApiStandIn running. The
 * settings test changes the dialog's values, closes it with Back, then reads the preference file
 * they were saved in and the number passed to a FromAndViaChangedListener. It then signs in a
 * second account and reuses the same dialog to check its number list is rebuilt for that account.
 */
package com.calsatra.service;

import static com.calsatra.service.AppTestSupport.launch;
import static com.calsatra.service.AppTestSupport.launchSignedIn;
import static com.calsatra.service.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Dialogs.CommonSettingsDialog;
import com.calsatra.lib.User.ClickSpan;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.lib.slidermenu.SliderMenuItem;
import com.calsatra.standin.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 7: the options menu, the settings dialog, About and More apps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

	private ApiStandIn mApi;

	@Before
	public void startApi() {
		mApi = ApiStandIn.start();
	}

	@After
	public void stopApi() {
		mApi.stop();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsFromOptionsMenuSaveNumberAndNetworkOnBack() throws Exception {
		// Set before launch, this line number becomes one of the dialog's two numbers and the one
		// at position 0.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number("+79161234567");
		RootViewActivity activity = launchSignedIn(mApi, "anna", "secret1", "USD");
		// A one-element array lets the anonymous listener record the number it receives.
		final String[] from = new String[1];
		CalsatraFragmentActivity.FromAndViaChangedListener listener = new CalsatraFragmentActivity.FromAndViaChangedListener() {
			@Override public void onFromChanged(String number) { from[0] = number; }
			@Override public void onViaChanged(boolean isGSM) { }
			@Override public String getDefaultFromNumber() { return null; }
		};
		activity.addFromAndViaChangedListener(listener);

		activity.findViewById(R.id.quasiActionBarOptionsMenuButton).performClick();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Signed in, the menu shows these five items, hides the price list and has no style item
		// at all.
		for (int id : new int[] { R.id.comtubeact_settings, R.id.comtubeact_userinfo, R.id.comtubeact_about,
				R.id.comtubeact_recharge, R.id.comtubeact_refresh_info })
			assertTrue(menu.findItem(id).isVisible());
		assertFalse(menu.findItem(R.id.comtubeact_list_prices).isVisible());
		assertNull(menu.findItem(R.id.set_style));
		// a saved number that is no longer the account's leaves the first one selected
		activity.getSharedPreferences("ComtubeServicePreferences0", 0).edit().putString("def_number", "+70000000000").commit();
		shadowOf(activity).clickMenuItem(R.id.comtubeact_settings);

		CommonSettingsDialog dialog = (CommonSettingsDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Spinner numbers = (Spinner) dialog.findViewById(R.id.settingsFromSpinner);
		assertEquals(2, numbers.getCount());
		assertEquals("+79161234567", ((PhoneNumber) numbers.getSelectedItem()).getFormattedNumber());
		CheckBox wifi = (CheckBox) dialog.findViewById(R.id.settingsNetworkWIFI);
		assertTrue(wifi.isChecked());
		// Picking the second number and unticking WiFi gives two changes that only a save on Back
		// can account for.
		String other = ((PhoneNumber) numbers.getItemAtPosition(1)).getFormattedNumber();
		numbers.setSelection(1);
		wifi.setChecked(false);
		// The reads below use defaults opposite to the expected values, so each assertion proves a
		// stored value.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences prefs = activity.getSharedPreferences("ComtubeServicePreferences0", 0);
		assertFalse(prefs.getBoolean("use_wifi", true));
		assertTrue(prefs.getBoolean("use_gsm", false));
		assertEquals(other, prefs.getString("def_number", ""));
		// The listener added above received the newly chosen number.
		assertEquals(other, from[0]);

		TextView hint = (TextView) dialog.findViewById(R.id.settingsNumberHint);
		Spanned link = (Spanned) hint.getText();
		// The hint holds exactly one ClickSpan, over the site name; clicking it starts an activity
		// for the web address checked below.
		ClickSpan[] spans = link.getSpans(0, link.length(), ClickSpan.class);
		assertEquals(1, spans.length);
		assertEquals("www.calsatra.com", link.subSequence(link.getSpanStart(spans[0]), link.getSpanEnd(spans[0])).toString());
		spans[0].onClick(hint);
		assertEquals("https://www.dialer-portal.example/index/edit_personal2",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// another account signs in: the same dialog shows its numbers, and Back saves one of them
		String annaSip = activity.getCalsatraUser().getSip();
		// Logging out goes through the user info panel opened from the slider's user row.
		activity.findViewById(R.id.sliderUserLayout).performClick();
		activity.findViewById(R.id.uiLogout).performClick();
		mApi.addAccount("boris", "secret2", "USD");
		signIn(activity, "boris", "secret2");
		String borisSip = activity.getCalsatraUser().getSip();
		// Android prepares a managed dialog before every showing; Robolectric's showDialog does so
		// only when it creates one, so the test makes the framework's call for this showing.
		int settingsId = ReflectionHelpers.getStaticField(CalsatraFragmentActivity.class, "DIALOG_ID_SETTINGS");
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
				ClassParameter.from(int.class, settingsId), ClassParameter.from(Dialog.class, dialog));
		// The menu brings back the dialog already created, refilled for the second account by the
		// onPrepareDialog call above.
		activity.findViewById(R.id.quasiActionBarOptionsMenuButton).performClick();
		shadowOf(activity).clickMenuItem(R.id.comtubeact_settings);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		int boris = -1;
		for (int i = 0; i < numbers.getCount(); i++) {
			String number = ((PhoneNumber) numbers.getItemAtPosition(i)).getFormattedNumber();
			assertFalse(number.equals(annaSip));
			if (number.equals(borisSip)) boris = i;
		}
		numbers.setSelection(boris);
		// Back saves the second account's number into the same preference file.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(borisSip, prefs.getString("def_number", ""));
	}

	@Test
	public void aboutShowsAppAndPackageVersion() throws Exception {
		RootViewActivity activity = launch();
		// clickMenuItem fires the About item without opening the menu first.
		shadowOf(activity).clickMenuItem(R.id.comtubeact_about);
		shadowOf(Looper.getMainLooper()).idle();

		View about = activity.findViewById(R.id.aboutAboutOnlyLayout);
		assertEquals(View.VISIBLE, about.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.aboutAboutMoreAppsLayout).getVisibility());
		assertEquals(activity.getString(R.string.app_name), text(about, R.id.aboutAppName));
		assertEquals(activity.getString(R.string.virtual_numbers_about), text(about, R.id.aboutAppDesc));
		assertEquals("1.0", text(about, R.id.aboutVersionDetail));
		assertEquals("1", text(about, R.id.aboutBuildDetail));
		// The title is looked up from the decor view because text here takes a root view.
		assertEquals(activity.getString(R.string.about_title), text(activity.getWindow().getDecorView(), R.id.quasiActionBarTitleView));
	}

	@Test
	public void moreAppsHidesOwnRowAndOpensStoreForTappedRow() throws Exception {
		RootViewActivity activity = launch();
		activity.findViewById(R.id.quasiActionBarMenuButton).performClick();
		ListView items = (ListView) activity.findViewById(R.id.sliderItemsView);
		// Clicks every row labelled with the More apps title; the last argument of
		// performItemClick is the row id, 0 here.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (activity.getString(R.string.about_more_apps_title).equals(((SliderMenuItem) items.getAdapter().getItem(i)).getLabel()))
				items.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The row for this app is hidden while another app's row is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.aboutMoarVirtualNumberRow).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.aboutMoarIPSMSRow).getVisibility());
		// The download button opens a store page for that app with ACTION_VIEW, and the publisher
		// title opens a store search.
		activity.findViewById(R.id.aboutMoarIPSMSDownload).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=Calsatra.SMSSender", store.getDataString());
		activity.findViewById(R.id.aboutMoarFromCalsatraTitle).performClick();
		assertEquals("market://search?q=pub:Calsatra Ltd.", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
