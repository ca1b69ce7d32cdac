/*
 * Holds one tariff plan's id, name, currency and billing increment, built either from typed values
 * or from strings. The string constructor parses the id with Long.parseLong and the increment with
 * Integer.parseInt, so non-numeric text throws NumberFormatException. The setters are protected,
 * so only subclasses and same-package code can change a plan after construction.
 */
package com.calsatra.lib.Billing;

public class TariffPlan {

	private long _id;
	private String _name;
	private String _currency;
	private int _billing_incr;

	public TariffPlan(int id, String name, String currency, int billingIncr) {
		setID(id);
		setName(name);
		setCurrency(currency);
		setBillingIncr(billingIncr);
	}
	
	public TariffPlan(String id, String name, String currency, String billingIncr) {
		setID(id);
		setName(name);
		setCurrency(currency);
		setBillingIncr(billingIncr);
	}
	
	public long getID() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getCurrency() {
		return _currency;
	}
	
	public int getBillingIncr() {
		return _billing_incr;
	}
	
	protected void setID(long id) {
		_id=id;
	}
	
	protected void setID(String id) {
		_id=Long.parseLong(id);
	}
	
	protected void setName(String name) {
		_name=name;
	}
	
	protected void setCurrency(String currency) {
		_currency=currency;
	}
	
	protected void setBillingIncr(int billingIncr) {
		_billing_incr=billingIncr;
	}
	
	protected void setBillingIncr(String billingIncr) {
		_billing_incr=Integer.parseInt(billingIncr);
	}
	
	@Override
	public String toString() {
		return "tp: "+_name+" ("+_id+")";
	}
	
}
