/*
 * Lets the user apply for or cancel an online-music membership level, and shows a detail text for
 * a third kind of entry. The caller's extras choose the screen kind (memberType) and may carry raw
 * XML. refreshUI then reads the global current-member code and memberInfoItemList to fill in the
 * notice text and wire the send button to a target level. A press records that target in
 * mRequestMemberShip and sends one request through doButton, tracked in mCurrentTask with a
 * progress dialog in mCurrentDialog. Replies reach handleMMHttpEvent only while the activity is
 * resumed; a success code writes the target into the global member code and calls refreshUI again,
 * so the button flips between apply and cancel.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.text.SimpleDateFormat;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * The Class OnlineMusicMemberApplicationActivity. 网络音乐会员申请界面
 */
public class OnlineMusicMemberApplicationActivity extends Activity implements SystemEventListener, MMHttpEventListener {
	/** The Constant logger. */
	private static final MyLogger logger = MyLogger.getLogger("OnlineMusicMemberApplicationActivity");

	/** The m controller. */
	private Controller mController = null;

	/** The m http controller. */
	private HttpController mHttpController = null;

	/** The title bar. */
	private TitleBarView mTitleBar;

	/** The m member application info. */
	private TextView mMemberApplicationInfo = null;

	/** The m return member application info. */
	private TextView mReturnMemberApplicationInfo = null;

	/** The m send button. */
	private Button mSendButton = null;

	/** The Constant MEMBERSHIP_COMMON. 普通会员 */
	private static final String MEMBERSHIP_COMMON = "pt";

	/** The Constant MEMBERSHIP_VIP. 高级会员 */
	private static final String MEMBERSHIP_VIP = "gj";

	/** The Constant CANCEL_MEMBERSHIP_COMMON. 注销普通会员 */
	private static final String CANCEL_MEMBERSHIP_COMMON = "qxpt";

	/** The Constant CANCEL_MEMBERSHIP_VIP. 注销高级会员 */
	private static final String CANCEL_MEMBERSHIP_VIP = "qxgj";

	/** The m self content. */
	private String mSelfContent = null;

	/** The member type. 会员类型 */
	private int memberType = -1;

	/** The m current dialog. */
	private Dialog mCurrentDialog = null;

	/** The m current task. */
	private MMHttpTask mCurrentTask = null;

	/** The m request member ship. */
	private String mRequestMemberShip = null;

	/** m player status bar. */
	private PlayerStatusBar mPlayerStatusBar = null;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		// The layout's TitleBarView shows the title instead; refreshUI sets its text.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_migu_music_member_application_layout);
		// get controller
		mController = ((MobileMusicApplication) getApplication()).getController();
		// The HTTP controller is kept for sending and cancelling tasks in doButton and
		// CancelPreviousReq, while listener registration goes through mController.
		mHttpController = mController.getHttpController();

		mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
		// initialize title bar
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(0);
		// get value from intent
		Bundle bundle = getIntent().getExtras();
		// Without extras memberType stays -1, so refreshUI takes the default branch and sets an
		// empty title.
		if (bundle != null) {
			// member type and raw xml content passed by the caller
			memberType = bundle.getInt("type");
			// mSelfContent is read only in refreshUI, and only when memberType is 3.
			mSelfContent = bundle.getString("cmccwm.mobilemusic.mmhttpdefines.xmlRawData");
		}

		mMemberApplicationInfo = (TextView) findViewById(R.id.member_application_info);
		mReturnMemberApplicationInfo = (TextView) findViewById(R.id.return_member_application_info);
		mSendButton = (Button) findViewById(R.id.member_application_button);
		// Type 3 only shows the detail text, so there is no request to send.
		if(memberType == 3){
			mSendButton.setVisibility(View.GONE);
		}

		logger.v("onCreate() ---> Exit");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		logger.v("onResume() ---> Enter");

		super.onResume();

		// Listeners are added here and removed in onPause, so responses reach this activity only
		// while it is in the foreground.
		mPlayerStatusBar.registEventListener();
		// add http event listener to get response
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		mController.addSystemEventListener(22, this);
		// The button and texts are rebuilt from the current global member code on every resume.
		refreshUI();
		logger.v("onResume() ---> Exit");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();

