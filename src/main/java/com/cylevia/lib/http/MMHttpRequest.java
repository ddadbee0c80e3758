package com.cylevia.lib.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the music server: type, URL, URL params, headers and an optional body.
 */
public class MMHttpRequest {
	private int mReqType;

	private String mURL;

	// name/value pairs, in the order they were added
	private List<String[]> mUrlParams = new ArrayList<String[]>();

	private List<String[]> mHeaders = new ArrayList<String[]>();

	// null means a GET, a body makes it a POST
	private String mReqBody = null;

	MMHttpRequest(int reqType, String url) {
		mReqType = reqType;
		mURL = url;
	}

	public int getReqType() {
		return mReqType;
	}

	public void setURL(String url) {
		mURL = url;
	}

	public void addUrlParams(String name, String value) {
		mUrlParams.add(new String[] { name, value });
	}

	public void addHeader(String name, String value) {
		mHeaders.add(new String[] { name, value });
	}

	public void setReqBodyString(String body) {
		mReqBody = body;
	}

	// the URL and its params, URL-encoded as UTF-8 and joined by "&"
	public String getUrlWithParams() {
		if (mURL == null || mUrlParams.isEmpty()) {
			return mURL;
		}
		StringBuilder sb = new StringBuilder(mURL);
		// a URL taken from a reply may hold a query already
		char sep = mURL.indexOf('?') < 0 ? '?' : '&';
		for (String[] param : mUrlParams) {
			sb.append(sep).append(encode(param[0])).append('=').append(encode(param[1]));
			sep = '&';
		}
		return sb.toString();
	}

	List<String[]> getHeaders() {
		return mHeaders;
	}

	String getReqBodyString() {
		return mReqBody;
	}

	private static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
