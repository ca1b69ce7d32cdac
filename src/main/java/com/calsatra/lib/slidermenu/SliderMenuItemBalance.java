/*
 * A balance menu entry whose label is the plain balance text until user info arrives, and then
 * that text followed by the formatted current balance. A click opens recharge for a registered
 * user and the login request otherwise, then closes the slider. The entry registers itself as a
 * user-info listener on the activity in its constructor.
 */
package com.calsatra.lib.slidermenu;

import android.view.View;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.App.CalsatraFragmentSliderMenuActivity;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class SliderMenuItemBalance extends SliderMenuItem implements CalsatraFragmentActivity.UserinfoListener {

	private String mBaseLabel;
	private CalsatraFragmentSliderMenuActivity mParentActivity;
	
	/**
	 * The click listener is created before the super call returns, so it uses the final parameter
	 * rather than mParentActivity.
	 */
	public SliderMenuItemBalance(final CalsatraFragmentSliderMenuActivity parentActivity) {
		super(R.drawable.slider_menu_ballance, null, parentActivity.getString(R.string.ui_balance), 
				new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (parentActivity.getCalsatraUser().isRegistered()) {
							parentActivity.onRecharge();
						} else {
							parentActivity.onRequestLogin();
						}
						parentActivity.getSlideHolder().close();
					}
				});
		
		mParentActivity = parentActivity;
		
		mBaseLabel = mParentActivity.getString(R.string.ui_balance);
		
		mParentActivity.addUserinfoListener(this);
	}
	
	@Override
	public void onNewUserInfo(CalsatraUser info) {
		// Only the label field changes here; the row shows the new text after the adapter redraws.
		mLabel = mBaseLabel + ": " + info.getBalance().getCurrentFormated();
	}

	@Override
	public void onUserLoggedOut() {
		mLabel = mBaseLabel;
	}

}
