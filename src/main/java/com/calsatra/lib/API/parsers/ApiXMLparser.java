/*
 * Base for response parsers: parse reads the code and desc elements, then calls the subclass's
 * doParse only for a success code, and getData exposes what the subclass built. Input given
 * through setExtras beforehand is visible to doParse as _extras. A missing code or desc element
 * makes parse throw before doParse runs.
 */
package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiXMLparser {

	private int _code;

	private String _desc;

	protected Object _extras = null;

	public final void parse(Element rootElement) {
		_code = Integer
				.parseInt(rootElement.getElementsByTagName("code").item(0)
						.getFirstChild().getNodeValue());
		_desc = rootElement.getElementsByTagName("desc").item(0)
				.getFirstChild().getNodeValue();

		if (isSuccessfull())
			doParse(rootElement);
	}

	public void setExtras(Object data) {
		_extras = data;
	}

	public final boolean isSuccessfull() {
		return _code == 0
                || _code == 200 /* crutch :-/ */;
	}

	public final int getErrorCode() {
		return _code;
	}

	public final String getErrorDesc() {
		return _desc;
	}

	protected void doParse(Element rootElement) {
	}

	public Object getData() {
		return null;
	}

	/**
	 * Joins the values of all child nodes of the first element with this name, e.g. text "ab"
	 * followed by CDATA "cd" gives "abcd"; returns null when that element has no children and
	 * expects the element to exist.
	 */
	protected static String getStringValue(Element rootElement, String name) {
		NodeList postNodes = rootElement.getElementsByTagName(name).item(0).getChildNodes();
		boolean smthFound = false;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < postNodes.getLength(); i++) {
			try {
				sb.append(postNodes.item(i).getNodeValue());
				smthFound = true;
			} catch (Exception ignore) {}
		}
		return smthFound ? sb.toString() : null;
	}

}
