/*
 * Reads the integer text of the first status element; a missing or non-numeric status leaves the
 * result at 0.
 */
package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;

public class ApiSMSStatusParser extends ApiXMLparser {

	int _status = 0;
	
	@Override
	protected void doParse(Element e) {
		try {    	
			_status = Integer.parseInt(e.getElementsByTagName("status").item(0).getFirstChild().getNodeValue());
		}
		catch (Exception ex) {}
	}

	@Override
	public Object getData() {
		return _status;
	}

}
