package com.calsatra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * STAND-IN, not the real service: a small in-process HTTP server that plays the Calsatra
 * service's API server for the tests and the start. It answers on 127.0.0.1 (a free port) with
 * the protocol the client in com.calsatra.lib.API speaks (../shared/notes/api-spec.md): POSTs
 * with multipart form fields, the MD5 signature checked against the account's password, replies
 * in text/xml with code and desc first (JPEG for the profile picture and passport scans), and the
 * error-report GET of lib/aux/Debug. start() points the system property calsatra.api at it.
 *
 * Its state lives in memory: accounts (registered through API 11), balances, tariff plans,
 * sessions, bought numbers, passports with page images, sent messages and their status,
 * callbacks and call records. What it sells and the prices are in calsatra-standin-catalogue.txt
 * (stubs/api-data). It answers unpaid: a new account has a zero balance, and only a test's own
 * call (setBalance, addCallRecord) gives it money or call records.
 */
public class ApiStandIn {

	/** requestCount/lastFields key of the error report (lib/aux/Debug). */
	public static final int ERROR_REPORT = 0;

	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	private final HttpServer mServer;
	private final Map<String, List<String[]>> mCatalogue = new HashMap<String, List<String[]>>();
	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	private final Map<String, String[]> mSessions = new HashMap<String, String[]>();
	private final Map<String, Message> mMessages = new HashMap<String, Message>();
	private final Map<String, String[]> mCallbacks = new HashMap<String, String[]>();
	private final Map<Integer, Integer> mCounts = new HashMap<Integer, Integer>();
	private final Map<Integer, Map<String, String>> mLastFields = new HashMap<Integer, Map<String, String>>();
	private int mNextAccount = 100001;
	private int mNextId = 1;

	private static class Account {
		String username, password, number, planId, currency, mobile;
		BigDecimal balance = BigDecimal.ZERO;
		List<String[]> dids = new ArrayList<String[]>();
		List<String[]> calls = new ArrayList<String[]>();
		Map<String, String> passport = new LinkedHashMap<String, String>();
		Map<String, byte[]> pages = new HashMap<String, byte[]>();
	}

	private static class Message {
		String username;
		Map<String, Integer> status = new LinkedHashMap<String, Integer>();
	}

