/*
 * A title-bar fragment that shows the user's balance, a phone number and a login button, all
 * coloured by a Theme. onViewCreated applies the current theme, which is dark until setTheme
 * replaces it. Applying a theme re-runs setBalance with the stored balance, so the balance text
 * colour always follows the active theme. Every public setter reaches its widgets through
 * getView(), so they may only be called once the view has been created; before that getView()
 * returns null and the call throws.
 */
package com.calsatra.lib.Dialer;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.User.UserBalance;

public class TitleFragment extends Fragment {

	/**
	 * Holds three opaque ARGB colours: background, normal text and the text used when the balance
	 * is critical. Both presets use red for critical text.
	 */
	public static class Theme
	{
		private int mBackgroundColor;
		private int mTextColor;
		private int mCriticalTextColor;
		
		public Theme(int backgroundColor, int textColor, int criticalTextColor) {
			mBackgroundColor = backgroundColor;
			mTextColor = textColor;
			mCriticalTextColor = criticalTextColor;
		}
		
		public int getBackgroundColor() {
			return mBackgroundColor;
		}
		public int getTextColor() {
			return mTextColor;
		}
		public int getCriticalTextColor() {
			return mCriticalTextColor;
		}
		
		public static Theme DARK_THEME = new Theme(0xFF242424,0xFFFFFFFF, 0xFFFF0000);
		public static Theme LIGHT_THEME = new Theme(0xFFCBC8C3,0xFF000000, 0xFFFF0000);
		
	}

	/**
	 * The theme used by onViewCreated and by every later setBalance call.
	 */
	private Theme mCurrentTheme = Theme.DARK_THEME;
	/**
	 * Remembered so that re-theming can redraw the balance; null means the balance label is
	 * hidden.
	 */
	private UserBalance mCurrentBalance = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.dialer_title_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The stored theme is applied here rather than in setTheme, because setTheme may run
		// before the view exists.
		this.applyTheme(mCurrentTheme);
	}
	
	public void setTheme(Theme theme)
	{
		mCurrentTheme = theme;
		applyTheme(mCurrentTheme);
	}
	
	/**
	 * Reads mCurrentTheme, not its parameter, which are the same object when called from setTheme.
	 * The balance is redrawn first so that its colour uses the new theme.
	 */
	private void applyTheme(Theme theme) {
		setBalance(mCurrentBalance);
		getView().setBackgroundColor(mCurrentTheme.getBackgroundColor());
	}

	public void setBalance(UserBalance balance) {
		mCurrentBalance = balance;
		// A null balance hides the label entirely (GONE), so it takes no space in the title bar.
		if (balance==null)
			getView().findViewById(R.id.titleLayoutBalanceView).setVisibility(View.GONE);
		else
		{
			TextView balanceLabel = (TextView)getView().findViewById(R.id.titleLayoutBalanceView);
			balanceLabel.setText(balance.getCurrentFormated());
			// For example, a critical balance under LIGHT_THEME is drawn in red, and a normal one
			// in black.
			int normalColor = balance.isCritical() ? mCurrentTheme.getCriticalTextColor() : mCurrentTheme.getTextColor();
			// ColorStateList picks the first state set that matches, so the pressed entry must
			// come first. The empty set matches any state and acts as the fallback colour.
			int[][] textColorStates = { { android.R.attr.state_pressed }, new int[0] };
			int[] textColors = { 0xFFFE4800, normalColor };
			balanceLabel.setTextColor(new ColorStateList(textColorStates, textColors));
		
			balanceLabel.setVisibility(View.VISIBLE);
		}
		
	}

	public void setNumber(String number) {

		TextView numberLabel = (TextView)getView().findViewById(R.id.titleLayoutNumberView);
		numberLabel.setText(number==null ? "" : number);
	}

	public void setBalanceClickListener(View.OnClickListener listener) {
		getView().findViewById(R.id.titleLayoutBalanceView).setOnClickListener(listener);
	}

	/**
	 * Only attaches the listener to the number label, without the background, arrow and padding
	 * that setNumberClickListener adds.
	 */
	public void setFuckingRidiculousNumberClickListener(View.OnClickListener listener)
	{
		getView().findViewById(R.id.titleLayoutNumberView).setOnClickListener(listener);
	}
	
	public void setNumberClickListener(View.OnClickListener listener)
	{
		TextView numberView = (TextView)(getView().findViewById(R.id.titleLayoutNumberView));
		numberView.setOnClickListener(listener);
		// A null listener removes the button styling: no background, no arrow and zero padding, so
		// the number shows as plain text.
		if (listener==null)
		{
			numberView.setBackgroundDrawable(null);
			numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			numberView.setPadding(0,0,0,0);
		}
		else
		{
			numberView.setBackgroundResource(R.drawable.dialer_rounded_button_bg_dark);
			Drawable arrow = getResources().getDrawable(R.drawable.tiny_down_arrow_white);
			
			// The arrow is wrapped in a LayerDrawable so its tint can change with the view's
			// state. Returning true from isStateful makes the TextView pass its drawable state
			// down to it.
			LayerDrawable sld = new LayerDrawable(new Drawable[]{arrow}) {
			      // Orange while pressed, white otherwise.
			      protected boolean onStateChange(int[] states) {
			        // the tint is set per state until state_pressed, which decides it
			        for (int state : states)
			          if (state == android.R.attr.state_pressed) {
			            super.setColorFilter(0xFFFF9322, PorterDuff.Mode.SRC_ATOP);
			            break;
			          } else
			            super.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);

			        return super.onStateChange(states);
			      }

			      public boolean isStateful() {
			        return true;
			      }
			    };
			// The arrow goes in the right-hand compound slot, sized to its intrinsic bounds.
			numberView.setCompoundDrawablesWithIntrinsicBounds(null,null,sld,null);
			
			// Converts dp to pixels using the display density. At density 1.5, 5dp becomes 7.5px
			// and 7dp becomes 10.5px; the int casts truncate these to 7 and 10.
			float px_5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getActivity().getResources().getDisplayMetrics());
			float px_7 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getActivity().getResources().getDisplayMetrics());
		    
			int px_5i = (int)px_5;
			int px_7i = (int)px_7;
			
			// Horizontal padding is 7dp and vertical padding is 5dp, so the text stays clear of
			// the rounded background.
			numberView.setPadding(px_7i, px_5i, px_7i, px_5i);
		}
	}

	public void removeNumberClickListener()
	{
		
	}
	
	public void setLoginClickListener(View.OnClickListener listener) {
		getView().findViewById(R.id.titleLayoutLoginButton).setOnClickListener(listener);
	}

	public void showLoginButton()
	{
		getView().findViewById(R.id.titleLayoutLoginButton).setVisibility(View.VISIBLE);
	}
	
	public void hideLoginButton()
	{
		getView().findViewById(R.id.titleLayoutLoginButton).setVisibility(View.GONE);
	}

}
