/*
 * Builds a CountryPrice for each country_price element from its code, name and prefix plus
 * formatted land and mobile prices. Only entries with at least one price are kept.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Billing.CountryPrice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiListPricesParser extends ApiXMLparser {

	private List<CountryPrice> mPrices = new ArrayList<CountryPrice>();

	@Override
	protected void doParse(Element root) {
		NodeList nodeList = root.getElementsByTagName("country_price");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element price = (Element) nodeList.item(i);
			CountryPrice countryPrice = null;
			
			try {
				// Code, name and prefix are required; if any is missing, the entry is skipped.
				String countryAlpha = price.getElementsByTagName("country_code").item(0).getChildNodes().item(0)
						.getNodeValue();
				String countryName = price.getElementsByTagName("country").item(0).getChildNodes().item(0)
						.getNodeValue();
				String countryPrefix = price.getElementsByTagName("prefix").item(0).getChildNodes().item(0)
						.getNodeValue();

				String countryPriceLand = null;
				try {
					countryPriceLand = price.getElementsByTagName("price_formatted").item(0).getChildNodes().item(0)
							.getNodeValue();
				} catch (Exception e) {
					// Not critical
				}

				/* The mobile price falls back to the land price when missing. */
				String countryPriceMobile = null;
				
				// The fallback runs only when reading the mobile price throws, that is when its
				// element or text is absent.
				try {
					countryPriceMobile = price.getElementsByTagName("price_mobile_formatted").item(0).getChildNodes().item(0)
							.getNodeValue();
				} catch (Exception e) {
					// Not critical
					countryPriceMobile = countryPriceLand;
				}
				
				// Example: land missing but mobile present keeps the entry with a null land price.
				// If both are missing, mobile copies the null land price, so the entry is dropped.
				if (countryPriceLand == null && countryPriceMobile == null) {
					throw new Exception("no price =(");
				}

				countryPrice = new CountryPrice(countryAlpha, countryName, countryPrefix, countryPriceLand,
						countryPriceMobile);
			} catch (Exception e) {
				// Not critical
			}
			
			/* Entries with missing required fields or no price are skipped. */
			if (countryPrice != null) {
				mPrices.add(countryPrice);
			}
		}

	}

	@Override
	public Object getData() {
		return mPrices;
	}
}
