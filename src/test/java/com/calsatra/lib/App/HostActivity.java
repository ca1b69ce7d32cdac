/*
 * A small CalsatraFragmentActivity subclass for tests. It uses the auth layout, lists prices,
 * skips the splash, permits one phone type and has its own preferences name, application, agent
 * and SMS intent ids. launch builds it with Robolectric and idles the main looper for a second so
 * start-up dialogs appear. launchSignedIn first adds the account on the given ApiStandIn, then
 * fills and submits the login dialog shown while signed out, and waits until the host is signed
 * in.
 */
package com.calsatra.lib.App;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.calsatra.lib.Dialogs.LoginDialog;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.service.AppTestSupport;
import com.calsatra.standin.ApiStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A library caller's own small activity: a plain CalsatraFragmentActivity with the auth banner, listing prices. */
public class HostActivity extends CalsatraFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_layout);
	}

	@Override
	protected boolean shouldListPrices() {
		return true;
	}

	@Override
	protected String getSharedPreferencesName() {
		// LibraryDialogsTest reads these preferences by the same name, so the two must stay in
		// step.
		return "HostPreferences";
	}

	@Override
	protected AboutDialogInfo getAboutDialogInfo() {
		AboutDialogInfo info = new AboutDialogInfo();
		info.iconResID = R.drawable.virtual_numbers_icon;
		info.appNameResID = com.calsatra.service.R.string.app_name;
		info.aboutResID = com.calsatra.service.R.string.virtual_numbers_about;
		return info;
	}

	@Override
	protected Collection<PhoneNumber> getApplicationNumbers() {
		return new ArrayList<PhoneNumber>();
	}

	@Override
	protected Collection<Integer> getPermittedPhoneTypes() {
		ArrayList<Integer> types = new ArrayList<Integer>();
		types.add(100);
		return types;
	}

	@Override
	protected String getApplicationID() {
		return "HostApp";
	}

	@Override
	protected String getAgentID() {
		return "HOST_AGENT";
	}

	@Override
	protected boolean shouldShowSplash() {
		return false;
	}

	@Override
	public String getSmsPaySendIntentId() {
		return "HOST_PAY_SENT";
	}

	@Override
	public String getSmsPayDeliveredIntentId() {
		return "HOST_PAY_DELIVERED";
	}

	@Override
	public String getSmsAuthSendIntentId() {
		return "HOST_AUTH_SENT";
	}

	@Override
	public String getSmsAuthDeliveredIntentId() {
		return "HOST_AUTH_DELIVERED";
	}

	public static HostActivity launch() {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// A second of looper time lets posted start-up work run, including the login dialog that
		// launchSignedIn looks for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return host;
	}

	/** A new account on the stand-in, signed in through the login dialog the host shows when signed out. */
	public static HostActivity launchSignedIn(ApiStandIn api, String username, String password) throws Exception {
		api.addAccount(username, password, "USD");
		HostActivity host = launch();
		Dialog login = null;
		// Takes the last LoginDialog among the shown dialogs; launch must have shown one.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof LoginDialog) login = shown;
		((EditText) login.findViewById(R.id.loginLoginEdit)).setText(username);
		((EditText) login.findViewById(R.id.loginPassEdit)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		// Returns only after AppTestSupport reports the host signed in.
		AppTestSupport.awaitSignedIn(host);
		return host;
	}
}
