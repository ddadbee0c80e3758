/*
 * Runs the launch screen: it schedules the optional timed close, starts the music service, checks
 * the network and, when connected, sends one start-up request, asking first if the phone has moved
 * from wifi to mobile data. Each path that goes on posts SPLASH_END after SPLASH_TIME.
 * mSplashHandler then opens the guide or the main screen and finishes this activity, without
 * waiting for the response. HTTP events arrive only between onResume and onPause, through
 * handleMMHttpEvent. It passes only the event matching mCurrentTask to onHttpResponse, which
 * stores recommended songs and update settings and clears cache groups that are out of date.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.MobileMusicService;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.http.item.UpdateCacheDataItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.util.FileUtils;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.AsyncToastDialogController;
import mobi.dravavex.mobilemusic.ui.UIGlobalSettingParameter;
import mobi.dravavex.mobilemusic.ui.util.AlarmReceiver;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;

/**
 * 欢迎界面，负责系统初始化的工作
 */
public class SplashActivity extends Activity implements MMHttpEventListener {

	private static final MyLogger logger = MyLogger.getLogger("SplashActivity");

	private HttpController mHttpController;

	private DBController mDBController;

	private PlayerController mPlayerController;

	private Controller mController;

	/**
	 * The start-up request in flight; events whose transaction id differs from it are ignored, and
	 * it is cleared once its event arrives.
	 */
	private MMHttpTask mCurrentTask;

	/**
	 * The dialog most recently shown, so that its own button listeners can dismiss it.
	 */
	private Dialog mCurrentDialog = null;
	
	/**
	 * Delay in milliseconds before SPLASH_END fires, counted from when the request is sent or the
	 * no-network branch runs.
	 */
	private final int SPLASH_TIME = 3000;
	
	private final int SPLASH_END = 0;
	
