package com.cylevia.lib.business;

/**
 * The category types of the server's columns.
 */
public class CMCCMusicBusiness {
	// a list of songs
	public static final String CATEGORY_TYPE_0 = "0";

	// a list of columns
	public static final String CATEGORY_TYPE_1 = "1";

	// a radio
	public static final String CATEGORY_TYPE_2 = "2";
}
