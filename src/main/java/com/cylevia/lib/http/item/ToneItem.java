package com.cylevia.lib.http.item;

/**
 * A colour-ring tone of the account (<tone>); isdefault "1" or "0".
 */
public class ToneItem {
	public String toneid;

	public String title;

	public String des;

	public String isdefault;
}
