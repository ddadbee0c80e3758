package com.dravavex.lib.weibo;

import android.content.Context;

import com.cylevia.lib.util.MyLogger;

/**
 * Reads the stored Weibo token.
 */
public class InfoHelper {
	private static final MyLogger logger = MyLogger.getLogger("InfoHelper");

	// the stored token, or null when the app is not bound to a Weibo account
	public static AccessInfo getAccessInfo(Context context) {
		logger.v("getAccessInfo() ---> Enter");
		AccessInfoHelper helper = new AccessInfoHelper(context);
		helper.open();
		AccessInfo info = helper.getAccessInfo();
		helper.close();
		logger.v("getAccessInfo() ---> Exit");
		return info;
	}
}
