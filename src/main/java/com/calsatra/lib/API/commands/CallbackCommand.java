/*
 * Shows a progress dialog while an API request runs and keeps the string the request returns. When
 * the request finishes, that string goes to the empty showCallbackDialog hook; on failure a
 * warning shows the error text and code instead. Both finishing callbacks dismiss the dialog that
 * apiWillEnterBackground creates, so that method must run first.
 */
package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.Dialogs.DialogHelper;

public class CallbackCommand extends ApiPostCommand implements ApiUIdelegate{

	private Context _context = null;
	private ProgressDialog _progressDialog = null;
	private String _callbackUID;

	public CallbackCommand (Context context) {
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

		showCallbackDialog(_callbackUID);
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc){
		_progressDialog.dismiss();

		DialogHelper.getWarningDialog(_context, errorDesc 
				+ "\n(Error code: " + errorCode +")").show();
	}

	@Override
	public void onSuccess(int apiID, Object data) {
		// Stored here and read later by apiDidLeaveBackground.
		_callbackUID = (String) data;
	}

	protected void showCallbackDialog (String callbackUID) {
	}

}
