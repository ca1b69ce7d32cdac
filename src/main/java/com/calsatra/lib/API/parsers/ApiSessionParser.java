/*
 * Builds a UserSession from the res, hash and pass_key elements, and always records the res code
 * on it, even when the keys are absent.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.User.UserSession;

import org.w3c.dom.Element;

public class ApiSessionParser extends ApiXMLparser {
	
	private UserSession mSession;

	@Override
	protected void doParse(Element rootElement) {
		String hash = null;
		String passKey = null;
		// -6 stays when res is missing or not an integer. Unless res is 0 and both keys are read,
		// the session gets empty strings.
		int res = -6;
		try {
			res = Integer.parseInt(rootElement.getElementsByTagName("res").item(0).getFirstChild().getNodeValue());
		} catch (Exception e) {}
		
		if (res == 0) {
			try {
				hash = rootElement.getElementsByTagName("hash").item(0).getFirstChild().getNodeValue();
				passKey = rootElement.getElementsByTagName("pass_key").item(0).getFirstChild().getNodeValue();
			} catch (Exception e) {}
		}
		
		if (hash != null && passKey != null) {
			mSession = new UserSession(hash, passKey);
		} else {
			mSession = new UserSession("", "");
		}
		mSession.setRes(res);
	}

	@Override
	public Object getData() {
		return mSession;
	}

}
