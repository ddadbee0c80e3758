package com.cylevia.lib.download;

import java.util.ArrayList;

/**
 * The download queue as the screens see it; Controller.getDLController() hands it out.
 */
public interface DLController {
	// reads the download list from the database again
	void initDownloadListFromDB();

	// false when the task is not started, the reason in its error code
	boolean submitMediaDlTask(DownloadTask task);

	boolean submitUpdateDlTask(DownloadTask task);

	// stops the task: paused (3), or waiting (2) when the task was set to wait
	void cancelSingleTask(DownloadTask task);

	// every paused item waits, the first starts
	void startAllTask();

	// every waiting and running item is paused
	void cancelAllTask();

	// the finished file is already on the card
	boolean isTheFileExist(DownloadItem item);

	// the item of the list for the same file, or null
	DownloadItem isTheFileInDownloadList(DownloadItem item);

	void addDownloadItem(DownloadItem item);

	void updateDownloadItem(DownloadItem item);

	void removeDownloadItem(DownloadItem item);

	// deletes the part file of an unfinished item
	void removeCacheSong(DownloadItem item);

	// deletes the file of a finished item
	void removeCompletedFile(DownloadItem item);

	DownloadItem getFirstDownloadItemByStatus(int status);

	// running, waiting and paused items
	ArrayList<DownloadItem> getAllNoneCompleteItems();

	ArrayList<DownloadItem> getDownloadItemByStatus(int status);

	// finished items of a pid (-100 ring tones)
	ArrayList<DownloadItem> getDownloadItemByType(int type);

	void cancelDownloadRemainNotification();
}
