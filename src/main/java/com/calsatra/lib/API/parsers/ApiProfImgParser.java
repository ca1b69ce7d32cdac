/*
 * Decodes the raw response stream straight into a Bitmap instead of parsing XML, and returns it
 * through getResult.
 */
package com.calsatra.lib.API.parsers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ApiProfImgParser extends ApiXMLparser implements ApiS2Odelegate {
	
	Bitmap _result;

	@Override
	public void processStream(InputStream is) {
		// BitmapFactory returns null when the bytes cannot be decoded, so the result may be null.
		_result = BitmapFactory.decodeStream(is, null, null);
	}

	@Override
	public Object getResult() {
		return _result;
	}

}
