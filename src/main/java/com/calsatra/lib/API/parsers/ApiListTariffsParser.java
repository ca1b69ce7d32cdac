/*
 * Builds a TariffPlan from the id, name, currency and billing increment of each tplan element, in
 * document order.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Billing.TariffPlan;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiListTariffsParser extends ApiXMLparser {
	
	private List<TariffPlan> _tariffPlans = new ArrayList<TariffPlan>();

	@Override
	protected void doParse(Element e) {
		NodeList nodeList = e.getElementsByTagName("tplan");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element tplan = (Element)nodeList.item(i);

			// With no catch here, a missing field throws out of doParse. Later tplan elements are
			// then not read, while plans already added stay in the list.
			String id = tplan.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
			String name = tplan.getElementsByTagName("tplan_name").item(0).getChildNodes().item(0).getNodeValue();
			String currency = tplan.getElementsByTagName("currency").item(0).getChildNodes().item(0).getNodeValue();
			String billingIncr = tplan.getElementsByTagName("billing_incr").item(0).getChildNodes().item(0).getNodeValue();
			
			TariffPlan plan = new TariffPlan(id, name, currency, billingIncr);
			_tariffPlans.add(plan);
		}
		
	}

	@Override
	public Object getData() {
		// Returns the live list.
		return _tariffPlans;
	}
}
