/*
 * Runs the download queue for songs, tones and the update package. A media task passes the file,
 * space and list checks in submitMediaDlTask, then either waits (status 2) or goes to start(),
 * which registers it in BindingContainer under its URL; while that map is not empty no other media
 * task starts. A priced item first goes through getRights and handleMMHttpEvent; the download
 * itself runs on a daemon worker in downloadFile, which appends to the ".part" file under a
 * per-path lock. DownloadTask.cancel() and finish() decide whether a cancel or the worker's
 * outcome counts, and the outcome is posted to the main thread, where onTaskComplete or
 * onTaskFailed updates the item and calls startNext. mItems, the BindingContainer map, mUpdateTask
 * and the rights pair are the shared state.
 */
package com.cylevia.lib.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.cylevia.lib.BindingContainer;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.UIGlobalSettingParameter;

/**
 * The download queue: items kept in the database, one song or tone downloading at a time while the others wait, the update package on its own; a priced song only with its rights from the server; HTTP with Range to go on from the ".part" file; events through the Dispatcher.
 */
public class DLControllerImpl implements DLController, MMHttpEventListener {
	private static final MyLogger logger = MyLogger.getLogger("DLControllerImpl");

	// media events
	private static final int EVENT_LIST_CHANGED = 2002;
	/**
	 * Task events carry the DownloadTask as msg.obj, except 2010, which carries the rights
	 * request's MMHttpTask.
	 */
	private static final int EVENT_TASK_START = 2003;
	private static final int EVENT_TASK_CANCELED = 2004;
	private static final int EVENT_TASK_FAILED = 2006;
	private static final int EVENT_TASK_COMPLETE = 2007;
	private static final int EVENT_RIGHTS_OK = 2009;
	private static final int EVENT_RIGHTS_FAIL = 2010;

	// update package events
	private static final int EVENT_UPDATE_SIZE = 2015;
	private static final int EVENT_UPDATE_PROGRESS = 2017;
	private static final int EVENT_UPDATE_FAILED = 2018;
	private static final int EVENT_UPDATE_DONE = 2019;
	private static final int EVENT_UPDATE_CANCELED = 2020;

	/**
	 * Written into DownloadTask's error code; values as listed in DownloadTask.
	 */
	private static final int ERR_NO_SPACE = -2;
	private static final int ERR_NETWORK = -3;
	private static final int ERR_FILE_EXIST = -5;
	private static final int ERR_IN_LIST = -6;

	// the player's notification is 1
	private static final int NOTIFICATION_DOWNLOAD = 2;
	private static final int NOTIFICATION_REMAIN = 3;

	/**
	 * Used as both the connect and the read timeout of downloadFile, in milliseconds.
	 */
	private static final int TIMEOUT = 20000;

	// least time between two progress events, ms
	private static final int PROGRESS_INTERVAL = 200;

	/**
	 * Replaced whenever getInstance is given another application object.
	 */
	private static DLControllerImpl sInstance = null;

	// one worker a file at a time
	private static final HashMap<String, Object> sFileLocks = new HashMap<String, Object>();

	private MobileMusicApplication mApp;

	/**
	 * Main-thread handler: startNext after a cancel and the worker's outcome are posted here.
	 */
	private Handler mHandler;

	// songs and tones, in the order they were added
	private ArrayList<DownloadItem> mItems = new ArrayList<DownloadItem>();

	/**
	 * The update download is kept apart from mItems and from BindingContainer, so it never blocks
	 * or is blocked by a song.
	 */
	private DownloadTask mUpdateTask = null;

	// the rights request of the priced item that is starting, and its task
	private MMHttpTask mRightsRequest = null;

	private DownloadTask mRightsTask = null;

	/**
	 * Needs the application's Controller to be ready, since listeners, the database and the HTTP
	 * controller are all reached through it.
	 */
	private DLControllerImpl(MobileMusicApplication app) {
		logger.v("DLControllerImpl() ---> Enter");
		mApp = app;
		mHandler = new Handler(Looper.getMainLooper());
		// the answers to rights requests
		for (int event : new int[] { 3003, 3004, 3006, 3007 }) {
			mApp.getController().addHttpEventListener(event, this);
		}
		initDownloadListFromDB();
		// nothing runs yet: what ran or waited when the app last stopped is paused
		for (DownloadItem item : mItems) {
			if (item.getStatus() == 1 || item.getStatus() == 2) {
				item.setStatus(3);
				save(item);
			}
		}
		if (UIGlobalSettingParameter.usermore_download_auto_recovery) {
			startAllTask();
		}
		logger.v("DLControllerImpl() ---> Exit");
	}

