package com.cylevia.lib.http.item;

/**
 * A tab of the online home, from the init reply (<list category="0"><item>).
 */
public class TabItem {
	public String category_type;

	public String url;

	public String title;
}
