package com.cylevia.lib.http.item;

/**
 * A cache group's publish time in the start-up reply (<item>).
 */
public class UpdateCacheDataItem {
	public String groupcode;

	public String publish_time;
}
