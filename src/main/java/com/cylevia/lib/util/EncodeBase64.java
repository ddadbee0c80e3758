package com.cylevia.lib.util;

import java.io.UnsupportedEncodingException;

import android.util.Base64;

/**
 * Base64 of a text's UTF-8 bytes (the search keyword is sent so).
 */
public class EncodeBase64 {
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
