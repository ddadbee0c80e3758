/*
 * Robolectric tests that drive the player screen, the Weibo share screen, the HD image screen and
 * the information detail screen against a MusicServer started in-process. setUp points both host
 * fields at that server before anything is fetched, then loads the category "1" banner items from
 * the reply to request 5004; bannerIntent and the information test index into that list. pageSong
 * builds songs from the G100 contents page, and the share helpers store a Weibo token before
 * building ShareWeiboActivity. await polls a condition while idling the main looper, and tearDown
 * stops the application's player before the server.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.item.AdListItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.util.OtherConstants;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;
import com.dravavex.lib.weibo.AccessInfo;
import com.dravavex.lib.weibo.AccessInfoHelper;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineRecommendInfoDetailActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineSetRingToneActivity;
import server.MusicServer;

/**
 * The player screen as the recommend banners open it, and the share, HD image and information
 * screens it and they open, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
	private MobileMusicApplication mApp;
	private MusicServer mServer;
	private PlayerController mPlayer;
	/**
	 * Banner items in reply order; bannerIntent maps content type t to entry t - 1, so the list
	 * must hold at least as many entries as the highest type used.
	 */
	private List<AdListItem> mBanners;

	@Before
	public void setUp() throws Exception {
		// The host addresses are built from the port the server reports, so they match whatever
		// port start(0) gave it.
		mServer = MusicServer.start(0);
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + mServer.getPort() + "/";
		// Copies the net host into the WAP host, so either field yields the local server's
		// address.
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = MusicBusinessDefine_Net.NET_HOST_IP;
		mApp = MobileMusicApplication.getInstance();
		mPlayer = mApp.getController().getPlayerController();
		// fetch reads the whole reply on the test thread; the parser keeps only "item" elements
		// under a "list" whose "category" attribute is "1".
		mBanners = new XMLParser(fetch(MMHttpRequestBuilder.buildRequest(5004).getUrlWithParams()))
				.getListByTagsAndAttributeID("list", "category", "1", "item", AdListItem.class);
	}

	@After
	public void tearDown() {
		mPlayer.stop();
		mServer.stop();
	}

	/**
	 * Reads to end of stream and closes it through try-with-resources; an HTTP error status
	 * surfaces as an IOException from openStream.
	 */
	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Polls every 10 ms for up to 10 s, idling the main looper each turn so posted callbacks run;
	 * the last assert checks once more, so a timeout fails the test instead of hanging it.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	// the intent a banner of this content type sends
	private Intent bannerIntent(int type, Class<?> target) {
		// Type is 1-based: type 3 reads mBanners.get(2).url, and a type past the list size throws
		// IndexOutOfBoundsException.
		return new Intent(mApp, target).putExtra(OtherConstants.WHERE_COME_FROM_RECOMMEND, type)
				.putExtra(OtherConstants.ENTRY_URL, mBanners.get(type - 1).url);
	}

	// a song of the recommend page, as its rows make it
	private Song pageSong(int index) throws Exception {
		// Keeps request 5009's parameters but swaps in the G100 contents page as its URL before
		// fetching.
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(5009);
		req.setURL(MusicBusinessDefine_Net.NET_HOST_IP + "rdp2/v5.5/contents.do?groupcode=G100");
		XMLParser xml = new XMLParser(fetch(req.getUrlWithParams()));
		SongListItem item = xml.getListByTagAndAttribute("item", SongListItem.class).get(index);
		// The page-level groupcode is copied onto the item before makeSong; the order-window test
		// expects this "G100" in every intent it checks.
		item.groupcode = xml.getValueByTag("groupcode");
		return Util.makeSong(item);
	}

	private static String text(Activity activity, int id) {
		// A wrong id makes findViewById return null and getText throw a NullPointerException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playsTheBannersSongAndControlsWhatPlays() throws Exception {
		MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class,
				bannerIntent(3, MusicPlayerActivity.class)).setup().get();
		// Playback starts after setup returns, so the screen is only read once the player reports
		// playing.
		await(() -> mPlayer.isPlaying());
		assertEquals("Rain on Glass", text(activity, R.id.title));
		assertEquals("The Lanterns", text(activity, R.id.artistName));
		assertEquals("Rain on Glass\nDrops keep time", text(activity, R.id.lyric_view));
		assertEquals("Pause", text(activity, R.id.statusbar_play_and_pause_button));
		// Advancing the main looper clock by a second lets the time display refresh, after which
		// totaltime must no longer show the unknown-time string.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(text(activity, R.id.totaltime).equals(activity.getString(R.string.unknown_time_string_playback_activity)));

		activity.findViewById(R.id.statusbar_play_and_pause_button).performClick();
		// The player pauses at once on the click, but the button label only changes after the
		// looper is idled.
		assertTrue(mPlayer.isPause());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Play", text(activity, R.id.statusbar_play_and_pause_button));
		activity.findViewById(R.id.statusbar_play_and_pause_button).performClick();
		assertTrue(mPlayer.isPlaying());

		// The page song becomes the second entry of the now-playing list, so next moves to
		// "Sunrise" and prev returns to the banner song.
		mPlayer.add2NowPlayingList(pageSong(0));
		activity.findViewById(R.id.statusbar_next_button).performClick();
		await(() -> mPlayer.isPlaying() && text(activity, R.id.title).equals("Sunrise"));
		activity.findViewById(R.id.statusbar_prev_button).performClick();
		await(() -> mPlayer.isPlaying() && text(activity, R.id.title).equals("Rain on Glass"));

		// the now-playing list: a tap plays its song
		activity.findViewById(R.id.btn_recentplaylist).performClick();
		// Dialog items follow list order: index 0 is the banner song, index 1 the added song as
		// "track - artist".
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, list.getItems().length);
		assertEquals("Sunrise - Anna Reed", list.getItems()[1].toString());
		list.clickOnItem(1);
		await(() -> mPlayer.isPlaying() && text(activity, R.id.title).equals("Sunrise"));
		// a song of a list page has no lyric
		assertEquals(activity.getString(R.string.no_lyric_now_playback_activity), text(activity, R.id.lyric_view));
	}

	@Test
	public void opensTheHdImageAndOrderScreensForTheSong() throws Exception {
		// The song is queued before the activity is built without an intent, so the screen shows
		// the now-playing list's song.
		Song song = pageSong(1);
		mPlayer.add2NowPlayingList(song);
		MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		activity.findViewById(R.id.image_view).performClick();
		// getNextStartedActivity removes the intent it returns, so each later call sees only the
		// next start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HDImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(song.mArtUrl, intent.getStringExtra("image_url"));

		// the order window's items: colour ring 1, ringtone 2, download 3
		int[] items = { R.id.orderwindow_settone, R.id.orderwindow_setring, R.id.orderwindow_download };
		for (int i = 0; i < items.length; i++) {
			// Each pass reopens the popup and reads the latest one, so every item is clicked on a
			// fresh window.
			activity.findViewById(R.id.function_button_market).performClick();
			View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			window.findViewById(items[i]).performClick();
			intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(MusicOnlineSetRingToneActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("600005", intent.getStringExtra(OtherConstants.RECOMMEND_SONG_CONTENTID));
			assertEquals("G100", intent.getStringExtra(OtherConstants.RECOMMEND_SONG_GROUPCODE));
			// The item at index i must send type i + 1; orderwindow_download at index 2 sends 3.
			assertEquals(i + 1, intent.getIntExtra(OtherConstants.RECOMMEND_TYPE_KEY, 0));
		}
	}

	// the share screen with a stored token
	private ActivityController<ShareWeiboActivity> share(Song song, String accessToken) {
		// The token is written through AccessInfoHelper before the activity exists, so
		// ShareWeiboActivity finds it when created; an empty token string is what the refused-post
		// test relies on.
		AccessInfoHelper store = new AccessInfoHelper(mApp);
		store.open();
		AccessInfo token = new AccessInfo();
		token.setAccessToken(accessToken);
		token.setAccessSecret("secret");
		store.create(token);
		store.close();
		// Returned unbuilt so each caller picks the lifecycle steps it runs.
		return Robolectric.buildActivity(ShareWeiboActivity.class,
				new Intent(mApp, ShareWeiboActivity.class).putExtra("current_song", song));
	}

	// ... the share link in
	private ShareWeiboActivity startShare(Song song, String accessToken) throws Exception {
		ShareWeiboActivity activity = share(song, accessToken).setup().get();
		// The screen shows a loading dialog while the share link is fetched; the wait ends once
		// the latest dialog is no longer showing.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	// what the text may hold: 140 less the song's share text and the room for the links
	private int room(Song song) {
		// Worked example: a formatted share text of 20 characters gives 140 - 20 - 42 = 78, the
		// count shown while the content is empty.
		return 140 - String.format(mApp.getString(R.string.share_url), song.mTrack).length() - 42;
	}

	@Test
	public void sharesTheSongWithItsLinkToWeibo() throws Exception {
		Song song = pageSong(1);
		ShareWeiboActivity activity = startShare(song, "token");
		EditText content = (EditText) activity.findViewById(R.id.share_content);
		assertEquals(String.valueOf(room(song)), text(activity, R.id.num_count));

		// Whitespace-only content is refused with a toast and the screen stays open.
		content.setText("  ");
		activity.findViewById(R.id.share_btn).performClick();
		assertEquals(activity.getString(R.string.weibo_content_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		content.setText("Great song");
		// "Great song" has 10 characters, so the count drops by exactly 10.
		assertEquals(String.valueOf(room(song) - 10), text(activity, R.id.num_count));
		// The posted status is read from standard output, so it is captured here; the finally
		// block restores the stream even when the wait fails.
		PrintStream out = System.out;
		ByteArrayOutputStream posted = new ByteArrayOutputStream();
		System.setOut(new PrintStream(posted, true));
		try {
			activity.findViewById(R.id.share_btn).performClick();
			await(() -> activity.isFinishing());
		} finally {
			System.setOut(out);
		}
		// The expected link comes straight from sharelink.do for content 600005, the page song's
		// id.
		String link = new XMLParser(fetch(MusicBusinessDefine_Net.NET_HOST_IP
				+ "rdp2/v5.5/sharelink.do?contentid=600005")).getValueByTag("link");
		// The expected line is the typed text, the formatted share text, the link, then the fixed
		// trailing link; the greedy regex keeps the last printed line starting with that prefix.
		assertEquals("Weibo stand-in: status updated: Great song"
				+ String.format(activity.getString(R.string.share_url), "Rain on Glass") + link
				+ activity.getString(R.string.share_url_10086_link), posted.toString().replaceAll("(?s).*(Weibo stand-in[^\n]*).*", "$1"));
		assertEquals(activity.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShareTextCountsDownToItsRoomAndNoFurther() throws Exception {
		Song song = pageSong(1);
		ShareWeiboActivity activity = startShare(song, "token");
		EditText content = (EditText) activity.findViewById(R.id.share_content);
		// Exactly room characters leave 0; one more shows -1 through left_num_count, and sending
		// is then refused with a toast naming the room.
		String full = "x".repeat(room(song));
		content.setText(full);
		assertEquals("0", text(activity, R.id.num_count));
		content.setText(full + "y");
		assertEquals(String.format(activity.getString(R.string.left_num_count), "-1"), text(activity, R.id.num_count).trim());
		activity.findViewById(R.id.share_btn).performClick();
		assertEquals(String.format(activity.getString(R.string.weibo_content_length_over), room(song)),
				ShadowToast.getTextOfLatestToast());
		// spaces about the text count while typing, not when it is sent
		content.setText(" " + full + " ");
		// With one space on each side the count reads -2, yet the screen finishing shows this send
		// was accepted.
		assertEquals(String.format(activity.getString(R.string.left_num_count), "-2"), text(activity, R.id.num_count).trim());
		activity.findViewById(R.id.share_btn).performClick();
		await(() -> activity.isFinishing());
	}

	@Test
	public void aRefusedPostIsToldAndTheScreenStays() throws Exception {
		// a stored token that Weibo no longer takes
		ShareWeiboActivity activity = startShare(pageSong(1), "");
		((EditText) activity.findViewById(R.id.share_content)).setText("Great song");
		activity.findViewById(R.id.share_btn).performClick();
		// Waits for any toast, then requires the failure text while the screen stays open.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.weibo_share_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void leftWhileTheLinkLoadsNoLoadingStaysOnReturn() throws Exception {
		// left before the link came, and back: the new request's loading goes when its link comes
		share(pageSong(1), "token").create().start().resume().pause().stop().restart().start().resume();
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void showsTheAlbumImageAtFullSizeAndBackCloses() throws Exception {
		Song song = pageSong(2);
		HDImageActivity activity = Robolectric.buildActivity(HDImageActivity.class,
				new Intent(mApp, HDImageActivity.class).putExtra("image_url", song.mArtUrl)).setup().get();
		ImageView image = (ImageView) activity.findViewById(R.id.image_view);
		// The image loads after setup; the wait holds until the bitmap is 96 wide, then its height
		// must be 96 as well.
		await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);
		assertEquals(96, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
		activity.findViewById(R.id.btn_left).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theInformationBannerShowsItsItem() throws Exception {
		// Entry 1 of the banners is passed directly, without a recommend type extra.
		MusicOnlineRecommendInfoDetailActivity activity = Robolectric.buildActivity(
				MusicOnlineRecommendInfoDetailActivity.class,
				new Intent(mApp, MusicOnlineRecommendInfoDetailActivity.class).putExtra(OtherConstants.ENTRY_URL,
						mBanners.get(1).url)).setup().get();
		// The item loads after setup, so the first text is awaited before any field is checked.
		await(() -> text(activity, R.id.text1).length() > 0);
		assertEquals("Anna Reed announces a summer tour", text(activity, R.id.text1));
		assertEquals("2012-05-10 09:00:00", text(activity, R.id.text2));
		assertEquals("Anna Reed will play ten cities this summer, starting in June.", text(activity, R.id.msg));
	}
}
