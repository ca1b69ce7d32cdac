package com.calsatra.lib.dids;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PrefixDIDPrice implements Parcelable
{
    /*
     * Inner Class Price
     */
    public static class Price implements Parcelable {
        private String mConnectionFee;
        private String mLicenseFee;
        private String mCrcyCode;
        private String mCrcyName;

        // Constructor
        public Price(String connectionFee, String licenseFee, String crcyCode, String crcyName) {
            mConnectionFee = connectionFee;
            mLicenseFee = licenseFee;
            mCrcyCode = crcyCode;
            mCrcyName = crcyName;
        }

        // returns the currency lower case code followed by a dot
        public String getFormattedCurrency() {
            // Lower-cases with the device's default locale, so the result can differ by locale;
            // the code is also dereferenced without a null check, so a Price built with a null
            // currency code throws here. An empty code yields just ".".
            return String.format("%s.", mCrcyCode.toLowerCase(Locale.getDefault()));
        }

        // returns a formatted string for the connection fee (without the currency info)
        public String getFormattedConnectionPrice() {
            return mConnectionFee;
        }

        // returns the connection fee as a formatted string with currency information
        public String getFormattedConnectionFee() {
            // For "USD" the currency name is prefixed with no space (name "$" and fee "4.99" give
            // "$4.99"); any other currency puts the name after the fee with a space ("4.99 EUR").
            return (mCrcyCode.equalsIgnoreCase("USD") ?
                    String.format("%s%s", mCrcyName, mConnectionFee) :
                    String.format("%s %s", mConnectionFee, mCrcyName));
        }

        // returns a formatted string for the license fee (without the currency info)
        public String getFormattedLicensePrice() {
            return mLicenseFee;
        }

        // returns the license fee as a formatted string with currency information
        public String getFormattedLicenseFee() {
            return (mCrcyCode.equalsIgnoreCase("USD") ?
                    String.format("%s%s", mCrcyName, mLicenseFee) :
                    String.format("%s %s", mLicenseFee, mCrcyName));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order written here must match the read order in CREATOR exactly; Parcel
            // strings carry no names.
            dest.writeString(mConnectionFee);
            dest.writeString(mLicenseFee);
            dest.writeString(mCrcyCode);
            dest.writeString(mCrcyName);
        }

        // parcelable interface requires a CREATOR static field
        public static final Creator<Price> CREATOR = new Creator<Price>() {
            @Override
            public Price createFromParcel(Parcel source) {
                String connectionFee = source.readString();
                String licenseFee = source.readString();
                String crcyCode = source.readString();
                String crcyName = source.readString();

                return new Price(connectionFee, licenseFee, crcyCode, crcyName);
            }

            @Override
            public Price[] newArray(int size) {
                return new Price[size];
            }
        };
    }

    /*
     * Class PrefixDIDPrice members
     */
    private String mPhonePrefix;
    private String mCityName;
    private String mCityPrefix;
    /**
     * Never null: set in the constructor and only appended to afterwards.
     */
    private List<Price> mPrices;

    // Constructor
    public PrefixDIDPrice(String prefix, String cityname, String cityprefix) {
        mPhonePrefix = prefix;
        mCityName = cityname;
        mCityPrefix = cityprefix;

        mPrices = new ArrayList<>();
    }

    // phone number prefix
    public String getPhonePrefix() {
        return mPhonePrefix;
    }

    // Phone number's city name
    public String getCityName() {
        return mCityName;
    }

    // area code prefix
    public String getCityPrefix() {
        return mCityPrefix;
    }

    // adds a price to the prices list
    public void addPrice(Price price) {
        // Null prices are dropped, so lookups over the list never meet a null element.
        if (price != null) {
            mPrices.add(price);
        }
    }

    // adds all prices to the prices list
    public void addPrices(Collection<Price> prices) {
        if (prices != null) {
            mPrices.addAll(prices);
        }
    }

    // returns the prices list
    public List<Price> getPrices() {
        // Returns the live list; changes made by callers are seen by this object and are written
        // out when it is parcelled.
        return mPrices;
    }

    // returns the connection price for a given currency code
    // returns null if no price found for required currency code
    public Price getPriceForCurrencyCode(String requiredCode) {
        if (requiredCode == null) {
            return null;
        }

        if (mPrices != null) {
            for (Price p : mPrices) {
                // The match ignores case, so "usd" finds a price stored as "USD". If several
                // prices share a code, the first one added wins.
                if (requiredCode.equalsIgnoreCase(p.mCrcyCode)) {
                    return p;
                }
            }
        }

        return null;
    }

    // as string a PrefixDIDPrice conists of both prefix and city names
    @Override
    public String toString() {
        // The city prefix and prices are not part of this string, so they play no part in equality
        // or hashing.
        return mPhonePrefix + ": " + mCityName;
    }

    // two PrefixDIDPrices are equal if they have the same string form
    @Override
    public boolean equals(Object o) {
        // The comparison ignores case, and hashCode below folds case the same way, so two objects
        // that differ only in case are equal and hash alike.
        return o instanceof PrefixDIDPrice && toString().equalsIgnoreCase(o.toString());
    }

    // override hashcode to have it as the hash of the object's string form, each character folded
    // as equalsIgnoreCase compares it
    @Override
    public int hashCode() {
        int hash = 0;
        for (char c : toString().toCharArray()) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhonePrefix);
        dest.writeString(mCityName);
        dest.writeString(mCityPrefix);

        // Written last, after the three strings, so the read side must take the strings first and
        // then the typed list.
        dest.writeTypedList(mPrices);
    }

    // parcelable interface requires a CREATOR static field
    public static final Creator<PrefixDIDPrice> CREATOR = new Creator<PrefixDIDPrice>() {
        @Override
        public PrefixDIDPrice createFromParcel(Parcel source) {
            String prefix = source.readString();
            String cityname = source.readString();
            String cityprefix = source.readString();
            PrefixDIDPrice ret = new PrefixDIDPrice(prefix, cityname, cityprefix);

            List<Price> prices = new ArrayList<>();
            // The list must be read with the Price creator, matching writeTypedList on the write
            // side.
            source.readTypedList(prices, PrefixDIDPrice.Price.CREATOR);
            ret.addPrices(prices);

            return ret;
        }

        @Override
        public PrefixDIDPrice[] newArray(int size) {
            return new PrefixDIDPrice[size];
        }
    };
}
