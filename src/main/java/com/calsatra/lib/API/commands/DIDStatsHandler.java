/*
 * Casts the API result to a list of DIDStat and forwards it unchanged to onList. Any ordering or
 * filtering is left to the subclass.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.dids.DIDStat;

import java.util.List;

public abstract class DIDStatsHandler extends ApiPostCommand implements ApiUIdelegate{

	protected static final String TAG = "DIDStatsHandler";
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		onList((List<DIDStat>) data); 
	}

	protected abstract void onList (List<DIDStat> stats);
}
