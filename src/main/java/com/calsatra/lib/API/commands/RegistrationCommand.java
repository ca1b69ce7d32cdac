/*
 * Shows a progress dialog while a registration request runs. On success it shows an info dialog
 * built from two string resources and then calls the empty onRegistrationCompleted hook. On
 * failure it shows a warning, preferring a localized message looked up from the error code over
 * the server's text. apiWillEnterBackground must run first, because both finishing callbacks
 * dismiss the dialog it creates.
 */
package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.ErrorResolver;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;

public class RegistrationCommand extends ApiPostCommand implements ApiUIdelegate{

	private Context _context = null;
	private ProgressDialog _progressDialog = null;

	public RegistrationCommand (Context context) {
		_context = context;
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		_progressDialog = DialogHelper.getProgressDialog(_context);
		_progressDialog.show();
	}

	@Override
	public void apiDidLeaveBackground(int apiID){
		// all necessary processing of Api response is done by the moment when apiDidLeaveBackground() is called
		_progressDialog.dismiss();
		
		DialogHelper.getInfoDialog(_context, _context.getString(R.string.api_registration_completed) 
				+ "\n" + _context.getString(R.string.auth_info)).show();

		onRegistrationCompleted();
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc){
		_progressDialog.dismiss();
		
		int descStrId = ErrorResolver.codeToDescRes(errorCode);
		if (descStrId == 0) { // This error is not registered in the ErrorResolver class yet, so use errorDesc
			DialogHelper.getWarningDialog(_context, errorDesc).show();
		} else {
			// This call passes a string resource ID rather than text, so the warning shows the
			// localized description for the code.
			DialogHelper.getWarningDialog(_context, descStrId).show();
		}
	}

	public void onRegistrationCompleted () {
	}
}
