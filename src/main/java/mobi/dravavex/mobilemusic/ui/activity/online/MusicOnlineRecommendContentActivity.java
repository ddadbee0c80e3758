/*
 * Shows one online song list inside a flipper. onCreate reads the title and entry URL from the
 * launching intent, rewrites the URL onto the host for the current network type, and adds a single
 * SongListView. onPause removes each view's listeners. onResume adds them back, then asks the view
 * at the INDEX position to load its data with a request type picked from the network state.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ViewFlipper;

import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.http.item.MusicListColumnItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.BaseViewInterface;
import mobi.dravavex.mobilemusic.ui.view.SongListView;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

public class MusicOnlineRecommendContentActivity extends Activity {

	private static final MyLogger logger = MyLogger.getLogger("MusicOnlineRecommendContentActivity");
	private TitleBarView mTitleBar = null;
	private ViewFlipper mViewFlipper;
	/**
	 * Not used by the code below.
	 */
	private ArrayList<MusicListColumnItem> mListData;
	
	/**
	 * Every view added to the flipper is also kept here so the lifecycle methods can reach it.
	 */
	private List<BaseViewInterface> mViewInterface = new ArrayList<BaseViewInterface>();
	private int showpos = 0;
	
	private String mUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_music_column_detail_layout);

		mViewFlipper = (ViewFlipper) findViewById(R.id.song_viewflipper);
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		Intent intent = getIntent();
		if (null != intent.getStringExtra("title")) {
			mTitleBar.setTitle(intent.getStringExtra("title"));
		}
		mUrl = intent.getStringExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");
		
		SongListView songlistview = new SongListView(this); //歌单
		// keep the path from "rdp2" on and prefix the host for the current network type
		String url = mUrl;			
		int startpos = url.indexOf("rdp2");
		url = url.substring(startpos);
		if (NetUtil.isNetStateWap()) {			
			url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;			
		} else {			
			url = MusicBusinessDefine_Net.NET_HOST_IP + url;					
		}		
		songlistview.setURL(url);
		mViewInterface.add(songlistview);
		mViewFlipper.addView(songlistview);
		
		// showpos is read again in onResume to pick which view loads its data.
		showpos = intent.getIntExtra("INDEX", 0);
		mViewFlipper.setDisplayedChild(showpos);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(1);
		logger.v("onCreate() ---> Exit");
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		// This undoes the addListner calls made in onResume.
		for(BaseViewInterface bvi : mViewInterface) {
			bvi.removeListner();
		}
		
		super.onPause();
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		for(BaseViewInterface bvi : mViewInterface) {
			bvi.addListner();
		}
		// Data is requested on every resume, not only the first, so returning to this screen
		// reloads the list.
		if (mViewInterface.size()>0) {
			// The WAP test here is the same one used in onCreate to choose the host.
			int reqType = NetUtil.isNetStateWap() ? 1005 : 5008;
			mViewInterface.get(showpos).getDataFromURL(reqType);
		}
		super.onResume();
		logger.v("onResume() ---> Exit");
	}	
}
