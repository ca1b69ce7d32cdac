/*
 * Answers a country price request for a tariff plan through the receiver, serving it from a
 * per-plan cache or, on a miss, fetching the plan's price list through the API first. The cache is
 * keyed by plan id and then by the lower-cased two-letter code. After a fetch, the answer is read
 * back from the cache once the background call finishes. setApi and setReciever must come first:
 * without a receiver the call returns silently, and without an API it throws. An optional extra
 * delegate is told of each background phase.
 */
package com.calsatra.lib.Billing;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Countries.CountryInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryPriceApiProvider implements CountryPriceProvider {

	private CountryPriceReceiver mCountryPriceReceiver = null;
	private CalsatraApi mApi = null;
	private ApiUIdelegate mExtraDelegate = null;
	/**
	 * Maps a plan id to a map from lower-cased country code to price; entries are only added,
	 * never removed.
	 */
	private Map<Long, Map<String, CountryPrice>> mPricesForTariffPlanCache = new HashMap<Long, Map<String, CountryPrice>>();
	
	public void setApi(CalsatraApi api)
	{
		mApi = api;
	}
	
	@Override
	public void setReciever(CountryPriceReceiver countryPriceReceiver) {
		mCountryPriceReceiver = countryPriceReceiver;
	}

	public void setExtraDelegate(ApiUIdelegate delegate){
		mExtraDelegate = delegate;
	}

	@Override
	public void getCountryPrice(TariffPlan tariffPlan, CountryInfo countryInfo) {
		if(mCountryPriceReceiver==null) return;
		if(mApi == null)
		{
			throw new NoApiProvidedException();
		}
		TariffPlan lookupTariffPlan;
		if (tariffPlan != null) lookupTariffPlan = tariffPlan;
		else lookupTariffPlan = new TariffPlan(-1, "", "USD", 1);
		if (!pricePresentInCache(lookupTariffPlan, countryInfo))
		{
			final TariffPlan plan = lookupTariffPlan;
			mApi.listPrices(new CalsatraApi.ListPricesReceiver() 
				{
					@Override
					public void onListOfPricesReceived(TariffPlan tariffPlan, Collection<CountryPrice> prices)
					{
						// Prices are filed under the plan the API passes back, and a later list
						// for the same plan adds to or overwrites entries in the existing map
						// rather than replacing it.
						Map<String, CountryPrice> newPricesForTp = mPricesForTariffPlanCache.get(tariffPlan.getID());
						if (newPricesForTp == null)
						{
							newPricesForTp = new HashMap<String, CountryPrice>();
							mPricesForTariffPlanCache.put(tariffPlan.getID(), newPricesForTp);
						}
						for (CountryPrice countryPrice : prices)
						{
							newPricesForTp.put(countryPrice.getAlpha().toLowerCase(Locale.getDefault()), countryPrice);
						}
					}
					
				},
				lookupTariffPlan,
				countryInfo,
				new ApiUIdelegate()
				{
					@Override
					public void apiWillEnterBackground(int apiID) {
						if(mExtraDelegate!=null){
							mExtraDelegate.apiWillEnterBackground(apiID);
						}

					}

					@Override
					public void apiDidLeaveBackground(int apiID) {
						if(mExtraDelegate!=null){
							mExtraDelegate.apiDidLeaveBackground(apiID);
						}
						// The answer is read from the cache, so a country that was not in the
						// fetched list still reaches the receiver as onNoCountryPrice.
						fetchPriceFromCache(plan, countryInfo);
					}

					@Override
					public void apiDidLeaveBackgroundWithError(int apiID,
							int errorCode, String errorDesc) {
						if(mExtraDelegate!=null){
							mExtraDelegate.apiDidLeaveBackgroundWithError(apiID, errorCode, errorDesc);
						}
						// On an API error the receiver is told that no price exists for the
						// country.
						mCountryPriceReceiver.onNoCountryPrice(countryInfo);
					}
				}
			);
		}
		else
		{
			fetchPriceFromCache(lookupTariffPlan, countryInfo);
		}
	}
	
	private void fetchPriceFromCache(TariffPlan tariffPlan, CountryInfo countryInfo)
	{
		Map<String, CountryPrice> pricesForTP = mPricesForTariffPlanCache.get(tariffPlan.getID());
		if (pricesForTP == null)
			mCountryPriceReceiver.onNoCountryPrice(countryInfo);
		else
		{
			CountryPrice countryPrice = pricesForTP.get(countryInfo.getAlpha2().toLowerCase(Locale.getDefault()));
			if (countryPrice != null)
				mCountryPriceReceiver.onCountryPriceReceived(tariffPlan, countryPrice);
			else
				mCountryPriceReceiver.onNoCountryPrice(countryInfo);
		}
	}
	
	private boolean pricePresentInCache(TariffPlan tariffPlan, CountryInfo country)
	{
		Map<String, CountryPrice> pricesForTP = mPricesForTariffPlanCache.get(tariffPlan.getID());
		// cache keys are stored lower-cased
		return (pricesForTP != null && country != null && country.getAlpha2() != null) ? pricesForTP.containsKey(country.getAlpha2().toLowerCase(Locale.getDefault())) : false;
	}
	
	/**
	 * Thrown by getCountryPrice when no API has been set through setApi.
	 */
	private static class NoApiProvidedException extends RuntimeException {
		private static final long serialVersionUID = -4260487872591103137L;

		public NoApiProvidedException()
		{
			super("No api provided. Did you forget to call setApi()?");
		}
	}
}
