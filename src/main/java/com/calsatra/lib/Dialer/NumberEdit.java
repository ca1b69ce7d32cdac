package com.calsatra.lib.Dialer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The number field of the dialer. The fragment's own pad types into it, so it keeps a cursor that
 * a touch can move but never shows the soft keyboard.
 */
public class NumberEdit extends EditText {

	public interface OnNumberEditClickListener {
		/**
		 * Asked when a touch starts; false consumes the whole touch.
		 */
		boolean numberEditShouldContinue(NumberEdit n);
	}

	private OnNumberEditClickListener mListener;
	/**
	 * Holds the decision made at ACTION_DOWN for every later event of the same gesture.
	 */
	private boolean mTouchConsumed = false;

	public NumberEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		// From API 21 the field keeps focus and cursor without raising the keyboard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setShowSoftInputOnFocus(false);
	}

	public void setOnNumberEditClickListener(OnNumberEditClickListener l) {
		mListener = l;
	}

	public void setColor(int color) {
		setTextColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down event asks the listener. Without a listener no touch is consumed.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			mTouchConsumed = mListener != null && !mListener.numberEditShouldContinue(this);
		if (mTouchConsumed)
			return true;

		// Lets the view place the cursor where the touch lands.
		boolean result = super.onTouchEvent(event);
		// Before API 21 the keyboard cannot be switched off, so it is hidden again after the touch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
		return result;
	}
}
