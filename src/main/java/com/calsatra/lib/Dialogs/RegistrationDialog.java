/*
 * Shows a full-screen registration form that gathers a login, a password and a mobile number and
 * passes them to the hosting activity's doRegister. The country button and the mobile field stay
 * in step: picking a country writes its dialling prefix into the field, and every edit of the
 * field looks the country up again from the typed number. The field is prefilled from the device's
 * line number when the telephony service reports one. As in the login form, the keyboard is
 * switched to always hidden after show().
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;

public class RegistrationDialog extends Dialog {
	/**
	 * Диалог регистрации
	 * @param app Ссылка на активность, в контексте которой вызывается диалог
	 */
	public RegistrationDialog(final CalsatraFragmentActivity app) {
		super(app, android.R.style.Theme);
        setContentView(R.layout.dialog_registration);
        setTitle(R.string.auth_registratrion);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        ((CheckBox)findViewById(R.id.regShowPassword)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box switches the password field to the visible-password variation;
				// unchecking restores masked input, both without suggestions.
				if (isChecked) {
					((EditText)findViewById(R.id.regPasswordEdit)).setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
							InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else {
					((EditText)findViewById(R.id.regPasswordEdit)).setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
        
        ((EditText)findViewById(R.id.regLoginEdit)).setInputType(InputType.TYPE_CLASS_TEXT |
        		InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        final EditText mobileEdit = (EditText)findViewById(R.id.regMobileEdit);
        final CountryButton countryButton = (CountryButton)findViewById(R.id.regCountryButton);
        
        countryButton.setOnCountrySelectedListener(new CountryButton.OnCountrySelectedListener() {
			@Override
			public void onCountrySelected(CountryInfo selectedCountry) {
				// Replacing the text with "+" and the phone code also fires the text watcher
				// below, which resolves the country again from that prefix.
				mobileEdit.setText("+" + selectedCountry.getPhoneCode());
				// Moves the cursor past the prefix so the user types the rest of the number after
				// it.
				mobileEdit.setSelection(mobileEdit.length());
			}
		});
        mobileEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The lookup uses PhoneNumber's formatted form of the raw text, so every change,
				// including the prefill below, updates the country shown on the button.
				countryButton.setCountry(CountriesInfo.getCountryInfo(getContext(), 
						new PhoneNumber(s.toString()).getFormattedNumber()));
			}
		});
        
        findViewById(R.id.regBtn).setOnClickListener(
        		new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	String username = ((EditText)findViewById(R.id.regLoginEdit)).getText().toString();
		            	String password = ((EditText)findViewById(R.id.regPasswordEdit)).getText().toString();
		            	String new_mobileNumber = mobileEdit.getText().toString();
		            	
		            	// Login and password are trimmed, but the mobile number is sent exactly as
		            	// typed.
		            	app.doRegister(username.trim(), password.trim(), new_mobileNumber);
		            }
		        });
        
        // Runs last so the prefilled number passes through the text watcher above and selects the
        // matching country; with no line number the field keeps its current text.
        TelephonyManager tMgr =(TelephonyManager)app.getSystemService(CalsatraFragmentActivity.TELEPHONY_SERVICE);
        String mobile = tMgr.getLine1Number();
        if (mobile != null) {
        	mobileEdit.setText(mobile);
        }
	}
	
	@Override
	public void show() {
		super.show();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                					 WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
