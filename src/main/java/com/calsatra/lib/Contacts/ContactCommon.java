/*
 * Shared contact helpers: two integer constants and a static decoder that turns a photo stream
 * into a Bitmap, logging the failure and printing the stack trace of any exception it catches.
 */
package com.calsatra.lib.Contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ContactCommon {
	public static final int	m_get_contact = 0x2711;
	public static final int	m_get_contact_ext = 0x2712;	
	
	/**
	 * Returns null when decoding fails or throws; the stream is closed either way.
	 */
	public static Bitmap decodeBitmapStream(InputStream is) {
		Bitmap tmpBmp = null;
		try {
			// Null options means default decode settings.
			tmpBmp = BitmapFactory.decodeStream(is, null, null);
		} catch (Exception e) {
			Log.e("Contacts adapter", "Decoding image failed");
			e.printStackTrace();
		} finally {
			try { is.close(); } catch (IOException e) { }
		}
		return tmpBmp;
	}	
}
