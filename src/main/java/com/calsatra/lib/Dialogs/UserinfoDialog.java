/*
 * Shows the signed-in user's profile and three lists of access numbers in a full-screen themed
 * dialog, and updates them through the activity's listener callbacks. The constructor inflates the
 * layout, wires the logout, recharge, tariff-change and number-authorization buttons, then fills
 * the views once through refresh. Every update path ends in refreshUserData,
 * refreshAccessNumbersData or both. refreshAccessNumbersData caches the latest lists so
 * onNewUserInfo can redraw the numbers without new list data, and it swaps null or empty lists for
 * one generated entry before setNumbers builds the views. The options menu asks the owner activity
 * to request user info again.
 */
package com.calsatra.lib.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

import java.util.ArrayList;
import java.util.List;

public class UserinfoDialog extends Dialog implements CalsatraFragmentActivity.UserinfoListener, CalsatraFragmentActivity.AccessNumbersListener {

	/**
	 * Same id is used when adding the item and when matching it in onMenuItemSelected.
	 */
	private static final int MENU_REFRESH = 1400;
	
	private TariffChanger mTariffChanger;
	private CalsatraApi mCalsatraApi;
	/**
	 * Raw lists from the last refreshAccessNumbersData call. onNewUserInfo reuses them, and the
	 * authorize button reads the first SMS entry from them.
	 */
	private List<String> mAccessNumbers, mVoiceNumbers, mSmsNumbers;
	/**
	 * Default balance colors, kept so the text can go back to them after a critical balance has
	 * turned it red.
	 */
	private ColorStateList mBalanceColors;
	
	@SuppressWarnings("deprecation")
	public UserinfoDialog(Context context, final CalsatraFragmentActivity app, final CalsatraUser user, final ArrayList<String> access, final ArrayList<String> voice, final ArrayList<String> sms) {
		// Holo themes exist only from API 11 (Honeycomb), so older devices get the plain Theme.
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? android.R.style.Theme : android.R.style.Theme_Holo_Light);
		
		setContentView(R.layout.dialog_userinfo);
		setTitle(R.string.ui_profile_info);
		// Read right after inflation and before refresh can set the color to red, so these are the
		// layout's own colors.
		mBalanceColors = ((TextView) findViewById(R.id.uiBalDetail)).getTextColors();
		
		mTariffChanger = new TariffChanger(app);
		mCalsatraApi = app.getApi();
		
