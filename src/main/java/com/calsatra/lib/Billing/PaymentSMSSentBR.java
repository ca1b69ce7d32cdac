/*
 * Shows a long toast saying whether a payment SMS was sent, formatting the sent or unsent string
 * with the intent's "msg" and "num" extras. Result codes 133179 and 133404 only write an error log
 * entry and show no toast. Any other non-OK code counts as unsent.
 */
package com.calsatra.lib.Billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calsatra.lib.R;

public class PaymentSMSSentBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context cx, Intent intent) {
		switch(getResultCode()) {
	    case Activity.RESULT_OK:
	    	Toast.makeText(cx, String.format( cx.getString(R.string.pay_sms_sent), intent.getExtras().getString("msg"), intent.getExtras().getString("num") ), Toast.LENGTH_LONG).show();
	    	break;
	    case 133179:
	    case 133404:
	        Log.e("HTC LOVES YOU", "wob wob wob");
        	break;
	  	default:
	    	Toast.makeText(cx, String.format( cx.getString(R.string.pay_sms_unsent), intent.getExtras().getString("msg"), intent.getExtras().getString("num") ), Toast.LENGTH_LONG).show();
	    	break;
	  	}
	}

}
