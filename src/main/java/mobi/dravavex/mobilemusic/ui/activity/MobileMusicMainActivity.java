/*
 * Hosts the app's main screen as three tabs for online music, local music and the account area,
 * each backed by its own activity started from an intent. initTab builds the tabs once in onCreate
 * and attaches a listener that blocks entry to the account tab until
 * GlobalSettingParameter.useraccount is set, starting login instead. The selected tab index is
 * saved into the activity's own intent under TABINDEX, and onResume reads it back, or jumps to the
 * account tab right after a login it started. The Back key opens a confirmation dialog before
 * exiting.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.local.LocalMusicActivity;
import mobi.dravavex.mobilemusic.ui.activity.mymigu.MyMiGuActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineMusicActivity;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;

/**
 * 咪咕动听主界面
 */
public class MobileMusicMainActivity extends TabActivity {

	private static final MyLogger logger = MyLogger
			.getLogger(MobileMusicMainActivity.class.getSimpleName());

	private LayoutInflater mInflater;
	private TabHost mTabHost;
	/**
	 * Index of the last tab the user was allowed to stay on; the listener switches back to it when
	 * the account tab is refused.
	 */
	private int mLastCurrentTab;
	/**
	 * 是否跳转到我的咪咕
	 */
	private boolean mTurnMiGu = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call fails at runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity_layout);
		initTab();
		logger.v("onCreate() ---> Exit");
	}

	private void initTab() {
		logger.v("initTab() ---> Enter");
		mInflater = LayoutInflater.from(this);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Passing the local activity manager is required because every tab's content is an intent
		// that launches an activity.
		mTabHost.setup(this.getLocalActivityManager());

		Intent onlineMusicIntent = new Intent(this, MusicOnlineMusicActivity.class);
		mTabHost.addTab(createTabSpec("TAB_ONLINE",
				R.layout.tab_online_music_layout,
				onlineMusicIntent));

		Intent localMusicIntent = new Intent(this, LocalMusicActivity.class);
		mTabHost.addTab(createTabSpec("TAB_LOCAL",
				R.layout.tab_local_music_layout,
				localMusicIntent));

		Intent myMiGuIntent = new Intent(this, MyMiGuActivity.class);
		mTabHost.addTab(createTabSpec("TAB_MIGU",
				R.layout.tab_my_migu_layout,
				myMiGuIntent));
		// Selecting tab 0 before the listener is attached means the initial selection runs no
		// login check and records nothing.
		mTabHost.setCurrentTab(0);

		mTabHost.getTabWidget().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "click", Toast.LENGTH_SHORT).show();
			}
		});

		mTabHost.setOnTabChangedListener(mOnTabChangeListener);
		logger.v("initTab() ---> Exit");
	}

	private TabHost.TabSpec createTabSpec(String tag, int resLayoutId, Intent intent) {
		logger.v("createTabSpec() ---> Enter");
		TabHost.TabSpec ts = mTabHost.newTabSpec(tag);
		// The indicator is the whole inflated layout, inflated with no parent.
		ts.setIndicator(mInflater.inflate(resLayoutId, null));
		ts.setContent(intent);
		logger.v("createTabSpec() ---> Exit");
		return ts;
	}

	private TabHost.OnTabChangeListener mOnTabChangeListener
			= new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			logger.v("onTabChanged() ---> Enter");
			if (tabId.equalsIgnoreCase("TAB_MIGU")) {
				if (GlobalSettingParameter.useraccount == null) {
					mTurnMiGu = true;
					Uiutil.login(MobileMusicMainActivity.this, 0);
					// Switching back fires onTabChanged again with the previous tab's id, which
					// takes the other branch and records that same index.
					mTabHost.setCurrentTab(mLastCurrentTab);
				} else {
					mLastCurrentTab = mTabHost.getCurrentTab();
					Intent intent = getIntent();
					// Saved into the activity's intent so onResume can restore this tab.
					intent.putExtra("TABINDEX", mTabHost.getCurrentTab());
					setIntent(intent);
				}
			} else {
				mLastCurrentTab = mTabHost.getCurrentTab();
				Intent intent = getIntent();
				intent.putExtra("TABINDEX", mTabHost.getCurrentTab());
				setIntent(intent);
			}
			logger.v("onTabChanged() ---> Exit");
		}
	};

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		Intent intent = getIntent();
		// Example: from tab 1 a logged-out user taps the account tab, so mTurnMiGu is set and tab
		// 1 is shown; on returning logged in, tab 2 is selected and the flag is cleared.
		if (mTurnMiGu && GlobalSettingParameter.useraccount != null) {
			mTabHost.setCurrentTab(2);
			mTurnMiGu = false;
		} else {
			int tabindex = intent.getIntExtra("TABINDEX", 0);
			mTabHost.setCurrentTab(tabindex);
			// A saved index of 2 with no account falls back to tab 0.
			if (tabindex == 2 && GlobalSettingParameter.useraccount == null) {
				mTabHost.setCurrentTab(0);
			}
		}
		super.onResume();
		logger.v("onResume() ---> Exit");
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		logger.v("onCreateContextMenu() ---> Enter");
        super.onCreateContextMenu(menu, v, menuInfo);
		logger.v("onCreateContextMenu() ---> Exit");
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// 实体按键处理
		boolean returnValue = false;

		//监听系统的返回键，当点击返回的时候监听
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Both key-down and key-up of Back are consumed, but only key-down opens the dialog,
			// so one press shows one dialog.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				exitApplication();
			}
			returnValue = true;
		} else {
			//处理其他的按键,比如音量键等
			returnValue = super.dispatchKeyEvent(event);
		}

		return returnValue;
	}

	/**
	 * Kept so either dialog button can dismiss the dialog it belongs to.
	 */
	private Dialog mCurrentDialog = null;

	/**
	 * 判断是否退出
	 */
	private void exitApplication() {
		logger.v("exitApplication() ---> Enter");
		mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(
				this
				, getText(R.string.quit_app_dialog_title)
				, getText(R.string.quit_app_dialog_message)
				, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
				// The dialog is dismissed before the app exits.
				Util.exitMobileMusicApp(false);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
			}
		});
		// The dialog cannot be cancelled, so the user must press one of its two buttons.
		mCurrentDialog.setCancelable(false);
		logger.v("exitApplication() ---> Exit");
	}
}
