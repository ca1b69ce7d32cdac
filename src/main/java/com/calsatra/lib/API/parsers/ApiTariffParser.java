package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Dialogs.TariffDetails;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the call prices of the asked numbers: the total first, then one entry per number_price
 * record in reply order. An entry without a code is invalid; with no entry at all an invalid one
 * is added, so the list always holds the total and at least one entry.
 */
public class ApiTariffParser extends ApiXMLparser {

	private static final String TAG_TOTAL = "total";
	private static final String TAG_ENTRY = "number_price";
	private static final String TAG_NUMBER = "number";
	private static final String TAG_CODE = "code";
	private static final String TAG_PRICE = "price";
	private static final String TAG_CURRENCY = "crcy";
	private static final String TAG_REGION = "region";

	private List<TariffDetails> mDetails = new ArrayList<TariffDetails>();

	@Override
	protected void doParse(Element root) {
		// The total starts out invalid, so a reply without a total element, whose lookup then
		// fails on null, still puts an invalid total first.
		TariffDetails total = new TariffDetails();
		total.setValidity(false);
		try {
			Element totalElement = (Element) root.getElementsByTagName(TAG_TOTAL).item(0);
			// The total has an empty number and no region.
			total = new TariffDetails("", getValue(totalElement, TAG_PRICE), getValue(totalElement, TAG_CURRENCY), null);
		} catch (Exception e) {
			// Not critical
		}
		mDetails.add(total);

		NodeList nodeList = root.getElementsByTagName(TAG_ENTRY);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element entry = (Element) nodeList.item(i);
			try {
				TariffDetails details = new TariffDetails(getValue(entry, TAG_NUMBER), getValue(entry, TAG_PRICE),
						getValue(entry, TAG_CURRENCY), getValue(entry, TAG_REGION));
				details.setValidity(getValue(entry, TAG_CODE));
				mDetails.add(details);
			} catch (Exception e) {
				// Not critical
			}
		}

		// The total is always in the list, so fewer than two entries means no number_price record
		// was kept.
		if (mDetails.size() < 2) {
			TariffDetails placeholder = new TariffDetails("", null, null, null);
			placeholder.setValidity(false);
			mDetails.add(placeholder);
		}
	}

	/** Value of the first child element with that name, or null when it is absent or empty. */
	private static String getValue(Element parent, String name) {
		// getElementsByTagName searches all descendants in document order, so a nested element of
		// that name counts too.
		NodeList nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0 || nodes.item(0).getFirstChild() == null)
			return null;
		// Only the first child node is read. A value whose first child is not text gives that
		// node's value.
		return nodes.item(0).getFirstChild().getNodeValue();
	}

	@Override
	public Object getData() {
		// Hands out the list itself, not a copy.
		return mDetails;
	}
}
