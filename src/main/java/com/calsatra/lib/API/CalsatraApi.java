/*
 * Wraps the server API for the app: each public method turns its arguments into a map of string
 * parameters, picks an API ID and hands both to performRequest together with a result handler.
 * performRequest asks ApiFactory for the executor and parameter object of that ID, attaches the
 * stored user, agent, optional language and any byte loads, then starts execution. Results come
 * back through ApiPostCommand.onSuccess and the ApiUIdelegate lifecycle callbacks. Many methods
 * wrap these in anonymous handlers that forward to a small receiver interface declared beside the
 * method. The user, agent and language are shared by every request made through one instance.
 */
package com.calsatra.lib.API;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.calsatra.lib.API.commands.DIDAllPricesHandler;
import com.calsatra.lib.API.commands.DIDCountriesHandler;
import com.calsatra.lib.API.commands.DIDCountryPricesHandler;
import com.calsatra.lib.API.commands.DIDListDIDsHandler;
import com.calsatra.lib.API.commands.DIDStatsHandler;
import com.calsatra.lib.API.commands.ImageHandler;
import com.calsatra.lib.API.commands.PassportHandler;
import com.calsatra.lib.API.commands.SMSStatusCommand;
import com.calsatra.lib.API.commands.SendSMSCommand;
import com.calsatra.lib.API.commands.SessionHandler;
import com.calsatra.lib.API.commands.TariffCommand;
import com.calsatra.lib.Billing.CountryPrice;
import com.calsatra.lib.Billing.TariffPlan;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.Passport;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.lib.dids.CountryDIDPrice;
import com.calsatra.lib.dids.DIDInfo;
import com.calsatra.lib.dids.DIDStat;
import com.calsatra.lib.dids.PrefixDIDPrice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalsatraApi {

	/**
	 * Source of credentials and session for every request; getSession, getTariff and register call
	 * it directly, so those need a non-null user.
	 */
	private CalsatraUser _user;

	private String _agent;

	/**
	 * When non-null, sent as the "ulang" parameter with every request; null leaves it out.
	 */
	private String mLang = null;

	/**
	 * The user and agent stay fixed for the instance; only the language can change later through
	 * setLang.
	 */
	public CalsatraApi(CalsatraUser user, String agent) {
		_user = user;
		_agent = agent;
	}

	public void setLang(String lang) {
		mLang = lang;
	}

	/**
	 * Gives an empty string rather than null when there is no user or the user has no username.
	 */
	public String getUsername() {
		return _user == null ? ""
				: (_user.getUsername() == null ? "" : _user.getUsername());
	}

	/**
	 * A missing user counts as not registered.
	 */
	public boolean isRegistered() {
		return _user == null ? false : _user.isRegistered();
	}

	/**
	 * Shortcut for requests without byte loads; it passes null as the byte-load collection to the
	 * full overload.
	 */
	private void performRequest(int apiID, Map<String, String> aParams,
			Object iExtras, ApiPostCommand aPostCommand,
			ApiUIdelegate aUIdelegate, boolean omitLock) {
		performRequest(apiID, aParams, null, iExtras, aPostCommand, aUIdelegate,
				omitLock);
	}

	private void
			performRequest(int apiID, Map<String, String> aParams,
					Collection<ByteLoad> byteLoads, Object iExtras,
					ApiPostCommand aPostCommand, ApiUIdelegate aUIdelegate,
					boolean omitLock) {
		// Executor and parameter object both come from ApiFactory for the same ID, so they match
		// the API being called.
		ApiExec exec = ApiFactory.getExecForApi(apiID);
		ApiRequestParams params = ApiFactory.getParamsForApi(apiID);
		// set up user info
		params.setUser(_user);
		// add the parameters
		params.setReturnType("xml");
		params.setAgent(_agent);
		// The language is written into the caller's own map, so a map passed in gains a "ulang"
		// entry; a null map is replaced by a new one only when a language is set.
		if (mLang != null) {
			if (aParams == null) {
				aParams = new HashMap<String, String>();
			}
			aParams.put("ulang", mLang);
		}
		if (aParams != null) {
			params.addParams(aParams);
		}
		// add some extra data if needed
		if (iExtras != null) {
			params.setExtras(iExtras);
		}
		// Byte loads are attached to the executor, not to the parameter object, and must be added
		// before execute is called.
		if (byteLoads != null) {
			for (ByteLoad bl : byteLoads) {
				exec.addByteLoad(bl);
			}
		}
		// start the api execution
		exec.execute(params, aPostCommand, aUIdelegate, omitLock);
	}

	/**
	 * Get current session. If a valid session exists it is returned. Otherwise
	 * a new session is pulled from the server.
	 * 
	 * @param aDelegate
	 */
	public void getSession(ApiUIdelegate aDelegate) {
		// The handler acts as both post command and UI delegate and passes UI events on to
		// aDelegate.
		SessionHandler sh = new SessionHandler(_user, this);
		sh.setExternalUIDelegate(aDelegate);

		// With an existing session its hash is sent to refresh it; without one a new session is
		// opened with no parameters.
		if (_user.hasSession()) {
			Map<String, String> session = new HashMap<String, String>();
			session.put("session", _user.getSession().getHash());
			performRequest(APIs.SESSION_TOUCH, session, null, sh, sh,true);
		} else {
			performRequest(APIs.SESSION_OPEN, null, null, sh, sh,true);
		}
	}

	/***
	 * get user informations (either if the user is registered or not)
	 */
	public void getUserinfo(Collection<Integer> aPhoneTypes, ApiPostCommand aCommand, ApiUIdelegate aDelegate) {
		// This goes through the six-argument overload, so aPhoneTypes travels as the request's
		// extras object, not as parameters or byte loads.
		performRequest(APIs.USERINFO, null, aPhoneTypes, aCommand,aDelegate, true);
	}

	/**
	 * Get information about active tariff plan.
	 * 
	 * @param tariffPlanReceiver
	 * @param aDelegate
	 */
	public void getActiveTariffPlan(ActiveTariffPlanReceiver tariffPlanReceiver, ApiUIdelegate aDelegate) {
		ApiPostCommand postCommand = null;

		// With a null receiver no post command is built and the reply is not handed on.
		if (tariffPlanReceiver != null) {
			postCommand = new ApiPostCommand() {
				private ActiveTariffPlanReceiver mReceiver = tariffPlanReceiver;

				@Override
				public void onSuccess(int apiID, Object result) {
					// The result is taken as a list and only its first entry is passed on, so the
					// reply needs at least one plan.
					List<?> tariffPlans = (List<?>) result;
					TariffPlan tp = (TariffPlan) tariffPlans.get(0);
					if (mReceiver != null) {
						mReceiver.onTariffReceived(tp);
					}
				}
			};
		}

		performRequest(APIs.ACTIVE_TARIFF_PLAN, null, null,
				postCommand, aDelegate, true);
	}

	/**
	 * Interface for receiving active tariff plan.
	 * 
	 */
	public interface ActiveTariffPlanReceiver {
		public void onTariffReceived(TariffPlan tariffPlan);
	}

	/**
	 * Get a list of all prices for a specified tariff plan. <br />
	 * <b>NOTE!</b> If tariff plan is null or its ID is less than 1, no tariff
	 * plan is sent with the request.
	 */
	public void listPrices(ListPricesReceiver receiver, TariffPlan tariffPlan, CountryInfo destination, ApiUIdelegate aDelegate) {
		Map<String, String> params = null;

		// Example: a plan with ID 7 sends tplan=7, while a null plan or one with ID 0 sends no
		// tplan, so the map stays null unless a destination is given.
		if (tariffPlan != null && tariffPlan.getID() > 0) {
			params = new HashMap<String, String>();
			params.put("tplan", Long.toString(tariffPlan.getID()));
		}
		
		if (destination != null) {
			if (params == null) {
				params = new HashMap<String, String>();
			}
			
			// The destination is sent as its two-letter alpha-2 code.
			params.put("country_code", destination.getAlpha2());
		}

		ApiPostCommand postCommand = null;

		if (receiver != null) {
			postCommand = new ApiPostCommand() {
				private ListPricesReceiver mReceiver = receiver;

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(int apiID, Object result) {
					Collection<CountryPrice> prices = (Collection<CountryPrice>) result;
					if (mReceiver != null) {
						// The receiver gets the plan that was passed in, which may be null, not a
						// plan read from the reply.
						mReceiver.onListOfPricesReceived(tariffPlan, prices);
					}
				}
			};
		}

		performRequest(APIs.LIST_PRICES, params, null, postCommand, aDelegate, true);
	}

	/**
	 * Interface used for receiving list of prices.
	 * 
	 */
	public interface ListPricesReceiver {
		public void
				onListOfPricesReceived(TariffPlan tariffPlan, Collection<CountryPrice> prices);
	}
	
	public void getSenderIDs(ApiPostCommand aPostCommand, ApiUIdelegate aUIDelegate) {
		// No parameters are sent; the reply goes straight to the given post command.
		performRequest(APIs.SMS_SENDER, null, null, aPostCommand, aUIDelegate, true);
	}

	public void getUserImg(ApiPostCommand iPostCommand, ApiUIdelegate aDelegate) {
		Map<String, String> params = new HashMap<String, String>();
		// The requested image size is fixed at 64 by 64.
		params.put("width", "64");
		params.put("height", "64");
		performRequest(APIs.USERIMG, params, null, iPostCommand,
				aDelegate, true);
	}

	public void switchTariff(long aTariffID, ApiPostCommand aPostCommand,
			ApiUIdelegate aUIDelegate) {
		// A numeric ID is sent as its decimal string in the same tplan parameter the name overload
		// uses.
		switchTariff(Long.toString(aTariffID), aPostCommand, aUIDelegate);
	}

	public void switchTariff(String aTariffName, ApiPostCommand aPostCommand,
			ApiUIdelegate aUIDelegate) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tplan", aTariffName);
		performRequest(APIs.SWITCH_TARIFF, params, null,
				aPostCommand, aUIDelegate, true);
	}

	/**
	 * Interface used for retrieving available tariff plans.
	 * 
	 */
	public interface AvailableTariffPlansReceiver {
		public void onTariffsReceived(List<TariffPlan> tariffs);
	}

	/**
	 * Get list of available tariff plans.
	 * 
	 * @param receiver
	 *            Receiver of tariff plans.
	 * @param aDelegate
	 */
	public void listTariffs(final AvailableTariffPlansReceiver receiver,
			ApiUIdelegate aDelegate) {
		ApiPostCommand postCommand = null;
		// With a null receiver no post command is built.
		if (receiver != null) {
			postCommand = new ApiPostCommand() {
				private AvailableTariffPlansReceiver mReceiver = receiver;

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(int apiID, Object result) {
					// The whole list is passed on, unlike getActiveTariffPlan, which hands over
					// only the first entry.
					List<TariffPlan> tariffPlans = (List<TariffPlan>) result;
					if (mReceiver != null) {
						mReceiver.onTariffsReceived(tariffPlans);
					}
				}
			};
		}
		performRequest(APIs.LIST_TARIFFS, null, null,
				postCommand, aDelegate,true);
	}

	public void getTariff(Context context, final Collection<PhoneNumber> numbers,
			String aSrvCode, int totalDescResId) {
		// All public overloads end in the private string version; this one joins the numbers with
		// their suffixes truncated.
		getTariff(context, PhoneNumber.collectionToStringTruncatingSuffix(numbers), aSrvCode, totalDescResId);
	}

	public void getTariff(Context context, String aSrvCode, int totalDescResId, PhoneNumber... numbers) {
		// The varargs numbers are wrapped in a list and handled by the collection overload.
		getTariff(context, Arrays.asList(numbers), aSrvCode, totalDescResId);
	}

	public void getTariff(Context context, final PhoneNumber number, String aSrvCode, int totalDescResId) {
		getTariff(context, number.getFormattedNumberWithoutSuffix(), aSrvCode, totalDescResId);
	}

	/**
	 * Does the work for every overload: srv_code is sent only when given, the number string
	 * always.
	 */
	private void getTariff(Context context, String numbers, String aSrvCode, int totalDescResId) {
		Map<String, String> params = new HashMap<String, String>();
		if (aSrvCode != null) {
			params.put("srv_code", aSrvCode);
		}
		params.put("number", numbers);
		String tariffPlan = null;
		CalsatraUser user = _user;
		// Only a registered user's tariff plan is passed on; for other users TariffCommand gets
		// null.
		if (user.isRegistered()) {
			tariffPlan = user.getTariffPlan();
		}
		TariffCommand tc = new TariffCommand(context, totalDescResId, tariffPlan);
		// TariffCommand serves as both post command and UI delegate.
		performRequest(APIs.TARIFF, params, null, tc, tc, true);
	}

	@SuppressLint("SimpleDateFormat")
	public void sendSMS(Context context, Collection<PhoneNumber> aNumbers, String aFrom,
			String aText, final Map<String, Long> aPendingIDs, long when, SendSMSCommand.ExtraAction extraAction) {
		Map<String, String> params = new HashMap<String, String>();
		// All recipients go in a single number parameter built by PhoneNumber.collectionToString.
		params.put("number", PhoneNumber.collectionToString(aNumbers));
		params.put("message", aText);
		// A time of zero or less leaves out "when", so the message is sent at once. Seconds are
		// always written as 00, and HH gives hours 00 to 23 as ApiFactory's format does (kk sent 00:15 as 24:15).
		if (when > 0) {
			// Example: a time of 9:05:41 in the morning, in the default time zone, is sent with
			// the time part 09:05:00.
			params.put("when", new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:00").format(new Date(when)));
		}
		params.put("senderid", aFrom);
		params.put("charset", "utf-8");

		// aPendingIDs goes to the command; the extra action is set only when one is given.
		SendSMSCommand sc = new SendSMSCommand(context, aPendingIDs);
		if (extraAction != null) {
			sc.setExtraAction(extraAction);
		}
		// Unlike most requests here, omitLock is false.
		performRequest(APIs.SMS_SEND, params, null, sc, sc, false);
	}

	public void getSMSStatus(Context context, PhoneNumber aNumber, String aTaskID,
			int aStringID, int aImageID, long id, long date,
			boolean walkAlong, SMSStatusCommand.ExtraAction extraAction) {
		Map<String, String> params = new HashMap<String, String>();
		// The same formatted number is sent to the server and given to the status command.
		params.put("number", aNumber.getFormattedNumber());
		params.put("uid", aTaskID);

		SMSStatusCommand ssc = new SMSStatusCommand(context, aStringID,
				aImageID, aNumber.getFormattedNumber(), id, date, walkAlong);
		if (extraAction != null) {
			ssc.setExtraAction(extraAction);
		}
		// omitLock is the inverse of walkAlong: true when walkAlong is false, false when it is
		// true.
		performRequest(APIs.SMS_STATUS, params, null, ssc, ssc,
				walkAlong ? false : true);
	}

	public void getAccessNumbers(ApiPostCommand command,
			ApiUIdelegate uiDelegate) {
		// omitLock is false here, as for sending SMS.
		performRequest(APIs.ACC_NUMS, null, null, command,
				uiDelegate, false);
	}

	public void register(String aMobile, ApiPostCommand command,
			ApiUIdelegate uiDelegate) {
		/* credentials are cleared for the request and restored afterwards */
		String newLogin = _user.getUsername();
		// Login and password are read first so they can be sent as parameters and put back after
		// the request starts.
		String newPassword = _user.getPassword();
		Map<String, String> params = new HashMap<String, String>();
		params.put("password", newPassword);
		params.put("login", newLogin);
		_user.setUserInfo("", "", null);
		// aMobile must be non-null; an empty string leaves out the mobile parameter.
		if (aMobile.length() > 0) {
			params.put("mobile", aMobile);
		}
		performRequest(APIs.REGISTER, params, null, command,uiDelegate,true);
		// The credentials are restored as soon as performRequest returns.
		_user.setUserInfo(newLogin, newPassword, null);
	}

	public void notifyFirstStart(String aMobile, ApiPostCommand command,
			ApiUIdelegate delegate) {
		Map<String, String> params = new HashMap<String, String>();
		// A null or empty mobile is left out.
		if (aMobile != null) {
			if (aMobile.length() > 0) {
				params.put("mobile", aMobile);
			}
		}
		// Sent as the device model followed by the manufacturer in brackets.
		params.put("phone_model",
				Build.MODEL + " (" + Build.MANUFACTURER + ")");
		performRequest(APIs.FIRST_START, params, null, command, delegate,
				true);
	}

	public void forwardToEmail(String aEmail, String aEventSource,
			String aText, boolean isIncoming) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("to", aEmail);
		params.put("number", aEventSource);
		params.put("message", aText);
		params.put("charset", "utf-8");
		// Direction is "in" for incoming events and "out" for all others.
		if (isIncoming) {
			params.put("direction", "in");
		} else {
			params.put("direction", "out");
		}
		// No post command or UI delegate is given, so the caller learns nothing of the outcome.
		performRequest(APIs.FWD_TO_EMAIL, params, null, null, null,true);
	}

	public void orderCallback(PhoneNumber aSrc, PhoneNumber aDest,
			ApiPostCommand aCommand, ApiUIdelegate aDelegate) {
		Map<String, String> params = new HashMap<String, String>();
		// Each number is sent only when it is non-null and its formatted form is non-empty, so a
		// missing source simply leaves out number1.
		if (aSrc != null && aSrc.getFormattedNumber().length() > 0) {
			params.put("number1", aSrc.getFormattedNumber());
		}
		if (aDest != null && aDest.getFormattedNumber().length() > 0) {
			params.put("number2", aDest.getFormattedNumber());
		}
		performRequest(APIs.CBCK_ORDER, params, null,
				aCommand, aDelegate, true);
	}

	public void terminateCallback(String aUID) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", aUID);
		// As with forwardToEmail, no handler is attached.
		performRequest(APIs.CBCK_TERM, params, null, null, null,
				true);
	}

	/**
	 * Interface which is called when list of all countries is received.
	 * 
	 */
	public interface DidAllCountriesReceiver {
		public void onLeftMainThread();

		public void onCountriesReceived(List<CountryInfo> countries);

		public void onReturnedToMainThread(boolean success);
	}

	/**
	 * List all available countries for which is possible to buy a personal
	 * phone number.
	 * 
	 * @param receiver
	 */
	public void didListAllCountries(Context context, final DidAllCountriesReceiver receiver) {
		// Turns handler callbacks into receiver calls: entering background calls onLeftMainThread,
		// leaving calls onReturnedToMainThread with true, leaving with an error calls it with
		// false, and the parsed list goes to onCountriesReceived; receiver must be non-null.
		DIDCountriesHandler handler = new DIDCountriesHandler(context) {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread();
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(true);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(false);
			}

			@Override
			protected void onList(List<CountryInfo> countries) {
				receiver.onCountriesReceived(countries);
			}
		};
		
		performRequest(APIs.DID_LIST_ALL_COUNTRIES, null, null, handler, handler, true);
	}

	/**
	 * Interface that is called when list of prices for prefixes in specific
	 * country is received.
	 * 
	 */
	public interface DidCountryPrefixesReceiver {
		public void onLeftMainThread();

		public void onPrefixesReceived(List<PrefixDIDPrice> prefixPrices);

		public void onReturnedToMainThread(boolean success);
	}

	/**
	 * Request list of prefixes with their price for specific country.
	 * 
	 * @param countryID
	 * @param receiver
	 */
	public void didListPrefixesForCountry(long countryID, final DidCountryPrefixesReceiver receiver) {
		Map<String, String> aParams = new HashMap<String, String>();
		// The country ID is sent as its decimal string.
		aParams.put("country_id", Long.toString(countryID));
		// Same callback mapping as didListAllCountries, with the list going to onPrefixesReceived.
		DIDCountryPricesHandler handler = new DIDCountryPricesHandler() {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread();
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(true);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(false);
			}

			@Override
			protected void onList(List<PrefixDIDPrice> prices) {
				receiver.onPrefixesReceived(prices);
			}
		};
		performRequest(APIs.DID_LIST_PREFIXES, aParams, null, handler, handler, true);
	}

	/**
	 * Interface which is called when list of all prices for categories and
	 * prefixes are received.
	 * 
	 */
	public interface DidAllPricesReceiver {
		public void onLeftMainThread();

		public void onPricesReceived(List<CountryDIDPrice> prices);

		public void onReturnedToMainThread(boolean success);
	}

	/**
	 * Request a list with all prices for all categories and prefixes.
	 * 
	 * @param receiver
	 */
	public void didListAllPrices(Context context, final DidAllPricesReceiver receiver) {
		// Same callback mapping as didListAllCountries, with the list going to onPricesReceived.
		DIDAllPricesHandler handler = new DIDAllPricesHandler(context) {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread();
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(true);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(false);
			}

			@Override
			protected void onList(List<CountryDIDPrice> prices) {
				receiver.onPricesReceived(prices);
			}
		};
		performRequest(APIs.DID_LIST_ALL_PRICES, null, null, handler, handler ,true);
	}

	/**
	 * Receiver of DIDs
	 * 
	 */
	public interface DidDIDsReceiver {
		public void onDIDsReceived(List<DIDInfo> dids);

		public void onLeftMainThread();

		public void onReturnedToMainThread(boolean success);
	}

	/**
	 * Get a list of DIDs.
	 * 
	 * @param receiver
	 * 
	 */
	public void didListDIDs(final DidDIDsReceiver receiver) {
		// Same callback mapping as the other DID requests, with the list going to onDIDsReceived.
		DIDListDIDsHandler handler = new DIDListDIDsHandler() {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread();
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(true);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(false);
			}

			@Override
			protected void onList(List<DIDInfo> dids) {
				receiver.onDIDsReceived(dids);
			}
		};
		performRequest(APIs.DID_LIST_DIDS, null, null, handler, handler, true);
	}

	public interface DIDStatsReceiver {
		public void onLeftMainThread();

		public void onStatsReceived(List<DIDStat> stats);

		public void onReturnedToMainThread(boolean success);
	}

	public void getCallStats(final DIDStatsReceiver receiver) {
		// Same callback mapping as the DID requests, with the list going to onStatsReceived.
		DIDStatsHandler handler = new DIDStatsHandler() {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread();
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(true);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(false);
			}

			@Override
			protected void onList(List<DIDStat> stats) {
				receiver.onStatsReceived(stats);
			}
		};
		performRequest(APIs.DID_STATS, null, null, handler, handler, true);
	}

	/**
	 * Interface for receiver of passport data.
	 * 
	 */
	public interface PassportReceiver {
		public void onLeftMainThread();

		public void onPassportReceived(Passport passport);

		public void onReturnedToMainThread(boolean successful);
	}

	/**
	 * Retrieve user's data from his passport.
	 * 
	 * @param receiver
	 */
	public void getPassportData(final PassportReceiver receiver) {
		// Same callback mapping as the DID requests, but the handler delivers a single Passport to
		// onPassportReceived.
		PassportHandler handler = new PassportHandler() {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread();
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(true);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(false);
			}

			@Override
			protected void onPassport(Passport passport) {
				receiver.onPassportReceived(passport);
			}
		};
		performRequest(APIs.PASSPORT_GET, null, null, handler,
				handler, true);
	}

	/**
	 * Interface for receiving scan of page from passport.
	 * 
	 */
	public interface PassportScanReceiver {
		public void onLeftMainThread(int which);

		public void onPassportScanReceived(int which, Bitmap scan);

		public void onReturnedToMainThread(int which, boolean successful);
	}

	/**
	 * Get scan for specific page of passport.
	 * 
	 * @param which
	 *            Page index
	 * @param receiver
	 */
	public void getPassportScan(final int which, final PassportScanReceiver receiver) {
		Map<String, String> params = new HashMap<String, String>();
		// The page index is sent as page and also given back with each receiver call, so one
		// receiver can tell which page a callback belongs to.
		params.put("page", Integer.toString(which));
		ImageHandler handler = new ImageHandler() {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread(which);
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(which, true);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(which, false);
			}

			@Override
			protected void onImage(Bitmap image) {
				receiver.onPassportScanReceived(which, image);
			}
		};
		performRequest(APIs.PASSPORT_GET_SCAN, params, null, handler,
				handler, true);
	}

	public void updatePassport(Map<String, String> data, ByteLoad pageOne, ByteLoad pageTwo, ApiUIdelegate delegate) {
		Collection<ByteLoad> byteLoads = new ArrayList<ByteLoad>();

		// A new scan is named page_one and the page_one_id entry is removed from the caller's map,
		// which must then be non-null; the same holds for page two.
		if (pageOne != null) {
			pageOne.setName("page_one");
			byteLoads.add(pageOne);
			data.remove("page_one_id");
		}

		if (pageTwo != null) {
			pageTwo.setName("page_two");
			byteLoads.add(pageTwo);
			data.remove("page_two_id");
		}

		// The seven-argument form sends the scans as byte loads with no extras or post command,
		// and omitLock false.
		performRequest(APIs.PASSPORT_UPDATE, data, byteLoads, null, null, delegate, false);
	}

	public void buyNumber(String aPrefix, ApiUIdelegate aDelegate) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("prefix", aPrefix);
		// Only aDelegate hears the outcome, since no post command is given.
		performRequest(APIs.DID_BUY, params, null, null, null, aDelegate, false);
	}
}
