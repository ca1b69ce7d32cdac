/*
 * Turns the result code of a sent authentication SMS into feedback for the user: success shows a
 * long "sent" toast, and any other code shows a long "unsent" toast.
 */
package com.calsatra.lib.SMS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calsatra.lib.R;

public class AuthSMSSentBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		switch (getResultCode())
		{
			case Activity.RESULT_OK:
				Toast.makeText(context, context.getString(R.string.auth_sms_sent), Toast.LENGTH_LONG).show();
				break;
			// These two result codes only write an error log entry and show no toast.
			case 133179:
			case 133404:
				Log.e("HTC LOVES YOU", "wob wob wob");
				break;
			default:
				Toast.makeText(context, context.getString(R.string.auth_sms_unsent), Toast.LENGTH_LONG).show();
				break;
		}
	}

}
