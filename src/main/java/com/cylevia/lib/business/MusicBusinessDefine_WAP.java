package com.cylevia.lib.business;

/**
 * The server's address and the gateway proxy on the WAP network.
 */
public class MusicBusinessDefine_WAP {
	public static String CMWAP_HOST_IP = System.getProperty("mobilemusic.host",
			"http://localhost:8180/");

	// the WAP gateway; on this machine the stand-in answers as the proxy too
	public static String CMCC_WAP_PROXY_HOST = System.getProperty(
			"mobilemusic.proxy.host", "localhost");

	public static int CMCC_WAP_PROXY_PORT = Integer.getInteger(
			"mobilemusic.proxy.port", 8180);
}
