/*
 * Callbacks for a price lookup: a price with its plan, or no price for the country.
 */
package com.calsatra.lib.Billing;

import com.calsatra.lib.Countries.CountryInfo;

public interface CountryPriceReceiver {

	void onCountryPriceReceived(TariffPlan tariffPlan, CountryPrice price);
	
	void onNoCountryPrice(CountryInfo country);

}
