/*
 * Offers two ways to top up: sending a payment SMS through the mobile carrier, or opening a web
 * payment page once a session has been fetched. The carrier is read from the telephony service,
 * compared with the values saved in shared preferences, and can also be picked by hand from a
 * single-choice list. setOp then shows that carrier's number, instruction, amount field and
 * commission. The checked radio button and the recognised carrier together decide, in
 * setContinueButtonVisibility, whether the pay button shows. proceedPayment then routes to the SMS
 * path or the web path depending on which button is checked.
 */
package com.calsatra.lib.Billing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraApp;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.WarningDialog;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class CalsatraSmsPaymentDialog extends Dialog {
	
	/**
	 * The carrier picker, kept in a field so its item listener can dismiss it after a choice.
	 */
	private AlertDialog m_op_sel_dialog;	
	private TextView m_op_name;	
	private Button m_change_op_btn;
	private Button m_pay_btn;	
	private AutoCompleteTextView m_editSum;
	
	private CalsatraApi mApi;
	private CalsatraUser mUser;
	private String mAppID;
	private SharedPreferences m_settings;	
	
	/**
	 * The arrays at 115 to 121 run in parallel and are indexed by m_cur_selection: carrier name,
	 * short number to text, message prefix and commission percentage. Index 1 is the only entry
	 * with a nonzero commission and the only one exempt from the 4000 upper limit in
	 * proceedCarrier. Reordering one array means changing the others and the switch in setOp in
	 * step.
	 */
	private final String[] m_ops = {"MTS RUS", "Megafon", "Beeline", "SMARTS"};
	/**
	 * Index into the carrier arrays, or -1 while m_cur_op matches no carrier.
	 */
	private int m_cur_selection;	
	private String m_cur_op; 	
	private final String[] m_numbers = {"3116", "848184", "3116", "848"};
	private final String[] m_prefixes = {"calsatra ", "", "calsatra ", "calsatra "};
	private String m_sms_message;  
	final float[] m_commission = {0, 0.1f, 0, 0};
	
	private CalsatraApp m_calsatra_app;
	
	/**
	 * Suggested amounts in rubles for the amount field's autocomplete; typed amounts are not
	 * limited to these.
	 */
	private static final String[] SUMS = new String[] {
		"10","20","30","40","50","60","70","80","90","100", "200","300","400","500",
		"600", "700", "800", "900", "1000"
	};
	
	@SuppressLint("NewApi")
	public CalsatraSmsPaymentDialog(Context context, CalsatraApp calsatra_app, CalsatraApi api, CalsatraUser user, String appID) {
		super(context);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_smsrecharge);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		m_calsatra_app = calsatra_app;
		mApi = api;
		mUser = user;
		mAppID = appID;
		
    	// Radio buttons
    	findViewById(R.id.payment_block_chronopay).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			toggleRadioButtons(R.id.payment_radio_button_chronopay);
    		}
    	});
    	findViewById(R.id.payment_block_carrier).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			toggleRadioButtons(R.id.payment_radio_button_carrier);
    		}
    	});
    	findViewById(R.id.payment_radio_button_carrier).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			toggleRadioButtons( v.getId() );
    		}
    	});
    	findViewById(R.id.payment_radio_button_chronopay).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			toggleRadioButtons( v.getId() );
    		}
    	});
		
		/*
		 * get operator info
		 */
		
		String tmp_op = "";
		// Any failure while reading the network operator name leaves tmp_op as the empty string.
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			tmp_op = telephonyManager.getNetworkOperatorName();	
		} catch(Exception e)
		{
			
		}
		
		// A null name becomes "" so the equalsIgnoreCase calls below have a string to work on.
		if (tmp_op == null)
			tmp_op = "";
		m_cur_op = tmp_op;
		// The preferences hold two keys: prev_op, the network operator name seen on the last run,
		// and set_op, the carrier in effect after that run or picked by hand since.
		m_settings = context.getSharedPreferences("ComtubeSmsPayment0", Context.MODE_PRIVATE);
		
		((TextView)findViewById(R.id.crcyView)).setText("RUB");
		((TextView)findViewById(R.id.pay_commission)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.pay_instruction)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.crcyView)).setVisibility(View.GONE);
		
		// The amount field stays hidden until a carrier is recognised; each edit recomputes the
		// commission text through TextWatcherComm.
		m_editSum = (AutoCompleteTextView)findViewById(R.id.editSum);
		ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, SUMS);
		m_editSum.setVisibility(View.GONE);
		m_editSum.setAdapter(adapter);
		m_editSum.setSelection(m_editSum.getText().length());
		m_editSum.setThreshold(0);
		m_editSum.addTextChangedListener(new TextWatcherComm());
		
		m_op_name = ((TextView)findViewById(R.id.opView));
		m_op_name.setVisibility(View.GONE);

		m_change_op_btn = (Button)findViewById(R.id.changeOpBtn);
		m_change_op_btn.setText(R.string.select_op);
		// A fresh picker is built on each click, with the current selection checked; -1 checks no
		// item. A pick is saved as set_op before setOp applies it.
		m_change_op_btn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				AlertDialog.Builder builder;
				// The Builder constructor that takes a theme, and the Holo themes, exist only from
				// Honeycomb on, so older devices get the default builder.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					builder = new AlertDialog.Builder(getContext());
				else
					builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Holo_Light_Dialog);
				builder.setTitle(R.string.select_op);

				builder.setSingleChoiceItems(m_ops, m_cur_selection, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						SharedPreferences.Editor editor = m_settings.edit();
						editor.putString("set_op", m_ops[item]);
						editor.commit();
						setOp(m_ops[item]);
						m_op_sel_dialog.dismiss();
					}
				});
				m_op_sel_dialog = builder.create();
				m_op_sel_dialog.show();
			}
		 });

		// Hidden at first; setContinueButtonVisibility decides when it appears.
		m_pay_btn = (Button)findViewById(R.id.payBtn);
		m_pay_btn.setVisibility(View.GONE);
		m_pay_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_pay, 0, 0, 0);
		m_pay_btn.setCompoundDrawablePadding(5);
		m_pay_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				proceedPayment();
			}
		});		
		
		// While the network reports the same operator name as on the last run, the carrier stored
		// then takes precedence over the detected name. Example: on the last run the network
		// reported "X Mobile" and the user picked an entry from the list; if it still reports "X
		// Mobile", that entry is restored, while a new name is used as detected.
		if (m_cur_op.equalsIgnoreCase(m_settings.getString("prev_op", "")))
			m_cur_op = m_settings.getString("set_op", "");

		// setOp may reset m_cur_op to "" when nothing matches, so set_op is written after it,
		// while prev_op gets the raw detected name.
		setOp(m_cur_op);
		SharedPreferences.Editor editor = m_settings.edit();
		editor.putString("prev_op", tmp_op);
		editor.putString("set_op", m_cur_op);
		editor.commit();
	}
	
	
	/**
	 * Matches op case-insensitively against the carrier list. On a match, it shows the carrier
	 * name and icon, the SMS instruction, the amount field and the commission, and clears the
	 * picker button's background and text. With no match, the icon is cleared and m_cur_op becomes
	 * "".
	 */
	private void setOp(String op)
	{
		m_cur_op = op;
		m_cur_selection = -1;
		// The bound 4 is the length of each carrier array.
		for (int i = 0; i < 4; ++i)
		{
			if (m_cur_op.equalsIgnoreCase(m_ops[i]))
			{
				m_cur_selection = i;
				break;
			}
		}
		if (m_cur_selection != -1)
		{
			m_op_name.setText(m_cur_op);
			m_op_name.setVisibility(View.VISIBLE);
			m_change_op_btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_dropdown, 0);
			
			((TextView)findViewById(R.id.pay_instruction)).setText(String.format(getContext().getString(R.string.pay_sms_instruction), getContext().getString(R.string.billing_continue), m_numbers[m_cur_selection]));
			((TextView)findViewById(R.id.pay_instruction)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.crcyView)).setVisibility(View.VISIBLE);
			m_editSum.setVisibility(View.VISIBLE);
			// Reached only after a match has set m_cur_selection to a value from 0 to 3, which
			// setCommission needs in order to index m_commission.
			setCommission();
			m_change_op_btn.setBackgroundResource(0);
			m_change_op_btn.setText("");
		}
		switch (m_cur_selection)
		{
			case 0:
			{
				((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_mts, 0, 0, 0);
				((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
				break;
			}
			case 1:
			{
				((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_megafon, 0, 0, 0);
				((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
				break;
			}
			case 2:
			{
				((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_beeline, 0, 0, 0);
				((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
				break;
			}
			case 3:
			{
				((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_smarts, 0, 0, 0);
				((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
				break;
			}
			default:
			{
				((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(0);
				m_cur_op = "";
				break;
			}
		}
		
		// A match or a miss changes whether the carrier option may proceed, so the pay button is
		// refreshed here.
		setContinueButtonVisibility();
	}
	
	/**
	 * Recalculates the commission text after each edit of the amount field.
	 */
	private class TextWatcherComm implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s) {

			setCommission();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
	
	/**
	 * Shows the extra charge as the amount times the carrier's percentage divided by 100, followed
	 * by the percentage in brackets. Example: entry 1 has 0.1, so an amount of 500 gives 500 * 0.1
	 * / 100 = 0.5 and " (0.10%)". A carrier with a commission of 0 shows a charge of 0.0 with no
	 * percentage, and an empty amount counts as 0.
	 */
	private void setCommission()
	{
		String message = "";
		if (m_commission[m_cur_selection] != 0)
		{
			float m_comm = 0;
			if (m_editSum.getText().toString().length() > 0)
				try {
					m_comm = Float.parseFloat(m_editSum.getText().toString());
				} catch (NumberFormatException e) {
					// text that is no number yet, such as "." or "-", counts as 0 too
				}
			m_comm *= m_commission[m_cur_selection]/100.0f;
			message += String.format(getContext().getString(R.string.sms_extra_charge), m_comm);
			message += String.format(" (%.2f%%)", m_commission[m_cur_selection]);
		}
		else
			message += String.format(getContext().getString(R.string.sms_extra_charge), 0.0f);
		
		((TextView)findViewById(R.id.pay_commission)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.pay_commission)).setText(message);
	}
	
    /**
     * Checks the carrier button when currentID is its id and the other button for any other id, so
     * exactly one of the two ends up checked; then refreshes the pay button.
     */
    private void toggleRadioButtons(int currentID){
    	RadioButton carrierRadioButton = (RadioButton) findViewById(R.id.payment_radio_button_carrier);
    	RadioButton chronopayRadioButton = (RadioButton) findViewById(R.id.payment_radio_button_chronopay);
    	
    	if(currentID == R.id.payment_radio_button_carrier){
    		carrierRadioButton.setChecked(true);
    		chronopayRadioButton.setChecked(false);
    	} else {
    		carrierRadioButton.setChecked(false);
    		chronopayRadioButton.setChecked(true);
    	}
    	setContinueButtonVisibility();
    }
    
	/**
	 * The pay button shows for the carrier option only once a carrier is recognised, for the web
	 * option regardless of carrier, and not at all while neither option is checked.
	 */
	private void setContinueButtonVisibility(){
    	RadioButton carrierRadioButton = (RadioButton) findViewById(R.id.payment_radio_button_carrier);
    	RadioButton chronopayRadioButton = (RadioButton) findViewById(R.id.payment_radio_button_chronopay);
    	
    	if(carrierRadioButton.isChecked()){
    		m_pay_btn.setVisibility(m_cur_selection == -1 ? View.GONE : View.VISIBLE);    		
    	} else if(chronopayRadioButton.isChecked()){
    		m_pay_btn.setVisibility(View.VISIBLE);
    	} else {
    		m_pay_btn.setVisibility(View.GONE);
    	}
    }
    
    /**
     * With neither option checked this does nothing.
     */
    private void proceedPayment(){
    	RadioButton carrierRadioButton = (RadioButton) findViewById(R.id.payment_radio_button_carrier);
    	RadioButton chronopayRadioButton = (RadioButton) findViewById(R.id.payment_radio_button_chronopay);
    	
    	if(carrierRadioButton.isChecked()){
    		proceedCarrier();    		
    	} else if(chronopayRadioButton.isChecked()){
    		proceedChronopay();
    	}
    }
    
    /**
     * An amount that fails to parse stays 0 and so gets the minimum warning. Example: 5000 with
     * carrier index 1 passes, 5000 with any other carrier gets the limit warning, and 5 with any
     * carrier gets the minimum warning.
     */
    private void proceedCarrier(){
    	float m_sum = 0;
		try	{
			m_sum = Float.parseFloat(m_editSum.getText().toString());
		} catch (Exception e)	{}
		if ( m_cur_selection != 1 && m_sum > 4000 ) {
			WarningDialog wd = new WarningDialog(getContext(), getContext().getString(R.string.pay_sms_limit));
			wd.show();			
		} else if ( m_sum < 10 ) {
			WarningDialog wd = new WarningDialog(getContext(), getContext().getString(R.string.pay_sms_min));
			wd.show();
		} else {	
			
			// Only a valid amount closes the dialog; the warnings leave it open so the amount can
			// be corrected.
			dismiss();	
			
			// Example: prefix "calsatra " with an account and sum 100 gives "calsatra  <account>
			// 100". The doubled space comes from the prefix's trailing space plus the format
			// separator.
			m_sms_message = String.format("%s %s %s", m_prefixes[m_cur_selection], m_calsatra_app.getAccount(), m_editSum.getText().toString());
			// The sent and delivered broadcasts use action names supplied by the app and carry the
			// message and number as extras. Both use request code 0 and FLAG_CANCEL_CURRENT, so an
			// earlier pending intent with the same action is replaced and the extras are current.
			Intent SMSInfo = new Intent(m_calsatra_app.getSmsPaySendIntentId());
			SMSInfo.putExtra("msg", m_sms_message);
			SMSInfo.putExtra("num", m_numbers[m_cur_selection]);
			PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), 0, SMSInfo, PendingIntent.FLAG_CANCEL_CURRENT);
			Intent SMSInfo2 = new Intent(m_calsatra_app.getSmsPayDeliveredIntentId());
			SMSInfo2.putExtra("msg", m_sms_message);
			SMSInfo2.putExtra("num", m_numbers[m_cur_selection]);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), 0, SMSInfo2, PendingIntent.FLAG_CANCEL_CURRENT);
			m_calsatra_app.addSmsPaymentReceiver();
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(m_numbers[m_cur_selection], null, m_sms_message, sentPI, deliveredPI);
		}
    }
    
    /**
     * Closes this dialog, fetches a session behind a progress dialog, then opens the web payment
     * page with the session hash, pass key and app id; on error a warning is shown instead.
     */
    private void proceedChronopay(){
    	dismiss();
    	
		mApi.getSession(new ApiUIdelegate() {
			private ProgressDialog progressDialog;
			@Override
			public void apiWillEnterBackground(int apiID) {
				// A progress dialog that is already showing is reused, so repeated calls to this
				// callback do not stack dialogs.
				if(progressDialog==null || !progressDialog.isShowing()){
					progressDialog = DialogHelper.getProgressDialog(getContext());
					progressDialog.show();
				}
			}
			@Override
			public void apiDidLeaveBackground(int apiID) {
				progressDialog.dismiss();
				progressDialog = null;
				String hash = mUser.getSession().getHash();
				String pass_key = mUser.getSession().getPassKey();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.payments.example/paymobile?hash="+hash+"&pass_key="+pass_key+"&app="+mAppID));
				getContext().startActivity(browserIntent);

			}
			@Override
			public void apiDidLeaveBackgroundWithError(int apiID,
					int errorCode, String errorDesc) {
				progressDialog.dismiss();
				progressDialog = null;
				DialogHelper.getWarningDialog(getContext(), R.string.billing_payment_site_no_session).show();
			}
		});
      	
    }
}
