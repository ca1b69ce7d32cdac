/*
 * Holds one tariff lookup result: a phone number with its price, currency and region, plus a
 * validity flag that starts out true.
 */
package com.calsatra.lib.Dialogs;

import com.calsatra.lib.common.PhoneNumber;

public class TariffDetails {
	private boolean _isValid;
	private PhoneNumber _phoneNumber;
	private String m_price, m_currency, m_region;

	public TariffDetails(PhoneNumber phone, String price, String currency, String region) {
		_isValid = true;
		_phoneNumber = phone;
		m_price = price;
		m_currency = currency;
		m_region = region;
	}	
	
	public TariffDetails() {
		// Default details use PhoneNumber's default number and leave price, currency and region
		// null, while still counting as valid.
		this(PhoneNumber.getDefault(), null, null, null);
	}
	
	public TariffDetails(String phone, String price, String currency, String region) {
		this(new PhoneNumber(phone), price, currency, region);
	}

	public String getPhone() {
		return _phoneNumber.toString();
	}
	
	public String getPrice() {
		return m_price;
	}

	public String getCurrency() {
		return m_currency;
	}
	
	public String getRegion() {
		return m_region;
	}

	public void setValidity(String validityCode) {
		if (validityCode == null) {
			_isValid = false;
			return;
		}
		
		// Only the code "200", compared without case, marks the details valid; any other code,
		// like null above, marks them invalid.
		setValidity(validityCode.equalsIgnoreCase("200"));
	}
	
	public void setValidity(boolean isValid) {
		this._isValid = isValid;
	}

	public boolean isValid() {
		return _isValid;
	}
}
