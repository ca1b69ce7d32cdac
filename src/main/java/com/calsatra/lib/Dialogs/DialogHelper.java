/*
 * Static factories for the app's dialogs and toasts. getSMSStatusString builds an HTML report of
 * recipient, send time and status; getSMSStatusToast and getSMSStatusDialog render it with
 * Html.fromHtml. The other factories return info, warning and progress dialogs.
 */
package com.calsatra.lib.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.format.Time;
import android.widget.Toast;

import com.calsatra.lib.R;

public class DialogHelper {

    /**
     * Maps the status code to a label wrapped in bold, coloured font tags: codes 0 and 128 get
     * fixed colours, and codes 10, 20/64 and 30 get a text colour chosen by platform version. -1
     * and any other code fall to the default branch, which adds the unknown-status text without
     * markup.
     */
    private static String getSMSStatusString(Context context, String number, int status, long timeStamp) {
        StringBuilder sb = new StringBuilder();
        switch(status)
        {
            case 0:
                sb.append("<b><font color=\"#52D017\">");
                sb.append(context.getString(R.string.api_message_delivered));
                sb.append("</font></b>");
                break;
            case 10:
                // White text before Honeycomb and black from Honeycomb on, matching the platform
                // dialog themes chosen elsewhere in this code.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    sb.append("<b><font color=\"white\">");
                else
                    sb.append("<b><font color=\"black\">");
                sb.append(context.getString(R.string.api_message_ssent));
                sb.append("</font></b>");
                break;
            case 20:
            case 64:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    sb.append("<b><font color=\"white\">");
                else
                    sb.append("<b><font color=\"black\">");
                sb.append(context.getString(R.string.api_message_queued));
                sb.append("</font></b>");
                break;
            case 30:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    sb.append("<b><font color=\"white\">");
                else
                    sb.append("<b><font color=\"black\">");
                sb.append(context.getString(R.string.api_message_sending));
                sb.append("</font></b>");
                break;            
            case 128:
                sb.append("<b><font color=\"red\">");
                sb.append(context.getString(R.string.api_message_failed));
                sb.append("</font></b>");
                break;
            case -1:
            default:
                sb.append(context.getString(R.string.api_message_status_unknown));
                break;
        }
        String statusDesc = sb.toString();

        // timeStamp is in milliseconds since the epoch, and Time interprets it in the device's
        // current time zone.
        Time t = new Time();
        t.set(timeStamp);
        // Gives day of month, abbreviated month name, four-digit year, then 24-hour time with
        // seconds.
        String date = t.format("%e %b %Y, %H:%M:%S");
        
        // Each resource is a format string with one %s placeholder; the three lines are joined
        // with HTML line breaks.
        return String.format(context.getString(R.string.api_message_sent_to), number)
        + "<br/>" + String.format(context.getString(R.string.api_message_when_sent), date)
        + "<br/>" + String.format(context.getString(R.string.api_message_status), statusDesc);
    }

    public static Toast getSMSStatusToast(Context context, int titleResId, int iconResId, String number, int status, long timeStamp)
    {
        String report = getSMSStatusString(context, number, status, timeStamp);
        // LENGTH_LONG, because the report spans three lines.
        return Toast.makeText(context,Html.fromHtml(report),Toast.LENGTH_LONG);
    }

    public static Dialog getSMSStatusDialog(Context context, int titleResId, int iconResId, String number, int status, long timeStamp)
    {
        String report = getSMSStatusString(context, number, status, timeStamp);
        // The OK button has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder builder = DialogHelper.getAlertDialogBuidler(context)
                .setTitle(titleResId)
                .setMessage(Html.fromHtml(report))
                .setIcon(iconResId)
                .setNeutralButton(android.R.string.ok, null);
        return builder.create();
    }
    
    public static AlertDialog.Builder getAlertDialogBuidler(Context context) {
		return new AlertDialog.Builder(context);
	}
	
	public static Dialog getInfoDialog(Context context, int descId) {
		
		return new InfoDialog(context, descId);
	}
	
	public static Dialog getInfoDialog(Context context, String desc) {
		
		return new InfoDialog(context, desc);
	}
	
	public static Dialog getWarningDialog(Context context, int descId) {
		
		return new WarningDialog(context, descId);
	}
	
	public static Dialog getWarningDialog(Context context, String desc) {
		
		return new WarningDialog(context, desc);
	}
	
	/**
	 * Indeterminate and not cancellable, so the caller must dismiss it when the work ends.
	 */
	public static ProgressDialog getProgressDialog(Context context) {
		
		ProgressDialog ret = new ProgressDialog(context);
		
		ret.setMessage(context.getString(R.string.app_common_please_wait));
		ret.setCancelable(false);
		ret.setIndeterminate(true);
		
		return ret;
	}
	
}
