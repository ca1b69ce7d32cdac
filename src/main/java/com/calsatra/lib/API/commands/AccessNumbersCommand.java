/*
 * Refills three caller-supplied lists in place from a map of number lists returned by an API call.
 * Because the constructor keeps references rather than copies, whoever holds the lists sees the
 * new contents. onSuccess fills the lists first; apiDidLeaveBackground then calls the empty
 * onAccessNumsUpdated hook, which a subclass can override to react to the change.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;

import java.util.List;
import java.util.Map;

public class AccessNumbersCommand extends ApiPostCommand implements ApiUIdelegate{

	List <String> _accessNumbers;
	List <String> _smsNumbers;
	List <String> _voiceNumbers;
	
	public AccessNumbersCommand (List <String> accessNumbers, List <String> smsNumbers, List <String> voiceNumbers) {
		_accessNumbers = accessNumbers;
		_smsNumbers = smsNumbers;
		_voiceNumbers = voiceNumbers;
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
	}

	@Override
	public void apiDidLeaveBackground(int apiID){
		onAccessNumsUpdated();
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc){
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		Map<String, List<String>> result = (Map<String, List<String>>) data;

		// Each list is cleared before it is refilled, so it holds only the latest response, read
		// from the "access", "sms" and "voice" keys.
		_accessNumbers.clear();
		_accessNumbers.addAll(result.get("access"));
		
		_smsNumbers.clear();
		_smsNumbers.addAll(result.get("sms"));
		
		_voiceNumbers.clear();
		_voiceNumbers.addAll(result.get("voice"));
	}

	public void onAccessNumsUpdated () {
	}
}
