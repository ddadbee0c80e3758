/*
 * Shows the user's membership status and offers buttons that open subscription and membership
 * screens, or fetch the member notice from the server. Listeners for HTTP events 3003 to 3008 and
 * system event 22 are added in onResume and removed in onPause, so responses are handled only
 * while the screen is in front. The request being waited on is kept in mCurrentTask and matched to
 * responses by transaction id. mCurrentDialog holds the dialog on screen and is set back to null
 * whenever it is dismissed. A successful notice response is passed as raw XML to the membership
 * application screen.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MyMiGuBusinessOrderActivity extends Activity implements SystemEventListener,MMHttpEventListener{	
	/**
	 * 日志类
	 */
	public static final MyLogger logger = MyLogger.getLogger("MyMiGuBusinessOrderActivity");
	
	/**
	 * Set by the online-music and download buttons just before beginGetSubscribeInfo reads it:
	 * true sends from=2, false sends from=1.
	 */
	private boolean isOrderOnlineMusic;

	private Controller mController = null;
	private HttpController mHttpController = null;
	private Dialog mCurrentDialog = null;
	/**
	 * The request whose response this screen waits for, or null when none is pending; responses
	 * carrying another transaction id are ignored.
	 */
	private MMHttpTask mCurrentTask = null;
	
	/** 
	 * 会员状态
	 */
	private TextView mMemberState;
	
	/**
	 * 在线音乐服务
	 */
	private Button mOnlineMusicOrder;
	
	/**
	 * 下载业务
	 */
	private Button mDownloadOrder;
	
	/**
	 * 普通会员
	 */
	private Button mNormalMemberOrder;
	
	/**
	 * 畅听会员
	 */
	private Button mVIPMemberOrder;
	
	/**
	 * 会员须知
	 */
	private Button mMemberNotice;
	
	/**
	 * 会员须知
	 */
	private boolean isMemberNotice = false;
	
	/**
	 * Values of SERVER_INIT_PARAM_MEMBER handled by refreshUI; the value 2 is handled there as a
	 * literal.
	 */
	public static final int HIGN_MEMBER = 0;
	public static final int NORMAL_MEMBER = 1;
	
	private PlayerStatusBar mPlayerStatusBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_migu_business_order_layout);
		mController = ((MobileMusicApplication) getApplication())
		.getController();
		mHttpController = mController.getHttpController();
		
		mMemberState = (TextView)findViewById(R.id.member_state);
		mOnlineMusicOrder = (Button)findViewById(R.id.online_music_order);
		mOnlineMusicOrder.setOnClickListener(mOnClickListener);
		mDownloadOrder = (Button)findViewById(R.id.download_order);
		mDownloadOrder.setOnClickListener(mOnClickListener);
		mNormalMemberOrder = (Button)findViewById(R.id.normal_member_order);
		mNormalMemberOrder.setOnClickListener(mOnClickListener);
		mVIPMemberOrder = (Button)findViewById(R.id.vip_member_order);
		mVIPMemberOrder.setOnClickListener(mOnClickListener);
		mMemberNotice = (Button)findViewById(R.id.member_notice_order);
		mMemberNotice.setOnClickListener(mOnClickListener);
		mPlayerStatusBar = (PlayerStatusBar)findViewById(R.id.playerStatusBar);
		logger.v("onCreate() ---> Exit");
	}
	
	@Override
	public void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		mPlayerStatusBar.registEventListener();
		// Listeners are removed again in onPause, so a response arriving while paused is not
		// delivered to this screen.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		
		// Event 22 makes handleSystemEvent finish this screen.
		mController.addSystemEventListener(22, this);
		refreshUI();
		logger.v("onResume() ---> Exit");
	}

	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		// 取消当前请求
		CancelPreviousReq();
		mPlayerStatusBar.unRegistEventListener();
		// 移除HTTP事件监听器
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		
		// 移除系统事件监听器
		mController.removeSystemEventListener(22, this);
		logger.v("onPause() ---> Exit");
	}

	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		super.onDestroy();
		logger.v("onDestroy() ---> Exit");
	}
	
	/**
	 * 取消之前的请求
	 */
	public void CancelPreviousReq()
	{
		// The dialog is dismissed only when a task was pending; with no task, an open dialog is
		// left as it is.
		if(mCurrentTask != null)
		{			
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if(mCurrentDialog != null)
			{
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		}
	}
		
	/**
	 * 处理系统事件
	 */
	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {

		case 22:
			// 收到系统退出事件，则直接关闭
			this.finish();
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}
	
	private void refreshUI(){
		// Runs on every onResume. A member level of 0 shows the non-member text and 1 the
		// normal-member text, and both keep the normal-member button. A level of 2 shows the VIP
		// text and hides that button. Any other number leaves the views unchanged, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		switch(Integer.parseInt(GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER)){
		    case HIGN_MEMBER:
		    	mNormalMemberOrder.setVisibility(View.VISIBLE);
		    	mMemberState.setText(R.string.non_member_main_activity);
		    	break;
		    case NORMAL_MEMBER:
		    	mNormalMemberOrder.setVisibility(View.VISIBLE);
		    	mMemberState.setText(R.string.normal_member_main_activity);
		    	break;
		    case 2:
		    	mMemberState.setText(R.string.vip_member_common);
		    	mNormalMemberOrder.setVisibility(View.GONE);
		    	break;
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// Shared across clicks; each branch that uses it assigns a new Intent first.
		Intent intent = null;
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.online_music_order:
				isOrderOnlineMusic = true;
				beginGetSubscribeInfo();
				break;
			case R.id.download_order:	
				isOrderOnlineMusic = false;
				beginGetSubscribeInfo();
				break;
				//普通会员
			case R.id.normal_member_order:
				intent = new Intent(MyMiGuBusinessOrderActivity.this,
						OnlineMusicMemberApplicationActivity.class);
				// Type 1 opens the normal membership page and 2 the VIP page; onHttpResponse uses
				// type 3 for the notice.
				intent.putExtra("type", 1);
				startActivity(intent);
				break;				
			case R.id.vip_member_order:				
				intent = new Intent(MyMiGuBusinessOrderActivity.this,
						OnlineMusicMemberApplicationActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
				break;
				//会员须知
			case R.id.member_notice_order:
				isMemberNotice = true;
				// Request id 1040 is used on a WAP connection and 5043 otherwise; onHttpResponse
				// accepts both as the notice reply.
				MMHttpRequest req = MMHttpRequestBuilder.buildRequest(			
						NetUtil.isNetStateWap() ? 1040		
								: 5043);
				req.addUrlParams("type", "constitution");						
				// Kept so handleMMHttpEvent can match the response by transaction id; a later
				// click replaces the tracked task, so only the newest request's response is
				// handled.
				mCurrentTask = mHttpController.sendRequest(req);
				break;
			}
		}	
	};
	
	/**
	 * 开始获取可订阅产品信息
	 */
	private void beginGetSubscribeInfo(){
		logger.v("beginGetSubscribeInfo() ---> Enter");
		// Server values 13, 14 and 00 open the subscription screen with from=2 for online music or
		// from=1 for downloads; any other value opens nothing.
		if(GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER.equals("13")||
				GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER.equals("14")){
			Intent intent = new Intent(this ,OnlineMusicSubscribeActivity.class);
			if(isOrderOnlineMusic)
				intent.putExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from", 2);
			else
				intent.putExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from", 1);
			startActivity(intent);
		}else if(GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER.equals("00")){
			Intent intent = new Intent(this ,OnlineMusicSubscribeActivity.class);
			if(isOrderOnlineMusic)
				intent.putExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from", 2);
			else
				intent.putExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from", 1);
			startActivity(intent);
		}
		logger.v("beginGetSubscribeInfo() ---> Exit");
	}

	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;
		if (task == null) {
			return;
		}
		// Listeners are registered by event code, so events for requests not started here, or for
		// a task that was replaced or cancelled, are dropped by this transaction id check.
		if (mCurrentTask == null
				|| task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}
		// 隐藏旋屏
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		// Cleared before dispatch, because the request is finished whatever its outcome.
		mCurrentTask = null;
		setProgressBarIndeterminateVisibility(false);
		// 根据不同的消息类型进行处理
		switch (msg.what) {
		case 3003:
			onHttpResponse(task);
			break;
		case 3004:
			onSendHttpRequestFail(task);
			break;
		case 3006:
			onSendHttpRequestTimeOut(task);
			break;
		case 3007:
		case 3008:
			// Events 3007 and 3008 only offer the WAP switch dialog on the parent activity; no
			// error dialog is shown.
			Uiutil.ifSwitchToWapDialog(getParent());
			break;
		}
		logger.v("handleMMHttpEvent() ---> e");
	}
	
	/**
	 * An unparsable body shows a parse-error dialog. A code tag other than 000000 shows the
	 * server's info text. A missing code tag counts as success.
	 */
	private void onHttpResponse(MMHttpTask task) {
		MMHttpRequest request = task.getRequest();
		int type = request.getReqType();
		logger.i("nw--Response type is: " + type);		

		byte[] bytes = task.getResponseBody();
		XMLParser xml = new XMLParser(bytes);
		if (xml.getRoot() == null) { // parse failed，error_parsed
			// Dialogs attach to getParent(), the activity that hosts this one.
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.title_information_common), getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (mCurrentDialog != null) {
								mCurrentDialog.dismiss();
								mCurrentDialog = null;
							}
						}
					});
		} else if (xml.getValueByTag("code") != null
				&& !xml.getValueByTag("code").equals("000000")) {
			// 根据返回码来判断
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.title_information_common),  xml
							.getValueByTag("info"), new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (mCurrentDialog != null) {
								mCurrentDialog.dismiss();
								mCurrentDialog = null;
							}
						}
					});
		} else {

			if (mCurrentDialog != null) // remove the dialog
			{
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			// Only the two notice request types lead anywhere; other successful types are dropped.
			switch (type) {
			case 1040:
			case 5043:
				Intent intent = new Intent(this , OnlineMusicMemberApplicationActivity.class);
				intent.putExtra("type", 3);
				// The raw body is decoded with the platform default charset and handed over whole
				// for the next screen to parse.
				intent.putExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRawData", new String(bytes));
				startActivity(intent);
				break;
			}
			logger.v("onGotHttpResponse() ---> Exit");
		}
	}
	
	/**
	 *  Http请求失败回调方法
	 * @param task
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");
		// Reports the failed request in a one-button dialog whose button dismisses it and sets
		// mCurrentDialog back to null.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common), getText(R.string.getfail_data_error_common),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCurrentDialog != null) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
					}
				});
		logger.v("onSendHttpRequestFail() ---> Enter");
	}

	/**
	 *  Http请求超时回调方法
	 * @param task
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		// Uses the same dialog pattern as onSendHttpRequestFail, with the timeout message.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common),
				getText(R.string.connect_timeout_common),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (mCurrentDialog != null) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
					}
				});
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}
}
