/*
 * Casts the API result to a Passport and hands it to the subclass's onPassport. A result that is
 * not a Passport throws ClassCastException before the hook runs.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.common.Passport;

public abstract class PassportHandler extends ApiPostCommand implements ApiUIdelegate{

	protected static final String TAG = "PassportHandler";
	
	@Override
	public void onSuccess(int apiID, Object data) {
		onPassport((Passport) data);
	}

	protected abstract void onPassport (Passport passport);
}
