package com.calsatra.lib.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.calsatra.lib.Dialogs.LoginDialog;
import com.calsatra.lib.R;
import com.calsatra.standin.ApiStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void signedOutHostShowsLoginDialogWhichSignsIn() throws Exception {
		HostActivity host = HostActivity.launchSignedIn(mApi, "dlguser", "secret1");

		assertTrue(host.getUser_2().isRegistered());
		assertEquals("dlguser", mApi.lastFields(1).get("username"));
		Dialog login = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof LoginDialog) login = d;
		assertFalse(login.isShowing());
	}
}
