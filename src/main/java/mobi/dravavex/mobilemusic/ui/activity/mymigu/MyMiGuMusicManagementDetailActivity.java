/*
 * Hosts three tabs, each running its own activity inside this TabActivity: personal tones, vibrate
 * tones and online downloads, in the order of mTabTitleID. The starting tab comes from the
 * DOWNLOADTABID extra, which defaults to 0 and is set by the management list to the tapped row.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineDownloadActivity;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

public class MyMiGuMusicManagementDetailActivity extends TabActivity {
	/**
	 * 日志类
	 */
	public static final MyLogger logger = MyLogger.getLogger("MyMiGuMusicManagementDetailActivity");
	/**
	 * TabHost对象
	 */
	private TabHost mTabHost;
	/**
	 * Tab标题ID
	 */
	private int[] mTabTitleID = {R.string.my_ringing,R.string.my_ringtone,R.string.my_donwload};
	/**
	 * 标题
	 */
	private TitleBarView mTitleBar;
	/**
	 * 加载器
	 */
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.v("onCreate() ---> Enter");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_migu_music_management_detail_layout);
		mTitleBar = (TitleBarView) findViewById(R.id.music_management_title_view);    
		mTitleBar.setTitle(R.string.music_management_detail_title);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(0);	
		initTab();
		logger.v("onCreate() ---> Exit");
	}
	
	private void initTab(){
		logger.v("initTab() ---> Enter");
		mInflater = LayoutInflater.from(this);
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);  
		// The LocalActivityManager must be passed here because each tab's content is an Intent
		// that starts an activity.
		mTabHost.setup(getLocalActivityManager());
		mTabHost.getTabWidget().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "click", Toast.LENGTH_SHORT).show();
			}
		});
		// Declared outside the loop, so a title that matches no branch would reuse the previous
		// tab's intent.
		Intent intent = null;
		for(int i = 0; i < mTabTitleID.length; i++){
			
			// The activity is chosen by comparing the title resource id, so reordering mTabTitleID
			// moves each tab together with its activity.
			if(mTabTitleID[i] == R.string.my_ringtone)
					intent = new Intent(this, MyMiGuVibrateToneActivity.class);
			 else if(mTabTitleID[i] == R.string.my_donwload)
				    intent = new Intent(this, MusicOnlineDownloadActivity.class);
			 else if(mTabTitleID[i] == R.string.my_ringing)
				    intent = new Intent(this, OnlineMusicPersonalToneListActivity.class);
			//创建Tab		
			TabHost.TabSpec mOnlineMusicColumnTabSpec = mTabHost.newTabSpec("TAB_TITLE" + i); 	
			// Inflated with no parent; this label view becomes the tab's indicator.
			View mTabView = mInflater.inflate(R.layout.my_migu_navigation_lable, null);		
			//设置Tab的布局
			mOnlineMusicColumnTabSpec.setIndicator(mTabView);
			//设置数据来源
			mOnlineMusicColumnTabSpec.setContent(intent);
			//添加TabSpec
			mTabHost.addTab(mOnlineMusicColumnTabSpec);
			//设置显示文字
			final TextView mColumLableText = (TextView)mTabView.findViewById(R.id.mymigu_navigation_lable_text);
			// The text is set after addTab on the same view instance, which still updates the
			// label shown.
			mColumLableText.setText(mTabTitleID[i]);
		}
		int id = getIntent().getIntExtra("DOWNLOADTABID",0);
		// An index from 0 to 2 picks the tab; for example, 0 shows the ringing list.
		mTabHost.setCurrentTab(id);
		logger.v("initTab() ---> Exit");
	}
}
