/*
 * Tests the recommend tab of the online home, opened from the main tabs through AppDriver against
 * the in-process server. It covers the banner flipper (count, three-second rotation, fling turns,
 * wraparound), what each banner opens, the song list's load-more footer, row taps that play or
 * pause, and the rows' add button. readBanners runs before each test and keeps the items of the
 * init reply's category 1 list as mBanners; the banner tests compare the flipper against them.
 * start() goes through the launcher, so the start-up's recommended songs are already in now
 * playing before a test touches the player.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.AdListItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.util.OtherConstants;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ShadowTabs;
import mobi.dravavex.mobilemusic.ui.activity.MobileMusicMainActivity;
import mobi.dravavex.mobilemusic.ui.activity.MusicPlayerActivity;

/**
 * The recommend tab, as the app opens it from the launcher (the first tab of the online home of the
 * main tabs), against the stand-in; the song list its banner opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Tabs.class, ShadowTabs.Group.class, ShadowTabs.Local.class })
public class MusicOnlineMusicRcommendActivityTest extends OnlineScreenTestCase {
	// the stand-in's banners, as its init reply lists them
	private List<AdListItem> mBanners;

	@Before
	public void readBanners() throws Exception {
		// The request for type 5004 is read directly from its URL, so the expected banners come
		// from the same reply the app parses.
		try (InputStream in = new URL(MMHttpRequestBuilder.buildRequest(5004).getUrlWithParams()).openStream()) {
			// Only the `item` children of `list` elements whose `category` attribute is "1" are
			// kept, in reply order, as AdListItem objects.
			mBanners = new XMLParser(in.readAllBytes()).getListByTagsAndAttributeID("list", "category", "1", "item", AdListItem.class);
		}
	}

	// the tab from the launcher; the start-up's recommended songs are in now playing
	private MusicOnlineMusicRcommendActivity start() {
		// The first tab of the online home is the recommend tab, so the local activity manager's
		// current activity is the screen under test.
		TabActivity online = AppDriver.onlineHome(mDriver.mainTabs());
		return (MusicOnlineMusicRcommendActivity) online.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void aFailedRecommendRequestOffersARetryThatBuildsTheTabs() throws Exception {
		// the recommend request that follows the online home's init reply fails: no server there
		final String host = MusicBusinessDefine_Net.NET_HOST_IP;
		// On each 3003 event whose task is a 5004 request, this listener points the host at port
		// 1, where nothing listens, so the request sent after that reply fails.
		MMHttpEventListener cut = new MMHttpEventListener() {
			public void handleMMHttpEvent(Message msg) {
				if (((MMHttpTask) msg.obj).getRequest().getReqType() == 5004) {
					MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:1/";
				}
			}
		};
		Controller controller = MobileMusicApplication.getInstance().getController();
		controller.addHttpEventListener(3003, cut);
		Util.setNoNeedUserLead(mDriver.mApp);
		TabActivity online = AppDriver.onlineHome((MobileMusicMainActivity) mDriver.start());
		View retry = online.findViewById(R.id.refresh_layout);
		// The refresh layout becomes visible only once the failure is handled, so reaching it
		// proves the failed request was seen.
		waitFor(() -> shown(retry));
		// The listener is removed and the host restored before the retry; otherwise the retried
		// requests would fail again and the tabs would never appear.
		controller.removeHttpEventListener(3003, cut);
		MusicBusinessDefine_Net.NET_HOST_IP = host;
		retry.findViewById(R.id.refresh_btn).performClick();
		// The tab widget stays empty until the retried request succeeds, so a tab count above zero
		// shows the retry built the tabs.
		waitFor(() -> online.getTabWidget().getTabCount() > 0);
	}

	// Sends down at x=300, a move halfway, and up at 300+dx over 40 ms. A negative dx (leftward)
	// turns to the next banner and a positive one turns back, as the tests below show.
	private static void fling(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 50, 0));
	}

	private static void turnBanner() {
		// Runs everything posted to the main looper within the next 3000 ms, which is one rotation
		// interval, so exactly one banner turn happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	@Test
	public void bannersShowRotateAndTurnOnAFling() {
		MusicOnlineMusicRcommendActivity activity = start();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
		// The flipper holds one child per banner of the init reply.
		assertEquals(mBanners.size(), flipper.getChildCount());
		assertEquals(0, flipper.getDisplayedChild());
		turnBanner();
		assertEquals(1, flipper.getDisplayedChild());
		// A leftward fling on the shown child moves forward from 1 to 2.
		fling(flipper.getChildAt(1), -200);
		assertEquals(2, flipper.getDisplayedChild());
		fling(flipper.getChildAt(2), 200);
		assertEquals(1, flipper.getDisplayedChild());
		// a fling starts the 3 s again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void bannerRotationWrapsAtBothEnds() {
		MusicOnlineMusicRcommendActivity activity = start();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
		// With N banners, N-1 turns from page 0 reach page N-1; one more turn wraps to 0.
		int last = mBanners.size() - 1;
		for (int i = 0; i < last; i++) {
			turnBanner();
		}
		assertEquals(last, flipper.getDisplayedChild());
		turnBanner();
		assertEquals(0, flipper.getDisplayedChild());
		// A rightward fling on the first page wraps back to the last one.
		fling(flipper.getChildAt(0), 200);
		assertEquals(last, flipper.getDisplayedChild());
		// A leftward fling on the last page wraps forward to the first.
		fling(flipper.getChildAt(last), -200);
		assertEquals(0, flipper.getDisplayedChild());
		// the timer goes on from the page shown
		activity.onPause();
		activity.onResume();
		turnBanner();
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void eachBannerOpensItsTarget() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
		Class<?>[] targets = { MusicPlayerActivity.class, MusicOnlineRecommendInfoDetailActivity.class,
				MusicPlayerActivity.class, MusicOnlineRecommendContentActivity.class,
				MusicOnlineRecommendInforListActivity.class, MusicOnlineRecommendColumnActivity.class, null };
		for (int i = 0; i < mBanners.size(); i++) {
			AdListItem banner = mBanners.get(i);
			assertEquals(i + 1, Integer.parseInt(banner.content_type));
			flipper.getChildAt(i).performClick();
			// a song banner asks for its song first
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			// getNextStartedActivity removes the intent, so the next pass sees only the start
			// caused by the next click.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (targets[i] == null) {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertEquals(Uri.parse(banner.url), intent.getData());
				continue;
			}
			assertEquals(targets[i].getName(), intent.getComponent().getClassName());
			// Banner 0 (type 1) plays song 600001; every other banner passes its URL as ENTRY_URL.
			if (i == 0) {
				// the song plays and the player shows it
				assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
				assertTrue(mPlayer.isInitialized());
			} else {
				assertEquals(banner.url, intent.getStringExtra(OtherConstants.ENTRY_URL));
			}
		}
		flipper.getChildAt(2).performClick();
		// Banner 2 (type 3) passes 3 as WHERE_COME_FROM_RECOMMEND.
		assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra(OtherConstants.WHERE_COME_FROM_RECOMMEND, 0));
		flipper.getChildAt(3).performClick();
		// Banner 3 (type 4) opens its song list titled "Hot songs".
		assertEquals("Hot songs", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
	}

	// the songs of the recent list, as the rows' buttons and the song pages add them
	private static List<String> recent() {
		// The recent playlist is looked up by name with type 2, and its songs are read with the
		// same type; the ids are returned in playlist order.
		DBController db = MobileMusicApplication.getInstance().getController().getDBController();
		List<String> ids = new ArrayList<String>();
		for (Song song : db.getSongsFromPlaylist(db.getPlaylistByName("cmccwm.mobilemusic.database.default.mix.playlist.recent.play", 2).mExternalId, 2)) {
			ids.add(song.mContentId);
		}
		return ids;
	}

	@Test
	public void theSongListBannersPagePlaysARowAddsOneAndPlaysAll() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		((ViewFlipper) activity.findViewById(R.id.viewflipper)).getChildAt(3).performClick();
		// follow() yields the screen the click started.
		Activity page = mDriver.follow();
		assertTrue(page instanceof MusicOnlineRecommendContentActivity);
		ListView list = (ListView) page.findViewById(R.id.songlistview);
		// The page shows three rows, as SERVER_INIT_PARAM_ITEM_COUNT is "3" in the base setup.
		waitFor(() -> rows(list).size() == 3);
		assertEquals("Neon Street", title(rows(list).get(0)));
		List<String> ids = new ArrayList<String>();
		for (Object row : rows(list)) {
			ids.add(((SongListItem) row).contentid);
		}

		// a row plays its song, which the status bar shows; a second tap pauses it
		tap(list, 1);
		waitFor(() -> mPlayer.isPlaying());
		assertEquals(ids.get(1), mPlayer.getCurrentPlayingItem().mContentId);
		TextView playPause = (TextView) page.findViewById(R.id.statusbar_play_and_pause_button);
		assertEquals("Sunrise - Anna Reed", ((TextView) page.findViewById(R.id.statusbar_title)).getText().toString());
		assertEquals("Pause", playPause.getText().toString());
		// A tap on the row that is playing pauses the song rather than restarting it.
		tap(list, 1);
		// Idling lets the posted status bar update run before the button text is read.
		AppDriver.idle();
		assertTrue(mPlayer.isPause());
		assertEquals("Play", playPause.getText().toString());

		// a row's add button: its song once in now playing and in the recent list, the "added" mark shown
		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_recommend_add).performClick();
		assertEquals(1, Collections.frequency(nowPlaying(mPlayer), ids.get(2)));
		assertTrue(recent().contains(ids.get(2)));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// play all: the page's songs in now playing, its first one playing
		page.findViewById(R.id.btn_all_play).performClick();
		// Waiting on both conditions avoids passing on the row-1 song that was paused before play
		// all.
		waitFor(() -> mPlayer.isPlaying() && ids.get(0).equals(mPlayer.getCurrentPlayingItem().mContentId));
		assertTrue(nowPlaying(mPlayer).containsAll(ids));
		assertTrue(recent().containsAll(ids));
	}

	@Test
	public void songPageLoadsMoreUntilTheLast() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		ListView list = activity.getListView();
		// The first page holds three rows, and the footer shows that more can be loaded.
		assertEquals(3, activity.getListAdapter().getCount());
		assertEquals(1, list.getFooterViewsCount());
		tapFooter(list);
		// The second page brings the count to 6, and the footer stays.
		waitFor(() -> activity.getListAdapter().getCount() == 6);
		assertEquals(1, list.getFooterViewsCount());
		tapFooter(list);
		// The third page adds one row (7 in all); a short page is the last, so the footer is
		// removed.
		waitFor(() -> activity.getListAdapter().getCount() == 7);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aRowPlaysItsSongAndATapOnThePlayingOnePausesIt() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		// the start-up's recommended songs hold the rows' songs: a row plays its song from its place there
		int listed = mPlayer.getNowPlayingList().size();
		ListView list = activity.getListView();
		// A null view is enough, because the item click uses only the position and id.
		list.performItemClick(null, 1, 1);
		waitFor(() -> mPlayer.isPlaying());
		assertEquals("600005", mPlayer.getCurrentPlayingItem().mContentId);
		list.performItemClick(null, 1, 1);
		assertTrue(mPlayer.isPause());
		// Row 0 then plays 600001 from its place in now playing.
		list.performItemClick(null, 0, 0);
		waitFor(() -> mPlayer.isPlaying());
		assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
		assertEquals(listed, mPlayer.getNowPlayingList().size());
		// 600005 is still there just once after being played and paused.
		assertEquals(1, Collections.frequency(nowPlaying(mPlayer), "600005"));
	}

	@Test
	public void theRowOfThePlayingSongPausesItWhateverItsEntryButARadioSongIsAnother() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		// the song of the first banner plays, its content id read from another reply
		((ViewFlipper) activity.findViewById(R.id.viewflipper)).getChildAt(0).performClick();
		waitFor(() -> mPlayer.isPlaying());
		assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
		int listed = mPlayer.getNowPlayingList().size();
		// Row 0 pauses the song although it was started from the banner: the match is on the song,
		// not on where it was started.
		activity.getListView().performItemClick(null, 0, 0);
		assertTrue(mPlayer.isPause());
		assertEquals(listed, mPlayer.getNowPlayingList().size());
		// a radio song with the same content id is not the row's song: the row's song opens
		Song radio = new Song();
		radio.mContentId = "600001";
		radio.mMusicType = MusicType.RADIO.ordinal();
		mPlayer.open(mPlayer.add2NowPlayingList(radio));
		// The playing item is the radio one, so row 0 opens its online song at position 0 instead
		// of pausing.
		activity.getListView().performItemClick(null, 0, 0);
		assertEquals(MusicType.ONLINEMUSIC.ordinal(), mPlayer.getCurrentPlayingItem().mMusicType);
		assertEquals(0, mPlayer.getNowPlayingItemPosition());
		assertFalse(mPlayer.isPause());
	}

	@Test
	public void theRowButtonAddsTheSongToNowPlayingAndTheRecentList() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		int listed = mPlayer.getNowPlayingList().size();
		ListView list = activity.getListView();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Row 2's song is 600009.
		adapter.getView(2, null, list).findViewById(R.id.btn_recommend_add).performClick();
		assertTrue(recent().contains("600009"));
		// the "added" mark shows
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// the start-up's recommended songs hold it already: it stays once, and nothing starts playing
		assertEquals(listed, mPlayer.getNowPlayingList().size());
		assertEquals(1, Collections.frequency(nowPlaying(mPlayer), "600009"));
		// Adding never opens a song, so the player stays uninitialized.
		assertFalse(mPlayer.isInitialized());
	}
}
