package mobi.dravavex.mobilemusic.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.player.PlayerController;

import mobi.dravavex.mobilemusic.R;
import server.MusicServer;

/* A SongListView page against the stand-in: paging with the load-more footer, a row tap playing that row's song, a second tap pausing it. */
@RunWith(RobolectricTestRunner.class)
public class SongListViewTest {
	private MusicServer mServer;
	private PlayerController mPlayer;
	private SongListView mView;
	private ListView mList;
	private String mItemCount;

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.start(0);
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + mServer.getPort() + "/";
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = MusicBusinessDefine_Net.NET_HOST_IP;
		mItemCount = GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT;
		GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT = "3";
		mPlayer = MobileMusicApplication.getInstance().getController().getPlayerController();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new SongListView(activity);
		activity.setContentView(mView);
		mList = (ListView) mView.findViewById(R.id.songlistview);
		mView.addListner();
		// "Hot songs": six songs, two pages of three
		mView.setURL(MusicBusinessDefine_Net.NET_HOST_IP + "rdp2/v5.5/songs.do?groupcode=G101");
		mView.getDataFromURL(5008);
		assertTrue(pumpUntil(new Check() {
			public boolean ok() {
				return mList.getAdapter() != null && mList.getAdapter().getCount() == 4;
			}
		}));
	}

	@After
	public void tearDown() {
		mView.removeListner();
		mPlayer.stop();
		mServer.stop();
		GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT = mItemCount;
	}

	interface Check {
		boolean ok();
	}

	private static boolean pumpUntil(Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return check.ok();
	}

	private View row(int position) {
		return mList.getAdapter().getView(position, null, mList);
	}

	@Test
	public void firstPageThenLoadMoreUntilTheLastPage() throws Exception {
		// three songs and the footer
		assertEquals(1, mList.getFooterViewsCount());
		assertEquals("Neon Street", ((TextView) row(0).findViewById(R.id.song_name)).getText().toString());
		View footer = row(3);
		footer.performClick();
		assertEquals(View.VISIBLE, footer.findViewById(R.id.progressbar).getVisibility());
		assertTrue(pumpUntil(new Check() {
			public boolean ok() {
				return mList.getAdapter().getCount() == 6;
			}
		}));
		// the last page: no footer, no spinner
		assertEquals(0, mList.getFooterViewsCount());
		assertEquals(View.GONE, footer.findViewById(R.id.progressbar).getVisibility());
		assertEquals("Umbrella", ((TextView) row(5).findViewById(R.id.song_name)).getText().toString());
	}

	@Test
	public void rowTapPlaysThatRowsSongAndTappingItAgainPausesIt() throws Exception {
		// the now-playing list holds other songs
		ArrayList<Song> others = new ArrayList<Song>();
		for (String name : Arrays.asList("a", "b", "c")) {
			Song song = new Song();
			song.mUrl = "/sdcard/music/" + name + ".mp3";
			song.mMusicType = MusicType.LOCALMUSIC.ordinal();
			others.add(song);
		}
		mPlayer.setNowPlayingList(others, true);
		mList.performItemClick(row(1), 1, 1);
		assertTrue(pumpUntil(new Check() {
			public boolean ok() {
				return mPlayer.isPlaying();
			}
		}));
		assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
		// the status bar shows it
		TextView title = (TextView) mView.findViewById(R.id.statusbar_title);
		Button playPause = (Button) mView.findViewById(R.id.statusbar_play_and_pause_button);
		assertEquals("Sunrise - Anna Reed", title.getText().toString());
		assertEquals("Pause", playPause.getText().toString());

		mList.performItemClick(row(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mPlayer.isPause());
		assertEquals("600001", mPlayer.getCurrentPlayingItem().mContentId);
		assertEquals("Play", playPause.getText().toString());
	}
}
