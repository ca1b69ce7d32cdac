/*
 * Wires the buttons of an authentication layout that is already part of the activity's content.
 * The info button opens a dialog with the auth explanation, and the sign-in and register buttons
 * ask the activity to show its login or account creation dialog.
 */
package com.calsatra.lib.App;

import android.view.View;

import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;

public class CalsatraAssist {

	/**
	 * The activity's current content must contain regInfo, regBtnSignin and regBtnRegister;
	 * findViewById returns null for a missing view, and setOnClickListener would then throw.
	 */
	public static void setAuthLayout(final CalsatraFragmentActivity app, int regLayoutId) {
		app.findViewById(R.id.regInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper
						.getInfoDialog(app, app.getString(R.string.auth_info))
						.show();
			}
		});
		app.findViewById(R.id.regBtnSignin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// login dialog
				app.showDialog(CalsatraFragmentActivity.DIALOG_ID_LOGIN);
			}
		});
		app.findViewById(R.id.regBtnRegister).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// account creation dialog
				app.showDialog(CalsatraFragmentActivity.DIALOG_ID_REGISTER);
			}
		});
	}

}
