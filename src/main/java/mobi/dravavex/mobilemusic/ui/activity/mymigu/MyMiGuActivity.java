package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.cylevia.lib.http.item.MusicListColumnItem;
import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.TabView;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * The My MiGu tab: business orders, music management and my collection, hosted as tabs and switched by a TabView bar.
 */
public class MyMiGuActivity extends TabActivity {
	private static final MyLogger logger = MyLogger.getLogger("MyMiGuActivity");

	// the tabs' titles and screens, in tab order
	private int[] mTabTitleID = { R.string.title_business_order_activity,
			R.string.title_music_management_activity, R.string.title_my_collection_activity };

	private Class<?>[] mTabActivity = { MyMiGuBusinessOrderActivity.class,
			MyMiGuMusicManagementActivity.class, MyMiGuMyCollectActivity.class };

	private TabHost mTabHost;

	private TabView mTabView;

	private TitleBarView mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_migu_layout);
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		mTitleBar.setTitle(R.string.title_bar_my_migu_music);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(0);
		initTab();
		logger.v("onCreate() ---> Exit");
	}

	private void initTab() {
		logger.v("initTab() ---> Enter");
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// the tabs' content is an Intent: the local activity manager runs the hosted screens
		mTabHost.setup(getLocalActivityManager());
		List<MusicListColumnItem> titles = new ArrayList<MusicListColumnItem>();
		for (int i = 0; i < mTabActivity.length; i++) {
			TabHost.TabSpec spec = mTabHost.newTabSpec("TAB_TITLE" + i);
			// the TabHost's own tab row is hidden: the TabView shows the titles
			spec.setIndicator(getString(mTabTitleID[i]));
			spec.setContent(new Intent(this, mTabActivity[i]));
			mTabHost.addTab(spec);
			MusicListColumnItem item = new MusicListColumnItem();
			item.title = getString(mTabTitleID[i]);
			titles.add(item);
		}
		mTabView = (TabView) findViewById(R.id.widget30);
		// TabView reads the listener while it builds its bar
		mTabView.setOnClickListener(mTabClickListener);
		mTabView.initData(titles);
		mTabView.setDisplayChild(0);
		logger.v("initTab() ---> Exit");
	}

	// a tab's tag is its index
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			logger.v("onClick() tab " + index);
			mTabView.setDisplayChild(index);
			mTabHost.setCurrentTab(index);
		}
	};
}
