/*
 * Callbacks ApiExec's task invokes on the UI thread around each request.
 */
package com.calsatra.lib.API;

public interface ApiUIdelegate 
{
	public void apiWillEnterBackground(int apiID);
	public void apiDidLeaveBackground(int apiID);
	public void apiDidLeaveBackgroundWithError(int apiID, int code, String desc);
}
