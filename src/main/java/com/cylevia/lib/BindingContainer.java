package com.cylevia.lib;

import java.util.HashMap;

import com.cylevia.lib.download.DownloadTask;

/**
 * Keeps the raw XML replies of the pages shown, by their URL, and the running download task by its URL.
 */
public class BindingContainer {
	private static BindingContainer sInstance = null;

	private HashMap<String, String> mXMLContents = new HashMap<String, String>();

	private HashMap<String, DownloadTask> mDownloadTasks = new HashMap<String, DownloadTask>();

	public static synchronized BindingContainer getInstance() {
		if (sInstance == null) {
			sInstance = new BindingContainer();
		}
		return sInstance;
	}

	public synchronized void addXMLContent(String url, String xml) {
		mXMLContents.put(url, xml);
	}

	// empty when no song or tone is downloading
	public synchronized boolean isDownloadTaskListEmpty() {
		return mDownloadTasks.isEmpty();
	}

	public synchronized DownloadTask getDownloadTask(String url) {
		return mDownloadTasks.get(url);
	}

	public synchronized void addDownloadTask(String url, DownloadTask task) {
		mDownloadTasks.put(url, task);
	}

	public synchronized void removeDownloadTask(String url) {
		mDownloadTasks.remove(url);
	}
}
