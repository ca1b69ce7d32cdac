/*
 * Queries the delivery status of the stored SMS identified by _id and records it locally.
 * onSuccess maps the server's status to a local SMS status and a display code, writes the local
 * status through SMSHelper and notifies the optional ExtraAction. In toast mode no progress dialog
 * is used, and errors stay silent. Otherwise a progress dialog spans the request and is followed
 * by a status dialog or a warning.
 */
package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.ErrorResolver;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.SMS.SMSHelper;

public class SMSStatusCommand extends ApiPostCommand implements ApiUIdelegate{

	private Context _context = null;
	private ProgressDialog _progressDialog = null;

	private int _titleResId;
	private int _iconResId;
	private String _number;
	private long _id;
	private long _timestamp;
	private boolean _toast;
	/**
	 * Set in onSuccess and read in apiDidLeaveBackground, together with _calsatraStatus, so
	 * onSuccess must run first.
	 */
	private int _status;
	private int _calsatraStatus;
	
	private ExtraAction _extraAction = null;

	public interface ExtraAction {
		public void onSuccess (long id, int sms_status, int calsatra_status);
	}
	
	public SMSStatusCommand (Context context, int titleResId, int iconResId, String number, long id, long timestamp, boolean toast) {
		_context = context;
		_titleResId = titleResId;
		_iconResId = iconResId;
		_number = number;
		_id = id;
		_timestamp = timestamp;
		_toast = toast;
	}

	@Override
	public void onSuccess(int apiID, Object data) {		
		int status = (Integer) data;
		
		// map the server status to the local SMS status and the status shown to the user
		switch (status) {
		// For example, server status 12 gives STATUS_DELIVERED with display code 0, and 0 gives
		// STATUS_FAILED with 128. Any unlisted value, such as 15, gives STATUS_UNKNOWN with -1.
		case 0:	_status = SMSHelper.STATUS_FAILED; _calsatraStatus = 128; break;
		case 10:	_status = SMSHelper.STATUS_UNKNOWN; _calsatraStatus = 10; break;
		case 12:	_status = SMSHelper.STATUS_DELIVERED; _calsatraStatus = 0; break;
		case 20:	_status = SMSHelper.STATUS_UNKNOWN; _calsatraStatus = 20; break;
		case 30:	_status = SMSHelper.STATUS_UNKNOWN; _calsatraStatus = 30; break;
		default:	_status = SMSHelper.STATUS_UNKNOWN; _calsatraStatus = -1;
		}

		SMSHelper.updateSMSStatus(_context, _id, _status);

		if (null != _extraAction) {
			// Any exception from the callback is caught and discarded, so it never propagates out
			// of onSuccess after the local status has been written.
			try {
				_extraAction.onSuccess(_id, _status, _calsatraStatus);
			} catch (Exception e) { }
		}
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		if (!_toast) {
			_progressDialog = DialogHelper.getProgressDialog(_context);
			_progressDialog.show();
		}
	}

	@Override
	public void apiDidLeaveBackground(int apiID){
		if (_toast) {
			// Only a delivered or failed status produces a toast; an unknown status shows nothing.
			if ((_status == SMSHelper.STATUS_DELIVERED) || (_status == SMSHelper.STATUS_FAILED))  {
				DialogHelper.getSMSStatusToast(_context, _titleResId, _iconResId, _number, _calsatraStatus, _timestamp).show();
			}
		} else {
			// all necessary processing of Api response is done by the moment when apiDidLeaveBackground() is called
			_progressDialog.dismiss();
			
			DialogHelper.getSMSStatusDialog(_context, _titleResId, _iconResId, _number, _calsatraStatus, _timestamp).show();
		}
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		if (!_toast) {
			_progressDialog.dismiss();
			// The message is resolved in order: the 204 text, then ErrorResolver's mapping, then a
			// generic unknown-error string. As a result, descStrId is never 0 when it reaches
			// getString.
			int descStrId = 0;

			// error 204: the server has no such message
			if (errorCode == 204) {
				descStrId = R.string.api_message_no_message;  
			}

			if (descStrId == 0) {
				descStrId = ErrorResolver.codeToDescRes(errorCode);
				if (descStrId == 0) {
					descStrId = R.string.api_unknown_error; 
				}
			}
			
			DialogHelper.getWarningDialog(_context, _context.getString(descStrId) 
					+ "\n(Error code: " + errorCode +")").show();
		}
	}
	
	public void setExtraAction (ExtraAction extraAction) {
		_extraAction = extraAction;
	}
}
