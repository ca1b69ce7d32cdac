package com.calsatra.lib.SMS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calsatra.lib.R;

/**
 * Shows a toast for the delivery report of the authorisation SMS. The message holds the password,
 * so it is never shown.
 */
public class AuthSMSDeliveredBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every result other than RESULT_OK counts as undelivered, error codes included.
		switch (getResultCode())
		{
			case Activity.RESULT_OK:
				Toast.makeText(context, context.getString(R.string.auth_sms_delivered), Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(context, context.getString(R.string.auth_sms_undelivered), Toast.LENGTH_LONG).show();
				break;
		}
	}

}
