/*
 * Shows a progress dialog from DialogHelper while an API call runs, dismisses it when the call
 * returns and then calls onSuccess or onError, which subclasses override because the three
 * lifecycle methods are final. The dialog is held in a field between calls, so a leave callback
 * expects the enter callback to have run first.
 */
package com.calsatra.lib.API;

import android.app.Dialog;
import android.content.Context;

import com.calsatra.lib.Dialogs.DialogHelper;

public class DefaultApiUIDelegate implements ApiUIdelegate {

	private Context mContext;
	private Dialog mProgressDialog;

	public DefaultApiUIDelegate(Context iContext) {
		this.mContext = iContext;
	}

	@Override
	public final void apiWillEnterBackground(int apiID) {
		mProgressDialog = DialogHelper.getProgressDialog(mContext);
		mProgressDialog.show();
	}

	@Override
	public final void apiDidLeaveBackground(int apiID) {
		mProgressDialog.dismiss();
		mProgressDialog = null;
		onSuccess(apiID);
	}

	@Override
	public final void apiDidLeaveBackgroundWithError(int apiID, int resultCode,
			String resultDesc) {
		mProgressDialog.dismiss();
		mProgressDialog = null;
		onError(apiID, resultCode, resultDesc);
	}

	protected void onSuccess(int apiID) {}

	protected void onError(int apiID, int resultCode, String resultDesc) {}
}
