/*
 * Builds a paging screen from a column list passed in the starting Intent. Each item of category 0
 * becomes a SongListView and each item of category 1 becomes a ColumnListView. Both kinds are
 * added to the ViewFlipper and to mViewInterface in the same order, so one position names the same
 * page in both. onCreate picks the starting page from INDEX, onResume attaches listeners to every
 * page and loads data only for the shown page, and onPause detaches them all.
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
import mobi.dravavex.mobilemusic.ui.view.ColumnListView;
import mobi.dravavex.mobilemusic.ui.view.SongListView;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

public class MusicOnlineMusicColumnDetailActivity extends Activity {
	
	private static final MyLogger logger = MyLogger.getLogger("MusicOnlineMusicColumnDetailActivity");
	
	private ViewFlipper mViewFlipper;
	
	private TitleBarView mTitleBar;
	
	/**
	 * Pages in the same order as the ViewFlipper's children; filled only in onCreate, then read by
	 * onPause and onResume.
	 */
	private List<BaseViewInterface> mViewInterface = new ArrayList<BaseViewInterface>();
	
	private ArrayList<MusicListColumnItem> mListData;
	
	// 展现第几个View
	private int showpos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_online_music_column_detail_layout);
		
		mViewFlipper = (ViewFlipper)findViewById(R.id.song_viewflipper);
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		
		Intent intent = getIntent();
		
		// The title extra is optional; without it the title bar keeps whatever the layout gives
		// it.
		if (intent.getStringExtra("title") != null) {
			mTitleBar.setTitle(intent.getStringExtra("title"));
		}
		
		// The loop below iterates this list with no null check, so the COLUMLIST extra must be set
		// by the caller.
		mListData = intent.getParcelableArrayListExtra("COLUMLIST");
		// INDEX counts every item of the list (radios too), pages only categories 0 and 1: the
		// tapped item's page is the number of pages made before it.
		int index = intent.getIntExtra("INDEX", 0);
		for (MusicListColumnItem columnitem : mListData) {
			// Example: categories [0, 2, 1] with INDEX 2 give page 0 for item 0 and no page for
			// item 1; at item 2 the counter reaches 0, so showpos = 1, the page then built for it.
			// An INDEX past the end of the list leaves showpos at 0.
			if (index-- == 0) showpos = mViewInterface.size();
			String url = columnitem.url;
			
			// Every item url must contain "rdp2": the part from there on is kept and re-prefixed
			// with a host, and without it indexOf gives -1 and substring throws.
			int startpos = url.indexOf("rdp2");
			url = url.substring(startpos);
			
            // The host is picked from the network state when the screen is created; a later switch
            // between WAP and direct does not rebuild these URLs.
            if (NetUtil.isNetStateWap()) {
                url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
            } else {
                url = MusicBusinessDefine_Net.NET_HOST_IP + url ;
            }
		
            // category_type must be numeric or parseInt throws. Other types add no page, so later
            // pages sit at lower positions than their items in mListData (showpos above allows for it).
            switch (Integer.parseInt(columnitem.category_type)) {
            // 栏目类型
            case 0:
				SongListView songlistview = new SongListView(this);
				songlistview.setURL(url);
				mViewInterface.add(songlistview);
				mViewFlipper.addView(songlistview);
				
				break;
				
            case 1:
            	
            	ColumnListView columnlistview = new ColumnListView(this);
            	columnlistview.setURL(url);
            	mViewInterface.add(columnlistview);
            	mViewFlipper.addView(columnlistview);
            	break;

            default:
				break;
            }
		}
		
		// onResume uses showpos to index mViewInterface: the page of the INDEX item.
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
		
		// Pairs with addListner in onResume so that pages only listen while the screen is in
		// front.
		for (BaseViewInterface view : mViewInterface) {
			view.removeListner();
		}
		
		super.onPause();
		
		logger.v("onPause() ---> Exit");
	}
	
	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		
		
		for (BaseViewInterface view : mViewInterface) {
			view.addListner();
		}
		
		// 获取当前显示View的数据
		if(mViewInterface.size() > 0) {
			// The request type follows the WAP state at each resume; only the shown page is asked
			// to load, so the other pages fetch nothing here.
			int reqType = NetUtil.isNetStateWap() ? 1005 : 5008;
			mViewInterface.get(showpos).getDataFromURL(reqType);
		}
		
		super.onResume();
		
		logger.v("onResume() ---> Exit");
	}
}
