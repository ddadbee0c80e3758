package mobi.dravavex.mobilemusic.ui.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.download.DLEventListener;
import com.cylevia.lib.util.Util;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.LoginActivity;
import mobi.dravavex.mobilemusic.ui.activity.mymigu.MyMiGuMusicManagementDetailActivity;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;

/**
 * The jobs of the online content pages, each from its screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineScreensTest extends OnlineScreenTestCase {

	// A column of songs or of columns opens the column detail on its own page; a radio plays.
	private void columnListJobs(ActivityController<? extends Activity> columns) throws Exception {
		// Group G200 lists five columns. At three items a page, its first page holds the favourite
		// radio, Hot songs and New songs.
		final ListView list = (ListView) columns.get().findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 3);
		assertEquals("Favourite radio|Hot songs|New songs", titles(list, android.R.id.list));

		// the favourite radio, first in the list, asks for login first and plays after it
		tap(list, 0);
		// The favourite radio needs an account, so the tap starts the login screen instead of
		// playing.
		Activity login = mDriver.follow();
		assertTrue(login instanceof LoginActivity);
		logIn(login, "13800000002");
		// Pausing and resuming the column screen stands for coming back from login. The radio then
		// plays its three members: 600002, 600004 and 600008.
		columns.pause().resume();
		waitFor(() -> mPlayer.getNowPlayingList().size() == 3);
		assertEquals(Arrays.asList("600002", "600004", "600008"), nowPlaying(mPlayer));

		// Hot songs (G101) opens its detail screen, whose first page holds songs 600006, 600001
		// and 600011.
		tap(list, 1);
		final Activity detail = start(MusicOnlineMusicColumnDetailActivity.class, nextStarted());
		waitFor(() -> titles(shownPage(detail), R.id.songlistview).length() > 0);
		assertEquals("Neon Street|Sunrise|Home Again", titles(shownPage(detail), R.id.songlistview));

		// The footer asks for page two, which holds Album picks and Pop radio. Five columns make
		// two pages in all, so the footer goes away.
		tapFooter(list);
		waitFor(() -> rows(list).size() == 5);
		assertFalse(hasFooter(list));
		// a column of columns behind a radio opens on its own page
		tap(list, 3);
		final Activity albumPicks = start(MusicOnlineMusicColumnDetailActivity.class, nextStarted());
		// Album picks (G103) lists its albums in its own member order (G504, G501, G503), not the
		// catalogue's order.
		waitFor(() -> titles(shownPage(albumPicks), R.id.columnlistview).length() > 0);
		assertEquals("Winter Tales|Morning Light|Open Road", titles(shownPage(albumPicks), R.id.columnlistview));
		// the pop radio on the list's second page plays from its own first page
		tap(list, 4);
		// Pop radio has four songs. Its first page of three (600005 to 600007) becomes the now
		// playing list, and 600001 is left off.
		waitFor(() -> nowPlaying(mPlayer).equals(Arrays.asList("600005", "600006", "600007")));
	}

	@Test
	public void columnsTabPagesOpensColumnsAndPlaysRadios() throws Exception {
		columnListJobs(startPage(MusicOnlineMusicColumnActivity.class, link("columns", "G200")));
	}

	@Test
	public void retryAfterAFailedLoadMoreAsksForThatPage() throws Exception {
		Activity columns = startPage(MusicOnlineMusicColumnActivity.class, link("columns", "G200")).get();
		final ListView list = (ListView) columns.findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 3);
		// the second page fails: no server there
		String host = MusicBusinessDefine_Net.NET_HOST_IP;
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:1/";
		tapFooter(list);
		final View retry = columns.findViewById(R.id.refresh_layout);
		waitFor(() -> shown(retry));
		MusicBusinessDefine_Net.NET_HOST_IP = host;
		retry.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> rows(list).size() >= 5);
		// The exact five titles show that the retried page was added once.
		assertEquals("Favourite radio|Hot songs|New songs|Album picks|Pop radio", titles(columns.getWindow().getDecorView(), android.R.id.list));
		assertFalse(hasFooter(list));
	}

	@Test
	public void recommendedColumnsFromABannerDoTheSame() throws Exception {
		// The recommend screen is built straight from an intent that carries the entry address,
		// instead of through the tab host.
		columnListJobs(Robolectric.buildActivity(MusicOnlineRecommendColumnActivity.class,
				new Intent().putExtra(ENTRY_URL, link("columns", "G200"))).setup());
	}

	// a new intent's address: its list in place of the old one
	private void newAddressJobs(ActivityController<? extends Activity> columns) throws Exception {
		final ListView list = (ListView) columns.get().findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 3);
		// G103 is a column list of three albums, which fits on one page. The new list therefore
		// replaces the old one whole and shows no footer.
		columns.pause().newIntent(new Intent().putExtra(ENTRY_URL, link("columns", "G103"))).resume();
		waitFor(() -> titles(list, android.R.id.list).equals("Winter Tales|Morning Light|Open Road"));
		assertFalse(hasFooter(list));
	}

	@Test
	public void bothColumnScreensLoadTheAddressOfANewIntent() throws Exception {
		newAddressJobs(startPage(MusicOnlineMusicColumnActivity.class, link("columns", "G200")));
		newAddressJobs(Robolectric.buildActivity(MusicOnlineRecommendColumnActivity.class,
				new Intent().putExtra(ENTRY_URL, link("columns", "G200"))).setup());
	}

	@Test
	public void albumGridPagesAndAnAlbumPlaysItsSongs() throws Exception {
		ActivityController<MusicOnlineMusicAlbumActivity> page = startPage(MusicOnlineMusicAlbumActivity.class, link("columns", "G500"));
		Activity albums = page.get();
		final GridView grid = (GridView) albums.findViewById(R.id.album_list);
		// three albums and the load-more cell
		waitFor(() -> rows(grid).size() == 4);
		tap(grid, 3);
		// Page two holds only Winter Tales, which takes the load-more cell's place. The grid stays
		// at four cells because no third page exists.
		waitFor(() -> rows(grid).size() == 4 && title(rows(grid).get(3)).equals("Winter Tales"));

		tap(grid, 0);
		Intent open = nextStarted();
		assertEquals("Morning Light", open.getStringExtra("title"));
		Activity album = start(MusicOnlineMusicAlbumDetailActivity.class, open);
		assertEquals("Morning Light", ((TextView) album.findViewById(R.id.title_text)).getText().toString());
		final ListView songs = (ListView) album.findViewById(R.id.songlistview);
		// Album G501 has four songs. Its first page shows three of them, and the footer then
		// brings Quiet Hours.
		waitFor(() -> rows(songs).size() == 3);
		assertEquals("Sunrise|Blue Window|Paper Boats", titles(album.getWindow().getDecorView(), R.id.songlistview));
		tapFooter(songs);
		waitFor(() -> rows(songs).size() == 4);
		tap(songs, 1);
		waitFor(() -> mPlayer.getCurrentPlayingItem() != null);
		// Row 1 is Blue Window, whose content id is 600002.
		assertEquals("600002", mPlayer.getCurrentPlayingItem().mContentId);

		// the app's exit closes the albums, paused once before
		page.pause().resume();
		Util.exitMobileMusicApp(false);
		waitFor(() -> albums.isFinishing());
	}

	@Test
	public void searchShowsHotWordsAndResultsOfTypedOrTappedWords() throws Exception {
		Activity search = start(MusicOnlineMusicSearchActivity.class, new Intent());
		ViewGroup words = (ViewGroup) search.findViewById(R.id.keywordsFlow);
		assertEquals(3, words.getChildCount());
		ViewGroup results = (ViewGroup) search.findViewById(R.id.results_show);

		// an empty keyword is refused
		search.findViewById(R.id.btn_search).performClick();
		// With an empty keyword nothing is sent: a toast asks for input and the results stay
		// hidden.
		assertEquals(search.getString(R.string.please_input_search_content_search_activity), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(results));

		// a singer typed: singers as columns
		search.findViewById(R.id.radioButton_search_author).performClick();
		((EditText) search.findViewById(R.id.search_edit_text)).setText(" lanterns ");
		search.findViewById(R.id.btn_search).performClick();
		waitFor(() -> titles(results, R.id.columnlistview).equals("The Lanterns"));
		assertFalse(shown(search.findViewById(R.id.keyword_show)));
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shown(results));
		assertTrue(shown(search.findViewById(R.id.keyword_show)));
		// the hot words shown again, each once
		assertEquals(3, words.getChildCount());

		// a hot word tapped: songs
		search.findViewById(R.id.radioButton_search_song).performClick();
		words.getChildAt(1).performClick();
		// Lowercase rain is found in the song names Rain on Glass and Last Train.
		waitFor(() -> titles(results, R.id.songlistview).equals("Rain on Glass|Last Train"));
		assertEquals("Rain", ((EditText) search.findViewById(R.id.search_edit_text)).getText().toString());

		// nothing found: the stand-in's answer is shown
		((EditText) search.findViewById(R.id.search_edit_text)).setText("zzz");
		search.findViewById(R.id.btn_search).performClick();
		waitFor(() -> "Nothing found.".equals(dialogMessage()));
	}

	// the ringtone window as the player's order window starts it
	private Activity ringtoneWindow(int type) throws Exception {
		// The extras name song 600001 of album G501. Type 1 opens the colour-ring window and type
		// 2 opens the ringtone window.
		Activity window = start(MusicOnlineSetRingToneActivity.class, new Intent()
				.putExtra("mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.cotentid", "600001")
				.putExtra("mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.groupcode", "G501")
				.putExtra("mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.type", type));
		final TextView name = (TextView) window.findViewById(R.id.songname_txt);
		// The song name arrives from the server's reply, so the wait ends once that text is filled
		// in.
		waitFor(() -> name.getText().length() > 1);
		return window;
	}

	@Test
	public void colourRingAsksForTheUnpaidService() throws Exception {
		// logged in before, on the login screen as the My MiGu tab opens it
		Uiutil.login(mHost, 0);
		logIn(mDriver.follow(), "13800000001");
		Activity window = ringtoneWindow(1);
		assertEquals("Colour ring: Sunrise by Anna Reed, 2 yuan a month.",
				((TextView) window.findViewById(R.id.songname_txt)).getText().toString());
		window.findViewById(R.id.btn_done).performClick();
		// The dialog text is the colortoneinfo of the login reply.
		assertTrue(dialogMessage().startsWith("The colour-ring service plays a song"));
		// ordering it reaches the billing, which answers unpaid
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// No test marked 13800000001 as paid, so the order is answered with code 300001.
		waitFor(() -> "Payment is needed to order the colour-ring service, and none was made.".equals(dialogMessage()));
	}

	/**
	 * Counts the download events that the listener below receives.
	 */
	private int mDownloaded;

	// a ringtone: the file downloads into the download manager, which opens
	@Test
	public void ringtoneDownloadsIntoTheDownloadManager() throws Exception {
		Controller controller = MobileMusicApplication.getInstance().getController();
		// The listener is added before the window opens, so it is in place when the download's
		// event arrives.
		controller.addDLEventListener(2007, new DLEventListener() {
			public void handleDLEvent(Message msg) {
				mDownloaded++;
			}
		});
		Activity window = ringtoneWindow(2);
		assertEquals("Singer: Anna Reed", ((TextView) window.findViewById(R.id.information_txt)).getText().toString());
		// The ringtone reply carries the prompt Free in place of a price policy.
		assertEquals("Price: Free", ((TextView) window.findViewById(R.id.prompt_txt)).getText().toString());
		((Button) window.findViewById(R.id.btn_done)).performClick();
		Intent manager = nextStarted();
		assertEquals(MyMiGuMusicManagementDetailActivity.class.getName(), manager.getComponent().getClassName());
		assertEquals(2, manager.getIntExtra("DOWNLOADTABID", 0));
		assertTrue(window.isFinishing());
		waitFor(() -> mDownloaded == 1);
		assertEquals("600001", controller.getDLController().getDownloadItemByType(-100).get(0).getContentId());
	}
}
