/*
 * Wraps a raw phone string and classifies it on demand as a six-digit inner number, a SIP address,
 * a dialable phone number or free text. It formats the string with the PhoneFormatter chosen for
 * that type. The type, the formatted form and the suffix-stripped form are each computed on first
 * use and cached, which works because the raw value is final. Equality and hashing compare
 * formatted numbers ignoring case, and static helpers join or list the formatted numbers of a
 * collection.
 */
package com.calsatra.lib.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumber implements Serializable {

	private static final long serialVersionUID = -4575919289662019284L;
	
	public static final int TYPE_INNER		= 1;
    public static final int TYPE_PHONE		= 2;
    public static final int TYPE_SIP		= 3;
    public static final int TYPE_TEXT		= 4;
    private static final int TYPE_UNKNOWN	= 0;

    private static final String TEMPLATE_PHONE_PREFIX 	= "([+]([0]{2})?)|[0]{2}";
    private static final String TEMPLATE_PHONE_BASE 	= "[\\d\\s\\-()]{7,20}";
    private static final String TEMPLATE_PHONE_SUFFIX 	= "[p.,]{1,10}[\\d]{1,20}";
    private static final String TEMPLATE_INNER 			= "^[\\d]{6}$";
    private static final String TEMPLATE_SIP 			= "^sip\\:[\\w\\s()+\\-.]+@[\\w+\\-.]+$";
    
    
    /**
     * Shared empty instance returned by getDefault; an empty string matches no pattern, so it
     * classifies as TEXT and formats to "".
     */
    private static PhoneNumber _empty = new PhoneNumber("");
    
    private static Pattern _patternInner 	= Pattern.compile(TEMPLATE_INNER);
    private static Pattern _patternSIP 		= Pattern.compile(TEMPLATE_SIP);
    /**
     * A phone number is an optional "+", "+00" or "00" prefix, then 7 to 20 digits, spaces,
     * hyphens or parentheses, then an optional suffix of 1 to 10 of 'p', '.' or ',' followed by 1
     * to 20 digits.
     */
    private static Pattern _patternPhone 	= Pattern.compile("^("+ TEMPLATE_PHONE_PREFIX +")?("+ TEMPLATE_PHONE_BASE +")("+ TEMPLATE_PHONE_SUFFIX +")?$");
    
    private int _phoneType = TYPE_UNKNOWN;
	private String _formattedNumber = null;
	private String _formattedNumberWOSuffix = null;
    private final String _rawNumber;
    
	public PhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			phoneNumber = "";
		}
		
		_rawNumber = phoneNumber;
	}
	
	/**
     * Returns the detected phone's type. Supported types are:
     * {@link PhoneNumber#TYPE_PHONE}, {@link PhoneNumber#TYPE_INNER}, {@link PhoneNumber#TYPE_SIP}, {@link PhoneNumber#TYPE_TEXT}
     * @return int, a type of the phone
     */
	public int getType() {
		// Checks run inner, then SIP, then phone, and anything else becomes TEXT; for example,
		// "123456" is INNER, "sip:100@host" is SIP and "+7 912 345-67-89" is PHONE. TYPE_UNKNOWN
		// only marks "not yet classified".
		if (_phoneType == TYPE_UNKNOWN) {
			
			if (_patternInner.matcher(_rawNumber).matches()) {
				_phoneType = TYPE_INNER;
			}
			else if (_patternSIP.matcher(_rawNumber).matches()) {
				_phoneType = TYPE_SIP;
			}
			else {
				Matcher _matcherPhone = _patternPhone.matcher(_rawNumber);
				
				if (_matcherPhone.matches()) {
					_phoneType = TYPE_PHONE;
				}
				else {
					_phoneType = TYPE_TEXT;
				}
			}
		}
			
	return _phoneType;
	}
	
	/**
     * Provides basic format functionality
     * @return String, formatted phone number
     * */
    protected String formatNumber()
    {
    	return PhoneFormatter.getFormatter(getType()).formatNumber(_rawNumber);
    }
	
	public static PhoneNumber getDefault() {
		return _empty;
	}
	
	public final boolean isValid() {
		return getType() != TYPE_TEXT;
	}
	
	public final String getSourceNumber() {
		return _rawNumber;
	}
	
	/**
	 * Unlike the formatted number, this keeps a plus sign and applies no prefix rewriting; for
	 * example, "+7 (912) 345" gives "+7912345".
	 */
	public final String getSourceNumberClean() {
		return _rawNumber.replaceAll("[^\\d.,p+]", "");
	}
	
	public final String getFormattedNumber() {
		if (_formattedNumber == null) {
			_formattedNumber = formatNumber();
		}
		
		return _formattedNumber;
	}
	
	public final String getFormattedNumberWithoutSuffix() {
		if (_formattedNumberWOSuffix == null) {
			if (getType() == TYPE_PHONE) {
				// Removes a trailing pause-and-digits suffix; for example, "+79123456789p123"
				// becomes "+79123456789". Other types keep their formatted text unchanged.
				_formattedNumberWOSuffix = getFormattedNumber().replaceAll(TEMPLATE_PHONE_SUFFIX +"$", "");
			}
			else {
				_formattedNumberWOSuffix = getFormattedNumber();
			}
		}
		
		return _formattedNumberWOSuffix;
	}
	
	/**
	 * The exact complement of the length rule below, so a six-digit inner number (formatted length
	 * 6) is not GSM-only, while a five-character text is.
	 */
	public final boolean isGSMOnly() {
		return !canSendViaCalsatra();
	}
	
	public final boolean canSendViaCalsatra() {
		// Whether a number can go through Calsatra depends only on the formatted length being more
		// than 5 characters.
		return getFormattedNumber().length() > 5;
	}
	
	public String toString() {
		return getFormattedNumber();
	}
	
	@Override
	public int hashCode() {
		return getFormattedNumber().toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		
		if (object == null) {
			return false;
		}
		
		// Compares with the other object's toString, so two PhoneNumbers are equal when their
		// formatted forms match; for example, "89123456789" and "+79123456789" both format to
		// "+79123456789".
		return getFormattedNumber().equalsIgnoreCase(object.toString());
	}
	
	/**
     * Converts collection with PhoneNumber objects to a String, separated with ;
     * @param numbers collection of numbers
     * @return String of numbers separated with ;
     * */
    public static final String collectionToString(Collection<PhoneNumber> numbers) {		    	
    	StringBuilder numbersBuilder = new StringBuilder();
    	
    	// An empty collection gives an empty string.
    	Iterator<PhoneNumber> numbersIterator = numbers.iterator();
    	
    	// Adds a separator only when another element follows, so two numbers give "a;b" with no
    	// trailing semicolon.
    	while (numbersIterator.hasNext()) {
    		numbersBuilder.append(numbersIterator.next().getFormattedNumber());
    		
    		if (!numbersIterator.hasNext()) {
    			break;
    		}
    		
    		numbersBuilder.append(";");
    	}
    	
    	return numbersBuilder.toString();
    }
    
    public static final String collectionToStringTruncatingSuffix(Collection<PhoneNumber> numbers) {		    	
    	StringBuilder numbersBuilder = new StringBuilder();
    	
    	// Same as above: an empty collection gives an empty string.
    	Iterator<PhoneNumber> numbersIterator = numbers.iterator();
    	
    	while (numbersIterator.hasNext()) {
    		numbersBuilder.append(numbersIterator.next().getFormattedNumberWithoutSuffix());
    		
    		if (!numbersIterator.hasNext()) {
    			break;
    		}
    		
    		numbersBuilder.append(";");
    	}
    	
    	return numbersBuilder.toString();
    }
    
    public static final List<String> collectionToStringArray(Collection<PhoneNumber> numbers) {		    	
    	List<String> ret = new ArrayList<String>();
    	
    	for (PhoneNumber numberIterated : numbers) {
    		ret.add(numberIterated.getFormattedNumber());
    	}
    	
    	return ret;
    }
}
