/*
 * Collects the names, phone numbers and photo ids of one suggestion, keeping each in a set so
 * duplicates are dropped. The getters return new lists, so callers such as getView may add to them
 * without changing the item. merge unions another item's data into this one. PhoneNumberItem's
 * equality and hash let numbers written with a leading "+7", "7" or "8" before "9" collapse into
 * one set entry.
 */
package com.calsatra.lib.Dialer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SuggestionItem {
	
	private Set<String> mDisplayNames = new HashSet<String>();
	private Set<PhoneNumberItem> mPhoneNumbers = new HashSet<PhoneNumberItem>();
	private Set<Long> mPhotoIDs = new HashSet<Long>();

	public List<String> getItemDisplayNames() {
		return new ArrayList<String>(mDisplayNames);
	}
	
	public List<PhoneNumberItem> getItemNumbers() {
		return new ArrayList<PhoneNumberItem>(mPhoneNumbers);
	}

	public List<Long> getItemPhotoIDs() {
		return new ArrayList<Long>(mPhotoIDs);
	}

	public void addPhoneNumber(PhoneNumberItem phoneNumber) {
		// A number object or a number string that is null is ignored.
		if ((phoneNumber != null) && (phoneNumber.getPhone() != null))
			mPhoneNumbers.add(phoneNumber);
	}

	public void addDisplayName(String displayName) {
		if (displayName != null)
			mDisplayNames.add(displayName);
	}

	public void addPhotoID(long photoID) {
		// Negative ids are dropped, while zero is kept.
		if (photoID >= 0)
			mPhotoIDs.add(photoID);
	}

	/**
	 * The source is read through its getters, so only copies of its data are added.
	 */
	public void merge(SuggestionItem source) {
		mDisplayNames.addAll(source.getItemDisplayNames());
		mPhoneNumbers.addAll(source.getItemNumbers());
		mPhotoIDs.addAll(source.getItemPhotoIDs());
	}
	
	public static class PhoneNumberItem {
		private String mNumber = "";
		private String mType = "";
		
		public PhoneNumberItem(String number, String type) {
			mNumber = number;
			mType = type;
		}
		
		public String getType() {
			return mType;
		}

		public String getPhone() {
			return mNumber;
		}
		
		@Override
		public boolean equals(Object o) {
			
			if ((o != null) && (o instanceof PhoneNumberItem)) {
			
				PhoneNumberItem o1 = (PhoneNumberItem) o;
				
				// Puts each non-digit character in its own class and makes a leading "+" optional
				// before 79 or 89, so "+79001234567" matches "79001234567". The relation is not
				// symmetric; the hash writes that prefix as "79", so numbers counted as equal share it.
				String number1regex = mNumber.replaceAll("([^\\d+])", "[$1]").replaceFirst("^[+]?[78]9", "+?[78]9").replaceAll("[+]", "[+]");
				String number2 = o1.getPhone();
				
				return number2.matches(number1regex);
		
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			// For example, "89001234567" and "+79001234567" both hash as "79001234567", so a
			// HashSet holding one rejects the other.
			return mNumber.replaceFirst("^[+]?[78]9", "79").hashCode();
		}
		
		@Override
		public String toString() {
			return mNumber + " (" + mType + ")";
		}
	}

}
