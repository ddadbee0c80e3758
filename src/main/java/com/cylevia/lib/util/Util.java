package com.cylevia.lib.util;

import java.security.MessageDigest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.cylevia.lib.business.MusicBusinessDefine_Net;

/* Helpers that the screens share. */
public class Util {
	private static final MyLogger logger = MyLogger.getLogger("Util");

	private static final String USER_LEAD_PREF = "userleadpref";

	private static final String USER_LEAD_KEY = "needuserlead";

	// the signature of a request: MD5 of its parts and the shared key, in hex
	public static String getRandKey(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			text.append(part);
		}
		text.append(MusicBusinessDefine_Net.DES_ENCRYPTION_KEY);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			logger.e("getRandKey() failed: " + e);
			return null;
		}
	}

	// China Mobile's number ranges
	public static boolean isChinaMobileMobileNumber(String num) {
		return num != null && num.matches("^1(3[4-9]|47|5[0-27-9]|78|8[2-478]|98)\\d{8}$");
	}

	public static boolean checkExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// the guide is shown on the first run only
	public static boolean isNeedForUserLead(Context context) {
		SharedPreferences pref = context.getSharedPreferences(USER_LEAD_PREF, Context.MODE_PRIVATE);
		return pref.getBoolean(USER_LEAD_KEY, true);
	}

	public static void setNoNeedUserLead(Context context) {
		context.getSharedPreferences(USER_LEAD_PREF, Context.MODE_PRIVATE).edit()
				.putBoolean(USER_LEAD_KEY, false).commit();
	}
}
