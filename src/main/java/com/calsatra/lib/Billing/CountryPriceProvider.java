/*
 * Requests a country's price under a tariff plan and reports it to a set receiver.
 */
package com.calsatra.lib.Billing;

import com.calsatra.lib.Countries.CountryInfo;

public interface CountryPriceProvider {

	void setReciever(CountryPriceReceiver countryPriceDialog);

	void getCountryPrice(TariffPlan tp, CountryInfo c);

}
