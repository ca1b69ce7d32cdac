/*
 * A fragment that shows one of three panels from a single layout: user profile, login form or
 * registration form, switched by view visibility. On attach it registers with the parent activity
 * as a listener for user info and access numbers, and it caches the API and a tariff changer. The
 * parent then pushes updates, which store the user and the number lists and redraw the profile
 * when the user is registered. Buttons pass logout, recharge, login and registration to the parent
 * activity, and tariff changes go through the API. The number-authorization button sends an SMS
 * whose sent and delivered results come back as broadcasts.
 */
package com.calsatra.lib.App;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryButton.OnCountrySelectedListener;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.TariffChanger;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class UserinfoFragment extends Fragment 
		implements CalsatraFragmentActivity.UserinfoListener,
				   CalsatraFragmentActivity.AccessNumbersListener,
				   CalsatraFragmentSliderMenuActivity.OnBackPressedReceiver {

    /**
     * Recipient of the authorization SMS when no SMS access number has been received.
     */
    private static final String sPreNumber = "+70000000001";
	
	/**
	 * Null until the parent pushes a user. While it is null, onViewCreated shows the login panel.
	 */
	private CalsatraUser mUser = null;
	
	/**
	 * These three lists are replaced as a whole by onNewAccessNumbers and can then be null.
	 * setUserInfoView and setNumbers both handle null.
	 */
	private List<String> mAccessNumbers = new ArrayList<String>();
	private List<String> mVoiceNumbers = new ArrayList<String>();
	private List<String> mSmsNumbers = new ArrayList<String>();

    private TextView mUsernameView;
    private TextView mAccountView;
    private TextView mTariffPlanView;
    private TextView mBalanceView;
    private ImageView mUserImage;
    private TextView mUserSipView;
    private TextView mUserInternalView;
    
    private TariffChanger mTariffChanger;
    
    private CalsatraFragmentActivity mParentActivity;
        	
	private CalsatraApi mApi;

    /**
     * Set only when the host is a slider-menu activity. Every use checks it for null.
     */
    private CalsatraFragmentSliderMenuActivity mParentSliderMenuActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_userinfo, container, false);
        mUsernameView = (TextView)view.findViewById(R.id.uiUsername);
        mAccountView = (TextView)view.findViewById(R.id.uiAccDetail);
        mTariffPlanView = (TextView)view.findViewById(R.id.uiTPlanDetail);
        mBalanceView = (TextView)view.findViewById(R.id.uiBalDetail);
        mUserImage = (ImageView)view.findViewById(R.id.uiUserImage);
        mUserSipView = (TextView)view.findViewById(R.id.uiSipDetail);
        mUserInternalView = (TextView)view.findViewById(R.id.uiIntDetail);

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // The wiring helpers look views up through getView(), which returns a view only once
        // onCreateView has returned, so they run here and not there.
        setUserinfoControls();
        setRegisterAndLoginControls();

		if (mUser != null && mUser.isRegistered()) {
			setUserInfoView();
		} else {
			setLoginView();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast fails unless the host is that activity type, so this fragment can only be
		// attached to such a host.
		CalsatraFragmentActivity parentActivity =  (CalsatraFragmentActivity)activity;
		parentActivity.addUserinfoListener(this);
		parentActivity.addAccessNumbersListener(this);
        mParentActivity = parentActivity;

        if (parentActivity instanceof CalsatraFragmentSliderMenuActivity) {
            mParentSliderMenuActivity = (CalsatraFragmentSliderMenuActivity)parentActivity;
        }

		// onAttach runs before the view exists, so mApi and mTariffChanger are set before any
		// click handler can use them.
		mApi = parentActivity.getApi();
		
		mTariffChanger = new TariffChanger(parentActivity);
	}

    private void setUserinfoControls() {
        getView().findViewById(R.id.uiLogout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentActivity.onLogout();
            }
        });

        getView().findViewById(R.id.uiRechargeBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentActivity.onRecharge();
            }
        });

        getView().findViewById(R.id.uiTPlanChange).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mApi.listTariffs(mTariffChanger, mTariffChanger);
            }
        });
        // Touches on the tariff text are handed on to its parent row
        getView().findViewById(R.id.uiTPlanDetail).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((View)v.getParent()).onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the text view still handles it
                // as well.
                return false;
            }
        });
        getView().findViewById(R.id.uiAuthNumberButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the first SMS number cut at its first comma, so "+123, sms: @bob" becomes
                // "+123". The placeholder built in setUserInfoView is only displayed and never
                // stored in mSmsNumbers, so an empty list falls back to sPreNumber.
                final String number = mSmsNumbers.isEmpty() ? sPreNumber
                        : mSmsNumbers.get(0).replaceFirst(",.*", "");
                AlertDialog.Builder builder = DialogHelper.getAlertDialogBuidler(mParentActivity);
                builder.setTitle(R.string.settings_authorize_number_title_2)
                        .setMessage(mParentActivity.getString(R.string.settings_authorize_number_confirmation, number))
                        .setPositiveButton(R.string.settings_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The message is built at confirmation time from the current
                                // user's username and password, in the form "#addnum <username>
                                // <password>".
                                final String message = String.format("#addnum %s %s", mUser.getUsername(), mUser.getPassword());
                                final Intent SMSInfoSent = new Intent(mParentActivity.getSmsAuthSendIntentId());
                                // setPackage limits delivery of the broadcast to this app's own
                                // package. The extras let the receiver tell which message and
                                // number the result belongs to.
                                SMSInfoSent.setPackage(mParentActivity.getPackageName());
                                SMSInfoSent.putExtra("msg", message);
                                SMSInfoSent.putExtra("num", number);
                                // FLAG_CANCEL_CURRENT replaces any pending intent that has the
                                // same action and request code 0, so the extras always come from
                                // the latest send. The sent and delivered intents use different
                                // actions, so they do not replace each other.
                                PendingIntent sentPI = PendingIntent.getBroadcast(mParentActivity, 0, SMSInfoSent, PendingIntent.FLAG_CANCEL_CURRENT);
                                final Intent SMSInfoDelivered = new Intent(mParentActivity.getSmsAuthDeliveredIntentId());
                                SMSInfoDelivered.setPackage(mParentActivity.getPackageName());
                                SMSInfoDelivered.putExtra("msg", message);
                                SMSInfoDelivered.putExtra("num", number);
                                PendingIntent deliveredPI = PendingIntent.getBroadcast(mParentActivity,
                                        0, SMSInfoDelivered, PendingIntent.FLAG_CANCEL_CURRENT);
                                // A null service centre address makes SmsManager use the default
                                // one.
                                SmsManager.getDefault().sendTextMessage(number, null, message, sentPI, deliveredPI);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }
	
	private void setRegisterAndLoginControls() {
        ((CheckBox) getView().findViewById(R.id.regShowPassword)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Both states keep the text class and turn off suggestions. Only the password
                // variation changes between visible and hidden.
                if (isChecked) {
                    ((EditText) getView().findViewById(R.id.regPasswordEdit)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    ((EditText) getView().findViewById(R.id.regPasswordEdit)).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
            }
        });
        
        ((EditText) getView().findViewById(R.id.regLoginEdit)).setInputType(InputType.TYPE_CLASS_TEXT
                                                                                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        final EditText mobileEdit = (EditText) getView().findViewById(R.id.regMobileEdit);
		final CountryButton countryButton = (CountryButton) getView().findViewById(R.id.regCountryButton);
		countryButton.setOnCountrySelectedListener(new OnCountrySelectedListener() {
			@Override
			public void onCountrySelected(CountryInfo selectedCountry) {
				// Selecting a country replaces the whole field with "+" and its code, for example
				// code 44 gives "+44", and moves the cursor to the end. This edit also fires the
				// watcher below.
				mobileEdit.setText("+" + selectedCountry.getPhoneCode());
				mobileEdit.setSelection(mobileEdit.length());
			}
		});
		mobileEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit parses the text as a phone number and sets the country button from the
                // formatted result, so typing a prefix also changes the selected country.
                countryButton.setCountry(CountriesInfo.getCountryInfo(mParentActivity, new PhoneNumber(s.toString()).getFormattedNumber()));
            }
        });
		
		getView().findViewById(R.id.regBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = ((EditText)getView().findViewById(R.id.regLoginEdit)).getText().toString();
				String password = ((EditText)getView().findViewById(R.id.regPasswordEdit)).getText().toString();
				String new_mobileNumber = mobileEdit.getText().toString();
                // Username and password are trimmed, but the mobile number is passed exactly as
                // typed.
                mParentActivity.doRegister(username.trim(), password.trim(), new_mobileNumber);
			}
		});
		
		getView().findViewById(R.id.registerButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRegisterView();
			}
		});
		
		getView().findViewById(R.id.loginBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = ((EditText)getView().findViewById(R.id.loginLoginEdit)).getText().toString();
				String password = ((EditText)getView().findViewById(R.id.loginPassEdit)).getText().toString();
                mParentActivity.doLogin(username.trim(), password.trim());
			}
		});
		
	}

	@Override
	public void onNewAccessNumbers(CalsatraUser calsatraUser,
			List<String> virtNumbers, List<String> voiceNumbers,
			List<String> smsNumbers) {
		// The user is stored even when not registered. The number lists and the display are
		// updated only for a registered user.
		mUser = calsatraUser;
		if (mUser.isRegistered()) {
			mAccessNumbers = virtNumbers;
			mVoiceNumbers = voiceNumbers;
			mSmsNumbers = smsNumbers;
			
			setUserInfoView();
		}
	}

	@Override
	public void onNewUserInfo(CalsatraUser calsatraUser) {
		mUser = calsatraUser;
		if (mUser.isRegistered()) {
			setUserInfoView();
		}
	}

	@Override
	public void onUserLoggedOut() {
		setLoginView();
	}
	
	private void setUserInfoView() {
		// The view is null before onCreateView or after the view is destroyed. The data is then
		// only stored, and onViewCreated draws it later.
		if (getView() != null) {
            if (mParentSliderMenuActivity != null) {
                // Clears this fragment as back-press receiver in case the registration panel had
                // registered it.
                mParentSliderMenuActivity.resetOnBackPressedReceiver();
                mParentSliderMenuActivity.requestTitle(R.string.ui_profile_info);
            }
            // The profile panel uses ADJUST_RESIZE while the login and registration panels use
            // ADJUST_PAN, and the keyboard starts hidden in all three.
            mParentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			getView().findViewById(R.id.dialogUserinfoRoot).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.dialogLoginRoot).setVisibility(View.GONE);
			getView().findViewById(R.id.dialogRegistrationRoot).setVisibility(View.GONE);
            mUsernameView.setText(mUser.getUsername());
            mAccountView.setText(mUser.getAccount());
			mTariffPlanView.setText(mUser.getTariffPlan());
			mBalanceView.setText(mUser.getBalance().getCurrentFormated());
            // The image row is hidden when the user has no image, so the layout does not keep an
            // empty space.
            if (mUser.getUserImage() != null) {
                mUserImage.setImageBitmap(mUser.getUserImage());
                mUserImage.setVisibility(View.VISIBLE);
            } else {
                mUserImage.setVisibility(View.GONE);
            }
            mUserSipView.setText(mUser.getSip() + mParentActivity.getString(R.string.ui_sip_postfix));
            mUserInternalView.setText(mUser.getSip());
            List<String> stubAccess = null;
            List<String> stubVoice = null;
            List<String> stubSMS = null;
            // An empty or null list is shown as a single placeholder entry made from a fixed
            // number plus the user's SIP value or username. The stored lists themselves are left
            // unchanged.
            if (mAccessNumbers == null || mAccessNumbers.size() == 0) {
                stubAccess = new ArrayList<String>();
                stubAccess.add(String.format("+70000000002p%s", mUser.getSip()));
            }
            if (mVoiceNumbers == null || mVoiceNumbers.size() == 0) {
                stubVoice = new ArrayList<String>();
                stubVoice.add(String.format("+70000000003p%s", mUser.getSip()));
            }
            if (mSmsNumbers == null || mSmsNumbers.size() == 0) {
                stubSMS = new ArrayList<String>();
                stubSMS.add(String.format("+70000000004, sms: @%s", mUser.getUsername()));
            }

            // Each call fills one section: virtual, voice and SMS numbers, each with its label,
            // first row, expand button and overflow layout.
            setNumbers(getView(), R.id.uiVirtLabel, R.id.uiVirtLayout, R.id.uiVirtDetail,
                       R.id.uiVirtBtnMoar, R.id.uiVirtLayoutMoar, (stubAccess == null) ? mAccessNumbers : stubAccess);
            setNumbers(getView(), R.id.uiVoiceLabel, R.id.uiVoiceLayout, R.id.uiVoiceDetail,
                       R.id.uiVoiceBtnMoar, R.id.uiVoiceLayoutMoar, (stubVoice == null) ? mVoiceNumbers : stubVoice);
            setNumbers(getView(), R.id.uiSMSLabel, R.id.uiSMSLayout, R.id.uiSMSDetail,
                       R.id.uiSMSBtnMoar, R.id.uiSMSLayoutMoar, (stubSMS == null) ? mSmsNumbers : stubSMS);
		}
	}
	
	private void setLoginView() {
		if (getView() != null) {
            if (mParentSliderMenuActivity != null) {
                mParentSliderMenuActivity.resetOnBackPressedReceiver();
                mParentSliderMenuActivity.requestTitle(R.string.auth_dologin);
            }
            mParentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			getView().findViewById(R.id.dialogUserinfoRoot).setVisibility(View.GONE);
			getView().findViewById(R.id.dialogLoginRoot).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.dialogRegistrationRoot).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back pressed on the registration panel returns to login, and setLoginView unregisters
		// this receiver again.
		setLoginView();
	}
	
	private void setRegisterView() {
		if (getView() != null) {
            if (mParentSliderMenuActivity != null) {
                // Registers for back presses so that back leaves the registration panel instead of
                // the screen.
                mParentSliderMenuActivity.addOnBackPressedReceiver(this);
                mParentSliderMenuActivity.requestTitle(R.string.auth_registratrion);
                mParentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                getView().findViewById(R.id.dialogUserinfoRoot).setVisibility(View.GONE);
                getView().findViewById(R.id.dialogLoginRoot).setVisibility(View.GONE);
                getView().findViewById(R.id.dialogRegistrationRoot).setVisibility(View.VISIBLE);
                String mobile = null;
                // Reads the device's own number to prefill the field. Any exception is swallowed
                // and leaves mobile null, and then the field keeps its text.
                try {
                    TelephonyManager telephonyManager = (TelephonyManager)mParentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    mobile = telephonyManager.getLine1Number();
                } catch (Exception ex) { };
                if (mobile != null) {
                    ((EditText)getView().findViewById(R.id.regMobileEdit)).setText(mobile);
                }
            } else {
                // Without a slider-menu host, no panel is switched here and the parent activity
                // handles registration itself.
                mParentActivity.onRegistration();
            }

        }
	}
	
	/**
	 * Fills one number section. The first number goes into a fixed text view, and each further
	 * number gets a new text view in the overflow layout.
	 */
	private static void setNumbers(final View rootView, int labelResId, int layoutResId,
			int firstResId, final int btnResId, final int moarResId, List<String> numbers) {
		// Null is treated as an empty list.
		if (numbers == null) numbers = new ArrayList<String>();
		((LinearLayout)rootView.findViewById(moarResId)).removeAllViews();
		for (int i = 0; i < numbers.size(); i++) {
			if (i == 0) {
				TextView tv = (TextView)rootView.findViewById(firstResId);
				tv.setText(numbers.get(0));
			} else {
				TextView ntv = new TextView(rootView.getContext(), null, android.R.attr.textAppearanceMedium);
				ntv.setText(numbers.get(i));
				// The colour is an opaque ARGB value, so the alpha byte 0xFF is required for the
				// text to be visible.
				ntv.setTextColor(0xFF131313);
				((LinearLayout)rootView.findViewById(moarResId)).addView(ntv);
			}
		}
		// With 1 number, the label, layout and first row show and the button is hidden. With 3
		// numbers, the button also shows and the overflow holds 2 rows. The overflow layout's own
		// visibility is never set here, so it keeps whatever state it was last toggled to.
		rootView.findViewById(labelResId).setVisibility(numbers.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(layoutResId).setVisibility(numbers.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(firstResId).setVisibility(numbers.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(btnResId).setVisibility(numbers.size() > 1 ? View.VISIBLE : View.GONE);
		// The listener is reassigned on every call, which replaces the previous one instead of
		// adding to it.
		rootView.findViewById(btnResId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the overflow layout. The icon below re-reads the new visibility, so an
				// open list shows the up arrow.
				rootView.findViewById(moarResId).setVisibility((rootView.findViewById(moarResId).getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
				((ImageButton)v).setImageResource((rootView.findViewById(moarResId).getVisibility() == View.VISIBLE) ? R.drawable.arrow_up : R.drawable.arrow_down);
			}
		});
	}

}
