/*
 * Casts the API result to a list of PrefixDIDPrice and hands it unchanged to the subclass through
 * onList. No filtering or sorting is done here.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.dids.PrefixDIDPrice;

import java.util.List;

public abstract class DIDCountryPricesHandler extends ApiPostCommand implements ApiUIdelegate{

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		onList((List<PrefixDIDPrice>) data); 
	}

	protected abstract void onList (List<PrefixDIDPrice> list);
}
