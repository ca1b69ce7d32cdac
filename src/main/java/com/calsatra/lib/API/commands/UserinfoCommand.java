/*
 * Handles the server's USERINFO and USERIMG replies for one user. The constructor copies the
 * username and password once. On success, onSuccess pushes the parsed account, SIP, tariff,
 * balance, country and number data into that user and mirrors most of it into the given
 * SharedPreferences. Subclasses supply the app's own numbers through getAppNumbers. After a
 * USERINFO success, callers read numberIsObsolete and noNumbers to learn how the default number
 * check ended.
 */
package com.calsatra.lib.API.commands;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class UserinfoCommand extends ApiPostCommand implements ApiUIdelegate {

	protected static final String TAG = "UserinfoCommand";
	private CalsatraUser _user;
	private String _username;
	private String _password;
	private SharedPreferences _settings;
	/**
	 * Set only in the USERINFO branch and never reset, so a reused instance keeps a true flag.
	 */
	private boolean _obsoleteNumber = false;
	private boolean _noNumbers = false;

	
	public UserinfoCommand(CalsatraUser user, SharedPreferences settings) {
		_user = user;
		_username = user.getUsername();
		_password = user.getPassword();
		this._settings = settings;
	}
	
	public boolean numberIsObsolete()
	{
		return _obsoleteNumber;
	}
	
	public boolean noNumbers()
	{
		return _noNumbers;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		switch (apiID) {
		
		case APIs.USERINFO:
			// The map must carry a userNumbers list, since size() is called on it below.
			Map<String, Object> apiResponse = (Map<String, Object>)data;
			
			String sip = (String)apiResponse.get("sip");
			String account = (String)apiResponse.get("account");
			String tplan = (String)apiResponse.get("tplan");
			
			_user.setUserInfo(_username, _password, account);
			_user.setSip(sip);
			_user.setTariffPlan(tplan);
			
			String balanceCurrent = (String)apiResponse.get("balanceCurrent");
			String balanceCritical = (String)apiResponse.get("balanceCritical");
			String balanceCurrency = (String)apiResponse.get("balanceCurrency");
			
			_user.getBalance().set(balanceCurrent, balanceCritical, balanceCurrency);
			_user.setCountryInfo((CountryInfo)apiResponse.get("countryInfo"));
			
			List<PhoneNumber> userNumbers = (List<PhoneNumber>)apiResponse.get("userNumbers");
			// An empty list leaves the user's stored numbers and profile default as they were, but
			// app numbers are still replaced below.
			if (userNumbers.size() > 0) {
				_user.getNumbers().setNumbers(userNumbers);
				_user.getNumbers().setProfileDefault(userNumbers.get(0));
			}
			_user.getNumbers().setAppNumbers(getAppNumbers());

			// With an invalid default, a saved def_number marks the number obsolete; otherwise a
			// null default marks no numbers. An invalid but non-null default with nothing saved
			// sets neither flag.
			if (!_user.getNumbers().defaultIsValid()) {
				if (_settings.contains("def_number")) {
					_obsoleteNumber = true;
				}
				else if (_user.getNumbers().getDefault() == null) {
					_noNumbers = true;
				}
			}

			_user.unObsolete();
			
			SharedPreferences.Editor editor = _settings.edit();
			// def_number is rewritten only when neither flag is set, so an obsolete saved value is
			// kept as it was.
			if (!_noNumbers && !_obsoleteNumber)
				editor.putString("def_number", _user.getDefaultNumber().getFormattedNumber());
			editor.putString("t_plan", tplan);
			editor.putString("username", _username);
			editor.putString("password", _password);
			editor.putString("account", account);
			editor.putString("balance", balanceCurrent);
			editor.putString("critbalance", balanceCritical);
			editor.putString("crcy", balanceCurrency);
			editor.putString("sip", sip);
			// commit writes synchronously, and its boolean result is not checked.
			editor.commit();
			
			break;
			
		case APIs.USERIMG:
			_user.setUserImage((Bitmap)data);
			break;
			
		default:
			Log.w(TAG, "attempt to use command for unsupported api");
			break;
		}
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
	
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode,
											   String errorDesc) {
	
	}

	/**
	 * Called on each USERINFO success, even when the server's number list is empty.
	 */
	protected abstract Collection<PhoneNumber> getAppNumbers();

}
