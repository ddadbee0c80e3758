/*
 * Lists three music-management rows (ringing, ringtone and download) and opens
 * MyMiGuMusicManagementDetailActivity with DOWNLOADTABID set to the tapped row, which selects the
 * matching tab there. The system event 22 listener is added in onCreate and removed only in
 * onDestroy, so the screen finishes on that event even while paused. The status bar listener, by
 * contrast, follows onResume and onPause.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.AnimationListActivity;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MyMiGuMusicManagementActivity extends AnimationListActivity implements SystemEventListener{
	/**
	 * 日志类
	 */
	public static final MyLogger logger = MyLogger.getLogger("MyMiGuMusicManagementActivity");
	
	private Controller mController = null;
	private List<HashMap<String, String>> data = null;
	private SimpleAdapter mSimpleAdapter = null;

	private PlayerStatusBar mPlayerStatusBar = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_migu_music_management_layout);
		mPlayerStatusBar = ((PlayerStatusBar) findViewById(R.id.playerStatusBar));
		mController = ((MobileMusicApplication)getApplication()).getController();
		mController.addSystemEventListener(22, this);
		// getData also assigns the field itself, so the returned list is the same object.
		data = getData();  
		// Each row's title value is bound to the setting_title view of the cell layout.
		mSimpleAdapter = new SimpleAdapter(getApplicationContext(), data,
				R.layout.list_cell_my_migu_music_management, new String[]{"title"},
				new int[]{R.id.setting_title});
		setListAdapter(mSimpleAdapter);
		logger.v("onCreate() ---> Exit");
	}
	
	@Override
	public void onResume() {
		logger.v("onResume() ---> Enter");
		mPlayerStatusBar.registEventListener();
		super.onResume();
		logger.v("onResume() ---> Exit");
	}
	
	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		mPlayerStatusBar.unRegistEventListener();
		super.onPause();
		logger.v("onPause() ---> Exit");
	}
	
	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		super.onDestroy();
		mController.removeSystemEventListener(22, this);
		logger.v("onDestroy() ---> Exit");
	}

	/**
	 * Row order must match the positions in onListItemClick and the tab order in
	 * MyMiGuMusicManagementDetailActivity, because the row index is passed on as the tab index.
	 */
	private List<HashMap<String, String>> getData() {  
		data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();  
		map.put("title", this.getResources().getString(R.string.my_ringing)); 
		data.add(map);

		map = new HashMap<String, String>();  
		map.put("title",this.getResources().getString(R.string.my_ringtone)); 
		data.add(map);  

		map = new HashMap<String, String>();  
		map.put("title",this.getResources().getString(R.string.my_donwload)); 
		data.add(map); 

		return data;  
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {	
		logger.v("onListItemClick() ---> Enter");
		super.onListItemClick(l, v, position, id);
		Intent intent;
		// Rows 0, 1 and 2 pass their own index as DOWNLOADTABID; any other position starts
		// nothing.
		switch (position) {
		case 0:
			logger.v("我的彩铃 ---> Enter");
			intent = new Intent(this ,MyMiGuMusicManagementDetailActivity.class);
			intent.putExtra("DOWNLOADTABID", 0);
			startActivity(intent);
			break;
		case 1:
			logger.v("我的振铃---> Enter");
			intent = new Intent(this ,MyMiGuMusicManagementDetailActivity.class);
			intent.putExtra("DOWNLOADTABID", 1);
			startActivity(intent);
			break;
		case 2:
			logger.v("我的下载 ---> Enter");
			intent = new Intent(this ,MyMiGuMusicManagementDetailActivity.class);
			intent.putExtra("DOWNLOADTABID", 2);
			startActivity(intent);
			break;
		}
		logger.v("onListItemClick() ---> out");
	}
	
	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) 
		{
			// Event 22 closes the screen; other system events are ignored.
			case 22:
				this.finish();
				break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}
}
