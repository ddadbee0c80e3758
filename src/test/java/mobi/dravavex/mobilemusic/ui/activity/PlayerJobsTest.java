/*
 * Robolectric tests that start the app through AppDriver, with the ShadowTabs shadows standing in
 * for tab hosting, and drive the player from the recommend tab. setUp builds the driver and takes
 * its application's PlayerController; tearDown stops playback before stopping the driver.
 * recommend opens the online home from the main tabs, clicks button2 on the first dialog that
 * appears and returns the tab's current local activity, which each test starts from.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.player.PlayerController;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ShadowTabs;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineMusicRcommendActivity;

/**
 * The player from the launcher against the stand-in: a banner song's lyric, a guest's 30 s and the
 * login after them, a tap on the recommend tab's current song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Tabs.class, ShadowTabs.Group.class, ShadowTabs.Local.class })
public class PlayerJobsTest {
	private AppDriver mDriver;
	private PlayerController mPlayer;

	@Before
	public void setUp() throws Exception {
		mDriver = new AppDriver();
		mPlayer = mDriver.mApp.getController().getPlayerController();
	}

	@After
	public void tearDown() {
		mPlayer.stop();
		mDriver.stop();
	}

	// the recommend tab as the main tabs open it, the update prompt put off
	private MusicOnlineMusicRcommendActivity recommend() {
		TabActivity online = AppDriver.onlineHome(mDriver.mainTabs());
		// The dialog appears only after the tab opens, so it is awaited before its button is
		// clicked.
		AppDriver.until(() -> AppDriver.dialog() != null);
		AppDriver.dialog().findViewById(R.id.button2).performClick();
		// The cast throws ClassCastException if a tab other than the recommend one is current.
		return (MusicOnlineMusicRcommendActivity) online.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theLyricPageShowsTheRepliesLyric() {
		MusicOnlineMusicRcommendActivity tab = recommend();
		((ViewFlipper) tab.findViewById(R.id.viewflipper)).getChildAt(0).performClick();
		// peek leaves the started intent queued, so mDriver.follow() can still open it.
		AppDriver.until(() -> shadowOf(mDriver.mApp).peekNextStartedActivity() != null);
		Activity player = mDriver.follow();
		// The swipe by -200 on the middle pager brings up the lyric page before the lyric text is
		// read.
		AppDriver.swipe(player.findViewById(R.id.music_player_middle_slide_Pager), -200);
		assertEquals("Sunrise\nThe sky turns gold", text(player, R.id.lyric_view));
	}

	@Test
	public void aGuestsSongStopsAt30SecondsAndPlaysOnAfterTheLogin() {
		recommend().findViewById(R.id.statusbar_play_and_pause_button).performClick();
		assertTrue(AppDriver.until(() -> mPlayer.isPlaying()));
		// Time moves on 30 s; the player must then be paused, and the next screen followed is the
		// login screen, started with FROMTYPE 1.
		AppDriver.pass(30000);
		assertTrue(mPlayer.isPause());
		Activity login = mDriver.follow();
		assertEquals(1, login.getIntent().getIntExtra("FROMTYPE", 0));
		mDriver.register(login, "anna", "secret1", "13912345678");
		assertEquals("anna", GlobalSettingParameter.useraccount.mName);
		// After registration the account name is set and the same song plays on.
		assertTrue(mPlayer.isPlaying());
	}

	@Test
	public void aTapOnTheStatusBarsSongPlaysItAndASecondPausesIt() {
		MusicOnlineMusicRcommendActivity tab = recommend();
		assertEquals("Sunrise - Anna Reed", text(tab, R.id.statusbar_title));
		// Row 0 is the song shown in the status bar; the first click plays content 600001 and a
		// second click on the same row pauses it.
		tab.getListView().performItemClick(null, 0, 0);
		assertTrue(AppDriver.until(() -> mPlayer.isPlaying()));
		assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
		tab.getListView().performItemClick(null, 0, 0);
		assertTrue(mPlayer.isPause());
	}
}
