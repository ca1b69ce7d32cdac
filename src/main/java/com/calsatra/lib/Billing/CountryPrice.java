/*
 * Holds one country's call prices: its two-letter code, name and dialing prefix, plus landline and
 * mobile prices kept as already formatted strings. Values are set only in the constructor.
 */
package com.calsatra.lib.Billing;

public class CountryPrice {
	
	private String mPrefix;
	private String mAlpha2;
	private String mName;
	private String mPriceLandFormatted;
	private String mPriceMobileFormatted;
	
	/**
	 * The argument order (code, name, prefix, landline price, mobile price) differs from the field
	 * order, so callers must follow the parameters.
	 */
	public CountryPrice(String alpha, String name, String prefix, String priceLand, String priceMobile) {
		mAlpha2 = alpha;
		mName = name;
		mPrefix = prefix;
		mPriceLandFormatted = priceLand;
		mPriceMobileFormatted = priceMobile;
	}
	
	public String getAlpha(){
		return mAlpha2;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getPrefix(){
		return mPrefix;
	}
	
	public String getFormattedPriceLand(){
		return mPriceLandFormatted;
	}
	
	public String getFormattedPriceMobile(){
		return mPriceMobileFormatted;
	}

}
