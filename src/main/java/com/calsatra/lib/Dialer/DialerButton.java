/*
 * Builds a horizontal keypad key from a blank spacer, a bold title text and a smaller label text,
 * with both strings read from the dbTitleText and dbLabelText layout attributes. Clicks go through
 * an internal listener that gives keyboard-press haptic feedback and then passes the button, its
 * title and its label to an optional OnDialerClickListener. The public setOnClickListener is final
 * and ignores its argument, so this routing cannot be replaced. Title and label colors are set
 * separately.
 */
package com.calsatra.lib.Dialer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialer button is a three-piece layout:
 *   spacer | title | label
 */
public class DialerButton extends LinearLayout {
	
	protected static String TAG = "DialerButton";
	
	private String mTitle="", mLabel = "";

	public interface OnDialerClickListener {
		void onDialerClickListener(DialerButton button, String title, String label);
	}

	/**
	 * The title takes its wrapped width, and the spacer and label split the rest 7 to 3. These
	 * params are static, so every instance shares them, margins included.
	 */
	private static LayoutParams LEFT_LAYOUT_PARAMS = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.7f);
	private static LayoutParams CENTER_LAYOUT_PARAMS = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
	private static LayoutParams RIGHT_LAYOUT_PARAMS = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.3f);

	static {
		// These margins are raw pixel values, not dp.
		RIGHT_LAYOUT_PARAMS.leftMargin=5;
		RIGHT_LAYOUT_PARAMS.rightMargin=5;
	}

	
	private OnDialerClickListener mListener;
	private TextView mTitleView;
	private TextView mLabelView;
	
	public DialerButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Spacer, title and label side by side.
		setOrientation(LinearLayout.HORIZONTAL);

		// Calls super because this class's own setOnClickListener discards whatever it is given.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
					//View key press
					if(mListener!=null) {
						mListener.onDialerClickListener(DialerButton.this, mTitle, mLabel);
					}
			}
		});

		mTitleView=new TextView(context);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
		mTitleView.setTypeface(mTitleView.getTypeface(), Typeface.BOLD);
		mTitleView.setGravity(Gravity.CENTER_VERTICAL);
		// Lets the children take the parent's pressed state, so ColorStateList colors change when
		// the button is pressed.
		mTitleView.setDuplicateParentStateEnabled(true);
		
		mLabelView=new TextView(context);
		mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		mLabelView.setGravity(Gravity.CENTER);
		mLabelView.setDuplicateParentStateEnabled(true);
		
		// This is to center the Title
		addView(new View(context), LEFT_LAYOUT_PARAMS);
		addView(mTitleView, CENTER_LAYOUT_PARAMS);
		addView(mLabelView, RIGHT_LAYOUT_PARAMS);
		
		// Must run after the views exist, since it sets their text.
		initWithAttributes(context, attrs);
	}

	
	
	public void setTitleColor(ColorStateList colors) {
		if(mTitleView!=null) {
			mTitleView.setTextColor(colors);
		}
	}
	
	public void setLabelColor(ColorStateList colors) {
		if(mLabelView!=null) {
			mLabelView.setTextColor(colors);
		}
	}

	/**
	 * Passing null removes the listener; clicks still give haptic feedback.
	 */
	public void setOnDialerClickListener(OnDialerClickListener listener) {
		mListener=listener;
	}

	@Override
	public final void setOnClickListener(View.OnClickListener listener) {
		// Not allowed
	}

	private void initWithAttributes(Context context, AttributeSet attrs) {
		// With no attributes, both strings stay "" and the views show nothing.
		if(attrs!=null) {
			mTitle = resolveAttributeToString(context, attrs, "dbTitleText");
			mLabel = resolveAttributeToString(context, attrs, "dbLabelText");
			
			mTitleView.setText(mTitle);
			mLabelView.setText(mLabel);
		}
	}

	private String resolveAttributeToString(Context c, AttributeSet attrs, String name) {
		String outVal;
		// A resource reference such as @string/... yields a positive id and its string is loaded.
		// A literal such as "5" has no id and is returned as written. A missing attribute becomes
		// "", so listeners never get null.
		int id = attrs.getAttributeResourceValue(null, name, 0);

		if (id > 0) {
			outVal = c.getString(id);
		} else {
			outVal = attrs.getAttributeValue(null, name);
			if (outVal ==null) {
				outVal = "";
			}
		}
		
		return outVal;
	}
	
}
