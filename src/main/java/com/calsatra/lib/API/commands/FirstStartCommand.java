/*
 * On a successful API call, writes "first_start" = false to the given preferences with a
 * synchronous commit. When the request finishes, it calls onFSSuccess; on failure it calls
 * onFSFail and leaves the flag as it was. Both hooks are empty, for subclasses to override.
 */
package com.calsatra.lib.API.commands;

import android.content.SharedPreferences;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;

public class FirstStartCommand extends ApiPostCommand implements ApiUIdelegate{

	SharedPreferences _sharedPreferences;
	
	public FirstStartCommand (SharedPreferences prefs){
		_sharedPreferences = prefs;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putBoolean("first_start", false);
        editor.commit();
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		
	}

	@Override
	public void apiDidLeaveBackground(int apiID){
		onFSSuccess();
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc){
		onFSFail();
	}

	public void onFSSuccess () {
	}
	
	public void onFSFail () {
	}
}
