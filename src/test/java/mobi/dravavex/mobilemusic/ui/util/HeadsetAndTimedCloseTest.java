/*
 * Checks two paths into the player that run through real broadcasts under Robolectric: headset
 * keys, and the timed close that an alarm sets off. Each test starts from the same player state,
 * which setUp builds as two local songs with the first one opened. The timed-close test also
 * records the app's system events and runs a full app launch, which it stops in a finally block.
 */
package mobi.dravavex.mobilemusic.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.MobileMusicService;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.system.SystemEventListener;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.SplashActivity;

/**
 * Headset keys reach the player through MediaButtonReceiver; the timed close that the splash arms
 * from the stored time goes through AlarmReceiver and AlarmService.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetAndTimedCloseTest implements SystemEventListener {
	private MobileMusicApplication mApp;
	private PlayerController mPlayer;
	/**
	 * Holds the what values of the system events this listener receives, in order of arrival.
	 */
	private List<Integer> mEvents = new ArrayList<Integer>();

	@Before
	public void setUp() {
		mApp = MobileMusicApplication.getInstance();
		mPlayer = mApp.getController().getPlayerController();
		ArrayList<Song> list = new ArrayList<Song>();
		for (String name : new String[] { "a", "b" }) {
			Song song = new Song();
			song.mUrl = "/sdcard/music/" + name + ".mp3";
			song.mMusicType = MusicType.LOCALMUSIC.ordinal();
			// Registering each path with the shadow media player as 60 seconds long lets the
			// player prepare a file that does not exist on disk.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.mUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
			list.add(song);
		}
		mPlayer.setNowPlayingList(list, true);
		mPlayer.open(0);
	}

	public void handleSystemEvent(Message msg) {
		mEvents.add(msg.what);
	}

	private void press(int keyCode, int action) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
		mApp.sendBroadcast(intent);
		// The broadcast is delivered on the main looper. Idling it runs the receiver before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void headsetKeysPauseStartAndSkipOnKeyUp() {
		// A key down alone changes nothing, so the song that setUp opened keeps playing.
		press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
		assertTrue(mPlayer.isPlaying());
		press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP);
		assertTrue(mPlayer.isPause());
		press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP);
		assertTrue(mPlayer.isPlaying());
		// Next and previous also act on key up. They step through the two-song list from position
		// 0 to 1 and back, and playback stays on.
		press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP);
		assertEquals(1, mPlayer.getNowPlayingItemPosition());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_UP);
		assertEquals(0, mPlayer.getNowPlayingItemPosition());
		assertTrue(mPlayer.isPlaying());
	}

	@Test
	public void timedCloseFinishesScreensAndStopsPlayerAndService() throws Exception {
		mApp.getController().addSystemEventListener(22, this);
		// the close time that an earlier run's timed-close screen stored: the splash arms the close
		// and starts the service
		mApp.getSharedPreferences("closetimesharedpre", 0).edit()
				.putString("CLOSETIME", mApp.getString(R.string.timing_ten_minutes_close)).commit();
		AppDriver driver = new AppDriver();
		try {
			driver.launch(SplashActivity.class);
			AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
			// Firing more than nine minutes ahead shows the alarm was armed from the stored
			// ten-minute choice.
			assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 9 * 60 * 1000);
			shadowOf(am).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(mApp).getNextStartedService();
			assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());

			// Running the service's start command closes the app. The listener sees event 22 once,
			// the player is no longer initialized, the music service is stopped and the alarm
			// service stops itself.
			AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList(22), mEvents);
			assertFalse(mPlayer.isInitialized());
			assertEquals(MobileMusicService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			// Stopping in finally keeps the launched app from outliving a failing assertion.
			driver.stop();
		}
	}
}
