/*
 * Plays songs through PlayerController under Robolectric. Local songs run through
 * ShadowMediaPlayer, with a duration registered for each path. An online song streams from a
 * MusicServer, while ShadowAudioTrack hands each written buffer to onAudioDataWritten, which
 * collects the played bytes in mPlayed. Player events arrive in mEvents through the listener:
 * await pumps the main looper until a given code appears, and events idles once and takes
 * everything queued. setUp clears the user account so each test starts as a guest, and tearDown
 * stops the player and resets the network state.
 */
package com.cylevia.lib.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.MobileMusicService;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.database.UserAccount;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.net.NetUtil;

import mobi.dravavex.mobilemusic.R;
import server.MusicServer;

/**
 * Playing through PlayerController: local songs through MediaPlayer, an online song streamed
 * through AudioTrackPlayThread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest implements PlayerEventListener, ShadowAudioTrack.OnAudioDataWrittenListener {
	private MobileMusicApplication mApp;
	private PlayerController mPlayer;
	private List<Integer> mEvents = new ArrayList<Integer>();
	/**
	 * Compared at the end with the song's bytes, to show exactly what reached the audio track.
	 */
	private ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		mApp = MobileMusicApplication.getInstance();
		Controller controller = mApp.getController();
		for (int event : new int[] { 1002, 1008, 1009, 1010, 1011, 1013, 1016 }) {
			controller.addPlayerEventListener(event, this);
		}
		mPlayer = controller.getPlayerController();
		ShadowAudioTrack.addAudioDataListener(this);
		GlobalSettingParameter.useraccount = null;
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(this);
		mPlayer.stop();
		NetUtil.netState = 0;
	}

	public void handlePlayerEvent(Message msg) {
		mEvents.add(msg.what);
	}

	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		mPlayed.write(data, 0, data.length);
	}

	// pumps the main looper until the event came (true) or ms passed
	private boolean await(int event, long ms) throws InterruptedException {
		// Removes one occurrence of the code and reports whether there was one, so false means the
		// wait timed out; other codes stay queued.
		long end = System.currentTimeMillis() + ms;
		while (!mEvents.contains(event) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return mEvents.remove((Integer) event);
	}

	private List<Integer> events() {
		// Idles once, then returns and clears every queued code in order, for asserting exact
		// sequences after synchronous calls.
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> events = new ArrayList<Integer>(mEvents);
		mEvents.clear();
		return events;
	}

	private static Song localSong(String name, int ms) {
		Song song = new Song();
		song.mTrack = name;
		song.mUrl = "/sdcard/music/" + name + ".mp3";
		song.mMusicType = MusicType.LOCALMUSIC.ordinal();
		// The shadow player can prepare the path without a file, at ms long with no preparation
		// delay; two songs made with one name share a path, and the list test shows the second is
		// not added again.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.mUrl), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return song;
	}

	@Test
	public void nowPlayingListPlaysThroughItsEndsWithPauseStartAndCalls() {
		// Creating the service is what posts notification 1 for the playing song.
		Robolectric.buildService(MobileMusicService.class).create();
		ArrayList<Song> list = new ArrayList<Song>(Arrays.asList(localSong("a", 3000), localSong("b", 3000), localSong("c", 3000)));
		mPlayer.setNowPlayingList(list, true);
		assertFalse(mPlayer.isInitialized());
		mPlayer.open(0);
		assertTrue(mPlayer.isPlaying());
		assertEquals(Arrays.asList(1002), events());
		// the service shows the playing song
		Notification shown = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(R.layout.play_music_notification, shown.contentView.getLayoutId());

		// prev on the first song stays at 0 and posts nothing; three nexts over a, b, c post 1002
		// twice and stop at c, since the move past the end posts nothing.
		mPlayer.prev();
		assertEquals(0, mPlayer.getNowPlayingItemPosition());
		mPlayer.next();
		mPlayer.next();
		mPlayer.next();
		assertEquals("c", mPlayer.getCurrentPlayingItem().mTrack);
		assertEquals(Arrays.asList(1002, 1002), events());

		// Pause posts 1009 and start posts 1002.
		mPlayer.pause();
		assertTrue(mPlayer.isPause());
		mPlayer.start();
		assertTrue(mPlayer.isPlaying());
		assertEquals(Arrays.asList(1009, 1002), events());

		// a call pauses the song, its end lets it go on
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses and marks the interruption, and the idle state resumes play,
		// posting the same 1009 then 1002.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(mPlayer.isPause() && mPlayer.isInteruptByCall());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mPlayer.isPlaying());
		assertEquals(Arrays.asList(1009, 1002), events());

		// the last song plays to its end and the player stops
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(Arrays.asList(1011), events());
		assertFalse(mPlayer.isInitialized());
		assertEquals("c", mPlayer.getCurrentPlayingItem().mTrack);
	}

	@Test
	public void songsJoinTheListOnceAndAFileGoneLeavesIt() {
		Song a = localSong("a", 1000);
		Song b = localSong("b", 1000);
		// The returned value is the song's position; a second song named a returns the existing
		// position 0 instead of being added.
		assertEquals(0, mPlayer.add2NowPlayingList(a));
		assertEquals(1, mPlayer.add2NowPlayingList(b, true));
		assertEquals(0, mPlayer.add2NowPlayingList(localSong("a", 1000)));
		mPlayer.open(1);
		// Removing a, which sits before the playing b, moves b to position 0 without stopping it.
		mPlayer.delOnlineSong(a);
		assertEquals(1, mPlayer.getNowPlayingList().size());
		assertEquals(0, mPlayer.getNowPlayingItemPosition());
		assertTrue(mPlayer.isPlaying());
		// the recommended songs fill only an empty list
		mPlayer.addRecommendSongList(Arrays.asList(localSong("r", 1000)));
		assertEquals(1, mPlayer.getNowPlayingList().size());
	}

	@Test
	public void onlineSongStreamsFromAGrowingFileAndGuestsHearAPreview() throws Exception {
		MusicServer server = MusicServer.start(0);
		ServerSocket relay = new ServerSocket(0);
		CountDownLatch release = new CountDownLatch(1);
		try {
			byte[] wav = read(new URL("http://localhost:" + server.getPort() + "/rdp2/v5.5/file/song/600001.wav").openStream());
			// the relay passes the stand-in's reply on, all but its first 12000 bytes held until released
			relay(relay, server.getPort(), 12000, release);
			mPlayer.playOnlineSong("<response><code>000000</code><info>ok</info><groupcode>G501</groupcode><music>"
					+ "<contentid>600001</contentid><songname>Sunrise</songname><singer>Anna Reed</singer>"
					+ "<durl1>http://localhost:" + relay.getLocalPort() + "/rdp2/v5.5/file/song/600001.wav</durl1>"
					+ "<lrc>[00:00.00]Sunrise</lrc></music></response>");
			assertEquals("G501", mPlayer.getCurrentPlayingItem().mGroupCode);
			// 1008 and then 1002 come while only the first 12000 bytes have arrived, and the cache
			// holds a single file shorter than the song, so play starts from a partly downloaded
			// file.
			assertTrue(await(1008, 10000));
			assertTrue(await(1002, 10000));
			File[] files = mApp.getCacheDir().listFiles();
			assertEquals(1, files.length);
			assertTrue(files[0].length() < wav.length);

			// a guest hears 30 s, then the song waits for a login
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertTrue(mPlayer.isPause());
			// The 30 s preview ends with 1009, then 1016.
			assertEquals(Arrays.asList(1009, 1016), events());
			GlobalSettingParameter.useraccount = new UserAccount();
			Dispatcher d = mApp.getEventDispatcher();
			// Once an account is set, event 1012 sent through the dispatcher resumes the song with
			// 1002.
			d.sendMessage(d.obtainMessage(1012));
			assertEquals(Arrays.asList(1002), events());

			// Releasing the rest of the reply lets the song play to its end, posting 1011 within
			// 20 s.
			release.countDown();
			assertTrue(await(1011, 20000));
			assertFalse(mPlayer.isInitialized());
			// the sound, without the header, and nothing after it
			assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), mPlayed.toByteArray());
		} finally {
			// Counting down again keeps the relay thread from waiting forever when an assertion
			// failed before the release.
			release.countDown();
			relay.close();
			server.stop();
		}
	}

	@Test
	public void onlineSongOnAnotherNetworkThanWapOffersWapAndFailedDownloadStops() throws Exception {
		Song song = new Song();
		song.mMusicType = MusicType.ONLINEMUSIC.ordinal();
		song.mContentId = "600001";
		// Binding and then closing gives a port with nothing listening, so a connection to it
		// fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		song.mUrl = "http://localhost:" + closed.getLocalPort() + "/none.wav";
		mPlayer.add2NowPlayingList(song);
		// In state NET_STATE_CMWAP, open posts only 1013 and leaves the player uninitialized; in
		// NET_STATE_CMNET it tries the closed port, posts 1010, and leaves no file in the cache
		// directory.
		NetUtil.netState = NetUtil.NET_STATE_CMWAP;
		mPlayer.open(0);
		assertEquals(Arrays.asList(1013), events());
		assertFalse(mPlayer.isInitialized());
		NetUtil.netState = NetUtil.NET_STATE_CMNET;
		mPlayer.open(0);
		assertTrue(await(1010, 10000));
		assertFalse(mPlayer.isInitialized());
		assertEquals(0, mApp.getCacheDir().listFiles().length);
	}

	@Test
	public void onlineSongWithATrackThatCannotPlayStops() throws Exception {
		MusicServer server = MusicServer.start(0);
		// Makes AudioTrack.play throw, so the player posts 1010, never 1008, and ends
		// uninitialized; the finally block turns this off again.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		try {
			mPlayer.playOnlineSong("<response><code>000000</code><info>ok</info><music><contentid>600001</contentid>"
					+ "<durl1>http://localhost:" + server.getPort() + "/rdp2/v5.5/file/song/600001.wav</durl1></music></response>");
			assertTrue(await(1010, 10000));
			assertFalse(mEvents.contains(1008));
			assertFalse(mPlayer.isInitialized());
		} finally {
			ShadowAudioTrack.enableIllegalStateOnPlay(false);
			server.stop();
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	// one connection: the request goes on whole, the reply's first bytes at once, the rest after release
	private static void relay(final ServerSocket relay, final int port, final int first, final CountDownLatch release) {
		// One thread copies the request upstream while this one forwards the reply's first bytes
		// and then blocks on the latch before forwarding the rest; try-with-resources closes both
		// sockets, and that ends the request copier with a caught exception.
		new Thread() {
			public void run() {
				try (Socket client = relay.accept(); final Socket server = new Socket("localhost", port)) {
					final InputStream request = client.getInputStream();
					new Thread() {
						public void run() {
							try {
								request.transferTo(server.getOutputStream());
							} catch (Exception e) {
								// the connection closed
							}
						}
					}.start();
					InputStream reply = server.getInputStream();
					OutputStream out = client.getOutputStream();
					// readNBytes blocks until exactly first bytes have come, or until the reply
					// ends sooner.
					out.write(reply.readNBytes(first));
					out.flush();
					release.await();
					reply.transferTo(out);
					out.flush();
				} catch (Exception e) {
					// the test ended
				}
			}
		}.start();
	}
}