		findViewById(R.id.uiLogout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				app.onLogout();
			}
		});
		
		findViewById(R.id.uiRechargeBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				app.onRecharge();
			}
		});
		
		findViewById(R.id.uiTPlanChange).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// TariffChanger serves as both callback arguments of listTariffs.
				mCalsatraApi.listTariffs(mTariffChanger, mTariffChanger);
			}
		});
		
		findViewById(R.id.uiTPlanDetail).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//pass the touch event on to the parent view (this text cannot be clicked, but the touch must be caught)
				((View)v.getParent()).onTouchEvent(event);
				// Returning false means this view does not consume the event after passing it to
				// its parent.
				return false;
			}
		});
		
		findViewById(R.id.uiAuthNumberButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String number;
				if(mSmsNumbers != null && !mSmsNumbers.isEmpty()) {
					// Removes everything from the first comma onward, so an entry such as "N, sms:
					// @alice" becomes "N".
					number = mSmsNumbers.get(0).replaceFirst(",.*", "");
				} else {
					// Used when no SMS numbers are known. Generated stubs are never cached, so
					// this also applies when the SMS section shows a stub.
					number = sPreNumber;
				}
				
				AlertDialog.Builder dbld =  DialogHelper.getAlertDialogBuidler(getContext());
				dbld.setTitle(R.string.settings_authorize_number_title_2)
					.setMessage(getContext().getString(R.string.settings_authorize_number_confirmation, number))
					.setPositiveButton(R.string.settings_confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// The message is the command word followed by the user's name and
							// password, separated by single spaces.
							final String message = String.format("#addnum %s %s", user.getUsername(), user.getPassword());
							
							final Intent SMSInfoSent = new Intent(app.getSmsAuthSendIntentId());
							// Limits the broadcast to this app's own package.
							SMSInfoSent.setPackage(getContext().getPackageName());
							SMSInfoSent.putExtra("msg", message);
							SMSInfoSent.putExtra("num", number);
							
							// Both pending intents use request code 0 but different actions, so
							// they do not replace each other. FLAG_CANCEL_CURRENT drops any
							// earlier one with the same action, so the extras match this message.
							final PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), 0, SMSInfoSent, 
					                PendingIntent.FLAG_CANCEL_CURRENT);
							
							final Intent SMSInfoDelivered =  new Intent(app.getSmsAuthDeliveredIntentId());
							SMSInfoDelivered.setPackage(getContext().getPackageName());
							SMSInfoDelivered.putExtra("msg", message);
							SMSInfoDelivered.putExtra("num", number);
							
							 final PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), 0,
									 SMSInfoDelivered, PendingIntent.FLAG_CANCEL_CURRENT);
							 
							 final SmsManager sms = SmsManager.getDefault();  
							 
							 // This call gives no result. Sent and delivered status come back
							 // later as the two broadcasts.
							 sms.sendTextMessage(number, null, message, sentPI, deliveredPI);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							
						}
					});
				
				dbld.create().show();
			}
		});
		
		// Initial fill from the constructor arguments. Later updates come through the listener
		// methods.
		refresh(user, access, voice, sms);
	}
	
	private static final String sPreNumber = "+75550000001";
	
	public void refresh(final CalsatraUser user, final ArrayList<String> access, final ArrayList<String> voice, final ArrayList<String> sms) {
		refreshUserData(user);
		
		refreshAccessNumbersData(user, access, voice, sms);
	}
	
	@Override
	public void onNewUserInfo(final CalsatraUser user) {
		refreshUserData(user);
		// Only user data is new here. The cached lists are redrawn because stub entries depend on
		// the user's sip and username.
		refreshAccessNumbersData(user, mAccessNumbers, mVoiceNumbers, mSmsNumbers);
	}
	
	@Override
	public void onUserLoggedOut() {
		dismiss();
	}
	
	private void refreshUserData(final CalsatraUser user) {
		((TextView) findViewById(R.id.uiUsername)).setText(user.getUsername());
		((TextView) findViewById(R.id.uiAccDetail)).setText(user.getAccount());
		((TextView) findViewById(R.id.uiTPlanDetail)).setText(user.getTariffPlan());
		((TextView) findViewById(R.id.uiBalDetail)).setText(user.getBalance().getCurrentFormated());
		((TextView) findViewById(R.id.uiCritBalDetail)).setText(user.getBalance().getCriticalFormated());
		((TextView) findViewById(R.id.uiVirtDetail)).setText(getContext().getString(R.string.ui_virt_prefix) + user.getSip());
		((TextView) findViewById(R.id.uiSipDetail)).setText(user.getSip() + getContext().getString(R.string.ui_sip_postfix));
		((TextView) findViewById(R.id.uiIntDetail)).setText(user.getSip());
		
		// The image view is hidden when the user has no image, so it takes no space.
		if(user.getUserImage() != null) {
			((ImageView) findViewById(R.id.uiUserImage)).setImageBitmap(user.getUserImage());
			findViewById(R.id.uiUserImage).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.uiUserImage).setVisibility(View.GONE);
		}
		
		if(user.getBalance().isCritical()) {
			((TextView) findViewById(R.id.uiBalDetail)).setTextColor(Color.RED);
		} else {
			((TextView) findViewById(R.id.uiBalDetail)).setTextColor(mBalanceColors);
		}
	}

	@Override
	public void onNewAccessNumbers(final CalsatraUser user, final List<String> numbers, final List<String> voice, final List<String> sms) {
		refreshAccessNumbersData(user, numbers, voice, sms);
	}
	
	private void refreshAccessNumbersData(final CalsatraUser user, final List<String> access_numbers, final List<String> voice_numbers, final List<String> sms_numbers) {
		// The raw lists are cached, not the stubs, so a later refresh can still tell "no numbers"
		// apart from real ones.
		mAccessNumbers = access_numbers;
		mVoiceNumbers = voice_numbers;
		mSmsNumbers = sms_numbers;
		ArrayList<String> stubAccess = null;
		ArrayList<String> stubVoice = null;
		ArrayList<String> stubSMS = null;
		
		// A null or empty list becomes a single generated entry. For example, sip "1234" gives the
		// fixed prefix followed by "p1234".
		if(access_numbers == null || access_numbers.size() == 0) {
			stubAccess = new ArrayList<String>();
			stubAccess.add(String.format("+75550000002p%s", user.getSip()));
		}
		
		if(voice_numbers == null || voice_numbers.size() == 0) {
			stubVoice = new ArrayList<String>();
			stubVoice.add(String.format("+75550000003p%s", user.getSip()));
		}
		
		if(sms_numbers == null || sms_numbers.size() == 0) {
			stubSMS = new ArrayList<String>();
			stubSMS.add(String.format("+75550000004, sms: @%s", user.getUsername()));
		}
		
		// Each call passes the five view ids of one section. A non-null stub takes precedence over
		// the raw list.
		setNumbers(R.id.uiVirtLabel, R.id.uiVirtLayout, R.id.uiVirtDetail, R.id.uiVirtBtnMoar, R.id.uiVirtLayoutMoar, stubAccess == null ? access_numbers : stubAccess);
		setNumbers(R.id.uiVoiceLabel, R.id.uiVoiceLayout, R.id.uiVoiceDetail, R.id.uiVoiceBtnMoar, R.id.uiVoiceLayoutMoar, stubVoice == null ? voice_numbers : stubVoice);
		setNumbers(R.id.uiSMSLabel, R.id.uiSMSLayout, R.id.uiSMSDetail, R.id.uiSMSBtnMoar, R.id.uiSMSLayoutMoar, stubSMS == null ? sms_numbers : stubSMS);
	}
	
	private void setNumbers(final int labelResId, final int layoutResId, final int firstResId, final int btnResId, final int moarResId, final List<String> numbers) {
		List<String> raw = numbers;
		// Null is treated as empty, which hides the whole section below.
		if(raw == null) {
			raw = new ArrayList<String>();
		}
		
		((LinearLayout)findViewById(moarResId)).removeAllViews();
		
		// The first entry goes into the fixed view and the rest into the collapsible container.
		// With three numbers, one fills the fixed view, two are added below, and the expand button
		// is shown.
		for(int i = 0; i < raw.size(); ++i) {
			if(i == 0) {
				final TextView tv = (TextView) findViewById(firstResId);
				tv.setText(raw.get(0));
			} else {
				final TextView ntv = new TextView(getContext(), null, android.R.attr.textAppearanceMedium);
				ntv.setText(raw.get(i));
				ntv.setTextColor(0xFF131313);
				((LinearLayout) findViewById(moarResId)).addView(ntv);
			}
		}
		
		findViewById(labelResId).setVisibility( raw.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(layoutResId).setVisibility(raw.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(firstResId).setVisibility(raw.size() > 0 ? View.VISIBLE : View.GONE);
		// The expand button appears only when there are two or more entries.
		findViewById(btnResId).setVisibility(raw.size() <= 1 ? View.GONE : View.VISIBLE);
		
		// Replaces any earlier listener on each refresh.
		findViewById(btnResId).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Flips the container's visibility. The next line then reads the new state to
				// choose the arrow icon.
				findViewById(moarResId).setVisibility(findViewById(moarResId).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				((ImageButton)view).setImageResource(findViewById(moarResId).getVisibility() == View.VISIBLE ? R.drawable.arrow_up : R.drawable.arrow_down);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.app_common_refresh_details);
		// Returning true lets the menu be shown.
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		final boolean result;
		
		switch (item.getItemId()) {
		case MENU_REFRESH:
			// getOwnerActivity is null when no owner was set, so the instanceof check fails and
			// only an error is logged.
			if(getOwnerActivity() instanceof CalsatraFragmentActivity) {
				((CalsatraFragmentActivity) getOwnerActivity()).doRequestUserInfo(false);
			} else {
				Log.e("UserInfoDialog", "wrong parent probably");
			}
			// Reported as handled even when the owner was not the expected activity.
			result = true;
			
			break;
		default:
			// Other ids are left for other handlers.
			result = false;
			break;
		}
		
		return result;
	}

}
