/*
 * Contract for raw-stream consumers: processStream reads the stream, then getResult returns what
 * it built.
 */
package com.calsatra.lib.API.parsers;

import java.io.InputStream;

public interface ApiS2Odelegate {
	public void processStream(InputStream is);
	public Object getResult();
}