	// a new application (each test's) gets its own
	public static synchronized DLControllerImpl getInstance(MobileMusicApplication app) {
		// Compared by identity; the same application always gets the same instance back.
		if (sInstance == null || sInstance.mApp != app) {
			sInstance = new DLControllerImpl(app);
		}
		return sInstance;
	}

	public synchronized void initDownloadListFromDB() {
		logger.v("initDownloadListFromDB() ---> Enter");
		ArrayList<DownloadItem> items = load();
		// a running item stays the object its task updates
		for (int i = 0; i < items.size(); i++) {
			DownloadTask task = BindingContainer.getInstance().getDownloadTask(items.get(i).getUrl());
			// The BindingContainer map is keyed by URL, so the record ids must match too: a new
			// record for a URL that is running under another id keeps its own loaded object.
			if (task != null && task.getItem().getItemId() == items.get(i).getItemId()) {
				items.set(i, task.getItem());
			}
		}
		mItems = items;
		logger.v("initDownloadListFromDB() ---> Exit " + mItems.size());
	}

	/**
	 * The checks run in this order, so a file on the card wins over a full card, and both win over
	 * the list check.
	 */
	public boolean submitMediaDlTask(DownloadTask task) {
		logger.v("submitMediaDlTask() ---> Enter");
		DownloadItem item = task.getItem();
		if (isTheFileExist(item)) {
			task.setErrCode(ERR_FILE_EXIST);
			return false;
		}
		if (!hasSpaceFor(item)) {
			task.setErrCode(ERR_NO_SPACE);
			return false;
		}
		DownloadItem old = isTheFileInDownloadList(item);
		if (old != null) {
			// The listed item replaces the task's own; if nothing runs it, it is queued or started
			// below like a new one, and true is still returned with error -6.
			task.setItem(old);
			task.setErrCode(ERR_IN_LIST);
			if (BindingContainer.getInstance().getDownloadTask(old.getUrl()) != null) {
				// it is downloading already
				return true;
			}
		}
		// Only song and tone tasks are in this map; a running update does not make a new song
		// wait.
		if (!BindingContainer.getInstance().isDownloadTaskListEmpty()) {
			// one at a time: it waits its turn
			task.getItem().setStatus(2);
			// save does nothing for an item without a record id, so the caller must also add it
			// for the wait to be stored.
			save(task.getItem());
			listChanged();
		} else {
			start(task);
		}
		logger.v("submitMediaDlTask() ---> Exit");
		return true;
	}

	/**
	 * Update items are not saved to the database and get no notification; the screens follow them
	 * only through events 2015-2020.
	 */
	public boolean submitUpdateDlTask(DownloadTask task) {
		logger.v("submitUpdateDlTask() ---> Enter");
		DownloadItem item = task.getItem();
		task.setIsUpdate(true);
		item.setDir(GlobalSettingParameter.LOCAL_PARAM_UPDATE_STORE_SD_DIR);
		if (isTheFileExist(item)) {
			task.setErrCode(ERR_FILE_EXIST);
			return false;
		}
		if (!hasSpaceFor(item)) {
			task.setErrCode(ERR_NO_SPACE);
			return false;
		}
		// the screen submits again when it comes back: the new task goes on from the same part file
		if (mUpdateTask != null) {
			// The old worker is disconnected, and the new worker waits on the same file lock until
			// the old one has closed the part file.
			mUpdateTask.cancel();
		}
		mUpdateTask = task;
		item.setStatus(1);
		// Set on the item only; nothing here stores it.
		item.setTimeStartDL(System.currentTimeMillis());
		runOnWorker(task);
		logger.v("submitUpdateDlTask() ---> Exit");
		return true;
	}

	public void cancelSingleTask(DownloadTask task) {
		logger.v("cancelSingleTask() ---> Enter");
		// A false cancel() means the worker finished first, so its outcome, already posted, is
		// left to stand.
		if (task == null || !task.cancel()) {
			return;
		}
		DownloadItem item = task.getItem();
		if (task.isUpdate()) {
			if (mUpdateTask == task) {
				mUpdateTask = null;
			}
			item.setStatus(3);
			send(EVENT_UPDATE_CANCELED, task);
			return;
		}
		item.setStatus(task.isWaitOrNot() ? 2 : 3);
		save(item);
		BindingContainer.getInstance().removeDownloadTask(item.getUrl());
		cancelDownloadNotification();
		send(EVENT_TASK_CANCELED, task);
		listChanged();
		// the next waiting item starts unless a submit takes the turn first
		mHandler.post(new Runnable() {
			public void run() {
				startNext();
			}
		});
		logger.v("cancelSingleTask() ---> Exit");
	}

