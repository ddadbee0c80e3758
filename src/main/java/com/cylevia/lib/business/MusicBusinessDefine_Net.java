package com.cylevia.lib.business;

/**
 * The server's address and shared key on the ordinary network.
 */
public class MusicBusinessDefine_Net {
	// scheme, host, port and "/"; the stand-in on this machine by default
	public static String NET_HOST_IP = System.getProperty("mobilemusic.host",
			"http://localhost:8180/");

	// the key that passwords are DES-encrypted with; the server shares it
	public static final String DES_ENCRYPTION_KEY = "mm2dravx";

	// a mobile number: 11 digits starting with 1
	public static boolean checkPhoneNum(String num) {
		return num != null && num.matches("^1\\d{10}$");
	}
}
