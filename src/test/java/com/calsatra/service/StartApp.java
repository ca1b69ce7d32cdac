/*
 * A single test with no assertions: it builds RootViewActivity from the package's launch intent,
 * reports whether a dialog is showing right after create, settles the main looper, walks the view
 * tree through print and renders the decor view to a PNG. ApiStandIn is stopped in finally even
 * when a step throws.
 */
package com.calsatra.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.standin.ApiStandIn;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app's launcher activity in Robolectric with the API stand-in running,
 * lets the first screen settle, prints what it shows and saves it as target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiStandIn api = ApiStandIn.start();
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Only create runs here, so the dialog's state is printed before start and resume.
			ActivityController<RootViewActivity> controller = Robolectric.buildActivity(RootViewActivity.class, launch).create();
			System.out.println("== Splash: " + ShadowDialog.getLatestDialog().isShowing() + " ==");
			controller.start().resume().visible();
			settle();
			RootViewActivity activity = controller.get();
			View decor = activity.getWindow().getDecorView();
			System.out.println("== The screen shows ==");
			print(decor);
			// The bitmap takes the decor view's laid-out size, which exists only after visible and
			// settle.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== Saved target/start.png ==");
		} finally {
			api.stop();
		}
	}

	/**
	 * Twenty rounds of 100 ms on the looper clock, 2 seconds in all, each with 50 ms of real sleep
	 * so work on other threads can finish and post back.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/**
	 * Depth first; a view that is not VISIBLE is skipped with all its children, and a TextView
	 * prints its text, or its hint in brackets when the text is empty, or nothing when both are
	 * empty.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() != null ? "[" + text.getHint() + "]" : "");
			if (shown.length() > 0)
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