	public void startAllTask() {
		logger.v("startAllTask() ---> Enter");
		for (DownloadItem item : mItems) {
			// startNext below does nothing if a song is still running; the waiting items then
			// start one by one as each finishes.
			if (item.getStatus() == 3) {
				item.setStatus(2);
				save(item);
			}
		}
		listChanged();
		startNext();
		logger.v("startAllTask() ---> Exit");
	}

	public void cancelAllTask() {
		logger.v("cancelAllTask() ---> Enter");
		for (DownloadItem item : new ArrayList<DownloadItem>(mItems)) {
			if (item.getStatus() == 2) {
				item.setStatus(3);
				save(item);
			} else if (item.getStatus() == 1) {
				// A running item with no registered task gives null, which cancelSingleTask
				// ignores.
				cancelSingleTask(BindingContainer.getInstance().getDownloadTask(item.getUrl()));
			}
		}
		listChanged();
		logger.v("cancelAllTask() ---> Exit");
	}

	public boolean isTheFileExist(DownloadItem item) {
		return new File(item.getFilePath()).exists();
	}

	public synchronized DownloadItem isTheFileInDownloadList(DownloadItem item) {
		for (DownloadItem listed : mItems) {
			// Same object, or same path (directory plus the file name on the card).
			if (listed == item || listed.getFilePath().equals(item.getFilePath())) {
				return listed;
			}
		}
		return null;
	}

	public synchronized void addDownloadItem(DownloadItem item) {
		logger.v("addDownloadItem() ---> Enter");
		// Whether an item counts as already listed depends on DownloadItem's equals, which falls
		// back to identity unless overridden.
		if (mItems.contains(item)) {
			save(item);
		} else {
			// insert sets the record id first, so later saves reach this row.
			insert(item);
			mItems.add(item);
		}
		listChanged();
		logger.v("addDownloadItem() ---> Exit");
	}

	public void updateDownloadItem(DownloadItem item) {
		logger.v("updateDownloadItem() ---> Enter");
		save(item);
		listChanged();
		logger.v("updateDownloadItem() ---> Exit");
	}

	public synchronized void removeDownloadItem(DownloadItem item) {
		logger.v("removeDownloadItem() ---> Enter");
		for (int i = mItems.size() - 1; i >= 0; i--) {
			DownloadItem listed = mItems.get(i);
			// Items still at -1 match only by identity, so two unstored items never remove each
			// other.
			if (listed == item || (item.getItemId() != -1 && listed.getItemId() == item.getItemId())) {
				mItems.remove(i);
			}
		}
		delete(item);
		listChanged();
		logger.v("removeDownloadItem() ---> Exit");
	}

	public void removeCacheSong(DownloadItem item) {
		// Only the file is deleted; a worker still writing it is not stopped here.
		new File(item.getFilePath() + ".part").delete();
	}

	public void removeCompletedFile(DownloadItem item) {
		new File(item.getFilePath()).delete();
	}

	public synchronized DownloadItem getFirstDownloadItemByStatus(int status) {
		for (DownloadItem item : mItems) {
			if (item.getStatus() == status) {
				return item;
			}
		}
		return null;
	}

	public synchronized ArrayList<DownloadItem> getAllNoneCompleteItems() {
		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
		for (DownloadItem item : mItems) {
			// Counts running, waiting and paused items alike; anything not complete (4) is
			// included.
			if (item.getStatus() != 4) {
				list.add(item);
			}
		}
		return list;
	}

	public synchronized ArrayList<DownloadItem> getDownloadItemByStatus(int status) {
		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
		for (DownloadItem item : mItems) {
			if (item.getStatus() == status) {
				list.add(item);
			}
		}
		return list;
	}

	public synchronized ArrayList<DownloadItem> getDownloadItemByType(int type) {
		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
		for (DownloadItem item : mItems) {
			if (item.getStatus() == 4 && item.getPid() == type) {
				list.add(item);
			}
		}
		return list;
	}

	public void cancelDownloadNotification() {
		notificationManager().cancel(NOTIFICATION_DOWNLOAD);
	}

	public void cancelDownloadRemainNotification() {
		notificationManager().cancel(NOTIFICATION_REMAIN);
	}

