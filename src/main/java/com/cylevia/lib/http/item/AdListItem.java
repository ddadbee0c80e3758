package com.cylevia.lib.http.item;

/**
 * A banner of the init reply (<list category="1"><item>).
 */
public class AdListItem {
	public String img;

	public String groupcode;

	public String content_type;

	public String url;

	public String title;
}
