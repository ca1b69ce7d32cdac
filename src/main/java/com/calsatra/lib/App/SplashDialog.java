/*
 * Shows a full-screen dialog whose foreground image is a logo with a pie slice erased, redrawn by
 * a chain of background tasks so the visible part grows in 20-degree steps. show() starts the
 * chain at angle 0. dismiss() only sets a flag. Each task's completion posts its image, advances
 * the angle, and then either starts the next task or calls stahp() to really close the dialog. A
 * task holds the dialog only through a weak reference, and the loaded drawable is cached in a
 * static field shared by all tasks.
 */
package com.calsatra.lib.App;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

public class SplashDialog extends Dialog {

	private static final float STEP = 20.0f;

    private boolean mShouldStahp = false;

	public SplashDialog(Context context) {
		super(context, android.R.style.Theme);
        setContentView(R.layout.splash_activity);
	}
	
	// Only marks the dialog for closing; the animation closes it once its turn is complete
	@Override
	public void dismiss() {
        mShouldStahp = true;
	}

    public void stahp() {
        super.dismiss();
    }
	
	@Override
	public void show() {
		super.show();
        // Cleared after showing so that a dismiss() from an earlier run does not end this run at
        // its first full turn.
        mShouldStahp = false;

        new ATask(this, 0).execute();
	}

    public boolean shouldStahp() {
        return mShouldStahp;
    }
	
	private static class ATask extends AsyncTask<Void, Void, Bitmap> {
		
		private WeakReference<SplashDialog> mDialogWR;
		private float mAngle;
		/**
		 * Static cache, loaded on the first background run and reused by every later task and
		 * dialog.
		 */
		private static Drawable sSourceDrawable = null;
		
		public ATask(SplashDialog splashDialog, float angle) {
			mDialogWR = new WeakReference<SplashDialog>(splashDialog);
			mAngle = angle;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			//bitmap create
			if (sSourceDrawable == null) {
                try {
                    sSourceDrawable = mDialogWR.get().getContext().getResources().getDrawable(R.drawable.calsatra_logo_c_large);
                } catch (Exception ex) {
                    // A null result tells onPostExecute to close the dialog at once.
                    return null;
                }
			}
			Bitmap processingBitmap = Bitmap.createBitmap(sSourceDrawable.getIntrinsicWidth(), sSourceDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(processingBitmap);
			sSourceDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());

			Paint transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			transparentPaint.setColor(Color.WHITE);
			transparentPaint.setStyle(Paint.Style.FILL);
			// DST_OUT makes whatever this paint draws erase the logo's pixels instead of painting
			// over them.
			transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			sSourceDrawable.draw(c);
			RectF arcOval = new RectF(0, 0, c.getWidth(), c.getHeight());
			// Erases the sector from mAngle round to 360, which leaves only the slice from 0 to
			// mAngle visible. At 60 degrees the sweep is 300 and a 60-degree slice shows; at 0 the
			// whole logo is erased.
			c.drawArc(arcOval, mAngle, 360 - mAngle, true, transparentPaint);
			
			return processingBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
                try {
                    mDialogWR.get().stahp();
                } catch (Exception ex) {}
				return;
			}
			try {
                ((ImageView)mDialogWR.get().findViewById(R.id.splash_foreground)).setImageBitmap(result);
            } catch (Exception ex) {
                try {
                    mDialogWR.get().stahp();
                } catch (Exception ex2) {
                    return;
                }
                return;
            }

			// Angles go 0, 20, …, 340. After the 340 frame the angle reaches 360, passes the 358
			// threshold, and the dialog closes if the flag is set. Otherwise 360 % 360 wraps it to
			// 0 and the next turn starts.
			mAngle += STEP;

			if ((mAngle > 360 - 2) && mDialogWR.get().shouldStahp()) {
                mDialogWR.get().stahp();
			} else {
                mAngle = mAngle % 360;
                new ATask(mDialogWR.get(), mAngle).execute();
			}
		}
	}
}
