package com.cylevia.lib;

import java.util.HashMap;

/* Keeps the raw XML replies of the pages shown, by their URL. */
public class BindingContainer {
	private static BindingContainer sInstance = null;

	private HashMap<String, String> mXMLContents = new HashMap<String, String>();

	public static synchronized BindingContainer getInstance() {
		if (sInstance == null) {
			sInstance = new BindingContainer();
		}
		return sInstance;
	}

	public synchronized void addXMLContent(String url, String xml) {
		mXMLContents.put(url, xml);
	}
}
