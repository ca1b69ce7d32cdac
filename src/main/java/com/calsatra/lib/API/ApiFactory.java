/*
 * Builds a ready-to-run ApiExec for an id from APIs: one switch picks the endpoint, the others
 * pick the fixed request parameters, the XML parser and the optional JPEG stream handler. Callers
 * pair getExecForApi with getParamsForApi, add their own values, then call execute. Ids that share
 * an endpoint are told apart only by the action parameter.
 */
package com.calsatra.lib.API;

import android.util.Log;

import com.calsatra.lib.API.parsers.ApiAccNumsParser;
import com.calsatra.lib.API.parsers.ApiCallbackParser;
import com.calsatra.lib.API.parsers.ApiDIDAllPricesParser;
import com.calsatra.lib.API.parsers.ApiDIDCountriesParser;
import com.calsatra.lib.API.parsers.ApiDIDCountryPricesParser;
import com.calsatra.lib.API.parsers.ApiDIDListDIDsParser;
import com.calsatra.lib.API.parsers.ApiDIDStatsParser;
import com.calsatra.lib.API.parsers.ApiListPricesParser;
import com.calsatra.lib.API.parsers.ApiListTariffsParser;
import com.calsatra.lib.API.parsers.ApiPassportParser;
import com.calsatra.lib.API.parsers.ApiProfImgParser;
import com.calsatra.lib.API.parsers.ApiS2Odelegate;
import com.calsatra.lib.API.parsers.ApiSMSStatusParser;
import com.calsatra.lib.API.parsers.ApiSendSMSParser;
import com.calsatra.lib.API.parsers.ApiSenderIDParser;
import com.calsatra.lib.API.parsers.ApiSessionParser;
import com.calsatra.lib.API.parsers.ApiTariffParser;
import com.calsatra.lib.API.parsers.ApiUserInfoParser;
import com.calsatra.lib.API.parsers.ApiXMLparser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiFactory 
{
	private static final String TAG = "Calsatra ApiFactory";
	/**
	 * Formats the end of the DID_STATS period as year-month-day hour:minute:second in the device's
	 * default time zone.
	 */
	private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static ApiExec getExecForApi(int apiID)
	{
		ApiExec ret = new ApiExec();

		// Stays empty for an unknown id, so the request later fails with the malformed-url error.
		String url = "";
		
		// Ids sharing a case label fall through to one endpoint, e.g. all five tariff operations
		// post to the same script.
		switch(apiID)
		{
			case APIs.REGISTER:
			// REGISTER falls through to the user-info endpoint; getParamsForApi gives it
			// action=register while USERINFO sends geo=1 instead.
			case APIs.USERINFO: url = "https://api.calsatra.com/scripts/api/user.php?"; break;
			case APIs.USERIMG: url = "https://api.calsatra.com/scripts/api/profimg.php?"; break;
			case APIs.ACC_NUMS: url = "https://api.calsatra.com/scripts/api/accessnums.php?"; break;
			case APIs.FIRST_START: url = "https://api.calsatra.com/scripts/userinfo_api/firststart.php?"; break;
			case APIs.TARIFF: 
			case APIs.SWITCH_TARIFF:
			case APIs.LIST_PRICES:
			case APIs.LIST_TARIFFS:
			case APIs.ACTIVE_TARIFF_PLAN: url = "https://api.calsatra.com/scripts/api/tariffs.php?"; break;
			case APIs.SMS_SEND:
			case APIs.SMS_SENDER:
			case APIs.SMS_STATUS: url = "https://api.calsatra.com/scripts/api/sms.php?"; break;
			case APIs.FWD_TO_EMAIL: url = "https://api.calsatra.com/scripts/api/fwd2email.php?"; break;
			case APIs.CBCK_ORDER:
			case APIs.CBCK_TERM: url = "https://api.calsatra.com/scripts/api/callback.php?"; break;
			case APIs.SESSION_OPEN:
			case APIs.SESSION_TOUCH: url = "https://api.calsatra.com/scripts/api/session.php?"; break;
			case APIs.DID_BUY:
			case APIs.DID_LIST_DIDS:
			case APIs.DID_LIST_ALL_COUNTRIES:
			case APIs.DID_LIST_PREFIXES:
			case APIs.DID_LIST_ALL_PRICES:  url = "https://api.calsatra.com/scripts/api/dids.php?"; break;
			case APIs.DID_STATS: url = "https://api.calsatra.com/scripts/api/calls.php?"; break;
			case APIs.PASSPORT_GET:
			case APIs.PASSPORT_GET_SCAN:
			// Passport operations live under a different script directory from every other
			// endpoint.
			case APIs.PASSPORT_UPDATE: url = "https://api.calsatra.com/scripts_sd/api/passport.php?"; break;
			default: Log.e(TAG, "unknown api");
		}
		// the system property calsatra.api, when set, replaces the host (e.g. a local stand-in)
		url = url.replace("https://api.calsatra.com", System.getProperty("calsatra.api", "https://api.calsatra.com"));
		
		// The id is stored so every callback can say which operation finished.
		ret.setApiID(apiID);
		ret.setURL(url);
		// Each call builds new parser and handler objects, so no two ApiExec instances share them.
		ret.setParser(getParserForApi(apiID));
		ret.setS2O(getS2OForApi(apiID));
		
		return ret;
	}
	
	/**
	 * Returns only the fixed parameters of an operation; USERIMG, ACC_NUMS, FIRST_START and
	 * FWD_TO_EMAIL get none, and anything else must be added by the caller.
	 */
	public static ApiRequestParams getParamsForApi(int apiID)
	{
		ApiRequestParams ret = new ApiRequestParams();
		
		switch(apiID)
		{
			case APIs.REGISTER: ret.addParam("action", "register"); break;
			case APIs.USERINFO: ret.addParam("geo", "1"); break;
			case APIs.TARIFF: ret.addParam("action", "getprice"); break;
			case APIs.LIST_TARIFFS: ret.addParam("action", "list"); break;
			case APIs.LIST_PRICES: ret.addParam("action", "allprices"); break;
			case APIs.ACTIVE_TARIFF_PLAN: ret.addParam("action", "gettplan"); break;
			case APIs.SMS_SEND: ret.addParam("action", "send"); break;
			case APIs.SMS_SENDER: ret.addParam("action", "listsenderids"); break;
			case APIs.SMS_STATUS: ret.addParam("action", "state"); break;
			case APIs.SWITCH_TARIFF: ret.addParam("action", "update"); break;
			case APIs.CBCK_ORDER: ret.addParam("action", "call"); break;
			case APIs.CBCK_TERM: ret.addParam("action", "terminate"); break;
			case APIs.SESSION_OPEN: 
				ret.addParam("action", "open");
				ret.addParam("life_time", "1");
				ret.addParam("allow_multi_ip", "1");
				break;
			case APIs.SESSION_TOUCH: ret.addParam("action", "touch"); break;
			case APIs.DID_BUY: ret.addParam("action", "buy"); break;
			case APIs.DID_LIST_DIDS: ret.addParam("action", "list"); break;
			case APIs.DID_LIST_ALL_COUNTRIES: ret.addParam("action", "countries"); break;
			case APIs.DID_LIST_PREFIXES: ret.addParam("action", "prices_country"); break;
			case APIs.DID_LIST_ALL_PRICES: ret.addParam("action", "prices_all"); break;
			case APIs.DID_STATS:
				ret.addParam("action", "statistics");
				// The period runs from a fixed start to the moment the parameters are built, so
				// parameters reused later keep the old end time.
				ret.addParam("fromdttm", "2008-01-01 00:00:00");
				ret.addParam("untildttm", sDateFormatter.format(new Date()));
				break;
			case APIs.PASSPORT_GET: ret.addParam("action", "get"); break;
			case APIs.PASSPORT_UPDATE: ret.addParam("action", "update"); break;
			case APIs.PASSPORT_GET_SCAN: ret.addParam("action", "show"); break;
		}
		
		return ret;
	}
	
	/**
	 * Ids without a specific parser (REGISTER, FIRST_START, SWITCH_TARIFF, FWD_TO_EMAIL,
	 * CBCK_TERM, DID_BUY, PASSPORT_UPDATE) get the base ApiXMLparser, so ApiExec always has a
	 * parser to call.
	 */
	public static ApiXMLparser getParserForApi(int apiID)
	{
		ApiXMLparser lparser;
		
		switch(apiID)
		{
			case APIs.USERINFO: lparser = new ApiUserInfoParser(); break;
			case APIs.USERIMG: lparser = new ApiProfImgParser(); break;
			case APIs.ACC_NUMS: lparser = new ApiAccNumsParser(); break;
			case APIs.CBCK_ORDER: lparser = new ApiCallbackParser(); break;
			case APIs.TARIFF: lparser = new ApiTariffParser(); break;
			case APIs.LIST_TARIFFS:
			// ACTIVE_TARIFF_PLAN reuses the tariff list parser.
			case APIs.ACTIVE_TARIFF_PLAN: lparser = new ApiListTariffsParser(); break;
			case APIs.LIST_PRICES: lparser = new ApiListPricesParser(); break;
			case APIs.SESSION_OPEN:
			case APIs.SESSION_TOUCH: lparser = new ApiSessionParser(); break;
			case APIs.SMS_SEND: lparser = new ApiSendSMSParser(); break;
			case APIs.SMS_SENDER: lparser = new ApiSenderIDParser(); break;
			case APIs.SMS_STATUS: lparser = new ApiSMSStatusParser(); break;
			case APIs.DID_LIST_DIDS: lparser = new ApiDIDListDIDsParser(); break;
			case APIs.DID_LIST_ALL_COUNTRIES: lparser = new ApiDIDCountriesParser(); break;
			case APIs.DID_LIST_PREFIXES: lparser = new ApiDIDCountryPricesParser(); break;
			case APIs.DID_LIST_ALL_PRICES: lparser = new ApiDIDAllPricesParser(); break;
			case APIs.DID_STATS: lparser = new ApiDIDStatsParser(); break;
			case APIs.PASSPORT_GET: lparser = new ApiPassportParser(); break;
			// PASSPORT_GET_SCAN uses the same class as USERIMG for its XML parser and, below, for
			// its stream handler.
			case APIs.PASSPORT_GET_SCAN: lparser = new ApiProfImgParser(); break;
			default: lparser = new ApiXMLparser();
		}
		
		return lparser;
	}
	
	/**
	 * Only USERIMG and PASSPORT_GET_SCAN get a stream handler; for every other id it is null, and
	 * a JPEG reply then counts as a success without being read.
	 */
	public static ApiS2Odelegate getS2OForApi(int apiID)
	{
		ApiS2Odelegate ret = null;
		
		switch(apiID)
		{
			case APIs.USERIMG: ret = new ApiProfImgParser(); break;
			case APIs.PASSPORT_GET_SCAN: ret = new ApiProfImgParser(); break;
		}
		
		return ret;
	}
}
