/*
 * Builds a DIDInfo for each element directly under the first dids element. Status, line count,
 * place and connected are required; when_charge, monthly_fee and crcy stay null when absent.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.DIDInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApiDIDListDIDsParser extends ApiXMLparser {

	private List<DIDInfo> mTmpList = new ArrayList<DIDInfo>();

	@Override
	protected void doParse(Element root) {
		try { // A missing "dids" element leaves the list empty
			NodeList nodeList = root.getElementsByTagName("dids").item(0).getChildNodes();
			for (int j = 0; j < nodeList.getLength(); j++) {
				Node n = nodeList.item(j);
				// Text nodes and other non-element children, such as whitespace between entries,
				// are skipped.
				if (n instanceof Element) {
					Element did = (Element) n;
					try {

						NodeList didValList;
						String didVal = "";

						didValList = did.getElementsByTagName("did");
						// Only did descendants with at most one child count, and the last such one
						// wins. If none qualifies, the value stays an empty string.
						for (int l = 0; l < didValList.getLength(); l++) {
							Node didValNode = didValList.item(l);
							NodeList subNodeList = didValNode.getChildNodes();
							if (subNodeList.getLength() <= 1) {
								// An empty did has no child, so item(0) is null and the entry is
								// skipped by the catch below.
								didVal = subNodeList.item(0).getNodeValue();
							}
						}
						// If any of these four fields is missing, the whole entry is dropped.
						String didStatus = did.getElementsByTagName("did_status").item(0).getChildNodes().item(0)
								.getNodeValue();
						String lineCount = did.getElementsByTagName("line_cnt").item(0).getChildNodes().item(0)
								.getNodeValue();
						String place = did.getElementsByTagName("place").item(0).getChildNodes().item(0).getNodeValue();
						String connected = did.getElementsByTagName("connected").item(0).getChildNodes().item(0).getNodeValue();
						String whenCharge = null;
						String fee = null;
						String crcy = null;

						try {
							whenCharge = did.getElementsByTagName("when_charge").item(0).getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
							// Not so critical
						}
						try {
							fee = did.getElementsByTagName("monthly_fee").item(0).getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
							// Not so critical
						}
						try {
							crcy = did.getElementsByTagName("crcy").item(0).getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
							// Not so critical
						}
						// Entries are added in document order.
						mTmpList.add(new DIDInfo(didVal, didStatus, lineCount, place, connected, whenCharge, fee, crcy));
					} catch (Exception e) {
						// Malformed entries are skipped
					}

				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public Object getData() {
		return mTmpList;
	}
}
