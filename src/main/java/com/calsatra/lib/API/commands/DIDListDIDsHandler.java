/*
 * Casts the API result to a list of DIDInfo and passes it as-is to the subclass's onList. The cast
 * is unchecked, so elements of the wrong type fail only when they are read.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.dids.DIDInfo;

import java.util.List;

public abstract class DIDListDIDsHandler extends ApiPostCommand implements ApiUIdelegate{

	protected static final String TAG = "DIDListDIDsHandler";
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		onList((List<DIDInfo>) data); 
	}

	protected abstract void onList (List<DIDInfo> dids);
}
