/*
 * Drives the app's download controller against a MusicServer started on a free port, in the call
 * order the download and update screens use. setUp points both host constants at that server and
 * registers the test for the download event codes and for HTTP event 3003. Each callback copies
 * its Message into mEvents, and awaitEvent pumps the main looper and drains that queue in order
 * until the wanted code arrives or ten seconds pass. Each test obtains the DLController itself, so
 * tearDown cancels tasks only when one was made, then stops the server and closes the database.
 */
package com.cylevia.lib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import android.os.Looper;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.widget.ImageView;

import com.cylevia.lib.BindingContainer;
import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.util.XMLParser;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.UIGlobalSettingParameter;
import server.MusicServer;

/**
 * Songs and the update package downloaded from the server stand-in through the DLController, as the
 * download screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DLControllerTest implements DLEventListener, MMHttpEventListener {
	/**
	 * Started on port 0 in each test so it gets a free port; some tests stop it part way through
	 * to make requests fail.
	 */
	private MusicServer mServer;
	private Controller mController;
	// made by each test, as the first screen that asks for it does
	private DLController mDL;
	/**
	 * Filled by both listener callbacks and drained from its head by awaitEvent;
	 * Message.obtain(msg) takes a copy, so later reads of what and obj do not depend on the
	 * dispatched original.
	 */
	private List<Message> mEvents = new ArrayList<Message>();
	// the event awaitEvent ended on
	private Message mLast;

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.start(0);
		// The host constants are static, so every request the app builds during the test goes to
		// the local server; some request kinds are built on the WAP host, so that host points at
		// the same server.
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + mServer.getPort() + "/";
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = MusicBusinessDefine_Net.NET_HOST_IP;
		mController = MobileMusicApplication.getInstance().getController();
		// Only codes registered here reach mEvents, so waiting on any other code would run into
		// awaitEvent's timeout.
		for (int event : new int[] { 2002, 2003, 2004, 2006, 2007, 2015, 2017, 2018, 2019, 2020 }) {
			mController.addDLEventListener(event, this);
		}
		// 3003 carries an HTTP reply; the update test reads the package URL from one.
		mController.addHttpEventListener(3003, this);
	}

	@After
	public void tearDown() {
		// mDL stays null in tests that never ask for the controller, such as the image test.
		if (mDL != null) {
			mDL.cancelAllTask();
		}
		mServer.stop();
		mController.getDBController().close();
	}

	public void handleDLEvent(Message msg) {
		mEvents.add(Message.obtain(msg));
	}

	public void handleMMHttpEvent(Message msg) {
		mEvents.add(Message.obtain(msg));
	}

	// the events up to the first `what`, pumping the main looper
	private List<Integer> awaitEvent(int what) throws InterruptedException {
		// Returns every code seen up to and including the target, so a test can assert the exact
		// order; codes before the target are consumed and later ones stay queued for the next
		// call. For example, a queue of 2003, 2002, 2007, 2002 waited on for 2007 returns [2003,
		// 2002, 2007] and leaves 2002.
		long end = System.currentTimeMillis() + 10000;
		List<Integer> seen = new ArrayList<Integer>();
		while (System.currentTimeMillis() < end) {
			// Runs whatever has been posted to the main looper, which is where the listener
			// callbacks are expected to be called from.
			shadowOf(Looper.getMainLooper()).idle();
			while (!mEvents.isEmpty()) {
				// Kept in mLast so a caller can read the matching event's obj after the wait.
				mLast = mEvents.remove(0);
				seen.add(mLast.what);
				if (mLast.what == what) {
					return seen;
				}
			}
			// The short sleep gives the download threads time between pumps; when the deadline
			// passes, the error lists every code that did arrive.
			Thread.sleep(10);
		}
		throw new AssertionError("no event " + what + " after " + seen);
	}

	private String songUrl(String contentid) {
		// The same URL is fetched directly by fetch to get the expected bytes.
		return MusicBusinessDefine_Net.NET_HOST_IP + "rdp2/v5.5/file/song/" + contentid + ".wav";
	}

	// as MusicOnlineSetRingToneActivity builds it, with a ring tone's pid (a priced song needs its rights, PricedDownloadTest)
	private DownloadItem songItem(String contentid, long size) {
		// The caller chooses the size: 48044 for a normal download, or a value large enough that
		// submit refuses it with -2.
		String name = "song" + contentid + ".wav";
		return new DownloadItem(-1, 3, songUrl(contentid), new Date().getTime(), new Date().getTime(), name, name,
				"song" + contentid, size, 0, 0, MusicBusinessDefine_WAP.CMCC_WAP_PROXY_HOST,
				MusicBusinessDefine_WAP.CMCC_WAP_PROXY_PORT, -100, contentid, "G501", "Anna Reed",
				NetUtil.getDownLoadNetType());
	}

	private static byte[] fetch(String url) throws Exception {
		// Reads the file straight from the server without going through the app, giving the bytes
		// a download must match.
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void songDownloadsEndToEnd() throws Exception {
		mDL = mController.getDLController();
		DownloadItem item = songItem("600001", 48044);
		DownloadTask task = new DownloadTask(item);
		// Obtaining the controller above must leave no task listed before the first submit.
		assertTrue(BindingContainer.getInstance().isDownloadTaskListEmpty());
		// Submit first, then list the item; the status is checked only after both calls.
		assertTrue(mDL.submitMediaDlTask(task));
		mDL.addDownloadItem(item);
		assertEquals(1, item.getStatus());
		assertTrue(task == BindingContainer.getInstance().getDownloadTask(item.getUrl()));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) MobileMusicApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notification 2 exists while the download runs; it is checked again after 2007, when it
		// is gone.
		assertEquals(R.layout.download_notification_layout, notifications.getNotification(2).contentView.getLayoutId());
		// 2003 once, then 2002 twice, then 2007; a further 2002 follows the 2007 and is taken by
		// the next wait.
		assertEquals(Arrays.asList(2003, 2002, 2002, 2007), awaitEvent(2007));
		assertNull(notifications.getNotification(2));
		assertEquals(Arrays.asList(2002), awaitEvent(2002));
		assertEquals(4, item.getStatus());
		assertTrue(BindingContainer.getInstance().isDownloadTaskListEmpty());
		// A byte-for-byte match with the server's copy, and no .part file left behind, show the
		// download finished at its final path.
		assertArrayEquals(fetch(item.getUrl()), Files.readAllBytes(new File(item.getFilePath()).toPath()));
		assertFalse(new File(item.getFilePath() + ".part").exists());
		assertEquals(Arrays.asList(item), mDL.getDownloadItemByStatus(4));
		assertTrue(mDL.getAllNoneCompleteItems().isEmpty());
		// kept, and in the song table: it plays as a local song
		DBController db = mController.getDBController();
		// The database row records status 4 as well, not only the in-memory item.
		assertEquals(4, (int) db.getAllDownloadItems().get(0).getAsInteger("status"));
		Song song = db.getSongByPath(item.getFilePath());
		assertEquals(MusicType.LOCALMUSIC.ordinal(), song.mMusicType);
		assertEquals("song600001", song.mTrack);
		// ShadowMediaPlayer can prepare a path only after media info is registered for it: 3000 ms
		// long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.mUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
		PlayerController player = mController.getPlayerController();
		// add2NowPlayingList returns the song's position in the list, which open then takes.
		player.open(player.add2NowPlayingList(song));
		assertTrue(player.isPlaying());
	}

	@Test
	public void unfinishedItemsResumeAtStartWhenAutoRecoverIsOn() throws Exception {
		// kept from the last run: running when the app stopped, and paused
		DBController db = mController.getDBController();
		// Two rows are written straight to the database before the controller exists: one set to
		// status 1 and one left at its default status.
		DownloadItem running = songItem("600006", 48044);
		running.setStatus(1);
		db.addDownloadItem(running.values());
		db.addDownloadItem(songItem("600007", 48044).values());
		// The flag is static, so the finally block resets it to keep it from carrying into later
		// tests.
		UIGlobalSettingParameter.usermore_download_auto_recovery = true;
		try {
			// the first screen asking for the controller starts it
			mDL = mController.getDLController();
			// With auto recovery on, the row saved at status 1 runs again as item 1, and the other
			// row waits at status 2 as item 2.
			assertEquals(1, mDL.getFirstDownloadItemByStatus(1).getItemId());
			assertEquals(2, mDL.getFirstDownloadItemByStatus(2).getItemId());
			// One 2007 for each recovered item, as they run one after the other.
			awaitEvent(2007);
			awaitEvent(2007);
			assertEquals(2, mDL.getDownloadItemByStatus(4).size());
		} finally {
			UIGlobalSettingParameter.usermore_download_auto_recovery = false;
		}
	}

	@Test
	public void pausedSongsGoOnFromTheirPartFiles() throws Exception {
		mDL = mController.getDLController();
		DownloadItem paused = songItem("600002", 48044);
		assertTrue(mDL.submitMediaDlTask(new DownloadTask(paused)));
		mDL.addDownloadItem(paused);
		// Cancelling the running task leaves its item at status 3 and no task listed, and the run
		// ends with 2004 rather than 2007.
		mDL.cancelSingleTask(BindingContainer.getInstance().getDownloadTask(paused.getUrl()));
		assertEquals(3, paused.getStatus());
		assertTrue(BindingContainer.getInstance().isDownloadTaskListEmpty());
		assertEquals(Arrays.asList(2003, 2002, 2002, 2004), awaitEvent(2004));
		// paused in an earlier run: the card holds the part that came then
		DownloadItem earlier = songItem("600003", 48044);
		// A 1000-byte zero-filled file at the item's path plus .part makes the item look partly
		// downloaded.
		File part = new File(earlier.getFilePath() + ".part");
		part.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(part);
		out.write(new byte[1000]);
		out.close();
		mDL.addDownloadItem(earlier);
		// Both items are listed at status 3, in the order they were added.
		assertEquals(Arrays.asList(paused, earlier), mDL.getDownloadItemByStatus(3));
		// startAllTask runs the first item (status 1) and queues the second behind it (status 2).
		mDL.startAllTask();
		assertEquals(1, paused.getStatus());
		assertEquals(2, earlier.getStatus());
		awaitEvent(2007);
		assertArrayEquals(fetch(paused.getUrl()), Files.readAllBytes(new File(paused.getFilePath()).toPath()));
		awaitEvent(2007);
		// The download resumed after the existing 1000 bytes, so those stay the zeros written
		// above and only bytes 1000 onward came from the server.
		assertEquals(1000, earlier.getSizeFromStart());
		byte[] whole = fetch(earlier.getUrl());
		byte[] got = Files.readAllBytes(new File(earlier.getFilePath()).toPath());
		assertEquals(whole.length, got.length);
		assertArrayEquals(new byte[1000], Arrays.copyOf(got, 1000));
		assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), Arrays.copyOfRange(got, 1000, got.length));
	}

	@Test
	public void secondSubmitWaitsForTheFirst() throws Exception {
		mDL = mController.getDLController();
		DownloadItem first = songItem("600004", 48044);
		DownloadItem second = songItem("600005", 48044);
		assertTrue(mDL.submitMediaDlTask(new DownloadTask(first)));
		mDL.addDownloadItem(first);
		assertTrue(mDL.submitMediaDlTask(new DownloadTask(second)));
		mDL.addDownloadItem(second);
		assertEquals(1, first.getStatus());
		// The second item waits at status 2 until the first finishes.
		assertEquals(2, second.getStatus());
		assertTrue(second == mDL.getFirstDownloadItemByStatus(2));
		awaitEvent(2007);
		assertEquals(4, first.getStatus());
		// The leading 2002 is the one that follows the first download's 2007, as in
		// songDownloadsEndToEnd; the rest belong to the second run.
		assertEquals(Arrays.asList(2002, 2003, 2002, 2007), awaitEvent(2007));
		assertEquals(4, second.getStatus());
		assertTrue(new File(second.getFilePath()).exists());
	}

	@Test
	public void refusedSubmitsAndFailuresEndInTheirCodes() throws Exception {
		mDL = mController.getDLController();
		// A size of Long.MAX_VALUE / 4 is refused at submit with -2, and nothing is queued.
		DownloadTask big = new DownloadTask(songItem("600001", Long.MAX_VALUE / 4));
		assertFalse(mDL.submitMediaDlTask(big));
		assertEquals(-2, big.getErrCode());
		DownloadItem there = songItem("600006", 48044);
		new File(there.getFilePath()).getParentFile().mkdirs();
		// An existing file at the item's path, even an empty one, makes submit refuse with -5.
		new File(there.getFilePath()).createNewFile();
		DownloadTask done = new DownloadTask(there);
		assertFalse(mDL.submitMediaDlTask(done));
		assertEquals(-5, done.getErrCode());
		assertTrue(BindingContainer.getInstance().isDownloadTaskListEmpty());

		// the network goes: the listed item fails with -3 and is paused
		mServer.stop();
		DownloadItem item = songItem("600007", 48044);
		DownloadTask task = new DownloadTask(item);
		assertTrue(mDL.submitMediaDlTask(task));
		mDL.addDownloadItem(item);
		awaitEvent(2006);
		assertEquals(-3, task.getErrCode());
		assertEquals(3, item.getStatus());
		// submitted again, the listed item is run (-6): it is not listed twice
		DownloadTask again = new DownloadTask(songItem("600007", 48044));
		assertTrue(mDL.submitMediaDlTask(again));
		assertEquals(-6, again.getErrCode());
		assertEquals(1, item.getStatus());
		awaitEvent(2006);
		assertEquals(1, mDL.getAllNoneCompleteItems().size());
	}

	// as MobileMusicUpdateActivity builds it
	private static DownloadItem updateItem(String url) {
		// The file name is the URL's last path segment; for example, .../app.apk gives app.apk.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		return new DownloadItem(-1L, 1, url, new Date().getTime(), new Date().getTime(), null, fileName, fileName,
				-1000L, 0L, 0L, MusicBusinessDefine_WAP.CMCC_WAP_PROXY_HOST, MusicBusinessDefine_WAP.CMCC_WAP_PROXY_PORT,
				-300, "", "", "", NetUtil.getDownLoadNetType());
	}

	@Test
	public void updatePackageDownloadsWithItsEvents() throws Exception {
		mDL = mController.getDLController();
		// A new temp directory, with a trailing slash because the file path is this directory plus
		// the file name, as asserted below.
		GlobalSettingParameter.LOCAL_PARAM_UPDATE_STORE_SD_DIR = Files.createTempDirectory("update") + "/";
		// The reply to request 5011 carries an updateurl tag, which gives the package to download.
		mController.getHttpController().sendRequest(MMHttpRequestBuilder.buildRequest(5011));
		awaitEvent(3003);
		String url = new XMLParser(((MMHttpTask) mLast.obj).getResponseBody()).getValueByTag("updateurl");
		DownloadItem item = updateItem(url);
		DownloadTask task = new DownloadTask(item);
		assertTrue(mDL.submitUpdateDlTask(task));
		// Update downloads post their own codes: 2015 first, then only 2017 in between, then 2019
		// with the task as obj; the TreeSet folds the repeated 2017s into one.
		List<Integer> seen = awaitEvent(2019);
		assertTrue(task == mLast.obj);
		assertEquals(2015, (int) seen.get(0));
		assertEquals(Arrays.asList(2017), new ArrayList<Integer>(new java.util.TreeSet<Integer>(seen.subList(1, seen.size() - 1))));
		byte[] whole = fetch(url);
		// Once the download is complete, both the file size and the downloaded size equal the
		// package length.
		assertEquals(whole.length, item.getFileSize());
		assertEquals(whole.length, item.getDownloadSize());
		assertEquals(GlobalSettingParameter.LOCAL_PARAM_UPDATE_STORE_SD_DIR + url.substring(url.lastIndexOf("/") + 1), item.getFilePath());
		assertArrayEquals(whole, Files.readAllBytes(new File(item.getFilePath()).toPath()));
		// the package is there: the screen installs it at once
		DownloadTask again = new DownloadTask(updateItem(url));
		// A package already on disk is refused with -5, and update items never appear among the
		// incomplete items.
		assertFalse(mDL.submitUpdateDlTask(again));
		assertEquals(-5, again.getErrCode());
		assertTrue(mDL.getAllNoneCompleteItems().isEmpty());

		mServer.stop();
		// A URL that was never downloaded passes the existing-file check, and the stopped server
		// makes it fail with 2018 and -3.
		DownloadTask failed = new DownloadTask(updateItem(url.replace(".apk", "-2.apk")));
		assertTrue(mDL.submitUpdateDlTask(failed));
		awaitEvent(2018);
		assertTrue(failed == mLast.obj);
		assertEquals(-3, failed.getErrCode());
	}

	@Test
	public void imageShowsPlaceholderThenItsFileCachedUnderItsGroup() throws Exception {
		ImageView view = new ImageView(MobileMusicApplication.getInstance());
		String url = MusicBusinessDefine_Net.NET_HOST_IP + "rdp2/v5.5/file/img/song_sunrise.png";
		// The placeholder resource is set at once, then replaced by a BitmapDrawable when the
		// fetch ends; the loop below pumps the main looper until that swap happens or ten seconds
		// pass.
		new UrlImageDownloader(MobileMusicApplication.getInstance()).download(url,
				R.drawable.image_default_ablum_for_play_view, view, "G501");
		assertEquals(R.drawable.image_default_ablum_for_play_view, shadowOf(view.getDrawable()).getCreatedFromResId());
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.image_default_ablum_for_play_view
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		// what SplashActivity deletes when the group changes
		List<String> files = mController.getDBController().getDataByGroupcode("G501");
		assertEquals(1, files.size());
		assertArrayEquals(fetch(url), Files.readAllBytes(new File(files.get(0)).toPath()));
		assertNotNull(mController.getDBController().queryDateByGroupCode("G501"));
	}
}
