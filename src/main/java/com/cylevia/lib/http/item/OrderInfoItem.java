package com.cylevia.lib.http.item;

/**
 * An order option of the login reply (<qqinfo>/<orderinfo>/<memberinfo> <item>): its key and text.
 */
public class OrderInfoItem {
	public String type;

	public String orderinfo;
}