	/**
	 * Registering the task is what blocks other starts, until onTaskComplete, onTaskFailed or
	 * cancelSingleTask removes it.
	 */
	private void start(DownloadTask task) {
		logger.v("start() ---> Enter");
		DownloadItem item = task.getItem();
		item.setStatus(1);
		item.setTimeStartDL(System.currentTimeMillis());
		save(item);
		BindingContainer.getInstance().addDownloadTask(item.getUrl(), task);
		showDownloadNotification(item);
		send(EVENT_TASK_START, task);
		listChanged();
		// a song under a price policy (not a ring tone's -100) downloads once its rights are got
		if (item.getPid() >= 0) {
			getRights(task);
		} else {
			runOnWorker(task);
		}
		logger.v("start() ---> Exit");
	}

	// the song download request (1046/5049) with the item's pid: the rights to it, signed by the logged-in number
	private void getRights(DownloadTask task) {
		logger.v("getRights() ---> Enter");
		DownloadItem item = task.getItem();
		// The request number depends on whether the phone is on a WAP connection now.
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1046 : 5049);
		req.addUrlParams("contentid", item.getContentId());
		req.addUrlParams("groupcode", item.getGroupCode());
		req.addUrlParams("pid", String.valueOf(item.getPid()));
		String mdn = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
		// The same time string goes into both the randkey and the timestep headers.
		String time = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
		req.addHeader("mdn", mdn);
		req.addHeader("mode", "chinamobile");
		req.addHeader("randkey", Util.getRandKey(mdn, time, item.getContentId()));
		req.addHeader("timestep", time);
		// Only one rights request is followed; the answer to any earlier one no longer matches and
		// is ignored.
		mRightsTask = task;
		mRightsRequest = mApp.getController().getHttpController().sendRequest(req);
		logger.v("getRights() ---> Exit");
	}

	// granted: 2009 and the download goes on; else 2010 with the answer, and the item fails
	public void handleMMHttpEvent(Message msg) {
		// Answers for requests made elsewhere reach this listener too and are dropped by comparing
		// the request object.
		if (mRightsRequest == null || msg.obj != mRightsRequest) {
			return;
		}
		logger.v("handleMMHttpEvent() ---> Enter " + msg.what);
		DownloadTask task = mRightsTask;
		mRightsRequest = null;
		mRightsTask = null;
		// A cancel while waiting for rights has already done the item's bookkeeping in
		// cancelSingleTask.
		if (task.isCancelled()) {
			return;
		}
		byte[] data = ((MMHttpTask) msg.obj).getResponseBody();
		// Success needs event 3003, a body and a code of "000000"; any other event among the
		// registered three, an empty body or another code fails the item.
		if (msg.what == 3003 && data != null && "000000".equals(new XMLParser(data).getValueByTag("code"))) {
			send(EVENT_RIGHTS_OK, task);
			runOnWorker(task);
		} else if (task.finish()) {
			// finish() returns false if a cancel came in first, so a cancelled item is not also
			// reported failed.
			onTaskFailed(task, EVENT_RIGHTS_FAIL, msg.obj);
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	/**
	 * Picks the first waiting item in list order, which is the order items were added.
	 */
	private void startNext() {
		if (!BindingContainer.getInstance().isDownloadTaskListEmpty()) {
			return;
		}
		DownloadItem item = getFirstDownloadItemByStatus(2);
		if (item != null) {
			start(new DownloadTask(item));
		}
	}

	/**
	 * Runs on the main thread, posted from finish.
	 */
	private void onTaskComplete(DownloadTask task) {
		logger.v("onTaskComplete() ---> Enter");
		DownloadItem item = task.getItem();
		item.setStatus(4);
		if (task.isUpdate()) {
			mUpdateTask = null;
			send(EVENT_UPDATE_DONE, task);
			return;
		}
		// An update task returns before this, so it is never stored, added as a song or followed
		// by startNext.
		save(item);
		BindingContainer.getInstance().removeDownloadTask(item.getUrl());
		// the song plays as a local song from now on
		addSong(item);
		cancelDownloadNotification();
		send(EVENT_TASK_COMPLETE, task);
		listChanged();
		startNext();
		logger.v("onTaskComplete() ---> Exit");
	}

	private void onTaskFailed(DownloadTask task, int event, Object obj) {
		logger.v("onTaskFailed() ---> Enter " + task.getErrCode());
		DownloadItem item = task.getItem();
		// A failed item is paused (3), so startAllTask or automatic recovery can retry it from its
		// part file.
		item.setStatus(3);
		if (task.isUpdate()) {
			mUpdateTask = null;
			send(EVENT_UPDATE_FAILED, task);
			return;
		}
		save(item);
		BindingContainer.getInstance().removeDownloadTask(item.getUrl());
		cancelDownloadNotification();
		// For a rights failure obj is the HTTP task with the server's answer; for a download
		// failure it is the task with its error code.
		send(event, obj);
		listChanged();
		startNext();
		logger.v("onTaskFailed() ---> Exit");
	}

	private void listChanged() {
		send(EVENT_LIST_CHANGED, null);
		// For example two waiting items and one paused give a count of 3 in the notification; at 0
		// the notification is removed instead.
		int remain = getAllNoneCompleteItems().size();
		if (remain == 0) {
			cancelDownloadRemainNotification();
			return;
		}
		RemoteViews views = new RemoteViews(mApp.getPackageName(), R.layout.download_remain_notification_layout);
		views.setTextViewText(R.id.download_remain_count, mApp.getString(R.string.download_remain_notification, remain));
		notificationManager().notify(NOTIFICATION_REMAIN, new Notification.Builder(mApp)
				.setSmallIcon(R.drawable.cmcc_list_music_download_remain).setContent(views).build());
	}

	private void showDownloadNotification(DownloadItem item) {
		RemoteViews views = new RemoteViews(mApp.getPackageName(), R.layout.download_notification_layout);
		views.setTextViewText(R.id.download_notificiotn_songname, item.getShowName());
		// Ongoing, so the user cannot swipe it away; it is cancelled on completion, failure or
		// cancel.
		notificationManager().notify(NOTIFICATION_DOWNLOAD, new Notification.Builder(mApp)
				.setSmallIcon(R.drawable.cmcc_list_music_download).setTicker(item.getShowName())
				.setContent(views).setOngoing(true).build());
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void send(int event, Object obj) {
		logger.v("send() " + event);
		Dispatcher d = mApp.getEventDispatcher();
		d.sendMessage(d.obtainMessage(event, obj));
	}

	// room on the card for what is still to come, when the size is known
	private static boolean hasSpaceFor(DownloadItem item) {
		File part = new File(item.getFilePath() + ".part");
		// For example a 5,000,000-byte file with 2,000,000 bytes already in the part needs
		// 3,000,000 free; an unknown size (-1000 or any value of zero or less) passes without a
		// check.
		long need = item.getFileSize() - (part.exists() ? part.length() : 0);
		return item.getFileSize() <= 0 || hasSpace(part.getParentFile(), need);
	}

	private static boolean hasSpace(File dir, long need) {
		// getUsableSpace returns 0 for a path that does not exist, so the directory is made first.
		dir.mkdirs();
		return dir.getUsableSpace() >= need;
	}

	/**
	 * One new thread per task, set as daemon so it does not keep the process alive.
	 */
	private void runOnWorker(final DownloadTask task) {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				download(task);
			}
		}, "DownloadTask");
		worker.setDaemon(true);
		worker.start();
	}

	// a cancelled task's worker may still be closing the part file: the next waits for it
	private void download(final DownloadTask task) {
		synchronized (fileLock(task.getItem().getFilePath())) {
			if (!task.isCancelled()) {
				downloadFile(task);
			}
		}
	}

	/**
	 * Static and synchronized so workers of different instances get the same object for a path;
	 * one lock per path is kept for the life of the process.
	 */
	private static synchronized Object fileLock(String path) {
		Object lock = sFileLocks.get(path);
		if (lock == null) {
			lock = new Object();
			sFileLocks.put(path, lock);
		}
		return lock;
	}

	private void downloadFile(final DownloadTask task) {
		logger.v("downloadFile() ---> Enter");
		DownloadItem item = task.getItem();
		File part = new File(item.getFilePath() + ".part");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		int err = 0;
		try {
			part.getParentFile().mkdirs();
			long offset = part.exists() ? part.length() : 0;
			URL url = new URL(item.getUrl());
			// on WAP through the gateway the item names
			if (item.getNetworkType() == NetUtil.NET_STATE_CMWAP && item.getProxyHost() != null) {
				conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(item.getProxyHost(), item.getProxyPort())));
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			task.setConnection(conn);
			// A cancel that came before setConnection could not disconnect, so it is caught here.
			if (task.isCancelled()) {
				return;
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (offset > 0) {
				// Asks only for the bytes after those already in the part file.
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int status = conn.getResponseCode();
			// 200 means the server ignored the range and sends everything, so the part file is
			// overwritten (append only when offset is above 0).
			if (status == HttpURLConnection.HTTP_OK) {
				// the whole file comes again
				offset = 0;
			} else if (status != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("status " + status);
			}
			long length = conn.getContentLengthLong();
			// For example offset 2,000,000 and Content-Length 3,000,000 give a total of 5,000,000;
			// with no length, total is -1 and both the space check and the final length check are
			// skipped.
			long total = length < 0 ? -1 : offset + length;
			// Only the bytes still to come need room.
			if (total > 0 && !hasSpace(part.getParentFile(), length)) {
				err = ERR_NO_SPACE;
				// Returning inside try still runs finally, which reports error -2.
				return;
			}
			if (total > 0) {
				item.setFileSize(total);
			}
			item.setSizeFromStart(offset);
			item.setDownloadSize(offset);
			if (task.isUpdate()) {
				send(EVENT_UPDATE_SIZE, task);
			}
			in = conn.getInputStream();
			out = new FileOutputStream(part, offset > 0);
			byte[] buf = new byte[8192];
			long lastProgress = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				// A cancel also disconnects, so a blocked read throws instead; either way finally
				// then sees the task cancelled and reports nothing.
				if (task.isCancelled()) {
					return;
				}
				out.write(buf, 0, n);
				item.setDownloadSize(item.getDownloadSize() + n);
				long now = System.currentTimeMillis();
				// Only the update package gets progress events, at most one every 200 ms; songs
				// report only start and end.
				if (task.isUpdate() && now - lastProgress >= PROGRESS_INTERVAL) {
					lastProgress = now;
					send(EVENT_UPDATE_PROGRESS, task);
				}
			}
			out.close();
			out = null;
			// A stream that ends early with a known total is a network failure, leaving the part
			// file to resume from.
			if (total > 0 && item.getDownloadSize() < total) {
				throw new IOException("cut short at " + item.getDownloadSize());
			}
		} catch (IOException e) {
			logger.e("downloadFile() failed: " + e);
			err = ERR_NETWORK;
		} finally {
			close(in);
			close(out);
			if (conn != null) {
				conn.disconnect();
			}
			// A cancelled worker leaves the status to cancelSingleTask.
			if (!task.isCancelled()) {
				finish(task, err, part);
			}
		}
		logger.v("downloadFile() ---> Exit");
	}

	// the outcome goes to the main thread, unless the task was cancelled meanwhile
	private void finish(final DownloadTask task, final int err, File part) {
		// Marks the task done, so a later cancel() returns false and does nothing.
		if (!task.finish()) {
			return;
		}
		if (err == 0) {
			File file = new File(task.getItem().getFilePath());
			// A file left at the final path is removed first so the part file can be renamed to
			// it.
			file.delete();
			if (!part.renameTo(file)) {
				logger.e("finish() cannot rename " + part);
			}
		}
		// The outcome handlers touch mItems, notifications and the queue, so they run on the main
		// thread.
		mHandler.post(new Runnable() {
			public void run() {
				if (err == 0) {
					onTaskComplete(task);
				} else {
					// The code is set on the main thread, just before the failure event that
					// reports it.
					task.setErrCode(err);
					onTaskFailed(task, EVENT_TASK_FAILED, task);
				}
			}
		});
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				logger.e("close() " + e);
			}
		}
	}

	private DBController db() {
		return mApp.getController().getDBController();
	}

	private ArrayList<DownloadItem> load() {
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		for (ContentValues row : db().getAllDownloadItems()) {
			items.add(new DownloadItem(row));
		}
		return items;
	}

	private void insert(DownloadItem item) {
		// The database's new row id becomes the item's record id, ending its -1 state.
		item.setItemId(db().addDownloadItem(item.values()));
	}

	// a record not stored yet (a task submitted before its item is added) is stored when added
	private void save(DownloadItem item) {
		if (item.getItemId() != -1) {
			db().updateDownloadItem(item.getItemId(), item.values());
		}
	}

	private void delete(DownloadItem item) {
		if (item.getItemId() != -1) {
			db().deleteDownloadItem(item.getItemId());
		}
	}

	// once for each file
	private void addSong(DownloadItem item) {
		if (db().getSongByPath(item.getFilePath()) == null) {
			db().addSong(Util.makeDownloadItemToSong(item));
		}
	}
}
