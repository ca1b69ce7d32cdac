package com.calsatra.lib.API;

/**
 * @see APIs
 * 
 * @description 
 * You should extend this class
 * Current onSuccess signature:
 * public void onSuccess(int apiID, Object data)
 * Where:
 * -apiID - id of executor @see APIs
 * -data - depends on executor's XMLparser (may be Bundle / results of evaluation / can be omitted -> object)
 */

public class ApiPostCommand 
{
	/**
	 * Both callbacks run on the worker thread. onSuccess fires before the connection closes, and
	 * onError fires after.
	 */
	public void onSuccess(int apiID, Object data) {}
	public void onError(int apiID) {}
}
