/*
 * A Robolectric test that starts the app through AppDriver, registers an account on the login
 * screen, queues a hand-built song and opens the player screen. download runs the order window,
 * waits for the price prompt and confirms, then returns the download manager's current tab; the
 * test calls it twice, first unpaid and then after the server marks the phone number paid.
 * tearDown cancels every download task before stopping the driver, so no transfer runs on after
 * the server stops.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.player.PlayerController;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ShadowTabs;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineDownloadActivity;

/**
 * A priced song downloaded from the player's order window, logged in on the login screen: refused
 * unpaid, granted once the account is paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Tabs.class, ShadowTabs.Group.class, ShadowTabs.Local.class })
public class PricedDownloadTest {
	// Used both to register and for markPaid, so the server's payment state applies to the
	// logged-in account.
	private static final String MDN = "13912345678";

	private AppDriver mDriver;

	@Before
	public void setUp() throws Exception {
		mDriver = new AppDriver();
	}

	@After
	public void tearDown() {
		mDriver.mApp.getController().getDLController().cancelAllTask();
		mDriver.stop();
	}

	// the order window's download item, OK on the song's price: the download manager that opens
	private MusicOnlineDownloadActivity download(Activity player) {
		player.findViewById(R.id.function_button_market).performClick();
		// The order window is a popup, so its download item is reached through the latest popup's
		// content view.
		shadowOf(mDriver.mApp).getLatestPopupWindow().getContentView().findViewById(R.id.orderwindow_download).performClick();
		Activity window = mDriver.follow();
		TextView price = (TextView) window.findViewById(R.id.prompt_txt);
		// The price arrives after the window opens, so confirming waits for the prompt to show it.
		assertTrue(AppDriver.until(() -> price.getText().toString().equals("Price: 2 yuan a song")));
		window.findViewById(R.id.btn_done).performClick();
		TabActivity management = (TabActivity) mDriver.follow();
		// btn_done leads to a tab screen, and its current local activity is the download manager.
		return (MusicOnlineDownloadActivity) management.getLocalActivityManager().getCurrentActivity();
	}

	private static String message() {
		// Null when no dialog is found, else the dialog's message text, so callers can poll it
		// until it matches.
		return AppDriver.dialog() == null ? null : ((TextView) AppDriver.dialog().findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void aPricedSongIsRefusedUnpaidAndDownloadsOnceMarkedPaid() throws Exception {
		mDriver.register(mDriver.open(new Intent(mDriver.mApp, LoginActivity.class)), "anna", "secret1", MDN);
		// a list page's song in the now-playing list; the player as the status bar opens it
		Song song = new Song();
		// The song is set by hand with no URL, carrying only the ids, track and artist a list page
		// song has.
		song.mContentId = "600001";
		song.mGroupCode = "G501";
		song.mTrack = "Sunrise";
		song.mArtist = "Anna Reed";
		PlayerController player = mDriver.mApp.getController().getPlayerController();
		player.add2NowPlayingList(song);
		Activity screen = mDriver.open(new Intent(mDriver.mApp, MusicPlayerActivity.class));

		// unpaid: the download manager shows the stand-in's refusal, and no song is kept
		MusicOnlineDownloadActivity manager = download(screen);
		String refused = "Payment is needed to download this song (2 yuan a song), and none was made.";
		assertTrue(AppDriver.until(() -> refused.equals(message())));
		// Row 0 holds the refused download: status 3, no song recorded for its path and no file on
		// disk.
		DownloadItem item = (DownloadItem) manager.getListView().getItemAtPosition(0);
		assertEquals(3, item.getStatus());
		DBController db = mDriver.mApp.getController().getDBController();
		assertNull(db.getSongByPath(item.getFilePath()));
		assertFalse(new File(item.getFilePath()).exists());
		// Dismissing the dialog and going back returns to the player screen, so the second
		// download starts from the same place.
		AppDriver.dialog().findViewById(R.id.button).performClick();
		mDriver.back();

		// paid: the same download is granted, completes and plays from its row
		mDriver.mServer.markPaid(MDN);
		ListView list = download(screen).getListView();
		// The item from the first pass is the one awaited here, and the list still has one row, so
		// the retry reuses that download rather than adding one.
		assertTrue(AppDriver.until(() -> item.getStatus() == 4));
		assertTrue(ShadowToast.showedToast(mDriver.mApp.getString(R.string.getting_rights_ok_running_list_activity)));
		assertEquals(1, list.getCount());
		// Registers the downloaded path with ShadowMediaPlayer as a 3000 ms track with no
		// preparation delay, so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getFilePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		list.performItemClick(null, 0, 0);
		// Clicking the row plays the downloaded file by its path.
		assertEquals(item.getFilePath(), player.getCurrentPlayingItem().mUrl);
		assertTrue(player.isPlaying());
	}
}
