/*
 * Checks RootViewActivity's start with nobody signed in, with ApiStandIn started and stopped
 * around the test: the login panel shows in place of the user info, the slider starts closed, and
 * the menu button opens it with its item list and login entry.
 */
package com.calsatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calsatra.standin.ApiStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootViewActivityTest {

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
	public void signedOutStartShowsLoginAndMenuButtonOpensSlider() {
		RootViewActivity activity = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		// Advances the main looper by one second so start-up work posted to it has run before the
		// views are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(View.VISIBLE, activity.findViewById(R.id.dialogLoginRoot).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.dialogUserinfoRoot).getVisibility());
		assertFalse(activity.getSlideHolder().isOpened());

		activity.findViewById(R.id.quasiActionBarMenuButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(activity.getSlideHolder().isOpened());
		ListView items = (ListView) activity.findViewById(R.id.sliderItemsView);
		// The item count is only bounded from below.
		assertTrue(items.getAdapter().getCount() > 5);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sliderLogin).getVisibility());
	}
}
