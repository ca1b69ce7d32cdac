/*
 * Groups the DID prices offered for one country and passes them between Android components as
 * Parcelables. Price holds connection and monthly fees as preformatted text together with a
 * currency code and a display name. The outer class keeps a growing list of prices next to the
 * CountryInfo and can look one up by currency code. Parceling writes the country as a Serializable
 * and then the typed price list, and CREATOR reads them back in that order.
 */
package com.calsatra.lib.dids;

import android.os.Parcel;
import android.os.Parcelable;

import com.calsatra.lib.Countries.CountryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CountryDIDPrice implements Parcelable {
	
	public static class Price implements Parcelable {
		private String mConnectionFee;
		private String mMonthlyFee;
		private String mCrcyCode;
		private String mCrcyName;
		
		public Price(String connectionFee, String monthlyFee, String crcyCode, String crcyName) {
			mConnectionFee = connectionFee;
			mMonthlyFee = monthlyFee;
			mCrcyCode = crcyCode;
			mCrcyName = crcyName;
		}
		
		public String getFormattedConnectionFee() {
			// With USD the display name goes directly before the amount; any other code puts the
			// amount first, followed by a space. For example, "1.50" with name "$" gives "$1.50",
			// and "10" under EUR with name "EUR" gives "10 EUR".
			return mCrcyCode.equalsIgnoreCase("USD") ? String.format("%s%s", mCrcyName, mConnectionFee) : String.format("%s %s", mConnectionFee, mCrcyName);
		}
		
		public String getFormattedMonthlyFee() {
			return mCrcyCode.equalsIgnoreCase("USD") ? String.format("%s%s", mCrcyName, mMonthlyFee) : String.format("%s %s", mMonthlyFee, mCrcyName);
		}
		
		public int describeContents() {
	        return 0;
	    }
		
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mConnectionFee);
	        out.writeString(mMonthlyFee);
	        out.writeString(mCrcyCode);
	        out.writeString(mCrcyName);
	    }
		
		public static final Parcelable.Creator<Price> CREATOR
	    = new Parcelable.Creator<Price>() {
	        public Price createFromParcel(Parcel in) {
	            String connectionFee = in.readString();
	            String monthlyFee = in.readString();
	            String crcyCode = in.readString();
	            String crcyName = in.readString();
	            
	            return new Price(connectionFee, monthlyFee, crcyCode, crcyName);
	        }

	        public Price[] newArray(int size) {
	            return new Price[size];
	        }
	    };
	}

	private CountryInfo mCountryInfo;
	private List<Price> mPrices;
	
	public CountryDIDPrice(CountryInfo countryInfo) {
		mCountryInfo = countryInfo;
		mPrices = new ArrayList<CountryDIDPrice.Price>();
	}
	
	public CountryInfo getCountryInfo() {
		return mCountryInfo;
	}

	/**
	 * A null price is ignored, and addPrices likewise ignores a null collection but adds the
	 * elements of a non-null one as they are.
	 */
	public void addPrice(Price price) {
		if (price != null) {
			mPrices.add(price);
		}
	}
	
	public void addPrices(Collection<Price> prices) {
		if (prices != null) {
			mPrices.addAll(prices);
		}
	}
	
	/**
	 * Returns the live list, so changes the caller makes show up in this object and in what it
	 * later parcels.
	 */
	public List<Price> getPrices() {
		return mPrices;
	}
	
	/**
	 * Returns the first price whose code matches ignoring case, so "usd" finds a "USD" entry.
	 * Returns null when nothing matches or the code is null.
	 */
	public Price getPriceForCurrencyCode(String currencyCode) {
		if (currencyCode == null) {
			return null;
		}
		
		if (mPrices != null) {
			for (Price priceIterated : mPrices) {
				if (currencyCode.equalsIgnoreCase(priceIterated.mCrcyCode)) {
					return priceIterated;
				}
			}
		}
		
		return null;
	}
	
	public int describeContents() {
        return 0;
    }
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeSerializable(mCountryInfo);
		out.writeTypedList(mPrices);
    }
	
	public static final Parcelable.Creator<CountryDIDPrice> CREATOR
    = new Parcelable.Creator<CountryDIDPrice>() {
        public CountryDIDPrice createFromParcel(Parcel in) {
            CountryInfo ci = (CountryInfo) in.readSerializable();
            List<CountryDIDPrice.Price> prices = new ArrayList<CountryDIDPrice.Price>();
            in.readTypedList(prices, CountryDIDPrice.Price.CREATOR);
            
            CountryDIDPrice ret = new CountryDIDPrice(ci);
            ret.addPrices(prices);
            
            return ret;
        }

        public CountryDIDPrice[] newArray(int size) {
            return new CountryDIDPrice[size];
        }
    };
	
}
