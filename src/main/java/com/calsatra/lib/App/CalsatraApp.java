/*
 * Contract that library code uses to get account identity from the host application, trigger
 * logout or recharge, get the SMS intent identifiers for authentication and payment, and check
 * connectivity.
 */
package com.calsatra.lib.App;

public interface CalsatraApp {
	public static final int PHONE_TYPE_MOBILE = 101;

	public String getAgentId();

	public String getAccount();

	public void onLogout();

	public void onRecharge();

	public String getSmsAuthSendIntentId();

	public String getSmsAuthDeliveredIntentId();

	public String getSmsPaySendIntentId();

	public String getSmsPayDeliveredIntentId();

	public void addSmsPaymentReceiver();

	public boolean isConnected(boolean show_dialog);
}
