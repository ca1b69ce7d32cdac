/*
 * Casts the API result to a Bitmap and passes it to the subclass's onImage. A result of any other
 * type throws ClassCastException here.
 */
package com.calsatra.lib.API.commands;

import android.graphics.Bitmap;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;

public abstract class ImageHandler extends ApiPostCommand implements ApiUIdelegate{

	protected static final String TAG = "ImageHandler";
	
	@Override
	public void onSuccess(int apiID, Object data) {
		onImage((Bitmap) data); 
	}

	protected abstract void onImage (Bitmap image);
}
