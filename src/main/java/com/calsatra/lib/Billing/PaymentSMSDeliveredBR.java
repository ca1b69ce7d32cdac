/*
 * Shows a long toast when a payment SMS delivery report arrives. RESULT_OK gives the delivered
 * text and any other result code gives the undelivered text. Both are formatted with the intent's
 * "msg" and "num" extras, so the intent must carry extras.
 */
package com.calsatra.lib.Billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calsatra.lib.R;

public class PaymentSMSDeliveredBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context cx, Intent intent) {
		switch ( getResultCode() ) {
		case Activity.RESULT_OK:
			Toast.makeText(cx, String.format( cx.getString(R.string.pay_sms_delivered), intent.getExtras().getString("msg"), intent.getExtras().getString("num") ), Toast.LENGTH_LONG).show();
			break;
		
		default:
			Toast.makeText(cx, String.format( cx.getString(R.string.pay_sms_undelivered), intent.getExtras().getString("msg"), intent.getExtras().getString("num") ), Toast.LENGTH_LONG).show();
			break;
		}
	}

}
