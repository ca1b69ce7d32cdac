/*
 * Chooses a formatting strategy by phone-number type. Dialable phone numbers are normalised to an
 * international form with a leading plus, and every other type, known or unknown, is returned
 * unchanged.
 */
package com.calsatra.lib.common;

public abstract class PhoneFormatter {

	public abstract String formatNumber(String source);
	
	public static PhoneFormatter getFormatter(int sourceType) {
		PhoneFormatter ret;
		
		switch (sourceType) {
		case PhoneNumber.TYPE_PHONE:
			ret = new PhoneFormatter() {
				@Override
				public String formatNumber(String source) {
					// Keeps digits, '.', ',' and 'p', drops a leading 00, then rewrites a leading
					// 89 or 789 to 79; for example, "8 (912) 345-67-89" becomes "89123456789",
					// then "79123456789", then "+79123456789".
					String replacementNumber = source.replaceAll("[^\\d.,p]", "").replaceAll("^00", "").replaceAll("^[7]?89", "79");
		    		return "+" + replacementNumber;
				}
			};
			
			break;
		
		case PhoneNumber.TYPE_INNER:
		case PhoneNumber.TYPE_SIP:
		case PhoneNumber.TYPE_TEXT:
			ret = new PhoneFormatter() {
				@Override
				public String formatNumber(String source) {
		    		return source;
				}
			};
			
			break;
		
		default:
			ret = new PhoneFormatter() {
				@Override
				public String formatNumber(String source) {
		    		return source;
				}
			};
		}
		
		return ret;
	}
}