	/**
	 * Passed to the main screen as the TABINDEX extra; every path sets it to 0.
	 */
	private int mTabIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);

		// The other three controllers come from this one, so it must be fetched first.
		mController = Controller.getInstance((MobileMusicApplication)getApplication());
		mHttpController = mController.getHttpController();
		mDBController = mController.getDBController();
		mPlayerController = mController.getPlayerController();
		
		autoCloseAPP();
		
		// 取得下载自动恢复设置
		UIGlobalSettingParameter.usermore_download_auto_recovery = mController
				.getDBController()
				.getDownLoad_AutoRecover();

		MobileMusicService.startService(getApplicationContext());
		
		//唤醒toast异步控制器
		AsyncToastDialogController.getInstance(MobileMusicApplication.getInstance());

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		//检测网络状况
		NetUtil.netState = NetUtil.getNetWorkState(this);
		
		//如果有网络连接，则发送请求，然后开计时器
		if (NetUtil.isConnection()) {
			// On this path nothing is sent and no timer starts until the user answers; declining
			// exits the app.
			if (NetUtil.netState == NetUtil.NET_STATE_WLAN_TO_MOBILE) {
				// wifi切换到了非wifi，需要提示用户是否使用非wifi
				mCurrentDialog = DialogUtil
						.show2BtnDialogWithIconTitleMsg(
								this,
								this.getText(R.string.title_information_common),
								this.getText(R.string.networker_change_is_other_net),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mCurrentDialog.dismiss();
										mTabIndex = 0;
										// Same request choice as the direct path: type 1008 on a
										// WAP connection, otherwise 5011, and onHttpResponse
										// treats both alike.
										MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1008
												: 5011);
										mCurrentTask = mHttpController
												.sendRequest(req);
										Message msg = new Message();
										msg.what = SPLASH_END;
										mSplashHandler.sendMessageDelayed(msg, SPLASH_TIME);
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
											mCurrentDialog = null;
										}
										Util.exitMobileMusicApp(false);
										finish();
									}
								});
			} else {
				mTabIndex = 0;
				 MMHttpRequest req = MMHttpRequestBuilder
						.buildRequest(NetUtil.isNetStateWap() ? 1008
								: 5011);
				mCurrentTask = mHttpController.sendRequest(req);
				Message msg = new Message();
				msg.what = SPLASH_END;
				mSplashHandler.sendMessageDelayed(msg, SPLASH_TIME);
			}
		} else {
			mTabIndex = 0;
			// Without a connection the splash still ends after SPLASH_TIME, with no request and no
			// cache update.
			NetUtil.netState = NetUtil.NET_STATE_NONE;
			Message msg = new Message();
			msg.what = SPLASH_END;
			mSplashHandler.sendMessageDelayed(msg, SPLASH_TIME);
		}
		logger.v("onCreate() ---> Exit");
	}
	
	/**
	 * 当前APP定时关闭
	 */
	private void autoCloseAPP() {

		logger.v("autoCloseAPP() ---> Enter");
		
		// Request code 0 and the same intent each launch, so setting a new alarm replaces any
		// earlier one for this PendingIntent.
		Intent intent = new Intent(
				MobileMusicApplication.getInstance(), AlarmReceiver.class);
		PendingIntent p_intent = PendingIntent.getBroadcast(
				MobileMusicApplication.getInstance(), 0, intent, 0);
		
		SharedPreferences preferences = getSharedPreferences("closetimesharedpre", 0);
		// The saved value is the label text of a timing option and is compared with the current
		// resource strings; any other non-empty value schedules nothing.
		String closeTime = preferences.getString("CLOSETIME", null);
		if (closeTime != null && !"".equals(closeTime.trim())) {
			if (this.getResources().getString(R.string.timing_ten_minutes_close).equals(closeTime.trim())) {
				// The delay is passed in seconds, e.g. 10 * 60 = 600, so the alarm fires ten
				// minutes from now.
				closes(10 * 60, p_intent);
			} else if (this.getResources().getString(R.string.timing_thirty_minutes_close).equals(closeTime.trim())) {
				closes(30 * 60, p_intent);
			} else if (this.getResources().getString(R.string.timing_one_hours_close).equals(closeTime.trim())) {
				closes(60 * 60, p_intent);
			} else if (this.getResources().getString(R.string.timing_one_half_hours_close).equals(closeTime.trim())) {
				closes(90 * 60, p_intent);
			}
			logger.v("autoCloseAPP() ---> Exit");
		}
	
	}
	
	/**
	 * 关闭时间设置
	 * 
	 * @param time
	 */
	private void closes(int time, PendingIntent p_intent) {
		logger.v("closes() ---> Enter");
		
		// Adds time seconds to the current clock, e.g. 1800 gives now plus 30 minutes; RTC_WAKEUP
		// fires even if the device is asleep.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, time);
		AlarmManager am = (AlarmManager) this
				.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), p_intent);
	
		logger.v("closes() ---> Exit");
	
    }
    

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may start
	 * activities.
	 */
	private final Handler mSplashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			logger.v("handleMessage() ---> Enter : "+msg.what);
			switch (msg.what) {
			case SPLASH_END:
				//跳转到下一页面
				turnToMainActivity();
				// Finishing the splash keeps Back on the next screen from returning here.
				finish();
				break;
			default:
				logger.v("handleMessage() ---> Exit");
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 发出程序结束指令
			mSplashHandler.removeMessages(SPLASH_END);
			Util.exitMobileMusicApp(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void turnToMainActivity() {
		logger.v("turnToMainActivity() ---> Enter");
		// 只有第一次才需要引导页面

		if (Util.isNeedForUserLead(this)) {
			// 去往引导页面
			startActivity(new Intent(this, UserLeadActivity.class));
			// 标示为已启动过，之后不需要引导
			Util.setNoNeedUserLead(this);
		} else {
			// 去往主页面
			Intent intent = new Intent(this.getBaseContext(), MobileMusicMainActivity.class);
			intent.putExtra("TABINDEX", mTabIndex);
			startActivity(intent);
		}
		logger.v("turnToMainActivity() ---> Exit");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;
		// Drops events with no task, events when nothing is pending, and events for other
		// transactions.
		if (task == null || mCurrentTask == null
				|| task.getTransId() != mCurrentTask.getTransId()) {
			logger.v("Thus http message is not for this activity");
			return;
		}

		// Cleared before dispatch, so a repeated event for the same request is dropped.
		mCurrentTask = null;

		switch (msg.what) {
		// Only this code leads to parsing; the other registered codes just end the wait for this
		// request.
		case 3003:
			// 请求完成
			// 取响应内容
			onHttpResponse(task);
			break;
		default:
			break;
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		// Matches the six codes added in onResume, so no events reach this activity while it is
		// paused.
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		super.onPause();
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);

		super.onResume();
		logger.v("onResume() ---> Exit");
	}

	private void onHttpResponse(MMHttpTask task) {
		logger.v("onHttpResponse() ---> Enter");
		byte[] data = null;
		XMLParser xml = null;
		int type = task.getRequest().getReqType();
		data = task.getResponseBody();
		switch (type) {
		case 1008:
		case 5011:
			xml = new XMLParser(data);

			// No root or no code tag means nothing is stored; only an error dialog is shown.
			if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
				// 解析xml字符串失败，弹出对话框
				mCurrentDialog = DialogUtil
						.show1BtnDialogWithTitleMsg(
								this,
								this.getText(R.string.title_information_common),
								this.getText(R.string.fail_to_parse_xml_common),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mCurrentDialog.dismiss();
									}
								});
				return;
			}
			// Any code other than "000000" shows the server's info text and skips every update
			// below.
			if (!xml.getValueByTag("code").equals("000000")) {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
						this.getText(R.string.title_information_common),
						xml.getValueByTag("info"),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
				return;
			}

			//获得推荐的歌曲列表
			List<SongListItem> recommendsonglist = xml.getListByTagsAndID(
					"musiclist", "item", 0, SongListItem.class);
			// The musiclist groupcode attribute is copied onto every recommended song.
			String groupclde = xml.getAttributeByTag("musiclist","groupcode");
			List<Song> songlist = new ArrayList<Song>();
			for (SongListItem item : recommendsonglist) {
				Song song = Util.makeSong(item);
				song.mGroupCode = groupclde;
				songlist.add(song);
			}
			mPlayerController.addRecommendSongList(songlist);

			// These four values are copied into global settings as parsed.
			GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO = xml
					.getValueByTag("updateinfo");
			GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL = xml
					.getValueByTag("updateurl");
			GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE = xml
					.getValueByTag("flag");
			GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_VERSION = xml
					.getValueByTag("updateversion");

			// 根据groupCode清除相应的缓存数据
			List<UpdateCacheDataItem> updateItems = xml
					.getListByTagAndAttribute("item", UpdateCacheDataItem.class);
			// Without cache items the method ends here after storing songs and update settings.
			if (updateItems == null || updateItems.size() == 0) {
				break;
			}
			for (int i = 0; i < updateItems.size(); i++) {
				UpdateCacheDataItem updateItem = updateItems.get(i);
				if (updateItem == null) {
					continue;
				}
				String groupcode = updateItem.groupcode;
				String dateStr = updateItem.publish_time;
				// 判断其中某一字段
				if (groupcode == null || dateStr == null) {
					continue;
				}
				// The publish time must read as year-month-day hours:minutes:seconds, or the item
				// is skipped.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = format.parse(dateStr);
				} catch (ParseException e) {
					// a publish time that does not read gives nothing to compare: the cache stays
					e.printStackTrace();
					continue;
				}
				if (groupcode.equals("")) {
					continue;
				}
				String cacheDate = mDBController
						.queryDateByGroupCode(groupcode);
				// Groups with no cached date have no cache to clear.
				if (cacheDate == null || cacheDate.equals("")) {
					continue;
				}
				// The cached date is parsed in English with fixed literal text; a string that does
				// not fit throws, is caught below, and that group keeps its cache.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"EEE MMM dd HH:mm:ss 格林尼治标准时间+0800 yyyy", Locale.ENGLISH);
				try {
					// A group cached after its publish time keeps its cache; one cached at or
					// before it is cleared.
					if (sdf.parse(cacheDate).after(date)) {
						continue;
					}
					// 取出此组中所有数据，删除数据库、以及相应的文件
					List<String> datas = mDBController
							.getDataByGroupcode(groupcode);
					// Paths are read before the rows are deleted, since the rows supply them.
					if (datas != null && datas.size() != 0) {
						for (int j = 0; j < datas.size(); j++) {
							FileUtils.deleteFile(datas.get(j));
						}
					}
					mDBController.deleteCacheDataByGroupCode(groupcode);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		logger.v("onHttpResponse() ---> Exit");
	}
}
