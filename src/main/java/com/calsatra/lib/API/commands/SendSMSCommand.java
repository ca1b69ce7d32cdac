/*
 * Completes a send for a set of recipients; the map links each recipient number to a locally
 * stored message ID. On success each message gets the server's UID and an unknown status, and the
 * resulting URIs go to ExtraAction.onSMSSent. On error every message is marked failed. The
 * finishing callbacks show a sent toast, or a warning unless the ExtraAction takes over.
 */
package com.calsatra.lib.API.commands;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.SMS.SMSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendSMSCommand extends ApiPostCommand implements ApiUIdelegate{

	private Map<String, Long> _mapNumberId;
	private Context _context = null;
	
	private ExtraAction _extraAction = null;

	public interface ExtraAction {
		public void onSMSSent (List<Uri> uriList);
		public void onSMSUnsent (int errorCode, String errorDesc);
		public boolean onSMSUnsentRequiresExtraAction (); 
	}
	
	public SendSMSCommand (Context context, Map<String, Long> _mapNumberId) {
		_context = context;
		
		this._mapNumberId = _mapNumberId;
	}

	@Override
	public void onSuccess(int apiID, Object data) {
		String _uid = (String) data;
		
		Long id;
		Set <String> _numbers = _mapNumberId.keySet();
		List <Uri> uris = new ArrayList<Uri>();
		for (String number:_numbers) {
			id = _mapNumberId.get(number);
			// URIs are collected in the key set's iteration order, which depends on the Map
			// implementation passed in.
			uris.add(SMSHelper.updateSMSProtocol(_context, id.longValue(), _uid));
			SMSHelper.updateSMSStatus(_context, id.longValue(), SMSHelper.STATUS_UNKNOWN);
		}
		
		// Any exception here is discarded, including one raised when no ExtraAction is set, so the
		// local updates above stay in place.
		try {
			_extraAction.onSMSSent(uris);
		} catch (Exception e) { }
	}

	@Override
	public void onError(int apiID) {
		Long id;
		Set <String> _numbers = _mapNumberId.keySet();
		for (String number:_numbers) {
			id = _mapNumberId.get(number);
			SMSHelper.updateSMSStatus(_context, id.longValue(), SMSHelper.STATUS_FAILED);
		}
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
	}

	@Override
	public void apiDidLeaveBackground(int apiID){
		Toast.makeText(_context, R.string.api_message_sent, Toast.LENGTH_LONG).show();
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		// fall back to a toast if the dialog cannot be shown
		try {
			// The ExtraAction handles the failure only if it is set and returns true; otherwise
			// the warning dialog appends the server's error text.
			if ( (null != _extraAction) && (_extraAction.onSMSUnsentRequiresExtraAction()) ) {
				_extraAction.onSMSUnsent(errorCode, errorDesc);
			} else {
				DialogHelper.getWarningDialog(_context, _context.getString(R.string.api_message_not_sent)
						+ "\n" + errorDesc).show();
			}
		} catch (Exception e) {
			Toast.makeText(_context, R.string.api_message_not_sent, Toast.LENGTH_LONG).show();
		}
		
	}
	
	public void setExtraAction (ExtraAction extraAction) {
		_extraAction = extraAction;
	}
}