		// Cancelling first drops the pending task and its progress dialog, so a reply that arrives
		// later finds mCurrentTask null and is ignored by handleMMHttpEvent.
		CancelPreviousReq();
		mPlayerStatusBar.unRegistEventListener();
		// remove http event listener
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		mController.removeSystemEventListener(22, this);
		logger.v("onPause() ---> Exit");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");

		super.onDestroy();

		logger.v("onDestroy() ---> Exit");
	}

	/**
	 * Cancel previous req.
	 */
	public void CancelPreviousReq() {
		// The dialog is dismissed only when a task is pending; a dialog shown with no task, such
		// as an error dialog, is left as it is.
		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		}
	}

	/**
	 * Refresh ui.
	 */
	private void refreshUI() {
		// Builds the notice text, title and button for memberType. Cases 1 and 2 form a key from
		// the current member code plus the target level by string concatenation ("0" + 1 gives
		// "01"). They take the orderinfo of the first memberInfoItemList entry whose type the key
		// ends with, then attach a listener that records the target level before calling doButton.
		// If no entry matches, the returned-info text keeps its previous content.
		int len = 0;
		String currentType = null;
		String title = "";
		// The info text is visible by default so type 3 shows it; cases 1 and 2 hide it again.
		mMemberApplicationInfo.setVisibility(View.VISIBLE);
		switch (memberType) {
			// Case 1 handles the common level: member code "0" offers apply (target "1", type
			// "pt") and "1" offers cancel (target "0", type "qxpt"). For any other code neither
			// branch runs, and the button keeps its earlier text and listener.
			case 1:
				title = getText(R.string.business_title_6).toString();
				mMemberApplicationInfo.setVisibility(View.GONE);
				// 如果当前用户是普通用户
				if (GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER != null && GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER.equals(String.valueOf(0))) {
					// 获取代码规则,格式:当前类型+目标类型, 比如01
					currentType = GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER + 1;
					len = GlobalSettingParameter.memberInfoItemList.size();
					for (int i = 0; i < len; i++) {

						// Because this is a suffix test, a shorter entry type also matches; for
						// example "01" ends with "1". The first match in list order wins.
						if (currentType.endsWith(GlobalSettingParameter.memberInfoItemList.get(i).type)) {
							mReturnMemberApplicationInfo.setText(GlobalSettingParameter.memberInfoItemList.get(i).orderinfo);
							break;
						}

					}
					mSendButton.setText(R.string.apply_memberapp_acitivity);
					mSendButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mRequestMemberShip = String.valueOf(1);
							doButton(MEMBERSHIP_COMMON);
						}
					});
				}else if(GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER != null && GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER.equals(String.valueOf(1))){
					// For example "1" + 0 gives "10", the lookup key for cancelling the common
					// level.
					currentType = GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER + 0;
					len = GlobalSettingParameter.memberInfoItemList.size();
					for (int i = 0; i < len; i++) {

						if (currentType.endsWith(GlobalSettingParameter.memberInfoItemList.get(i).type)) {
							mReturnMemberApplicationInfo.setText(GlobalSettingParameter.memberInfoItemList.get(i).orderinfo);
							break;
						}

					}
					mSendButton.setText(R.string.cancel_memberapp_acitivity);
					mSendButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mRequestMemberShip = String.valueOf(0);
							doButton(CANCEL_MEMBERSHIP_COMMON);
						}
					});
				}
				break;
			// Case 2 handles the VIP level: codes "0" and "1" offer apply (target "2", type "gj"),
			// and code "2" offers cancel behind a confirmation dialog.
			case 2:
				title = getText(R.string.business_title_7).toString();
				mMemberApplicationInfo.setVisibility(View.GONE);
				// 如果当前用户是普通用户 
				if (GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER != null && GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER.equals(String.valueOf(0))) {
					// 获取代码规则,格式:当前类型+目标类型, 比如02
					currentType = GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER + 2;
					len = GlobalSettingParameter.memberInfoItemList.size();
					for (int i = 0; i < len; i++) {
						if (currentType.endsWith(GlobalSettingParameter.memberInfoItemList.get(i).type)) {
							mReturnMemberApplicationInfo.setText(GlobalSettingParameter.memberInfoItemList.get(i).orderinfo);
							break;
						}
					}
					mSendButton.setText(R.string.apply_memberapp_acitivity);
					mSendButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mRequestMemberShip = String.valueOf(2);
							doButton(MEMBERSHIP_VIP);
						}
					});
					
				}
				// 如果当前用户是高级会员
				else if (GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER != null && GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER.equals(String.valueOf(2))) {
					currentType = GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER + 0;
					len = GlobalSettingParameter.memberInfoItemList.size();
					for (int i = 0; i < len; i++) {
						if (currentType.endsWith(GlobalSettingParameter.memberInfoItemList.get(i).type)) {
							mReturnMemberApplicationInfo.setText(GlobalSettingParameter.memberInfoItemList.get(i).orderinfo);
							break;
						}
					}
					mSendButton.setText(R.string.cancel_memberapp_acitivity);
					mSendButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//判断是否具备后续订单状态
							if (GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS.equals("1")) {
								//网络音乐后续免费包月状态
								mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(OnlineMusicMemberApplicationActivity.this, getText(R.string.title_information_common), getText(R.string.cancel_high_member_notice_for_free_online_order), new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Confirm dismisses the dialog without clearing the field,
										// because doButton immediately replaces mCurrentDialog
										// with the progress dialog.
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
										}
										mRequestMemberShip = String.valueOf(0);
										doButton(CANCEL_MEMBERSHIP_VIP);
									}
								}, new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
										}
									}
								});
							}else{
								//网络音乐后续非免费包月状态
								mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(OnlineMusicMemberApplicationActivity.this, getText(R.string.title_information_common), getText(R.string.cancel_high_member_notice_online_order), new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
										}
										mRequestMemberShip = String.valueOf(0);
										doButton(CANCEL_MEMBERSHIP_VIP);
									}
								}, new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
										}
									}
								});
							}
						}
					});
				}
				// 如果当前用户是普通会员,增加高级会员
				else if (GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER != null && GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER.equals(String.valueOf(1))) {
					// For example "1" + 2 gives "12", the lookup key for moving from the common
					// level to VIP.
					currentType = GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER + 2;
					len = GlobalSettingParameter.memberInfoItemList.size();
					for (int i = 0; i < len; i++) {
						if (currentType.endsWith(GlobalSettingParameter.memberInfoItemList.get(i).type)) {
							mReturnMemberApplicationInfo.setText(GlobalSettingParameter.memberInfoItemList.get(i).orderinfo);
							break;
						}
					}
					mSendButton.setText(R.string.apply_memberapp_acitivity);
					mSendButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mRequestMemberShip = String.valueOf(2);
							doButton(MEMBERSHIP_VIP);
						}
					});
				}
				break;
			case 3:
				title = getText(R.string.business_title_8).toString();
				// The detail tag of the caller-supplied XML becomes the info text; no button is
				// wired because onCreate hid it for this type.
				XMLParser selfXML = new XMLParser(mSelfContent.getBytes());
				mMemberApplicationInfo.setText(selfXML.getValueByTag("detail"));
				break;
			default:
				break;
		}
		// The title stays empty for any memberType other than 1, 2 or 3.
		mTitleBar.setTitle(title);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cylevia.lib.http.MMHttpEventListener#handleMMHttpEvent(android.os.Message)
	 */
	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");

		MMHttpTask task = ((MMHttpTask) msg.obj);
		// A reply is handled only if a task is pending here and its transaction id matches that
		// task; any other message returns without touching dialog or task state.
		if ((task == null) || (mCurrentTask == null)) {
			return;
		}
		// only handle task who sent earlier
		if (task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}
		// The progress dialog is closed and the task cleared before dispatch, so the handlers can
		// place a new dialog in mCurrentDialog and a later press starts fresh.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		mCurrentTask = null;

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
			// Codes 3007 and 3008 both lead to the same WAP-switch prompt.
			case 3007:
				Uiutil.ifSwitchToWapDialog(OnlineMusicMemberApplicationActivity.this);
				break;
			case 3008:
				Uiutil.ifSwitchToWapDialog(OnlineMusicMemberApplicationActivity.this);
				break;
			default:
				break;
		}
		logger.v("handleMMHttpEvent() ---> e");

	}

	/**
	 * On http response.
	 * 收到会员操作请求的回复
	 * @param task the task
	 */
	private void onHttpResponse(MMHttpTask task) {
		byte[] bytes = null;
		XMLParser xml = null;
		// The request type tells which request the body answers; only the two types doButton
		// builds, 1041 and 5044, reach the membership handling.
		int type = task.getRequest().getReqType();
		logger.i("nw--Response type is: " + type);
		bytes = task.getResponseBody();
		xml = new XMLParser(bytes);
		// A body with no parsable root shows a parse-failure dialog and returns before any
		// membership state changes.
		if (xml.getRoot() == null) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.fail_to_parse_xml_common), new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentDialog != null) {
						mCurrentDialog.dismiss();
						mCurrentDialog = null;
					}
				}
			});
			return;
		}

		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		switch (type) {
			case 1041:
			case 5044:
				// 请求回复
				onMemershipResponse(task);
				break;
			default:
				break;
		}
		logger.v("onGotHttpResponse() ---> Exit");
		return;
	}

	/**
	 * On mermership response.
	 * 
	 * @param task the task
	 */
	private void onMemershipResponse(MMHttpTask task) {
		logger.v("onMemershipResponse() ---> Enter");
		byte[] bytes = task.getResponseBody();
		XMLParser xml = new XMLParser(bytes);
		// Only "000000" in the code tag counts as success. Any other code, including a missing
		// one, shows the server's info text and leaves the global member code unchanged.
		if ((xml.getValueByTag("code") != null) && (xml.getValueByTag("code").equals("000000"))) {
			// 提示成功
			Toast.makeText(this, R.string.operation_was_successful, Toast.LENGTH_SHORT).show();
			// Commits the target level recorded on the press, and refreshUI then rebuilds the
			// screen. For example, after applying from "0" in case 1 the code becomes "1" and the
			// button turns into cancel.
			GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER = mRequestMemberShip;
			refreshUI();
			logger.v("onMemershipResponse() ---> Enter");
		} else {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), xml.getValueByTag("info"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentDialog != null) {
						mCurrentDialog.dismiss();
						mCurrentDialog = null;
					}
				}
			});
		}
	}

	/**
	 * On send http request fail.
	 * 
	 * @param task the task
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");

		// The failure and timeout dialogs are created on the parent activity, while the other
		// dialogs here use this activity.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common), getText(R.string.getfail_data_error_common), new OnClickListener() {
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
	 * On send http request time out.
	 * 
	 * @param task the task
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");

		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common), getText(R.string.connect_timeout_common), new OnClickListener() {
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

	/*
	 * (non-Javadoc)
	 * @see com.cylevia.lib.system.SystemEventListener#handleSystemEvent(android.os.Message)
	 */
	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {
			// System event 22 closes this screen.
			case 22:
				finish();
				break;
			default:
				break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}

	/**
	 * Do button.
	 * 
	 * @param membership the membership
	 */
	private void doButton(String membership) {
		MMHttpRequest req = null;
		// WAP connections use request type 1041 and all others 5044; onHttpResponse routes both to
		// onMemershipResponse.
		int networkType = NetUtil.isNetStateWap() ? 1041 : 5044;
		// 构造带帧头的HTTP
		req = MMHttpRequestBuilder.buildRequest(networkType);
		// 设置上行包中的各帧头字段
		String mdn = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
		long time = System.currentTimeMillis();
		// The 14-digit timestamp string goes into both the randkey computation and the timestep
		// header, so both come from one moment.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String s_time = df.format(time);
		String randKey = Util.getRandKey(mdn, s_time);
		req.addHeader("mdn", GlobalSettingParameter.SERVER_INIT_PARAM_MDN);
		req.addHeader("mode", "chinamobile");
		req.addHeader("timestep", s_time);
		req.addHeader("randkey", randKey);
		// 增加URL参数
		req.addUrlParams("type", membership);

		// The progress dialog occupies mCurrentDialog until handleMMHttpEvent or CancelPreviousReq
		// dismisses it, and the returned task is the one replies are matched against by
		// transaction id.
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading_for_business);
		mCurrentTask = mHttpController.sendRequest(req);
	}

}
