/*
 * Sorts each accessnum element's formatted number into access, sms or voice lists by its service
 * value and returns all three in one map. Numbers flagged as default go to the front of their
 * list.
 */
package com.calsatra.lib.API.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiAccNumsParser extends ApiXMLparser {

	private List<String> _accessNumbers;
	private List<String> _smsNumbers;
	private List<String> _voiceNumbers;
	
	public ApiAccNumsParser() {
		_accessNumbers = new ArrayList<String>();
		_smsNumbers = new ArrayList<String>();
		_voiceNumbers = new ArrayList<String>();
	}

	@Override
	protected void doParse(Element e) {
		NodeList accessNumbers = e.getElementsByTagName("accessnum");
		
		for (int i = 0; i < accessNumbers.getLength(); i++) {
			Element accessnum = (Element)accessNumbers.item(i);
			// A missing service or formated element throws here and stops the whole parse, unlike
			// the optional default flag.
			String service = accessnum.getElementsByTagName("service").item(0).getChildNodes().item(0).getNodeValue();
			String number = accessnum.getElementsByTagName("formated").item(0).getChildNodes().item(0).getNodeValue();
			String def = "0";
			
			try {
				def = accessnum.getElementsByTagName("default").item(0).getChildNodes().item(0).getNodeValue();
			} catch (Exception e1) {

			}
			
			if (number != null) {
				List<String> serviceArray;
				
				if (service.equalsIgnoreCase("vnumber"))
				{
					serviceArray = _accessNumbers;
				}
				else if (service.equalsIgnoreCase("sms"))
				{
					serviceArray = _smsNumbers;
				}
				else if (service.equalsIgnoreCase("vfmail"))
				{
					serviceArray = _voiceNumbers;
				}
				else {
					// Unknown services go into a throwaway list, so their numbers are dropped.
					serviceArray = new ArrayList<String>();
				}
				
				// Example: sms entries A (default 0) then B (default 1) give the list [B, A].
				if (def.equals("1")) {
					serviceArray.add(0, number);
				}
				else {
					serviceArray.add(number);
				}
			}
		}
		
	}

	@Override
	public Object getData() {
		// Each call builds a new map, but it shares the same three lists.
		Map<String, List<String>> _numbers = new HashMap<String, List<String>>();
		_numbers.put("access", _accessNumbers);
		_numbers.put("sms", _smsNumbers);
		_numbers.put("voice", _voiceNumbers);
		return _numbers;
	}

}
