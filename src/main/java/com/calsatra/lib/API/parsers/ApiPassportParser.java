/*
 * Builds a Passport from the names, document number, issue details, page ids and document type in
 * document_info elements.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.common.Passport;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiPassportParser extends ApiXMLparser {

	private Passport mPassport;

	@Override
	public void doParse(Element root) {
		NodeList nodeList = root.getElementsByTagName("document_info");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element rootElement = (Element) nodeList.item(i);
			// If an entry fails, the catch leaves any earlier result in place.
			try {

				String firstName = getStringValue(rootElement, "first_name");
				String lastName = getStringValue(rootElement, "last_name");
				String middleName = getStringValue(rootElement, "middle_name");
				String documentNumber = getStringValue(rootElement, "document_num");
				String issuedBy = getStringValue(rootElement, "who_issued");
				String issuedWhen = getStringValue(rootElement, "when_issued");
				String page1ID = getStringValue(rootElement, "page_one_id");
				String page2ID = getStringValue(rootElement, "page_two_id");
				String page3ID = getStringValue(rootElement, "page_three_id");
				String documentType = getStringValue(rootElement, "document_type");

				// Each successful document_info overwrites the previous one, so the last
				// well-formed entry wins.
				mPassport = new Passport(firstName, lastName, middleName, documentNumber, issuedBy, issuedWhen, page1ID,
						page2ID, page3ID, documentType);
			} catch (Exception e) {
				// Not critical
			}
		}

	}

	@Override
	public Object getData() {
		// Stays null when no document_info was parsed.
		return mPassport;
	}
}
