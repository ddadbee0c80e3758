package mobi.dravavex.mobilemusic.ui.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.item.AdListItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.http.item.TabItem;
import com.cylevia.lib.util.OtherConstants;
import com.cylevia.lib.util.XMLParser;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.MusicPlayerActivity;

/* The recommend tab, started as MusicOnlineMusicActivity starts it (the stand-in's init reply and first recommend page as extras), inside a tab host; the song list its banner opens. */
@RunWith(RobolectricTestRunner.class)
public class MusicOnlineMusicRcommendActivityTest extends OnlineScreenTestCase {
	private String mInitXml;
	private String mPageXml;
	private String mTabUrl;
	private List<AdListItem> mBanners;

	@Before
	public void fetchReplies() throws Exception {
		// as MusicOnlineMusicActivity: the init reply, then the recommend tab's first page
		mInitXml = fetch(MMHttpRequestBuilder.buildRequest(5004));
		GlobalSettingParameter.initServerParam(mInitXml.getBytes(StandardCharsets.UTF_8));
		XMLParser init = new XMLParser(mInitXml.getBytes(StandardCharsets.UTF_8));
		for (TabItem tab : init.getListByTagsAndAttributeID("list", "category", "0", "item", TabItem.class)) {
			if (tab.category_type.equals("0")) {
				mTabUrl = tab.url;
			}
		}
		mBanners = init.getListByTagsAndAttributeID("list", "category", "1", "item", AdListItem.class);
		MMHttpRequest page = MMHttpRequestBuilder.buildRequest(5009);
		page.setURL(mTabUrl);
		page.addUrlParams("pageno", "1");
		page.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
		mPageXml = fetch(page);
	}

	private static String fetch(MMHttpRequest req) throws Exception {
		try (InputStream in = new URL(req.getUrlWithParams()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// the tab, its tab host being its parent as in MusicOnlineMusicActivity
	private MusicOnlineMusicRcommendActivity start() {
		Intent intent = new Intent(MobileMusicApplication.getInstance(), MusicOnlineMusicRcommendActivity.class)
				.putExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRecommendRawData", mPageXml)
				.putExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRawData", mInitXml)
				.putExtra(OtherConstants.ENTRY_URL, mTabUrl);
		ActivityController<MusicOnlineMusicRcommendActivity> controller = Robolectric
				.buildActivity(MusicOnlineMusicRcommendActivity.class, intent);
		shadowOf(controller.get()).setParent(mHost);
		return controller.setup().get();
	}

	private static void fling(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 50, 0));
	}

	private static void turnBanner() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	@Test
	public void bannersShowRotateAndTurnOnAFling() {
		MusicOnlineMusicRcommendActivity activity = start();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
		assertEquals(mBanners.size(), flipper.getChildCount());
		assertEquals(0, flipper.getDisplayedChild());
		turnBanner();
		assertEquals(1, flipper.getDisplayedChild());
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
		int last = mBanners.size() - 1;
		for (int i = 0; i < last; i++) {
			turnBanner();
		}
		assertEquals(last, flipper.getDisplayedChild());
		turnBanner();
		assertEquals(0, flipper.getDisplayedChild());
		fling(flipper.getChildAt(0), 200);
		assertEquals(last, flipper.getDisplayedChild());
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
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (targets[i] == null) {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertEquals(Uri.parse(banner.url), intent.getData());
				continue;
			}
			assertEquals(targets[i].getName(), intent.getComponent().getClassName());
			if (i == 0) {
				// the song plays and the player shows it
				assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
				assertTrue(mPlayer.isInitialized());
			} else {
				assertEquals(banner.url, intent.getStringExtra(OtherConstants.ENTRY_URL));
			}
		}
		flipper.getChildAt(2).performClick();
		assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra(OtherConstants.WHERE_COME_FROM_RECOMMEND, 0));
		flipper.getChildAt(3).performClick();
		assertEquals("Hot songs", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void theSongListBannersScreenShowsItsSongs() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		((ViewFlipper) activity.findViewById(R.id.viewflipper)).getChildAt(3).performClick();
		MusicOnlineRecommendContentActivity songs = Robolectric.buildActivity(MusicOnlineRecommendContentActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = (ListView) songs.findViewById(R.id.songlistview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
		assertEquals("Neon Street", ((SongListItem) list.getAdapter().getItem(0)).title);
	}

	@Test
	public void songPageLoadsMoreUntilTheLast() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		ListView list = activity.getListView();
		assertEquals(3, activity.getListAdapter().getCount());
		assertEquals(1, list.getFooterViewsCount());
		tapFooter(list);
		waitFor(() -> activity.getListAdapter().getCount() == 6);
		assertEquals(1, list.getFooterViewsCount());
		tapFooter(list);
		waitFor(() -> activity.getListAdapter().getCount() == 7);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aRowPlaysItsSongAndATapOnThePlayingOnePausesIt() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		ListView list = activity.getListView();
		list.performItemClick(null, 1, 1);
		waitFor(() -> mPlayer.isPlaying());
		assertEquals("600005", mPlayer.getCurrentPlayingItem().mContentId);
		list.performItemClick(null, 1, 1);
		assertTrue(mPlayer.isPause());
		assertEquals(1, mPlayer.getNowPlayingList().size());
		list.performItemClick(null, 0, 0);
		waitFor(() -> mPlayer.isPlaying());
		assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
		assertEquals(2, mPlayer.getNowPlayingList().size());
	}

	@Test
	public void theRowOfThePlayingSongPausesItWhateverItsEntryButARadioSongIsAnother() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		// the song of the first banner plays, its content id read from another reply
		((ViewFlipper) activity.findViewById(R.id.viewflipper)).getChildAt(0).performClick();
		waitFor(() -> mPlayer.isPlaying());
		assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
		activity.getListView().performItemClick(null, 0, 0);
		assertTrue(mPlayer.isPause());
		assertEquals(1, mPlayer.getNowPlayingList().size());
		// a radio song with the same content id is not the row's song: the row's song opens
		Song radio = new Song();
		radio.mContentId = "600001";
		radio.mMusicType = MusicType.RADIO.ordinal();
		mPlayer.open(mPlayer.add2NowPlayingList(radio));
		activity.getListView().performItemClick(null, 0, 0);
		assertEquals(MusicType.ONLINEMUSIC.ordinal(), mPlayer.getCurrentPlayingItem().mMusicType);
		assertEquals(0, mPlayer.getNowPlayingItemPosition());
		assertFalse(mPlayer.isPause());
	}

	@Test
	public void theRowButtonAddsTheSongToNowPlaying() throws Exception {
		MusicOnlineMusicRcommendActivity activity = start();
		ListView list = activity.getListView();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		adapter.getView(2, null, list).findViewById(R.id.btn_recommend_add).performClick();
		// the first song added plays
		waitFor(() -> mPlayer.isPlaying());
		assertEquals("600009", mPlayer.getCurrentPlayingItem().mContentId);
		// the "added" mark shows
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		adapter.getView(0, null, list).findViewById(R.id.btn_recommend_add).performClick();
		assertEquals(2, mPlayer.getNowPlayingList().size());
		assertEquals("600001", mPlayer.getNowPlayingList().get(1).mContentId);
		assertEquals("600009", mPlayer.getCurrentPlayingItem().mContentId);
	}
}
