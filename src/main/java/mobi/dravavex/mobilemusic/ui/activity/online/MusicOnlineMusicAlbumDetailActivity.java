/*
 * Shows the songs of one album in a SongListView added to the album layout. onCreate rebases the
 * URL extra onto the host for the current network. onResume attaches the list's listeners and asks
 * for data with request type 1005 on WAP or 5008 otherwise, and onPause detaches them.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.SongListView;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * An album's songs: a SongListView of the "album_song_url" extra, titled with the "title" extra.
 */
public class MusicOnlineMusicAlbumDetailActivity extends Activity {
	private static final MyLogger logger = MyLogger.getLogger("MusicOnlineMusicAlbumDetailActivity");

	private TitleBarView mTitleBar;

	private SongListView mSongListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_music_album_detail_layout);

		Intent intent = getIntent();
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		if (intent.getStringExtra("title") != null) {
			mTitleBar.setTitle(intent.getStringExtra("title"));
		}
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(1);

		// the path from "rdp2" on, on the host of the current network
		String url = intent.getStringExtra("album_song_url");
		// Keeps the extra from its first "rdp2" on and drops whatever came before it. For example,
		// "abc/rdp2/x" becomes "rdp2/x", which is then appended to the chosen host.
		url = url.substring(url.indexOf("rdp2"));
		if (NetUtil.isNetStateWap()) {
			url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
		} else {
			url = MusicBusinessDefine_Net.NET_HOST_IP + url;
		}
		mSongListView = new SongListView(this);
		mSongListView.setURL(url);
		((LinearLayout) findViewById(R.id.album_show_layout)).addView(mSongListView);
		logger.v("onCreate() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		// The listeners are attached before the request so that its reply reaches the list.
		mSongListView.addListner();
		// the first page once; later pages through the list's footer
		mSongListView.getDataFromURL(NetUtil.isNetStateWap() ? 1005 : 5008);
		logger.v("onResume() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		// Detached before super.onPause, mirroring the order in onResume.
		mSongListView.removeListner();
		super.onPause();
		logger.v("onPause() ---> Exit");
	}
}
