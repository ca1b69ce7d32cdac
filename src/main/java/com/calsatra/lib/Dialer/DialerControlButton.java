/*
 * Builds a vertical control key: a title row holding an image and a bold text title, above a
 * label. One of three setters picks the mode. setButtonPlain hides the whole title row and centers
 * the label. setButtonLabel shows the text title and hides the image, and setButtonImage shows the
 * image and hides the text. setButtonImage only records the drawable id; the image is created and
 * set only in setTextColor, so setTextColor has to be called after setButtonImage or the image
 * stays empty.
 */
package com.calsatra.lib.Dialer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialerControlButton extends LinearLayout {
	
	protected static String TAG = "DialerControlButton";
		
	private LinearLayout mTitleLayout;
	private TextView mTitleView;
	private ImageView mTitleImage;
	private TextView mLabelView;
	
	private int mTitleImageID=0;
	
	public DialerControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Title row above the label.
		setOrientation(LinearLayout.VERTICAL);
		
		mTitleLayout = new LinearLayout(context);
		mTitleLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2.2f));
		mTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Bottom gravity keeps the title content against the label below it.
		mTitleLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		mTitleView=new TextView(getContext());
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		mTitleView.setTypeface(mTitleView.getTypeface(), Typeface.BOLD);
		mTitleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setDuplicateParentStateEnabled(true);
		
		mTitleImage=new ImageView(context);
		mTitleImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		mTitleImage.setDuplicateParentStateEnabled(true);
		
		mTitleLayout.addView(mTitleImage);
		mTitleLayout.addView(mTitleView);
		// Passing the parent state down through the row lets state_pressed reach the image
		// drawable's onStateChange.
		mTitleLayout.setDuplicateParentStateEnabled(true);
		this.addView(mTitleLayout);
		
		
		
		mLabelView = new TextView(context);
		mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		mLabelView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2.0f));
		mLabelView.setDuplicateParentStateEnabled(true);
		
		this.addView(mLabelView);
	}
	
	/**
	 * The label is a string resource id, handed to TextView.setText(int).
	 */
	public void setButtonPlain(int label) {
		setLabel(label);
		
		mTitleLayout.setVisibility(View.GONE);
		mLabelView.setGravity(Gravity.CENTER);
	}

	public void setButtonLabel(int title, int label) {
		// The title is a string resource id, resolved here to text.
		setButtonLabel(getContext().getString(title), label);
	}
	
	public void setButtonLabel(String title, int label) {
		setLabel(label);
		mTitleView.setText(title);
		mTitleLayout.setVisibility(View.VISIBLE);
		mTitleView.setVisibility(View.VISIBLE);
		mTitleImage.setVisibility(View.GONE);
		mLabelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
	}
	
	public void setButtonImage(int title, int label) {
		setLabel(label);
		mTitleImageID = title;
		mTitleLayout.setVisibility(View.VISIBLE);
		mTitleView.setVisibility(View.GONE);
		mTitleImage.setVisibility(View.VISIBLE);
		mLabelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
	}
	
	private void setLabel(int label) {
		mLabelView.setText(label);
	}

	public void setTextColor(ColorStateList colors) {
		
		mLabelView.setTextColor(colors);
		mTitleView.setTextColor(colors);
		
		// images don't follow the text colors, so tint them per state
		if(mTitleImageID!=0) {
			
			
			// When the list has no pressed entry, the default color is used for the pressed state
			// as well.
			int pressColor = colors.getColorForState(new int[] { android.R.attr.state_pressed }, colors.getDefaultColor());
			int defaultColor = colors.getDefaultColor();
			
			// Each call loads a fresh drawable, so repeated calls replace the image instead of
			// stacking tints.
			Drawable image = getContext().getResources().getDrawable(mTitleImageID);
			
			// Wrapping the image in a one-layer LayerDrawable gives a subclass whose state
			// handling can be overridden.
			LayerDrawable ld = new LayerDrawable(new Drawable[] { image }) {

				@Override
				protected boolean onStateChange(int[] states) {
					// tap and default color; pressed wins over the states after it
					for (int state :  states) {
						// Trace for {enabled, pressed}: enabled applies the default color, then
						// pressed applies the press color and stops. An empty state array changes
						// nothing and leaves the last filter in place.
						if (state == android.R.attr.state_pressed) {
							super.setColorFilter(pressColor, PorterDuff.Mode.SRC_ATOP);
							break;
						} else {
							super.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
						}
					}
										
					return super.onStateChange(states);
				}

				@Override
				public boolean isStateful() {
					// Forces the view to deliver state changes to this drawable, whether or not
					// the wrapped image is stateful itself.
					return true;
				}	
			};
			mTitleImage.setImageDrawable(ld);
		}
	}
}
