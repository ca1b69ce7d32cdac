/*
 * Extends the user-info API command with UI around the call. While the request runs in the
 * background it can show a progress dialog, which it dismisses when the request returns. On error
 * it can show a warning. After a USERINFO result it calls empty hook methods that subclasses
 * override. When showProgress is true, apiWillEnterBackground must run before either leave
 * callback, because those callbacks dismiss the dialog it creates.
 */
package com.calsatra.lib.App;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.commands.UserinfoCommand;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.WarningDialog;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public class UserinfoCommandExtended extends UserinfoCommand {
	
	private ProgressDialog _progressDialog;
	private Context _context;
	private boolean _showProgress;
	
	public UserinfoCommandExtended(Context context, boolean showProgress, CalsatraUser calsatraUser, SharedPreferences apiPrefs) {
		super(calsatraUser, apiPrefs);
		
		_context = context;
		_showProgress = showProgress;
	}
	
	@Override
	public void apiDidLeaveBackground(int id) {
		if (_showProgress) _progressDialog.dismiss();
		onLeaveBackground(id);
		switch (id) {
			case APIs.USERINFO:
				// The two checks are independent, so both hooks can fire for one response.
				if (numberIsObsolete()) onObsoleteNumber();
				if (noNumbers()) onNoNumbers();
				break;
			default:
		}
	}
	
	@Override
	public void apiWillEnterBackground(int id) {
		if (_showProgress) {
			_progressDialog = DialogHelper.getProgressDialog(_context);
			_progressDialog.show();
		}
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int id,
			int status, String errorMessage) {
		if (_showProgress) _progressDialog.dismiss();
		// With progress shown, every error is reported. In silent mode only status -12 is
		// suppressed.
		if (_showProgress || status != -12) {
			try {
				WarningDialog dialog = new WarningDialog(_context, errorMessage);
				dialog.show();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * No-op hooks that subclasses override to react to the results above.
	 */
	protected void onNoNumbers() {}
	
	protected void onObsoleteNumber() {}
	
	protected void onLeaveBackground(int id) {}
	
	@Override
	protected Collection<PhoneNumber> getAppNumbers() {
		// Returns a new empty list on every call.
		return new ArrayList<PhoneNumber>();
	}
}
