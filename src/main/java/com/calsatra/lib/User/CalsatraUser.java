/*
 * Holds the user's account fields, numbers, balance, country and session in one serializable
 * object. loadFromPreferences fills the fields from SharedPreferences keys. clear resets
 * everything except the country info and marks the data obsolete again until unObsolete is called.
 */
package com.calsatra.lib.User;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.common.PhoneNumber;

import java.io.Serializable;

public class CalsatraUser implements Serializable
{
	private static final long serialVersionUID = -506777539667557140L;

	private String m_username = null ;
	private String m_password = null ;
	private String m_account = null ;
	private String m_tplan = null ;
	private String m_sip = null ;
	private UserNumbers _userNumbers = new UserNumbers();
	private UserBalance _userBalance = new UserBalance();
	private CountryInfo _countryInfo;
	private UserSession mSession = null;

	private boolean m_isObsolete = true; // informs if data from local storage is updated from server

	/**
	 * Transient, so the bitmap is not serialized and is null after deserialization.
	 */
	private transient Bitmap m_userface = null ;




	public CalsatraUser () {	}


	public void setUserImage(Bitmap userImage)
	{
		m_userface = userImage ;
	}
	public Bitmap getUserImage()
	{
		return m_userface ;
	}


	public UserBalance getBalance() {
		return _userBalance;
	}

	public UserNumbers getNumbers() {
		return _userNumbers;
	}

	public void setUserInfo(String username, String password, String account)
	{
		m_username = username ;
		m_password = password ;
		m_account = account ;
	}
	public String getUsername()
	{
		return m_username ;
	}

	public String getUserCurrency() {
		// Reads the package-private field directly; it is "" rather than null when no currency was
		// given, because UserBalance stores "" for null.
		return (_userBalance == null)? null : _userBalance._balanceCurrency;
	}
	public String getPassword()
	{
		return m_password ;
	}
	public String getAccount()
	{
		return m_account ;
	}


	/**
	 * True only for the currency code RUB, in any letter case.
	 */
	public boolean isRussian() { return _userBalance.isRussian(); }


	public void setTariffPlan(String tariffPlan)
	{
		m_tplan = tariffPlan ;
	}
	public String getTariffPlan()
	{
		return m_tplan ;
	}


	public void setSip(String sip)
	{
		m_sip = sip ;
	}
	public String getSip()
	{
		return m_sip ;
	}


	public void setDefaultNumber(String number) {
		_userNumbers.setDefault(number);
	}

	public void setDefaultNumber(PhoneNumber number) {
		_userNumbers.setDefault(number);
	}

	/**
	 * The first getDefault call may store a fallback choice, so the second call returns the same
	 * number. PhoneNumber.getDefault is used only when the user numbers yield none.
	 */
	public PhoneNumber getDefaultNumber() {

		if (_userNumbers.getDefault() != null)
			return _userNumbers.getDefault();
		else
			return PhoneNumber.getDefault();
	}

	public void clear()
	{
		m_username = null ;
		m_password = null ;
		m_account = null ;
		m_userface = null ;
		m_tplan = null ;
		m_sip = null ;

		_userNumbers.clear();
		_userBalance.clear();
		mSession = null;
		m_isObsolete = true;
	}


	public boolean isObsolete() { return m_isObsolete; }

	public void unObsolete() { m_isObsolete = false; }


	/**
	 * The "account" key is the only sign that the user was saved, so without it nothing is loaded.
	 * The other keys may still come back as null; without "def_number" the default is picked from
	 * the numbers as usual.
	 */
	public void loadFromPreferences(SharedPreferences prefs) {

		if (prefs.contains("account")) {
			setUserInfo(prefs.getString("username", null),
					prefs.getString("password", null),
					prefs.getString("account", null));

			setTariffPlan(prefs.getString("t_plan", null));
			setSip(prefs.getString("sip", null));
			// Balance strings are parsed by UserBalance.set; a missing or unparsable value becomes
			// 0, and a missing currency becomes "".
			getBalance().set(prefs.getString("balance", null),
					prefs.getString("critbalance", null),
					prefs.getString("crcy", null));

			if (prefs.contains("def_number"))
				setDefaultNumber(prefs.getString("def_number", null));
		}
	}

	public void setCountryInfo(CountryInfo countryInfo) {
		_countryInfo = countryInfo;
	}

	public CountryInfo getCountryInfo() {
		// The fallback from CountriesInfo.getDefault is returned without being stored.
		return (_countryInfo != null)? _countryInfo : CountriesInfo.getDefault();
	}

	public boolean isRegistered() {
		// An account loaded as an empty string counts as not registered.
		return (m_account != null) && (m_account.length() != 0);
	}

	public boolean hasSession() {
		return mSession != null;
	}

	public void setSession(UserSession session) {
		mSession = session;
	}

	public UserSession getSession() { return mSession; }

}
