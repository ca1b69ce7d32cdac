package com.calsatra.lib.API.commands;

import android.content.SharedPreferences;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.Collection;

/**
 * Refreshes the account's sender numbers and checks the default number, flagging an obsolete or
 * missing one for the UI.
 */
public class SenderIDCommand extends ApiPostCommand implements ApiUIdelegate{

	private CalsatraUser _user;
	private SharedPreferences _settings;
	private boolean _obsoleteNumber = false;
	private boolean _noNumbers = false;
	
	public SenderIDCommand (CalsatraUser user, SharedPreferences settings) {
		_user = user;
		_settings = settings;
	}

	public boolean numberIsObsolete () { 
		return _obsoleteNumber;
	}
	
	public boolean noNumbers () { 
		return _noNumbers;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		Collection<PhoneNumber> senderIDs = (Collection<PhoneNumber>)data;
		
		// updating user's list of numbers
		if (senderIDs.size() > 0) {
			// An empty response leaves the existing number list untouched.
			_user.getNumbers().setNumbers(senderIDs);
		}

		// getting and verifying user's default number
		if (!_user.getNumbers().defaultIsValid()) {

			if (_settings.contains("def_number")) {
				// A saved default that is no longer valid is not replaced, so the user can be
				// asked about it.
				_obsoleteNumber = true; // a number is saved in the settings but is no longer among the account numbers 
			} else { // falling back to a first number from the account list 
				if (senderIDs.size() > 0) {
					_user.setDefaultNumber(senderIDs.iterator().next());
				}
				if (_user.getNumbers().getDefault() == null) {
					_noNumbers = true; // account has no numbers attached 
				}
			}
		}

		SharedPreferences.Editor editor = _settings.edit();
		// Skipping the write when either flag is set keeps the previously saved "def_number";
		// commit still runs but changes nothing.
		if (!_noNumbers && !_obsoleteNumber) { // saving the default number to the application settings
			PhoneNumber number = _user.getDefaultNumber();
			editor.putString("def_number", number.getFormattedNumber());

			_user.getNumbers().setProfileDefault(number);
			_user.setDefaultNumber(number);
		}
		editor.commit();
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
	}

	@Override
	public void apiDidLeaveBackground(int apiID){
		// An obsolete number takes precedence; the two flags cannot both be set.
		if (numberIsObsolete()) {
			onObsoleteNumber();	
		} else if (noNumbers()) {
			onNoNumbers();
		}
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc){
	}

	protected void onObsoleteNumber() { }
	protected void onNoNumbers() { }
}
