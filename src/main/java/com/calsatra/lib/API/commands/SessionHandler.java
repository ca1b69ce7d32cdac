/*
 * Keeps the user's session in step with session API calls and relays UI callbacks to an optional
 * external delegate. onSuccess stores a session with result code 0 only for SESSION_OPEN and
 * clears the session on any other code, while onError always clears it. A call that ends without a
 * session is treated as error -6. A failed SESSION_TOUCH then requests a fresh session through the
 * API, passing the external delegate along.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.User.UserSession;

public class SessionHandler extends ApiPostCommand implements ApiUIdelegate{

	private CalsatraUser mUser;
	private CalsatraApi mApi;
	
	public SessionHandler(CalsatraUser user, CalsatraApi api) {
		mUser = user;
		mApi = api;
	}

	private ApiUIdelegate mUIDelegate = null;
	public void setExternalUIDelegate (ApiUIdelegate delegate) {
		mUIDelegate = delegate;
	}

	@Override
	public void onError(int apiID) {
		mUser.setSession (null); 
	}

	@Override
	public void onSuccess(int apiID, Object data) {
		UserSession userSession = (UserSession) data;

		if (userSession.getRes() == 0) {
			// A successful SESSION_TOUCH with result 0 leaves the current session unchanged.
			if (apiID == APIs.SESSION_OPEN) {  
				mUser.setSession(userSession);
			}
		} else {
			mUser.setSession (null); 
		}
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		if (null != mUIDelegate) {
			mUIDelegate.apiWillEnterBackground(apiID);	
		}
	}

	@Override
	public void apiDidLeaveBackground(int apiID) {
		if (mUser.hasSession()) {
			if (null != mUIDelegate) {
				mUIDelegate.apiDidLeaveBackground(apiID);
			}
		} else {
			// fall back to error processing if no session was acquired 
			apiDidLeaveBackgroundWithError(apiID, -6, "invalid session");
		}
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		if (apiID == APIs.SESSION_TOUCH) {

			// request a new session  
			mApi.getSession(mUIDelegate);
		} else {
			if (null != mUIDelegate) {
				mUIDelegate.apiDidLeaveBackgroundWithError(apiID, errorCode, errorDesc);
			}
		}
	}

}
