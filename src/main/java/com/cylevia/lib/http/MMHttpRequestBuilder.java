package com.cylevia.lib.http;

import java.util.HashMap;

import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.util.MyLogger;

/**
 * Makes a request of a type with its default URL: host + "rdp2/v5.5/<name>.do".
 */
public class MMHttpRequestBuilder {
	private static final MyLogger logger = MyLogger.getLogger("MMHttpRequestBuilder");

	private static final String PATH_PREFIX = "rdp2/v5.5/";

	// request type -> name in the path
	private static final HashMap<Integer, String> sNames = new HashMap<Integer, String>();

	static {
		// WAP type (0 = none), NET type, name
		add(0, 5000, "authcode");
		add(0, 5001, "register");
		add(0, 5002, "resetpassword");
		add(0, 5003, "login");
		add(1000, 5004, "init");
		add(1002, 5005, "song");
		add(1003, 5006, "columns");
		add(1005, 5008, "songs");
		add(1006, 5009, "contents");
		add(1007, 5010, "content");
		add(1008, 5011, "startup");
		add(1010, 5014, "search");
		add(1013, 5017, "batchdownload");
		add(1031, 5012, "sharelink");
		add(1032, 5035, "colorring");
		add(1033, 5036, "setcolorring");
		add(1034, 5037, "ringtone");
		add(1036, 5039, "orderonlinemusic");
		add(1037, 5040, "cancelonlinemusic");
		add(1038, 5041, "cancelwholesong");
		add(1039, 5042, "orderwholesong");
		add(1040, 5043, "text");
		add(1041, 5044, "member");
		add(1042, 5045, "setdefaulttone");
		add(1043, 5046, "deletetone");
		add(1044, 5047, "tonelist");
		add(1046, 5049, "songdownload");
		add(1047, 5050, "ordercolorring");
	}

	private static void add(int wapType, int netType, String name) {
		if (wapType != 0) {
			sNames.put(wapType, name);
		}
		sNames.put(netType, name);
	}

	// WAP types are 1xxx, NET types 5xxx
	static boolean isWapType(int reqType) {
		return reqType >= 1000 && reqType < 2000;
	}

	public static MMHttpRequest buildRequest(int reqType) {
		logger.v("buildRequest() ---> Enter " + reqType);
		String name = sNames.get(reqType);
		String url = null;
		// a type without a default path gets its URL from the caller (setURL)
		if (name != null) {
			String host = isWapType(reqType) ? MusicBusinessDefine_WAP.CMWAP_HOST_IP
					: MusicBusinessDefine_Net.NET_HOST_IP;
			url = host + PATH_PREFIX + name + ".do";
		}
		logger.v("buildRequest() ---> Exit " + url);
		return new MMHttpRequest(reqType, url);
	}
}
