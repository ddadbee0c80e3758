/*
 * Drives the account screens end to end under Robolectric: each test logs in through the inherited
 * helpers, then taps tabs, list rows and dialog buttons as a user would. Results are read from
 * three places: the views on screen, toasts and dialogs captured by Robolectric shadows, and the
 * app's singletons (DBController, DLController, PlayerController, GlobalSettingParameter). Server
 * answers arrive asynchronously, so every step that waits on MusicServer goes through pumpUntil.
 * pumpUntil idles the main looper for up to ten seconds and never fails itself; the assertion
 * after it reports a timeout. The test number starts unpaid, so a test calls mServer.markPaid(MDN)
 * before any order that must go through.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.player.PlayerController;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.LoginActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineBatchDownloadActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineDownloadActivity;

/**
 * The My MiGu jobs as a user does them from MyMiGuActivity, logged in, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMiGuJobsTest extends MyMiGuScreens {

	/**
	 * Covers the business-orders tab with the account unpaid: each order button opens its screen,
	 * and the two screens that submit get the payment refusal back.
	 */
	@Test
	public void businessOrdersShowStateOpenOrderScreensAndShowTheBillingAnswer() throws Exception {
		MyMiGuActivity migu = myMiGu();
		Activity orders = tab(migu);
		// A fresh account is not a member, so the state line shows the non-member label and the
		// common-membership order row is visible; the rules test shows it hidden once VIP.
		assertEquals(string(R.string.non_member_main_activity), text(orders, R.id.member_state));
		assertEquals(View.VISIBLE, orders.findViewById(R.id.normal_member_order).getVisibility());

		// the online-music subscription: ordering reaches the billing stand-in, which answers unpaid
		click(orders, R.id.online_music_order);
		OnlineMusicSubscribeActivity subscribe = next(OnlineMusicSubscribeActivity.class);
		assertEquals(string(R.string.apply_memberapp_acitivity), text(subscribe, R.id.member_application_button));
		click(subscribe, R.id.member_application_button);
		// The billing answer arrives asynchronously, and dialogMessage returns null while only a
		// spinner (a dialog without the titled layout) is up, so the pump waits for the titled
		// answer.
		pumpUntil(() -> dialogMessage() != null);
		assertTrue(dialogMessage(), dialogMessage().startsWith("Payment is needed"));
		// R.id.button is the one-button dialog's OK; closing it leaves the orders tab free for the
		// next click.
		clickDialog(R.id.button);

		// membership: apply on its own screen, refused unpaid
		click(orders, R.id.normal_member_order);
		// The orders tab is still usable after another screen started, because next() builds each
		// started screen as its own controller and nothing covers the tab.
		OnlineMusicMemberApplicationActivity member = next(OnlineMusicMemberApplicationActivity.class);
		assertEquals("Common membership: 3 yuan a month, every song online.", text(member, R.id.return_member_application_info));
		click(member, R.id.member_application_button);
		pumpUntil(() -> dialogMessage() != null);
		assertTrue(dialogMessage(), dialogMessage().startsWith("Payment is needed"));
		clickDialog(R.id.button);

		// the member notice: the server's text on the same screen, no button
		click(orders, R.id.member_notice_order);
		// The notice reuses the member application screen; the test tells it apart by its title
		// and its hidden apply button.
		OnlineMusicMemberApplicationActivity notice = next(OnlineMusicMemberApplicationActivity.class);
		assertEquals(string(R.string.business_title_8), text(notice, R.id.title_text));
		assertTrue(text(notice, R.id.member_application_info).startsWith("Common members (3 yuan a month)"));
		assertEquals(View.GONE, notice.findViewById(R.id.member_application_button).getVisibility());
	}

	/**
	 * Colour ring tones need a service order first; with no service the tones tab opens straight
	 * into an order prompt.
	 */
	@Test
	public void colourRingTonesOrderedWhenMissingListedSetAndDeleted() throws Exception {
		MyMiGuActivity migu = myMiGu();
		MyMiGuMusicManagementActivity management = (MyMiGuMusicManagementActivity) clickTab(migu, 1);
		clickRow(management.getListView(), 0);
		MyMiGuMusicManagementDetailActivity detail = next(MyMiGuMusicManagementDetailActivity.class);
		// tab() starts the detail screen's current tab with the detail as parent; the order prompt
		// is already up after setup, so no click comes before reading it.
		OnlineMusicPersonalToneListActivity tones = (OnlineMusicPersonalToneListActivity) tab(detail);
		// no service: the order dialog, and the billing stand-in answers unpaid
		assertTrue(dialogMessage(), dialogMessage().startsWith("The colour-ring service plays a song"));
		// button1 is yes; agreeing sends the order, which the server refuses while unpaid.
		clickDialog(R.id.button1);
		pumpUntil(() -> dialogMessage() != null);
		assertTrue(dialogMessage(), dialogMessage().startsWith("Payment is needed"));
		clickDialog(R.id.button);

		// paid, the order goes through on the next visit and the tones are listed
		mServer.markPaid(MDN);
		// The second visit repeats the path from the management list, and the tones variable is
		// replaced by the newly started screen.
		clickRow(management.getListView(), 0);
		tones = (OnlineMusicPersonalToneListActivity) tab(next(MyMiGuMusicManagementDetailActivity.class));
		clickDialog(R.id.button1);
		ListView list = tones.getListView();
		// Three tones come back from the server; the list fills only after the answer, hence the
		// pump on the count.
		pumpUntil(() -> list.getCount() == 3);
		assertEquals(string(R.string.order_color_tone_success_content_list_activity), ShadowToast.getTextOfLatestToast());
		// text3 marks the default tone, shown on row 0 only after the order.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.text3).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.text3).getVisibility());

		// the second tone becomes the default
		row(list, 1).findViewById(R.id.set_color_ring_button).performClick();
		// Setting a default asks for confirmation; the marker moves only once the server replies,
		// so the pump waits on row 1.
		clickDialog(R.id.button1);
		pumpUntil(() -> row(list, 1).findViewById(R.id.text3).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.text3).getVisibility());

		// the first is deleted, confirmed after leaving the screen and coming back
		String second = text(row(list, 1), R.id.text1);
		// The second tone's name is kept before the delete so the test can check it moves up to
		// row 0.
		longPress(list, 0, R.string.delete_common);
		// The confirm dialog survives the pause and resume, so confirming afterwards checks the
		// delete still reaches the list once the screen has resumed.
		back(tones);
		clickDialog(R.id.button1);
		// Three tones less the deleted one leaves two.
		pumpUntil(() -> list.getCount() == 2);
		assertEquals(second, text(row(list, 0), R.id.text1));
	}

	/**
	 * Playlists live in the local database through DBController, so this test needs no payment.
	 */
	@Test
	public void playlistsListedCreatedDeletedOpenedAndASongRemoved() throws Exception {
		MyMiGuActivity migu = myMiGu();
		// two songs in the favourite list, added as the local music screen adds them
		DBController db = MobileMusicApplication.getInstance().getController().getDBController();
		// The favourite playlist is looked up by its internal name; its mExternalId is the id the
		// song calls take.
		long favourite = db.getPlaylistByName("cmccwm.mobilemusic.database.default.online.playlist.favorite", 0).mExternalId;
		// addSong returns each song's id, and both ids go into the favourite list in one call,
		// Sunrise then Rain; that order is why Rain remains after row 0 is deleted below.
		db.addSongs2MixPlaylist(favourite, new long[] { db.addSong(localSong("Sunrise")), db.addSong(localSong("Rain")) }, false);

		MyMiGuMyCollectActivity collect = (MyMiGuMyCollectActivity) clickTab(migu, 2);
		ListView lists = collect.getListView();
		// Row 0 shows the favourite list under its display label, not its internal name, with the
		// two-song count in text2.
		assertEquals(string(R.string.playlist_myfav_common), text(row(lists, 0), R.id.text1));
		assertEquals("2 " + string(R.string.info_name_playlist_activity), text(row(lists, 0), R.id.text2));

		// a new playlist, then deleted
		createPlaylist(collect, "Road trip");
		assertEquals(string(R.string.playlist_create_successfully_playlist_activity, "Road trip"), ShadowToast.getTextOfLatestToast());
		assertEquals("Road trip", text(row(lists, 1), R.id.text1));
		longPress(lists, 1, R.string.delete_common);
		clickDialog(R.id.button1);
		assertEquals(string(R.string.playlist_delete_successfully_playlist_activity, "Road trip"), ShadowToast.getTextOfLatestToast());
		// The delete removes the playlist from the database, not only from the list.
		assertNull(db.getPlaylistByName("Road trip", 0));
		// the footer row (create) offers no delete and opens nothing
		row(lists, lists.getCount() - 1).performLongClick();
		assertNull(dialog());
		clickRow(lists, lists.getCount() - 1);
		// getNextStartedActivity takes the next started intent off the queue; null means the
		// footer tap started nothing.
		assertNull(shadowOf(MobileMusicApplication.getInstance()).getNextStartedActivity());

		// the favourite list opens with its songs; one is removed, confirmed after leaving the
		// screen and coming back
		clickRow(lists, 0);
		MyMiGuMyCollectDetailActivity detail = next(MyMiGuMyCollectDetailActivity.class);
		assertEquals(string(R.string.playlist_myfav_common), text(detail, R.id.title_text));
		ListView songs = (ListView) detail.findViewById(R.id.songlistview);
		// Both songs added above are listed.
		assertEquals(2, songs.getCount());
		longPress(songs, 0, R.string.delete_common);
		back(detail);
		clickDialog(R.id.button1);
		// One song is left on screen and in the database, and it is Rain because Sunrise was row
		// 0.
		assertEquals(1, songs.getCount());
		assertEquals("Rain", text(row(songs, 0), R.id.song_name));
		assertEquals(1, db.getSongsFromPlaylist(favourite, 0).size());
	}

	// a song on the card, as the local music screen stores it
	static Song localSong(String title) {
		// mMusicType holds the enum's ordinal and mUrl a path on the card; no file is made there,
		// only the database row.
		Song song = new Song();
		song.mMusicType = MusicType.LOCALMUSIC.ordinal();
		song.mTrack = title;
		song.mArtist = "Anna Reed";
		song.mUrl = "/sdcard/music/" + title + ".mp3";
		return song;
	}

	/**
	 * Downloads a ringtone through the player's order window, then finds it through the management
	 * list's second row.
	 */
	@Test
	public void downloadedRingtoneSetAsThePhonesRingtoneAndDeleted() throws Exception {
		MyMiGuActivity migu = myMiGu();
		// downloadRingtone runs the whole ringtone path and waits until the one item of type -100
		// reaches the finished status 4, so the file exists before the list is read.
		DownloadItem tone = downloadRingtone();
		MyMiGuMusicManagementActivity management = (MyMiGuMusicManagementActivity) clickTab(migu, 1);
		clickRow(management.getListView(), 1);
		MyMiGuVibrateToneActivity tones = (MyMiGuVibrateToneActivity) tab(next(MyMiGuMusicManagementDetailActivity.class));
		ListView list = tones.getListView();
		assertEquals(1, list.getCount());
		assertEquals(tone.getFileName(), text(row(list, 0), R.id.vibrate_music_name));
		// Setting the tone writes the system default ringtone, which Robolectric's RingtoneManager
		// keeps, so the URI can be read back.
		row(list, 0).findViewById(R.id.btn_set_vibrate).performClick();
		assertEquals(string(R.string.set_vibrate_successed), ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.fromFile(new File(tone.getFilePath())),
				RingtoneManager.getActualDefaultRingtoneUri(tones, RingtoneManager.TYPE_RINGTONE));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.current_vibrate).getVisibility());
		// deleted with its file
		longPress(list, 0, R.string.delete_common);
		((CheckBox) dialog().findViewById(R.id.check_del)).setChecked(true);
		// With check_del ticked, confirming removes the row, the download record and the file.
		clickDialog(R.id.button1);
		assertEquals(0, list.getCount());
		assertFalse(new File(tone.getFilePath()).exists());
		// No item of type -100 remains in DLController.
		assertTrue(dl().getDownloadItemByType(-100).isEmpty());
	}

	/**
	 * Hangs the network during a batch download so one item stays running and two wait, works the
	 * download manager's buttons, then restores the server and lets the downloads finish.
	 */
	@Test
	public void downloadManagerShowsProgressPausesStartsDeletesPlaysAndAdds() throws Exception {
		MyMiGuActivity migu = myMiGu();
		// orderWholeSong marks payment before ordering, so the batch download below is allowed.
		orderWholeSong(migu);
		Activity page = songPage();
		// a song of the page played online first
		clickRow(songs(page), 2);
		// stalledBatchDownload selects all the page's songs and replaces the server with a socket
		// on its port that accepts but never answers, so the first download hangs while running.
		stalledBatchDownload(page);
		// the download manager tab of music management
		clickRow(((MyMiGuMusicManagementActivity) clickTab(migu, 1)).getListView(), 2);
		// The third management row opens the download manager tab.
		MusicOnlineDownloadActivity downloads = (MusicOnlineDownloadActivity) tab(next(MyMiGuMusicManagementDetailActivity.class));
		ListView list = downloads.getListView();
		// the running one with its progress bar, the others waiting with their sizes
		assertEquals(3, list.getCount());
		ProgressBar progress = (ProgressBar) row(list, 0).findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The running row's bar is scaled to the file size in bytes, so its max equals
		// getFileSize.
		assertEquals(item(list, 0).getFileSize(), progress.getMax());
		assertEquals(string(R.string.download_state_waiting), text(row(list, 1), R.id.download_state_text));
		// Waiting rows show downloaded and total size in megabytes, bytes divided twice by 1024: a
		// 3145728-byte file reads 3.0, with 0.0 downloaded.
		assertEquals(string(R.string.downloaded_size_running_list_activity, 0.0, item(list, 1).getFileSize() / 1024.0 / 1024.0),
				text(row(list, 1), R.id.download_stop_done));
		// pause all, start all
		click(downloads, R.id.download_btn_all_pause);
		// All three rows read paused after pause-all, the running one included.
		for (int i = 0; i < 3; i++) {
			assertEquals(string(R.string.download_state_pause), text(row(list, i), R.id.download_state_text));
		}
		click(downloads, R.id.download_btn_all_start);
		// Start-all sets one item running (status 1) and the rest waiting (status 2), so only one
		// runs at a time.
		assertEquals(1, dl().getDownloadItemByStatus(1).size());
		assertEquals(2, dl().getDownloadItemByStatus(2).size());
		// a waiting one deleted
		DownloadItem deleted = item(list, 2);
		longPress(list, 2, R.string.delete_common);
		clickDialog(R.id.button1);
		assertEquals(2, list.getCount());
		// The deleted item leaves DLController's incomplete list, not only the screen.
		assertFalse(dl().getAllNoneCompleteItems().contains(deleted));
		// the network back, the downloads go on and finish
		restoreNetwork();
		// Pausing and starting again restarts the downloads so they connect to the restored
		// server.
		click(downloads, R.id.download_btn_all_pause);
		click(downloads, R.id.download_btn_all_start);
		// Two items reach the finished status 4: the two left after the delete.
		pumpUntil(() -> dl().getDownloadItemByStatus(4).size() == 2);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.download_btn_recommend_add).getVisibility());
		// a finished song plays from its file; another is added to now playing
		DownloadItem first = item(list, 0);
		DownloadItem second = item(list, 1);
		for (DownloadItem item : new DownloadItem[] { first, second }) {
			// ShadowMediaPlayer needs media info for each path before it can prepare it: 3000 ms
			// duration, no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getFilePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		// Tapping a finished row plays its local file, so the current item's URL is the file path.
		clickRow(list, 0);
		PlayerController player = MobileMusicApplication.getInstance().getController().getPlayerController();
		assertEquals(first.getFilePath(), player.getCurrentPlayingItem().mUrl);
		// The now-playing size is kept so the add can be checked as an append at that index.
		int playing = player.getNowPlayingList().size();
		row(list, 1).findViewById(R.id.download_btn_recommend_add).performClick();
		assertEquals(playing + 1, player.getNowPlayingList().size());
		assertEquals(second.getFilePath(), player.getNowPlayingList().get(playing).mUrl);
		// the added one deleted with its file: out of now playing and the recent list
		longPress(list, 1, R.string.delete_common);
		((CheckBox) dialog().findViewById(R.id.check_del)).setChecked(true);
		// Deleting with its file also takes the song out of now playing, back to the kept size.
		clickDialog(R.id.button1);
		assertEquals(1, list.getCount());
		assertFalse(new File(second.getFilePath()).exists());
		assertEquals(playing, player.getNowPlayingList().size());
		DBController db = MobileMusicApplication.getInstance().getController().getDBController();
		List<String> recent = new ArrayList<String>();
		// The recent-play list is looked up by its internal name with argument 2; its URLs are
		// collected so a failure message shows them.
		for (Song song : db.getSongsFromPlaylist(db.getPlaylistByName("cmccwm.mobilemusic.database.default.mix.playlist.recent.play", 2).mExternalId, 2)) {
			recent.add(song.mUrl);
		}
		// The played first file stays in recent play, and the deleted second is gone.
		assertTrue(recent.toString(), recent.contains(first.getFilePath()) && !recent.contains(second.getFilePath()));
	}

	@Test
	public void songPageLoadsMorePlaysAndBatchDownloadsAfterLoginAndPackage() throws Exception {
		// register only creates the account without logging in, which is why the batch-download
		// click below opens LoginActivity.
		register();
		Activity page = songPage();
		ListView songs = songs(page);
		// Three songs plus a load-more footer row.
		assertEquals(3 + 1, songs.getCount());
		// the footer loads the second and last page
		row(songs, 3).performClick();
		pumpUntil(() -> songs.getCount() == 6);
		assertEquals(0, songs.getFooterViewsCount());
		// a tap plays the row's song
		clickRow(songs, 4);
		PlayerController player = MobileMusicApplication.getInstance().getController().getPlayerController();
		// Row 4 is the second song of the second page, and the player's item carries its content
		// id.
		assertEquals("600003", player.getCurrentPlayingItem().mContentId);

		// batch download: login first, then back on the page the batch screen opens
		click(page, R.id.btn_batch_download);
		logIn(next(LoginActivity.class));
		// Resuming the page after login makes it open the batch screen.
		back(page);
		MusicOnlineBatchDownloadActivity batch = next(MusicOnlineBatchDownloadActivity.class);
		assertEquals(6, batch.getListView().getCount());
		// Rows 0 and 2 are chosen; the confirm dialog later counts these two.
		clickRow(batch.getListView(), 0);
		clickRow(batch.getListView(), 2);
		// The first chosen name is kept to check the download order at the end.
		String first = text(row(batch.getListView(), 0), R.id.batch_download_song_name);
		// no whole-song package: to the subscribe screen, where the order is refused unpaid
		click(batch, R.id.btn_batch_download_sure);
		// Confirming the prompt about the missing package opens the subscribe screen.
		clickDialog(R.id.button1);
		OnlineMusicSubscribeActivity subscribe = next(OnlineMusicSubscribeActivity.class);
		ListView packages = (ListView) subscribe.findViewById(R.id.online_download_list_subscribe_activity);
		// orderPackage taps the 5 yuan row, confirms, and waits until no dialog is up or a titled
		// one shows.
		orderPackage(packages);
		assertTrue(dialogMessage(), dialogMessage().startsWith("Payment is needed"));
		clickDialog(R.id.button);
		// paid, the package is ordered and the chosen songs download
		mServer.markPaid(MDN);
		orderPackage(packages);
		// After a paid package order the test expects this value in GlobalSettingParameter.
		assertEquals("13", GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER);
		// The batch screen is still open and is used again now that the package exists.
		click(batch, R.id.btn_batch_download_sure);
		pumpUntil(() -> dialogMessage() != null);
		assertTrue(dialogMessage(), dialogMessage().contains("2 songs"));
		clickDialog(R.id.button1);
		MyMiGuMusicManagementDetailActivity detail = next(MyMiGuMusicManagementDetailActivity.class);
		// Confirming finishes the batch screen and opens the download manager.
		assertTrue(batch.isFinishing());
		MusicOnlineDownloadActivity downloads = (MusicOnlineDownloadActivity) tab(detail);
		assertEquals(2, downloads.getListView().getCount());
		// both complete, in the order chosen
		pumpUntil(() -> item(downloads.getListView(), 0).getStatus() == 4 && item(downloads.getListView(), 1).getStatus() == 4);
		assertEquals(first, text(row(downloads.getListView(), 0), R.id.download_music_name));
	}
}
