/*
 * Groups country_price entries by their numeric country_id into lists of fee and currency Price
 * objects, keeping document order within each list, and returns that map.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiDIDAllPricesParser extends ApiXMLparser {

	private Map<Integer, List<CountryDIDPrice.Price>> mTmpMap = new HashMap<Integer, List<CountryDIDPrice.Price>>();

	@Override
	protected void doParse(Element root) {
		NodeList nodeList = root.getElementsByTagName("country_price");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element price = (Element) nodeList.item(i);
			try {
				String countryIDString = price.getElementsByTagName("country_id").item(0).getChildNodes().item(0)
						.getNodeValue();
				// A missing or non-numeric id throws here, so the entry is skipped and the map is
				// not changed.
				Integer countryIDint = Integer.parseInt(countryIDString);

				// The list is stored before the fee fields are read, so an entry with a valid id
				// but missing fees still leaves an empty list for that id.
				List<CountryDIDPrice.Price> pricesForThisId = mTmpMap.get(countryIDint);

				if (pricesForThisId == null) {
					pricesForThisId = new ArrayList<CountryDIDPrice.Price>();
					mTmpMap.put(countryIDint, pricesForThisId);
				}

				String connectionFee = price.getElementsByTagName("connection_fees").item(0).getChildNodes().item(0)
						.getNodeValue();
				String monthlyFee = price.getElementsByTagName("monthly_fees").item(0).getChildNodes().item(0).getNodeValue();
				String crcyCode = price.getElementsByTagName("crcy_code").item(0).getChildNodes().item(0).getNodeValue();
				String crcyName = price.getElementsByTagName("crcy_name").item(0).getChildNodes().item(0).getNodeValue();

				CountryDIDPrice.Price newPrice = new CountryDIDPrice.Price(connectionFee, monthlyFee, crcyCode, crcyName);

				pricesForThisId.add(newPrice);

			} catch (Exception e) {
				// Not critical
			}
		}
	}

	@Override
	public Object getData() {
		// The live map is returned, not a copy.
		return mTmpMap;
	}
}
