/*
 * Asks the user to pick one of two given numbers as the default, then stores the choice both on
 * the user object and in shared preferences under "def_number".
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;

import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class SelectNumberDialog extends Dialog {
	
	public SelectNumberDialog(Context context, final String numberSIM, final String numberCT, final SharedPreferences settings, final CalsatraUser user) {
		super(context);
		setContentView(R.layout.dialog_select_number);
		setTitle("Select default number");
		// Not cancelable, so the dialog closes only through the submit button.
		this.setCancelable(false);
		
		final RadioButton rbSim = (RadioButton) findViewById(R.id.rbSim);
		final RadioButton rbCT = (RadioButton) findViewById(R.id.rbCT);
		
		rbSim.setText(numberSIM);
		rbCT.setText(numberCT);
		
		findViewById(R.id.snSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any state other than the SIM button being checked, including neither button
				// checked, picks the second number.
				String s = rbSim.isChecked() ? numberSIM : numberCT;
				user.setDefaultNumber(s);
				settings.edit().putString("def_number", s).commit();
				SelectNumberDialog.this.dismiss();
			}
		});
		
	}
	
}
