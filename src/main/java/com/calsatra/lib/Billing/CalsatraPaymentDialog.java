/*
 * Shows a recharge dialog whose only button closes it, asks the API for a session, and then opens
 * the browser on a payment page whose query string carries the user's session hash, pass key and
 * app id. A progress dialog is shown while the session request runs in the background and is
 * removed on either outcome. On error, a warning is shown instead of opening the browser.
 */
package com.calsatra.lib.Billing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class CalsatraPaymentDialog extends Dialog {

	
	public CalsatraPaymentDialog(Context context, final CalsatraApi api, final CalsatraUser user, final String appID) {
		super(context);
		// The constructor's context is kept in a final local so the delegate callbacks, which run
		// after this dialog has been dismissed, can start the browser and show the warning with
		// it.
		final Context the_context = context;		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_recharge);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTitle(R.string.billing_title);
		
		findViewById(R.id.payBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the session request starts, so the progress and warning
				// dialogs appear on their own rather than on top of it.
				dismiss();
				api.getSession(new ApiUIdelegate() {
					private ProgressDialog progressDialog;
					@Override
					public void apiWillEnterBackground(int apiID) {
						progressDialog = DialogHelper.getProgressDialog(getContext());
						progressDialog.show();
					}
					@Override
					public void apiDidLeaveBackground(int apiID) {
						progressDialog.dismiss();
						progressDialog = null;
						String hash = user.getSession().getHash();
						String pass_key = user.getSession().getPassKey();
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.payments.example/paymobile?hash="+hash+"&pass_key="+pass_key+"&app="+appID));
						the_context.startActivity(browserIntent);

					}
					@Override
					public void apiDidLeaveBackgroundWithError(int apiID,
							int errorCode, String errorDesc) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogHelper.getWarningDialog(the_context, R.string.billing_payment_site_no_session).show();
					}
				});
				
			}
		});
	}

}
