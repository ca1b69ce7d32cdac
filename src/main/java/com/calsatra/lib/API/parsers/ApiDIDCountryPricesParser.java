/*
 * Merges prefix_price entries into one PrefixDIDPrice per phone prefix, each collecting its
 * connection and license fee prices. Returns them sorted by city name.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.PrefixDIDPrice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiDIDCountryPricesParser extends ApiXMLparser {

	private Map<String, PrefixDIDPrice> mTmpMap = new HashMap<String, PrefixDIDPrice>();

	@Override
	protected void doParse(Element root) {
		NodeList nodeList = root.getElementsByTagName("prefix_price");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element price = (Element) nodeList.item(i);
			try {
				String phonePrefix = price.getElementsByTagName("phone_prefix").item(0).getChildNodes().item(0)
						.getNodeValue();
				String cityName = price.getElementsByTagName("city_name").item(0).getChildNodes().item(0).getNodeValue();
				String cityPrefix = price.getElementsByTagName("city_prefix").item(0).getChildNodes().item(0)
						.getNodeValue();

				// The first entry for a prefix fixes its city name and city prefix; later entries
				// only add prices.
				PrefixDIDPrice prefixPrice = mTmpMap.get(phonePrefix);
				if (prefixPrice == null) {
					prefixPrice = new PrefixDIDPrice(phonePrefix, cityName, cityPrefix);
					// Stored before the fees are read, so a prefix whose fee fields are all
					// missing stays in the result with no prices.
					mTmpMap.put(phonePrefix, prefixPrice);
				}

				List<PrefixDIDPrice.Price> prices = prefixPrice.getPrices();

				String connectionFee = price.getElementsByTagName("connection_fees").item(0).getChildNodes().item(0)
						.getNodeValue();
				String licenseFee = price.getElementsByTagName("license_fees").item(0).getChildNodes().item(0).getNodeValue();
				String crcyCode = price.getElementsByTagName("crcy_code").item(0).getChildNodes().item(0).getNodeValue();
				String crcyName = price.getElementsByTagName("crcy_name").item(0).getChildNodes().item(0).getNodeValue();

				PrefixDIDPrice.Price newPrice = new PrefixDIDPrice.Price(connectionFee, licenseFee, crcyCode, crcyName);

				prices.add(newPrice);

			} catch (Exception e) {
				// Not critical
			}
		}
	}

	@Override
	public Object getData() {
		// A new sorted list is built on each call from the map's values.
		List<PrefixDIDPrice> prices = new ArrayList<PrefixDIDPrice>(mTmpMap.values());
		Collections.sort(prices, new Comparator<PrefixDIDPrice>() {

			@Override
			public int compare(PrefixDIDPrice lhs, PrefixDIDPrice rhs) {
				String lname = lhs.getCityName();
				String rname = rhs.getCityName();
				// String.compareTo is case-sensitive: Berlin sorts before amsterdam because 'B' is
				// 66 and 'a' is 97. Equal names keep the HashMap's unspecified order.
				return (lname.compareTo(rname));
			}

		});

		return prices;
	}
}
