/*
 * Parses a user-info response into account and balance fields, a filtered and ordered list of the
 * user's phone numbers, and optional country details, which getData hands out as a map keyed by
 * the Data constants. The phone types to keep arrive beforehand through setExtras. Each of the
 * seven scalar fields must be present as an element with a text child, or doParse throws. Country
 * details are built only when a geo_info element exists, and missing entries inside it fall back
 * to defaults.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiUserInfoParser extends ApiXMLparser {

	/**
	 * Keys of the map returned by getData.
	 */
	public static class Data {

		public static final String SIP = "sip";
		public static final String ACCOUNT = "account";
		public static final String TARIFF_PLAN = "tplan";
		public static final String STATUS = "status";
		public static final String BALANCE_CURRENT = "balanceCurrent";
		public static final String BALANCE_CRITICAL = "balanceCritical";
		public static final String BALANCE_CURRENCY = "balanceCurrency";
		public static final String NUMBERS = "userNumbers";
		public static final String COUNTRY = "countryInfo";
	}

	private String _sip;

	private String _account;

	private String _tplan;

	private String _status;

	private String _balanceCurrent;

	private String _balanceCritical;

	private String _balanceCurrency;

	private Collection<Integer> _allowedPhoneTypes;

	private List<PhoneNumber> _userNumbers;

	private CountryInfo _countryInfo;

	@SuppressWarnings("unchecked")
	@Override
	protected void doParse(Element rootElement) {
		// The extras are taken as the collection of contact type codes to keep; with none set, the
		// empty list filters every contact out.
		_allowedPhoneTypes = (_extras != null)
            ? (Collection<Integer>) _extras
            : new ArrayList<Integer>();
		
		_sip = rootElement.getElementsByTagName("sip_number").item(0)
				.getFirstChild().getNodeValue();
		_account = rootElement.getElementsByTagName("account").item(0)
				.getFirstChild().getNodeValue();
		_tplan = rootElement.getElementsByTagName("tplan").item(0)
				.getFirstChild().getNodeValue();
		_balanceCurrent = rootElement.getElementsByTagName("balance").item(0)
				.getFirstChild().getNodeValue();
		_balanceCritical = rootElement.getElementsByTagName("critbalance")
				.item(0).getFirstChild().getNodeValue();
		_balanceCurrency = rootElement.getElementsByTagName("crcy").item(0)
				.getFirstChild().getNodeValue();
		_status = rootElement.getElementsByTagName("status").item(0)
				.getFirstChild().getNodeValue();

		_userNumbers = new ArrayList<PhoneNumber>();

		NodeList postNodes = rootElement.getElementsByTagName("contact");
		for (int i = 0; i < postNodes.getLength(); ++i) {
			Element postElement = (Element) postNodes.item(i);
			String value = postElement.getElementsByTagName("value").item(0)
					.getChildNodes().item(0).getNodeValue();
			String type = postElement.getElementsByTagName("type").item(0)
					.getChildNodes().item(0).getNodeValue();
			// A contact without a readable default flag counts as not default.
			String def = "0";
			try {
				def = postElement.getElementsByTagName("default").item(0)
						.getChildNodes().item(0).getNodeValue();
			} catch (Exception e) {}
			if (value == null)
				continue;

			// type must be an integer or parseInt throws. A default contact goes to the front, so
			// the last default one seen ends up first: contacts A, B (default), C (default), all
			// allowed, give [C, B, A].
			if (_allowedPhoneTypes.contains(Integer.parseInt(type))) {
				if (def.equals("1"))
					_userNumbers.add(0, new PhoneNumber(value));
				else
					_userNumbers.add(new PhoneNumber(value));
			}
		}

		int id = 0;
		String countryName = "";
		String alpha2 = "";
		String alpha3 = "";
		String phoneCode = "";
		int minPhoneLen = 0;
		int maxPhoneLen = 0;

		// Expects a language element; null here means that element has no child nodes.
		String requestLangCrotch = getStringValue(rootElement, "language");
		
		NodeList geoInfoRoot = rootElement.getElementsByTagName("geo_info");

		if (geoInfoRoot.getLength() > 0) {
			// Holds the raw country_id text so alpha2 and alpha3 can fall back to it; stays "0"
			// when country_id can't be read.
			String nonExistingEntry = "0";
			Element geoInfo = (Element) geoInfoRoot.item(0);
			try {
				nonExistingEntry = geoInfo.getElementsByTagName("country_id").item(0)
						.getChildNodes().item(0).getNodeValue();
			// id stays 0 when country_id is missing or not numeric; if the text exists but isn't
			// numeric, nonExistingEntry still holds that text for the fallbacks.
			id = Integer.parseInt(nonExistingEntry);
			} catch (Exception ignore) {
			}

			String infoEntryName;
			// For example, language "RU" selects country_name_ru; Locale.US keeps the lowercasing
			// independent of the device locale.
			if (requestLangCrotch != null) {
				infoEntryName = "country_name_" + requestLangCrotch.toLowerCase(Locale.US);
			} else /* if no requested language data present, always use english */ {
				infoEntryName = "country_name_eng";
			}

			countryName = getStringValue(geoInfo, infoEntryName);
			if (countryName == null)
				countryName = "";

			try {
				alpha2 = geoInfo.getElementsByTagName("alpha2").item(0)
						.getChildNodes().item(0).getNodeValue();
			} catch (Exception e) {
				alpha2 = nonExistingEntry; /* use same as country_id */
			}

			try {
				alpha3 = geoInfo.getElementsByTagName("alpha3").item(0)
						.getChildNodes().item(0).getNodeValue();
			} catch (Exception e) {
				alpha3 = nonExistingEntry; /* use same as country_id */
			}

			// phoneCode stays empty and each length stays 0 when its element is missing or, for
			// the lengths, not an integer.
			try {
				phoneCode = geoInfo.getElementsByTagName("country_code").item(0)
						.getChildNodes().item(0).getNodeValue();
			} catch (Exception ignore) {
			}

			try {
				minPhoneLen = Integer.parseInt(geoInfo.getElementsByTagName(
						"phone_len_min").item(0).getChildNodes().item(0)
						.getNodeValue());
			} catch (Exception ignore) {
			}

			try {
				maxPhoneLen = Integer.parseInt(geoInfo.getElementsByTagName(
						"phone_len_max").item(0).getChildNodes().item(0)
						.getNodeValue());
			} catch (Exception ignore) {
			}

			_countryInfo = new CountryInfo(id, countryName, alpha2, alpha3,
					phoneCode, minPhoneLen, maxPhoneLen);
		}
	}

	@Override
	public Object getData() {
		// A new map is built on every call; before doParse has run, its values are null, and
		// COUNTRY is left out when no geo_info was parsed.
		Map<String, Object> apiResult = new HashMap<String, Object>();

		apiResult.put(Data.SIP, _sip);
		apiResult.put(Data.ACCOUNT, _account);
		apiResult.put(Data.TARIFF_PLAN, _tplan);
		apiResult.put(Data.STATUS, _status);
		apiResult.put(Data.BALANCE_CURRENT, _balanceCurrent);
		apiResult.put(Data.BALANCE_CRITICAL, _balanceCritical);
		apiResult.put(Data.BALANCE_CURRENCY, _balanceCurrency);

		apiResult.put(Data.NUMBERS, _userNumbers);

		if (_countryInfo != null)
			apiResult.put(Data.COUNTRY, _countryInfo);

		return apiResult;
	}

}
