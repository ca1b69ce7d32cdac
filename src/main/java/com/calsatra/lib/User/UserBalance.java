/*
 * Holds the current balance, the critical threshold and the currency code. String input is parsed,
 * and failures are logged and replaced by zero. Both amounts are formatted with two decimals plus
 * the currency.
 */
package com.calsatra.lib.User;

import android.util.Log;

import java.io.Serializable;

public class UserBalance implements Serializable {

    private static final String TAG = "Calsatra UserBalance";
    private static final long serialVersionUID = -2233431737021443621L;

    private float _balanceCurrent = 0.0f;
	private float _balanceCritical = 0.0f;
	String _balanceCurrency = "";


	/**
	 * Float.parseFloat throws on null as well as on bad text, and both are caught; for example
	 * set("12.5", "abc", null) stores 12.5, 0 and "".
	 */
	public void set(String currentBalance, String criticalBalance, String balanceCurrency) {
        float current = 0.0f;
        float critical = 0.0f;
		try {
			current = Float.parseFloat(currentBalance);
		} catch (Exception e) {
            Log.e(TAG, "bad current balance");
        }

		try {
			critical = Float.parseFloat(criticalBalance);
		} catch (Exception e) {
            Log.e(TAG, "bad critical balance");
        }

		set(current, critical, balanceCurrency);
	}

	public void set(float balanceCurrent, float balanceCritical, String balanceCurrency) {
		_balanceCurrent = balanceCurrent;
		_balanceCritical  = balanceCritical;
		_balanceCurrency = (balanceCurrency == null)? "" : balanceCurrency;
	}

	public String getCurrentFormated() {
		// Formats with the default locale, so 12.5 with "EUR" gives "12.50 EUR", or "12,50 EUR"
		// where the comma is the decimal separator.
		return String.format("%.2f %s", _balanceCurrent, _balanceCurrency);
	}

	public String getCriticalFormated() {
		return String.format("%.2f %s", _balanceCritical, _balanceCurrency);
	}

	public boolean isCritical() {
		// Equal values are not critical; for example current 5 and critical 5 give false.
		return _balanceCritical > _balanceCurrent;
	}


	public boolean isRussian() {

        boolean result = false;
        try {
            result = _balanceCurrency.equalsIgnoreCase("RUB");
        } catch (Exception e) {
            result = false;
        }

		return result;
	}

	public void clear() {
		_balanceCritical = 0.0f;
		_balanceCurrent = 0.0f;
		_balanceCurrency = "";
	}


}
