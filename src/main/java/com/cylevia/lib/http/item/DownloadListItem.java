package com.cylevia.lib.http.item;

/**
 * One song of the batch download reply (<item>).
 */
public class DownloadListItem {
	public String link;

	public String filename;

	public String singer;

	public String size;

	public String contentid;

	public String groupcode;
}