	/** An API error: the reply carries this code and desc. */
	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refusal(int code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	private ApiStandIn() throws IOException {
		InputStream in = ApiStandIn.class.getResourceAsStream("/calsatra-standin-catalogue.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			String[] row = line.split("\\|");
			if (!mCatalogue.containsKey(row[0])) mCatalogue.put(row[0], new ArrayList<String[]>());
			mCatalogue.get(row[0]).add(row);
		}
		reader.close();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** Starts a stand-in on a free port and points the system property calsatra.api at it. */
	public static ApiStandIn start() {
		try {
			ApiStandIn standIn = new ApiStandIn();
			standIn.mServer.start();
			System.setProperty("calsatra.api", standIn.baseUrl());
			return standIn;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Test only: an account as API 11 makes it, with the first plan of that currency. */
	public synchronized void addAccount(String username, String password, String currency) {
		for (String[] plan : rows("plan")) {
			if (plan[3].equals(currency)) {
				createAccount(username, password, plan, null);
				return;
			}
		}
		throw new IllegalArgumentException("no plan in " + currency);
	}

	/** Test only: the account's balance, in its currency (e.g. "12.50"). */
	public synchronized void setBalance(String username, String balance) {
		mAccounts.get(username).balance = new BigDecimal(balance);
	}

	/**
	 * Test only: a call record for API 75. direction is IN (ani calls the account's number dnis)
	 * or OUT (the account's number ani calls dnis); callTime is "yyyy-MM-dd HH:mm:ss". Its price
	 * comes from the account's plan: the landline price of dnis's country, by billing increment.
	 */
	public synchronized void addCallRecord(String username, String direction, String ani, String dnis,
			String callTime, int waitTime, int duration) {
		Account a = mAccounts.get(username);
		String[] plan = row("plan", 1, a.planId);
		String[] country = countryOf(dnis);
		String[] price = country == null ? null : callPrice(plan[1], country[2]);
		BigDecimal tariff = price == null ? BigDecimal.ZERO : new BigDecimal(price[3]);
		int incr = Integer.parseInt(plan[4]);
		int billed = (duration + incr - 1) / incr * incr;
		BigDecimal cost = tariff.multiply(new BigDecimal(billed)).divide(new BigDecimal(60), 4, RoundingMode.HALF_UP);
		String answerTime;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			answerTime = format.format(new Date(format.parse(callTime).getTime() + waitTime * 1000L));
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(callTime);
		}
		a.calls.add(new String[] { username, Integer.toString(mNextId++), direction, callTime, answerTime,
				Integer.toString(waitTime), ani, direction.equals("IN") ? dnis : ani, dnis, Integer.toString(duration),
				duration > 0 ? "16" : "19", duration > 0 ? "Normal call clearing" : "No answer",
				cost.toPlainString(), tariff.toPlainString(), a.currency, row("currency", 1, a.currency)[2], plan[2], "0" });
	}

	/** How many requests API apiId (or ERROR_REPORT) got. */
	public synchronized int requestCount(int apiId) {
		Integer count = mCounts.get(apiId);
		return count == null ? 0 : count;
	}

	/** The text fields of API apiId's last request (for ERROR_REPORT its query), or null. */
	public synchronized Map<String, String> lastFields(int apiId) {
		return mLastFields.get(apiId);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		if (path.equals("/scripts/api/errcodes.php")) {
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			record(ERROR_REPORT, fields);
			send(exchange, "text/plain", "OK".getBytes("UTF-8"));
			return;
		}
		readMultipart(exchange, fields, files);
		int api = apiId(path, fields);
		if (api < 0) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		record(api, fields);
		Object reply;
		try {
			reply = answer(api, fields, files);
		} catch (Refusal refusal) {
			reply = xml(refusal.code, refusal.getMessage(), "");
		}
		if (reply instanceof byte[]) send(exchange, "image/jpeg", (byte[]) reply);
		else send(exchange, "text/xml", ((String) reply).getBytes("UTF-8"));
	}

	private void record(int api, Map<String, String> fields) {
		mCounts.put(api, requestCount(api) + 1);
		mLastFields.put(api, fields);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The API id from the endpoint and its action; -1 for an unknown endpoint. */
	private static int apiId(String path, Map<String, String> f) {
		String action = f.get("action") == null ? "" : f.get("action");
		String[][] routes = {
				{ "/scripts/api/user.php", "register", "11", "", "1" },
				{ "/scripts/api/profimg.php", "", "2" },
				{ "/scripts/api/accessnums.php", "", "3" },
				{ "/scripts/userinfo_api/firststart.php", "", "12" },
				{ "/scripts/api/tariffs.php", "getprice", "21", "update", "22", "list", "23", "allprices", "24",
						"gettplan", "25" },
				{ "/scripts/api/sms.php", "send", "31", "state", "32", "listsenderids", "33" },
				{ "/scripts/api/fwd2email.php", "", "42" },
				{ "/scripts/api/callback.php", "call", "51", "terminate", "52" },
				{ "/scripts/api/session.php", "open", "60", "touch", "61" },
				{ "/scripts/api/dids.php", "countries", "70", "prices_country", "71", "prices_all", "73", "list", "74",
						"buy", "76" },
				{ "/scripts/api/calls.php", "statistics", "75" },
				{ "/scripts_sd/api/passport.php", "get", "80", "show", "81", "update", "82" } };
		for (String[] route : routes) {
			if (!route[0].equals(path)) continue;
			for (int i = 1; i < route.length; i += 2) {
				if (route[i].equals(action)) return Integer.parseInt(route[i + 1]);
			}
			return Integer.MAX_VALUE; // known endpoint, unknown action: a 400 reply
		}
		return -1;
	}

	private Object answer(int api, Map<String, String> f, Map<String, byte[]> files) {
		Account a = null;
		if (f.get("username") != null) {
			a = mAccounts.get(f.get("username"));
			if (a == null || !signature(f, a.password).equals(f.get("signature")))
				throw new Refusal(401, "authentication failed");
		}
		String[] plan = row("plan", 1, a != null ? a.planId : rows("plan").get(0)[1]);
		StringBuilder b = new StringBuilder();
		switch (api) {
			case 11: return register(f);
			case 12: return xml(200, "OK", "");
			case 21: return tariff(plan, f);
			case 23: return plans(a);
			case 24: return prices(plan, f);
			case 25:
				planXml(b, plan);
				return xml(200, "OK", b.toString());
			case 70:
				for (String id : didCountries()) b.append("<country>").append(el("id", id)).append("</country>");
				return xml(200, "OK", b.toString());
			case 71: return prefixPrices(required(f, "country_id"));
			case 73: return countryPrices();
			case Integer.MAX_VALUE: throw new Refusal(400, "unknown action");
		}
		if (a == null) throw new Refusal(401, "authorization required");
		switch (api) {
			case 1: return userInfo(a, plan, f);
			case 2: return jpeg(picture(a.username, f));
			case 3:
				for (String[] access : rows("access"))
					b.append("<accessnum>").append(el("service", access[1])).append(el("formated", access[2])).append("</accessnum>");
				return xml(200, "OK", b.toString());
			case 22: return switchPlan(a, required(f, "tplan"));
			case 31: return sendSms(a, f);
			case 32: return smsStatus(a, f);
			case 33:
				if (a.mobile != null) b.append(el("SenderID", a.mobile));
				b.append(el("SenderID", a.number));
				for (String[] did : a.dids) b.append(el("SenderID", did[0]));
				return xml(200, "OK", b.toString());
			case 42:
				required(f, "to");
				required(f, "message");
				return xml(200, "OK", "");
			case 51:
				String uid = "cb-" + mNextId++;
				mCallbacks.put(uid, new String[] { a.username, required(f, "number1"), required(f, "number2") });
				return xml(200, "OK", el("uid", uid));
			case 52:
				String[] callback = mCallbacks.get(required(f, "uid"));
				if (callback == null || !callback[0].equals(a.username)) throw new Refusal(400, "no such callback");
				mCallbacks.remove(f.get("uid"));
				return xml(200, "OK", "");
			case 60:
				String hash = UUID.randomUUID().toString().replace("-", "");
				mSessions.put(hash, new String[] { a.username, hash.substring(0, 8) });
				return xml(200, "OK", el("res", "0") + el("hash", hash) + el("pass_key", hash.substring(0, 8)));
			case 61:
				String[] session = mSessions.get(required(f, "session"));
				if (session == null || !session[0].equals(a.username)) return xml(200, "OK", el("res", "1"));
				return xml(200, "OK", el("res", "0") + el("hash", f.get("session")) + el("pass_key", session[1]));
			case 74: return dids(a);
			case 75: return calls(a, required(f, "fromdttm"), required(f, "untildttm"));
			case 76: return buyNumber(a, required(f, "prefix"));
			case 80:
				b.append("<document_info>");
				for (String name : new String[] { "first_name", "last_name", "middle_name", "document_num",
						"who_issued", "when_issued", "page_one_id", "page_two_id", "page_three_id", "document_type" })
					b.append(el(name, passport(a, name)));
				return xml(200, "OK", b.append("</document_info>").toString());
			case 81:
				String page = required(f, "page");
				byte[] scan = a.pages.get(passport(a, page.equals("1") ? "page_one_id" : "page_two_id"));
				return scan == null ? xml(200, "no scan", "") : jpeg(scan);
			case 82: return updatePassport(a, f, files);
		}
		throw new Refusal(400, "unknown action");
	}

	private String register(Map<String, String> f) {
		String login = required(f, "login");
		if (mAccounts.containsKey(login)) throw new Refusal(400, "login already taken");
		createAccount(login, required(f, "password"), rows("plan").get(0), f.get("mobile"));
		return xml(200, "OK", "");
	}

	private void createAccount(String username, String password, String[] plan, String mobile) {
		Account a = new Account();
		a.username = username;
		a.password = password;
		a.number = Integer.toString(mNextAccount++);
		a.planId = plan[1];
		a.currency = plan[3];
		a.mobile = mobile;
		mAccounts.put(username, a);
	}

	private String userInfo(Account a, String[] plan, Map<String, String> f) {
		String lang = f.get("ulang") == null ? "" : f.get("ulang");
		StringBuilder b = new StringBuilder();
		b.append(el("sip_number", a.number)).append(el("account", a.number)).append(el("tplan", plan[2]));
		b.append(el("balance", a.balance.setScale(2, RoundingMode.HALF_UP).toPlainString()));
		b.append(el("critbalance", row("currency", 1, a.currency)[3])).append(el("crcy", a.currency));
		b.append(el("status", "1")).append(el("language", lang));
		if (a.mobile != null) {
			b.append("<contact>").append(el("value", a.mobile)).append(el("type", "100")).append(el("default", "1"))
					.append("</contact>");
			String[] c = countryOf(a.mobile);
			if (c != null) {
				b.append("<geo_info>").append(el("country_id", c[1]));
				b.append(el("country_name_" + (lang.length() > 0 ? lang.toLowerCase(Locale.ROOT) : "eng"), c[4]));
				b.append(el("alpha2", c[2])).append(el("alpha3", c[3])).append(el("country_code", c[5]));
				b.append(el("phone_len_min", c[6])).append(el("phone_len_max", c[7])).append("</geo_info>");
			}
		}
		return xml(200, "OK", b.toString());
	}

	/** API 21: the plan's landline price of each number's country, and their sum. */
	private String tariff(String[] plan, Map<String, String> f) {
		BigDecimal total = BigDecimal.ZERO;
		StringBuilder b = new StringBuilder();
		for (String number : required(f, "number").split(";")) {
			String[] c = countryOf(number);
			String[] price = c == null ? null : callPrice(plan[1], c[2]);
			b.append("<number_price>").append(el("number", number));
			if (price == null) {
				b.append(el("code", "404")).append(el("desc", "unknown number"));
			} else {
				b.append(el("code", "200")).append(el("price", price[3])).append(el("crcy", plan[3]))
						.append(el("region", c[4]));
				total = total.add(new BigDecimal(price[3]));
			}
			b.append("</number_price>");
		}
		return xml(200, "OK", "<total>" + el("price", total.toPlainString()) + el("crcy", plan[3]) + "</total>" + b);
	}

	/** API 23: the plans (of the account's currency when signed). */
	private String plans(Account a) {
		StringBuilder b = new StringBuilder();
		for (String[] plan : rows("plan"))
			if (a == null || plan[3].equals(a.currency)) planXml(b, plan);
		return xml(200, "OK", b.toString());
	}

	private static void planXml(StringBuilder b, String[] plan) {
		b.append("<tplan>").append(el("id", plan[1])).append(el("tplan_name", plan[2])).append(el("currency", plan[3]))
				.append(el("billing_incr", plan[4])).append("</tplan>");
	}

	/** API 24: call prices of the plan asked for (else the account's or the first), per country. */
	private String prices(String[] plan, Map<String, String> f) {
		if (f.get("tplan") != null) plan = row("plan", 1, f.get("tplan"));
		if (plan == null) throw new Refusal(400, "no such tariff plan");
		String symbol = row("currency", 1, plan[3])[2];
		StringBuilder b = new StringBuilder();
		for (String[] price : rows("callprice")) {
			String[] c = row("country", 2, price[2]);
			if (!price[1].equals(plan[1]) || (f.get("country_code") != null && !c[2].equalsIgnoreCase(f.get("country_code"))))
				continue;
			b.append("<country_price>").append(el("country_code", c[2])).append(el("country", c[4]))
					.append(el("prefix", c[5])).append(el("price_formatted", money(plan[3], symbol, price[3])))
					.append(el("price_mobile_formatted", money(plan[3], symbol, price[4]))).append("</country_price>");
		}
		return xml(200, "OK", b.toString());
	}

	private static String money(String currency, String symbol, String amount) {
		return currency.equals("USD") ? symbol + amount : amount + " " + symbol;
	}

	private String switchPlan(Account a, String planId) {
		String[] plan = row("plan", 1, planId);
		if (plan == null || !plan[3].equals(a.currency)) throw new Refusal(400, "no such tariff plan");
		a.planId = plan[1];
		return xml(200, "OK", "");
	}

	/** API 31: one SMS price a number, paid from the balance first. */
	private String sendSms(Account a, Map<String, String> f) {
		required(f, "message");
		List<String> numbers = new ArrayList<String>();
		for (String number : required(f, "number").split(";"))
			if (number.length() > 0) numbers.add(number);
		BigDecimal cost = new BigDecimal(row("currency", 1, a.currency)[4]).multiply(new BigDecimal(numbers.size()));
		charge(a, cost);
		Message m = new Message();
		m.username = a.username;
		for (String number : numbers) m.status.put(number, 20);
		String id = Integer.toString(mNextId++);
		mMessages.put(id, m);
		return xml(200, "OK", el("id", id));
	}

	/** API 32: the status, which moves on one step a query: queued 20, sending 30, sent 10, delivered 12. */
	private String smsStatus(Account a, Map<String, String> f) {
		Message m = mMessages.get(required(f, "uid"));
		String number = required(f, "number");
		if (m == null || !m.username.equals(a.username) || !m.status.containsKey(number))
			throw new Refusal(204, "no such message");
		int status = m.status.get(number);
		m.status.put(number, status == 20 ? 30 : status == 30 ? 10 : 12);
		return xml(200, "OK", el("status", Integer.toString(status)));
	}

	private void charge(Account a, BigDecimal cost) {
		if (a.balance.compareTo(cost) < 0) throw new Refusal(402, "insufficient balance");
		a.balance = a.balance.subtract(cost);
	}

	/** Countries that have cities with numbers for sale, in catalogue order. */
	private List<String> didCountries() {
		List<String> ids = new ArrayList<String>();
		for (String[] city : rows("city"))
			if (!ids.contains(city[1])) ids.add(city[1]);
		return ids;
	}

	private String prefixPrices(String countryId) {
		StringBuilder b = new StringBuilder();
		for (String[] city : rows("city")) {
			if (!city[1].equals(countryId)) continue;
			for (String[] price : rows("didprice")) {
				if (!price[1].equals(city[4])) continue;
				b.append("<prefix_price>").append(el("phone_prefix", city[2])).append(el("city_name", city[3]))
						.append(el("city_prefix", city[4])).append(el("connection_fees", price[3]))
						.append(el("license_fees", price[4])).append(el("crcy_code", price[2]))
						.append(el("crcy_name", row("currency", 1, price[2])[2])).append("</prefix_price>");
			}
		}
		return xml(200, "OK", b.toString());
	}

	/** API 73: per country and currency, the lowest fees among its cities. */
	private String countryPrices() {
		StringBuilder b = new StringBuilder();
		for (String countryId : didCountries()) {
			for (String[] currency : rows("currency")) {
				BigDecimal connection = null, monthly = null;
				for (String[] city : rows("city")) {
					for (String[] price : rows("didprice")) {
						if (!city[1].equals(countryId) || !price[1].equals(city[4]) || !price[2].equals(currency[1])) continue;
						BigDecimal c = new BigDecimal(price[3]), m = new BigDecimal(price[4]);
						connection = connection == null || c.compareTo(connection) < 0 ? c : connection;
						monthly = monthly == null || m.compareTo(monthly) < 0 ? m : monthly;
					}
				}
				if (connection == null) continue;
				b.append("<country_price>").append(el("country_id", countryId))
						.append(el("connection_fees", connection.toPlainString())).append(el("monthly_fees", monthly.toPlainString()))
						.append(el("crcy_code", currency[1])).append(el("crcy_name", currency[2])).append("</country_price>");
			}
		}
		return xml(200, "OK", b.toString());
	}

	/** API 76: a number in the city of that prefix; connection and first month paid from the balance. */
	private String buyNumber(Account a, String prefix) {
		String[] city = row("city", 4, prefix);
		String[] price = null;
		for (String[] p : rows("didprice"))
			if (p[1].equals(prefix) && p[2].equals(a.currency)) price = p;
		if (city == null || price == null) throw new Refusal(400, "no numbers for this prefix");
		charge(a, new BigDecimal(price[3]).add(new BigDecimal(price[4])));
		String serial = Integer.toString(mNextId++);
		StringBuilder number = new StringBuilder("+").append(city[2]);
		while (number.length() + serial.length() < Integer.parseInt(city[5]) + 1) number.append('0');
		Date now = new Date();
		a.dids.add(new String[] { number.append(serial).toString(), city[3],
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now),
				new SimpleDateFormat("yyyy-MM-dd").format(new Date(now.getTime() + 30L * 24 * 3600 * 1000)), price[4] });
		return xml(200, "OK", "");
	}

	private String dids(Account a) {
		StringBuilder b = new StringBuilder("<dids>");
		for (String[] did : a.dids)
			b.append("<did>").append(el("did", did[0])).append(el("did_status", "1")).append(el("line_cnt", "1"))
					.append(el("place", did[1])).append(el("connected", did[2])).append(el("when_charge", did[3]))
					.append(el("monthly_fee", did[4])).append(el("crcy", a.currency)).append("</did>");
		return xml(200, "OK", b.append("</dids>").toString());
	}

	/** API 75: the account's calls from fromdttm until untildttm. */
	private String calls(Account a, String from, String until) {
		String[] names = { "username", "id", "direction", "call", "answer_time", "wait_time", "ani", "did", "dnis",
				"duration", "cause", "cause_desc", "price", "tariff", "crcy", "crcy_nm", "tplan_name", "call_rating" };
		StringBuilder b = new StringBuilder();
		for (String[] call : a.calls) {
			if (call[3].compareTo(from) < 0 || call[3].compareTo(until) > 0) continue;
			b.append("<call>");
			for (int i = 0; i < names.length; i++) b.append(el(names[i], call[i]));
			b.append("</call>");
		}
		return xml(200, "OK", b.toString());
	}

	private static String passport(Account a, String name) {
		String value = a.passport.get(name);
		return value != null ? value : name.startsWith("page_") ? "0" : "";
	}

	/** API 82: the text fields replace the stored ones; a page_one/page_two file replaces that scan. */
	private String updatePassport(Account a, Map<String, String> f, Map<String, byte[]> files) {
		for (String name : new String[] { "first_name", "last_name", "middle_name", "document_num", "who_issued",
				"when_issued", "document_type" })
			if (f.containsKey(name)) a.passport.put(name, f.get(name));
		for (String page : new String[] { "page_one", "page_two" }) {
			if (!files.containsKey(page)) continue;
			String id = Integer.toString(mNextId++);
			a.pages.put(id, files.get(page));
			a.passport.put(page + "_id", id);
		}
		return xml(200, "OK", "");
	}

	/** A picture of the asked size in a colour of the user's own. */
	private static BufferedImage picture(String username, Map<String, String> f) {
		int width = f.get("width") == null ? 64 : Integer.parseInt(f.get("width"));
		int height = f.get("height") == null ? 64 : Integer.parseInt(f.get("height"));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(username.hashCode() & 0xffffff));
		g.fillOval(width / 8, height / 8, width * 3 / 4, height * 3 / 4);
		g.dispose();
		return image;
	}

	/** JPEG bytes of an image, or of uploaded bytes ImageIO can read (others are sent as they are). */
	private static byte[] jpeg(Object image) {
		try {
			if (image instanceof byte[]) {
				BufferedImage read = ImageIO.read(new ByteArrayInputStream((byte[]) image));
				if (read == null) return (byte[]) image;
				BufferedImage rgb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(read, 0, 0, null);
				image = rgb;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write((BufferedImage) image, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The country whose dialling code starts the number (the longest that does) and whose length it has. */
	private String[] countryOf(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		String[] found = null;
		for (String[] c : rows("country"))
			if (digits.startsWith(c[5]) && digits.length() >= Integer.parseInt(c[6]) && digits.length() <= Integer.parseInt(c[7])
					&& (found == null || c[5].length() > found[5].length())) found = c;
		return found;
	}

	private String[] callPrice(String planId, String alpha2) {
		for (String[] price : rows("callprice"))
			if (price[1].equals(planId) && price[2].equals(alpha2)) return price;
		return null;
	}

	private List<String[]> rows(String kind) {
		List<String[]> rows = mCatalogue.get(kind);
		return rows != null ? rows : Collections.<String[]>emptyList();
	}

	private String[] row(String kind, int column, String value) {
		for (String[] row : rows(kind))
			if (row[column].equals(value)) return row;
		return null;
	}

	private static String required(Map<String, String> f, String name) {
		String value = f.get(name);
		if (value == null || value.length() == 0) throw new Refusal(400, "wrong argument: " + name);
		return value;
	}

	/** The client's signature: MD5 of the sorted "k=v&" pairs, then "&password=" and the password. */
	static String signature(Map<String, String> f, String password) {
		try {
			List<String> keys = new ArrayList<String>(f.keySet());
			keys.remove("signature");
			Collections.sort(keys);
			StringBuilder s = new StringBuilder();
			for (String key : keys) s.append(key).append('=').append(URLEncoder.encode(f.get(key), "UTF-8")).append('&');
			s.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.toString().replace("*", "%2A").getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte d : digest) hex.append(String.format("%02x", d & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String xml(int code, String desc, String body) {
		return XML_HEAD + "<response>" + el("code", Integer.toString(code)) + el("desc", desc) + body + "</response>\n";
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/** Reads the multipart body: text fields into fields, file parts (by field name) into files. */
	private static void readMultipart(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files)
			throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
		if (type == null || !type.startsWith("multipart/form-data; boundary=")) return;
		byte[] data = body.toByteArray();
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf('=') + 1)).getBytes("ISO-8859-1");
		int start = indexOf(data, delimiter, 0, 2) + delimiter.length - 2; // the first has no CRLF before it
		while (start >= 0 && start + 2 < data.length && data[start] == '\r') {
			int end = indexOf(data, delimiter, start, 0);
			int headEnd = indexOf(data, "\r\n\r\n".getBytes("ISO-8859-1"), start, 0);
			if (end < 0 || headEnd < 0) return;
			String head = new String(data, start, headEnd - start, "UTF-8");
			byte[] content = new byte[end - headEnd - 4];
			System.arraycopy(data, headEnd + 4, content, 0, content.length);
			String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
			if (head.contains("; filename=\"")) files.put(name, content);
			else fields.put(name, new String(content, "UTF-8"));
			start = end + delimiter.length;
		}
	}

	/** Index of needle in data from from, matching needle from its byte skip on. */
	private static int indexOf(byte[] data, byte[] needle, int from, int skip) {
		outer: for (int i = from; i + needle.length - skip <= data.length; i++) {
			for (int j = skip; j < needle.length; j++)
				if (data[i + j - skip] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}
