/*
 * Turns an API result that maps country IDs to price lists into CountryDIDPrice entries, sorts
 * them by country name and passes them to the subclass through onList. An ID whose lookup returns
 * the default country is logged and dropped. The resulting list may therefore be shorter than the
 * map, or empty.
 */
package com.calsatra.lib.API.commands;

import android.content.Context;
import android.util.Log;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DIDAllPricesHandler extends ApiPostCommand implements ApiUIdelegate{

	protected static final String TAG = "DIDAllPricesHandler";
	private Context mContext = null;

	public DIDAllPricesHandler (Context context) {
		mContext = context;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		Map<Integer, List<CountryDIDPrice.Price>> tmpMap = (Map<Integer, List<CountryDIDPrice.Price>>) data;
		List<CountryDIDPrice> list = new ArrayList<CountryDIDPrice>();
		CountryInfo ci = null;
		CountryDIDPrice price = null;

		for (Integer countryID: tmpMap.keySet()) {
			ci = CountriesInfo.getCountryWithID(mContext, countryID);
			// Compared by identity with the default instance, which the lookup returns for an ID
			// it cannot resolve; such entries are skipped rather than shown under a placeholder
			// country.
			if (ci == CountriesInfo.getDefault()) {
				Log.w(TAG,"No country info for " + countryID);
				continue;
			}

			price = new CountryDIDPrice (ci);
			price.addPrices(tmpMap.get(countryID));
			list.add(price);
		}

		// sort countries by name
		Collections.sort(list, new Comparator<CountryDIDPrice>() {

			@Override
			public int compare(CountryDIDPrice lhs, CountryDIDPrice rhs) {
				String lname = lhs.getCountryInfo().getName();
				String rname = rhs.getCountryInfo().getName();
				// String.compareTo is case-sensitive and compares UTF-16 code units, so "Zambia"
				// sorts before "algeria".
				return lname.compareTo(rname);
			}
		});

		onList(list); 
	}

	/**
	 * Receives the filtered, name-sorted list, which may be empty.
	 */
	protected abstract void onList (List<CountryDIDPrice> list);
}
