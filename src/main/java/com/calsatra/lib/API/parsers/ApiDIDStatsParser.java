/*
 * Turns each call element into a DIDStat of nineteen text fields and keeps them in document order.
 * Only call_rating_desc may be missing; any other missing field drops that call.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.DIDStat;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiDIDStatsParser extends ApiXMLparser {

	/**
	 * Filled by doParse and returned as is by getData.
	 */
	private List<DIDStat> mStatisticsList;

	public ApiDIDStatsParser() {
		mStatisticsList = new ArrayList<DIDStat>();
	}

	@Override
	public void doParse(Element root) {
		// getElementsByTagName matches descendants at any depth. If a record holds a nested call
		// element, that element is matched too; it has no username, so it throws and is dropped by
		// the catch.
		NodeList nodeList = root.getElementsByTagName("call");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element didCall = (Element) nodeList.item(i);

			try {

				String username = didCall.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue();
				String id = didCall.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
				String direction = didCall.getElementsByTagName("direction").item(0).getChildNodes().item(0).getNodeValue();
				// Reads the call text from a descendant of the record, since getElementsByTagName
				// never matches the element it is called on.
				String call = didCall.getElementsByTagName("call").item(0).getChildNodes().item(0).getNodeValue();
				String answer_time = didCall.getElementsByTagName("answer_time").item(0).getChildNodes().item(0)
						.getNodeValue();
				String wait_time = didCall.getElementsByTagName("wait_time").item(0).getChildNodes().item(0).getNodeValue();
				String ani = didCall.getElementsByTagName("ani").item(0).getChildNodes().item(0).getNodeValue();
				String did = didCall.getElementsByTagName("did").item(0).getChildNodes().item(0).getNodeValue();
				// dnis joins every child's value in order, so text split across nodes is rejoined
				// and an empty dnis element gives an empty string instead of failing.
				NodeList dnisNodes = didCall.getElementsByTagName("dnis").item(0).getChildNodes();
				StringBuilder dnisBuilder = new StringBuilder();
				for (int j = 0; j < dnisNodes.getLength(); j++)
					dnisBuilder.append(dnisNodes.item(j).getNodeValue());
				String dnis = dnisBuilder.toString();
				String duration = didCall.getElementsByTagName("duration").item(0).getChildNodes().item(0).getNodeValue();
				String cause = didCall.getElementsByTagName("cause").item(0).getChildNodes().item(0).getNodeValue();
				String cause_desc = didCall.getElementsByTagName("cause_desc").item(0).getChildNodes().item(0).getNodeValue();
				String price = didCall.getElementsByTagName("price").item(0).getChildNodes().item(0).getNodeValue();
				String tariff = didCall.getElementsByTagName("tariff").item(0).getChildNodes().item(0).getNodeValue();
				String crcy = didCall.getElementsByTagName("crcy").item(0).getChildNodes().item(0).getNodeValue();
				String crcy_nm = didCall.getElementsByTagName("crcy_nm").item(0).getChildNodes().item(0).getNodeValue();
				String tplan_name = didCall.getElementsByTagName("tplan_name").item(0).getChildNodes().item(0).getNodeValue();
				String call_rating = didCall.getElementsByTagName("call_rating").item(0).getChildNodes().item(0).getNodeValue();
				String call_rating_desc = null;
				try {
					// Left null when absent, without dropping the call.
					call_rating_desc = didCall.getElementsByTagName("call_rating_desc").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception e) {
					// Not critical
				}

				DIDStat statItem = new DIDStat(username, id, direction, call, answer_time, wait_time, ani, did, dnis, duration,
						cause, cause_desc, price, tariff, crcy, crcy_nm, tplan_name, call_rating, call_rating_desc);

				mStatisticsList.add(statItem);

			} catch (Exception e) {
				// Not critical
			}
		}
	}

	@Override
	public Object getData() {
		// Returns the live list; a parse with no valid calls leaves it empty.
		return mStatisticsList;

	}
}
