/*
 * Collects the numeric id of each country element in document order and keeps duplicates.
 */
package com.calsatra.lib.API.parsers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiDIDCountriesParser extends ApiXMLparser {

	private List<Integer> mAvailableIDs = new ArrayList<Integer>();

	@Override
	protected void doParse(Element root) {
		NodeList nodeList = root.getElementsByTagName("country");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element country = (Element) nodeList.item(i);
			try {
				String countryIDString = country.getElementsByTagName("id").item(0).getChildNodes().item(0)
						.getNodeValue();
				// A missing or non-numeric id throws, and only that country is skipped while the
				// loop goes on.
				Integer countryIDint = Integer.parseInt(countryIDString);
				mAvailableIDs.add(countryIDint);
			} catch (Exception e) {
				// Not critical
			}
		}
	}

	@Override
	public Object getData() {
		// Returns the live list.
		return mAvailableIDs;
	}
}
