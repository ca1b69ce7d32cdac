/*
 * Resolves a list of country IDs from an API result into CountryInfo objects and sorts them by
 * name. The sorted list is passed to the subclass through onList. IDs that resolve only to the
 * default country are logged and skipped.
 */
package com.calsatra.lib.API.commands;

import android.content.Context;
import android.util.Log;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DIDCountriesHandler extends ApiPostCommand implements ApiUIdelegate{

	protected static final String TAG = "DIDAllPricesHandler";
	private Context mContext = null;

	public DIDCountriesHandler (Context context) {
		mContext = context;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		List<Integer> tmpList = (List<Integer>) data;
		List<CountryInfo> countries = new ArrayList<CountryInfo>();
		CountryInfo ci = null;

		for (Integer countryID: tmpList) {
			ci = CountriesInfo.getCountryWithID(mContext, countryID);
			// The default instance marks an unresolved ID. Duplicate IDs in the input are not
			// removed, so the same country can appear twice in the output.
			if (ci == CountriesInfo.getDefault()) {
				Log.w(TAG,"No country info for " + countryID);
				continue;
			}

			countries.add(ci);
		}

		// sort countries by name
		Collections.sort(countries, new Comparator<CountryInfo>() {

			@Override
			public int compare(CountryInfo lhs, CountryInfo rhs) {
				String lname = lhs.getName();
				String rname = rhs.getName();
				// Case-sensitive ordering by UTF-16 code units.
				return lname.compareTo(rname);
			}
		});

		onList(countries); 
	}

	/**
	 * Receives only resolved countries, sorted by name; the list may be empty.
	 */
	protected abstract void onList (List<CountryInfo> list);
}
