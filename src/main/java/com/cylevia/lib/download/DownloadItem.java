package com.cylevia.lib.download;

import android.content.ContentValues;
import android.os.Environment;

/**
 * One download: a song, a ring tone or the update package, with its file, sizes and status (1 running, 2 waiting, 3 paused, 4 complete).
 */
public class DownloadItem {
	// the record's id, -1 until it is stored
	private long mItemId;

	private int mStatus;

	private String mUrl;

	private long mTimeAdded;

	// when the download last started
	private long mTimeStartDL;

	private String mFileName;

	// the name of the file on the card
	private String mRealFileName;

	// the name shown
	private String mFileNameOnly;

	// -1000 while not known
	private long mFileSize;

	private long mDownloadSize;

	// the size already there when the download last started
	private long mSizeFromStart;

	private String mProxyHost;

	private int mProxyPort;

	// the price policy; -100 ring tones, -300 the update package
	private int mPid;

	private String mContentId;

	private String mGroupCode;

	private String mArtist;

	// the network the download was started on (NetUtil.getDownLoadNetType)
	private int mNetworkType;

	private boolean mIsBatchItem = false;

	// where the file goes; the update package goes elsewhere
	private String mDir = null;

	public DownloadItem(long itemId, int status, String url, long timeAdded,
			long timeStartDL, String fileName, String realFileName,
			String fileNameOnly, long fileSize, long downloadSize,
			long sizeFromStart, String proxyHost, int proxyPort, int pid,
			String contentId, String groupCode, String artist, int networkType) {
		mItemId = itemId;
		mStatus = status;
		mUrl = url;
		mTimeAdded = timeAdded;
		mTimeStartDL = timeStartDL;
		mFileName = fileName;
		mRealFileName = realFileName;
		mFileNameOnly = fileNameOnly;
		mFileSize = fileSize;
		mDownloadSize = downloadSize;
		mSizeFromStart = sizeFromStart;
		mProxyHost = proxyHost;
		mProxyPort = proxyPort;
		mPid = pid;
		mContentId = contentId;
		mGroupCode = groupCode;
		mArtist = artist;
		mNetworkType = networkType;
	}

	// a stored record (the columns of values(), and _id)
	DownloadItem(ContentValues v) {
		this(v.getAsLong("_id"), v.getAsInteger("status"), v.getAsString("url"), v.getAsLong("time_added"),
				v.getAsLong("time_start"), v.getAsString("file_name"), v.getAsString("real_file_name"),
				v.getAsString("show_name"), v.getAsLong("file_size"), v.getAsLong("download_size"),
				v.getAsLong("size_from_start"), v.getAsString("proxy_host"), v.getAsInteger("proxy_port"),
				v.getAsInteger("pid"), v.getAsString("content_id"), v.getAsString("group_code"),
				v.getAsString("artist"), v.getAsInteger("net_type"));
		mIsBatchItem = v.getAsInteger("is_batch") != 0;
	}

	// the record as stored
	ContentValues values() {
		ContentValues v = new ContentValues();
		v.put("status", mStatus);
		v.put("url", mUrl);
		v.put("time_added", mTimeAdded);
		v.put("time_start", mTimeStartDL);
		v.put("file_name", mFileName);
		v.put("real_file_name", mRealFileName);
		v.put("show_name", mFileNameOnly);
		v.put("file_size", mFileSize);
		v.put("download_size", mDownloadSize);
		v.put("size_from_start", mSizeFromStart);
		v.put("proxy_host", mProxyHost);
		v.put("proxy_port", mProxyPort);
		v.put("pid", mPid);
		v.put("content_id", mContentId);
		v.put("group_code", mGroupCode);
		v.put("artist", mArtist);
		v.put("net_type", mNetworkType);
		v.put("is_batch", mIsBatchItem ? 1 : 0);
		return v;
	}

	public long getItemId() {
		return mItemId;
	}

	void setItemId(long id) {
		mItemId = id;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getUrl() {
		return mUrl;
	}

	public long getTimeStartDL() {
		return mTimeStartDL;
	}

	public void setTimeStartDL(long time) {
		mTimeStartDL = time;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getShowName() {
		return mFileNameOnly;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long size) {
		mFileSize = size;
	}

	public long getDownloadSize() {
		return mDownloadSize;
	}

	public void setDownloadSize(long size) {
		mDownloadSize = size;
	}

	public long getSizeFromStart() {
		return mSizeFromStart;
	}

	public void setSizeFromStart(long size) {
		mSizeFromStart = size;
	}

	String getProxyHost() {
		return mProxyHost;
	}

	int getProxyPort() {
		return mProxyPort;
	}

	int getPid() {
		return mPid;
	}

	public String getContentId() {
		return mContentId;
	}

	public String getGroupCode() {
		return mGroupCode;
	}

	public String getArtist() {
		return mArtist;
	}

	public int getNetworkType() {
		return mNetworkType;
	}

	public void setIsBatchItem(boolean isBatchItem) {
		mIsBatchItem = isBatchItem;
	}

	void setDir(String dir) {
		mDir = dir;
	}

	// songs and tones go to mobilemusic/download on the card
	public String getFilePath() {
		String dir = mDir != null ? mDir : Environment.getExternalStorageDirectory().getPath()
				+ "/mobilemusic/download/";
		return dir + mRealFileName;
	}
}
