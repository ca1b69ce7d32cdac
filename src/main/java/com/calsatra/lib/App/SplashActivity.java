/*
 * Splash screen that animates its logo by repeatedly rendering a partly erased copy on a
 * background thread. Each task draws the large logo into a bitmap, cuts away a pie wedge, posts
 * the result to the foreground ImageView, and starts a new task with the angle moved on by 10
 * degrees.
 */
package com.calsatra.lib.App;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class SplashActivity extends Activity {
	private static class ATask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * A weak reference, so the running chain of tasks does not keep a finished activity in
		 * memory; once the activity is gone, get() returns null.
		 */
		private WeakReference<Activity> mActivityWR;
		private float mAngle;

		public ATask(Activity activity, float angle) {
			mActivityWR = new WeakReference<Activity>(activity);
			mAngle = angle;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Drawable icon = null;
			Bitmap bitmap = null;
			try {
				// A null activity throws here, the exception is caught, and returning null ends
				// the chain.
				icon = mActivityWR.get().getResources().getDrawable(R.drawable.calsatra_logo_c_large);
			} catch (Exception e) {
				return null;
			}
			bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.FILL);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			icon.draw(canvas);

			RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			// DST_OUT erases the wedge from mAngle through 360 and leaves 0 to mAngle visible; at
			// angle 0 the whole logo is cleared, and at 350 a 350 degree slice shows.
			canvas.drawArc(dst, mAngle, 360 - mAngle, true, p);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView iv = null;
				try {
					iv = (ImageView) mActivityWR.get().findViewById(R.id.splash_foreground);
					iv.setImageBitmap(result);
				} catch (Exception e) {
					return; // leave splash in place
				}
				// The angle wraps at 360: 350 + 10 gives 0, so the reveal starts over, and the
				// chain runs until the activity or its view can no longer be reached.
				float angle = (mAngle + 10) % 360;
				new ATask(mActivityWR.get(), angle).execute((Void[]) null);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		new ATask(this, 0).execute((Void[]) null);
	}

}
