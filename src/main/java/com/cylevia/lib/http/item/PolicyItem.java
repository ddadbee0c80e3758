package com.cylevia.lib.http.item;

/**
 * A download price policy (<policy>).
 */
public class PolicyItem {
	public String pid;

	public String pdes;
}
