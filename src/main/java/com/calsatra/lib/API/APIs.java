/*
 * Integer ids for every server operation, grouped in blocks of ten by feature. ApiFactory switches
 * on these values to pick each operation's endpoint, fixed parameters, parser and stream handler,
 * and ApiExec passes the id back through every callback.
 */
package com.calsatra.lib.API;

public class APIs 
{
	public static final int USERINFO = 1;
	public static final int USERIMG = 2;
	public static final int ACC_NUMS = 3;
	
	/**
	 * REGISTER has no endpoint of its own; ApiFactory sends it to the user-info endpoint with an
	 * action parameter.
	 */
	public static final int REGISTER = 11;
	public static final int FIRST_START = 12;
	
	public static final int TARIFF = 21;
	public static final int SWITCH_TARIFF = 22;
	public static final int LIST_TARIFFS = 23;
	public static final int LIST_PRICES = 24;
	public static final int ACTIVE_TARIFF_PLAN = 25;
	
	public static final int SMS_SEND = 31;
	public static final int SMS_STATUS = 32;
	public static final int SMS_SENDER = 33;
	
	public static final int FWD_TO_EMAIL = 42;
	
	public static final int CBCK_ORDER = 51;
	public static final int CBCK_TERM = 52;
	
	public static final int SESSION_OPEN = 60;
	public static final int SESSION_TOUCH = 61;
	
	public final static int DID_LIST_ALL_COUNTRIES = 70;
	public final static int DID_LIST_PREFIXES = 71;
	public final static int DID_LIST_ALL_PRICES = 73;
	public final static int DID_LIST_DIDS = 74;
	public final static int DID_STATS = 75;
	public final static int DID_BUY = 76;
	
	public static final int PASSPORT_GET = 80;
	public static final int PASSPORT_GET_SCAN = 81;
	public static final int PASSPORT_UPDATE = 82;
}
