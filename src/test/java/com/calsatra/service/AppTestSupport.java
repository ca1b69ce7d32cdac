package com.calsatra.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.standin.ApiStandIn;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the app's tests: launching, signing in through the login form, waiting. */
public final class AppTestSupport {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private AppTestSupport() {
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, so a condition that never holds fails the test after
		// about ten seconds instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// Idling runs the work posted to the main thread. The short sleep gives request
			// threads off the main thread time to finish between rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	public static RootViewActivity launch() {
		RootViewActivity activity = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		// One second of looper time lets the work posted during launch run before callers look at
		// the views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	/** A new account on the stand-in, signed in through the app's login form. */
	public static RootViewActivity launchSignedIn(ApiStandIn api, String username, String password, String currency) throws Exception {
		api.addAccount(username, password, currency);
		return signIn(launch(), username, password);
	}

	/** Signs in through the login form that the activity shows, and waits for the profile. */
	public static RootViewActivity signIn(final RootViewActivity activity, String username, String password) throws Exception {
		((EditText) activity.findViewById(R.id.loginLoginEdit)).setText(username);
		((EditText) activity.findViewById(R.id.loginPassEdit)).setText(password);
		activity.findViewById(R.id.loginBtn).performClick();
		awaitSignedIn(activity);
		return activity;
	}

	/**
	 * Waits until the profile request that signing in starts has ended on the main thread: the user is
	 * set on the request's own thread, and its progress dialog and the dialogs after it come later.
	 */
	public static void awaitSignedIn(final CalsatraFragmentActivity activity) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A showing progress dialog means the profile request has not yet ended on the
				// main thread, even when the user already reads as registered.
				for (Dialog shown : ShadowDialog.getShownDialogs())
					if (shown instanceof ProgressDialog && shown.isShowing()) return false;
				return activity.getCalsatraUser().isRegistered();
			}
		});
		// Lets the dialogs that follow the profile run, so tests start from a settled screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
