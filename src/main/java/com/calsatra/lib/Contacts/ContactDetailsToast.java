/*
 * Builds a custom toast that shows a contact's photo, or a default user icon, beside the name and
 * phone. makeToast creates the toast and fills it through setView. setUnderView and setToRightView
 * then place it by gravity offsets taken from a view's position on screen.
 */
package com.calsatra.lib.Contacts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.lib.R;

public class ContactDetailsToast {
	public static void setView(Context context, Toast toast, ContactDetails contactDetails) {
		/* Main layout */
		LinearLayout toastView = new LinearLayout(context);
		
		/* Image */
		ImageView toastImage = new ImageView(context);
		/* Text */
		TextView toastText = new TextView(context);

		/* Image */
		LinearLayout.LayoutParams llpImage;
		if (contactDetails.getImage() != null) {
			toastImage.setImageBitmap(contactDetails.getImage());
			// Each side is capped at 128 px: a 96x300 photo gets a 96x128 box.
			llpImage = new LinearLayout.LayoutParams(
					Math.min(contactDetails.getImage().getWidth(), 128),
					Math.min(contactDetails.getImage().getHeight(), 128));
		} else {
			toastImage.setImageResource(R.drawable.icon_def_user);
			llpImage = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		llpImage.gravity = Gravity.CENTER_VERTICAL;
		llpImage.setMargins(0, 5, 5, 5);
		toastImage.setLayoutParams(llpImage);

		/* Text */
		LinearLayout.LayoutParams llpText = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llpText.gravity = Gravity.CENTER_VERTICAL;
		// getName falls back to the phone, so a nameless contact shows the number on both lines.
		toastText.setText(contactDetails.getName() + "\n"
				+ contactDetails.getPhone());
		toastText.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));
		toastText.setLayoutParams(llpText);

		/* Main layout */
		toastView.setBackgroundResource(android.R.drawable.toast_frame);
		toastView.addView(toastImage);
		toastView.addView(toastText);

		toast.setView(toastView);
		toast.setDuration(Toast.LENGTH_LONG);		
	}
	
	public static Toast makeToast(Context context, ContactDetails contactDetails) {
		Toast cdToast = new Toast(context);
		setView(context, cdToast, contactDetails);
		return cdToast;
	}
	
	public static Toast makeToastUnderView(Context context, ContactDetails contactDetails, View view) {
		Toast toast = makeToast(context, contactDetails);
		setUnderView(toast, view, true);
		return toast;
	}
	public static void setUnderView(Toast toast, View view, boolean old) {
		int[] p = new int[2];
		view.getLocationOnScreen(p);
		// With old, the offset is raised by 38 px: a view at y=400 with height 50 gives 400 - 38 +
		// 50 + 2 = 414.
		int fix = (old) ? -38 : 0;
		toast.setGravity(Gravity.TOP, 0, p[1] + fix + view.getHeight() + 2 );
	}	
	
	public static void setToRightView(Toast toast, View view, boolean old) {
		int[] p = new int[2];
		view.getLocationOnScreen(p);
		int fix = (old) ? -38 : 0;
		// The toast starts 7 px right of the view's right edge, level with its top (less 38 px
		// when old).
		toast.setGravity(Gravity.TOP|Gravity.LEFT, p[0] + view.getWidth() + 7, p[1] + fix );
	}
}
