package com.dravavex.lib.weibo;

/**
 * A Weibo access token and its secret, as the token store keeps them.
 */
public class AccessInfo {
	private String mAccessToken;

	private String mAccessSecret;

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getAccessSecret() {
		return mAccessSecret;
	}

	public void setAccessSecret(String accessSecret) {
		mAccessSecret = accessSecret;
	}
}
