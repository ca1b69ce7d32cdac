/*
 * Turns the text of each SenderID element into a PhoneNumber, collected in a fresh list that
 * getData returns.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiSenderIDParser extends ApiXMLparser {
	
	private Collection<PhoneNumber> _senderIDs;
		
	@Override
	public void doParse(Element rootElement) {
		
		_senderIDs = new ArrayList<PhoneNumber>();
		
		NodeList idNodes = rootElement.getElementsByTagName("SenderID");
 		for (int i = 0; i < idNodes.getLength(); ++i) {
 			Element idElement = (Element) idNodes.item(i);
 			try {
 				// A failure reading this entry's first child or building its number skips only
 				// this entry, so the list can be shorter than the element count.
 				String senderID = idElement.getChildNodes().item(0).getNodeValue();
				_senderIDs.add(new PhoneNumber(senderID));
 			} catch (Exception e) {
			}
 			
		}
		
	}
	
	@Override
	public Object getData() {
		return _senderIDs;
	}
}
