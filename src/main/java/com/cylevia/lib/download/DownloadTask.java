package com.cylevia.lib.download;

import java.net.HttpURLConnection;

/**
 * One run of a download item; getErrCode says why it did not start or failed: -2 no space, -3 network error, -5 already downloaded, -6 already in the list (its listed item is run).
 */
public class DownloadTask {
	private DownloadItem mItem;

	private int mErrCode = 0;

	// cancelled to give way: the item waits (2) instead of pausing (3)
	private boolean mWaitOrNot = false;

	private boolean mIsUpdate = false;

	// cancelled, or finished by the worker: whichever comes first holds
	private boolean mCancelled = false;

	private boolean mDone = false;

	private HttpURLConnection mConnection = null;

	public DownloadTask(DownloadItem item) {
		mItem = item;
	}

	public int getErrCode() {
		return mErrCode;
	}

	void setErrCode(int errCode) {
		mErrCode = errCode;
	}

	public void setWaitOrNot(boolean waitOrNot) {
		mWaitOrNot = waitOrNot;
	}

	boolean isWaitOrNot() {
		return mWaitOrNot;
	}

	DownloadItem getItem() {
		return mItem;
	}

	void setItem(DownloadItem item) {
		mItem = item;
	}

	boolean isUpdate() {
		return mIsUpdate;
	}

	void setIsUpdate(boolean isUpdate) {
		mIsUpdate = isUpdate;
	}

	// false when the worker finished first
	synchronized boolean cancel() {
		if (mDone) {
			return false;
		}
		mCancelled = true;
		if (mConnection != null) {
			mConnection.disconnect();
		}
		return true;
	}

	synchronized boolean isCancelled() {
		return mCancelled;
	}

	// false when cancelled first
	synchronized boolean finish() {
		if (mCancelled) {
			return false;
		}
		mDone = true;
		return true;
	}

	synchronized void setConnection(HttpURLConnection conn) {
		mConnection = conn;
	}
}
