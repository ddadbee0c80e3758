package com.cylevia.lib.net;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.util.MyLogger;

/**
 * The network state as the connectivity service reports it, and the password encryption.
 */
public class NetUtil {
	private static final MyLogger logger = MyLogger.getLogger("NetUtil");

	public static final int NET_STATE_WLAN = 1;

	public static final int NET_STATE_CMWAP = 2;

	public static final int NET_STATE_CMNET = 3;

	// WLAN was in use and now a mobile network is
	public static final int NET_STATE_WLAN_TO_MOBILE = 6;

	public static final int NET_STATE_NONE = 8;

	// the state last read, kept by the screens
	public static int netState = 0;

	public static int getNetWorkState(Context context) {
		logger.v("getNetWorkState() ---> Enter");
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		int state;
		if (info == null || !info.isConnected()) {
			state = NET_STATE_NONE;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			state = NET_STATE_WLAN;
		} else if (netState == NET_STATE_WLAN) {
			state = NET_STATE_WLAN_TO_MOBILE;
		} else if ("cmwap".equalsIgnoreCase(info.getExtraInfo())) {
			state = NET_STATE_CMWAP;
		} else {
			state = NET_STATE_CMNET;
		}
		logger.v("getNetWorkState() ---> Exit " + state);
		return state;
	}

	public static boolean isConnection() {
		ConnectivityManager cm = (ConnectivityManager) MobileMusicApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetStateWap() {
		return netState == NET_STATE_CMWAP;
	}

	public static boolean isNetStateWLAN() {
		return netState == NET_STATE_WLAN;
	}

	// the network a download was started on: WLAN, WAP or NET
	public static int getDownLoadNetType() {
		if (isNetStateWLAN()) {
			return NET_STATE_WLAN;
		}
		return isNetStateWap() ? NET_STATE_CMWAP : NET_STATE_CMNET;
	}

	// DES (ECB, PKCS5) of the text under the key, Base64
	public static String encryptDES(String text, String key) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			logger.e("encryptDES() failed: " + e);
			return null;
		}
	}
}
