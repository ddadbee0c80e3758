/*
 * Shows a subscription screen in one of two modes, chosen by an int extra read in onCreate: a
 * membership order or cancel button, or a list of whole-song download orders. refreshUI builds
 * that button or list from static order state in GlobalSettingParameter. A click, sometimes after
 * a confirm dialog, calls SendSubscribeCommand, which shows a progress dialog, sends a signed
 * request and stores the returned task. handleMMHttpEvent handles only the event whose transaction
 * id matches that task and routes it to response, failure or timeout handling; on a success code
 * onHttpResponse writes the new state back and calls refreshUI. HTTP listeners are held from
 * onResume to onPause, where any outstanding request is cancelled, while the system-event listener
 * is held from onCreate to onDestroy.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * Registers itself with the controller for both HTTP events and system events, so the controller
 * calls back handleMMHttpEvent and handleSystemEvent.
 */
public class OnlineMusicSubscribeActivity extends Activity implements
		MMHttpEventListener, SystemEventListener {
	
	private static final MyLogger logger = MyLogger.getLogger("OnlineMusicSubscribeActivity");
	private Controller mController = null;
	private HttpController mHttpController = null;
	/**
	 * Task of the single outstanding request, or null when there is none; set by
	 * SendSubscribeCommand, cleared by a matching event or by CancelPreviousReq.
	 */
	private MMHttpTask mCurrentTask = null;
	private ListView mListenListView = null;
	private LinearLayout mListenListLayout = null;
	private ListView mDownloadListView = null;
	private LinearLayout mDownloadListLayout = null;
	/**
	 * Stays -1 when the intent has no extras, and then neither mode branch in onCreate or
	 * refreshUI runs, so no list or button handler is set up.
	 */
	private int mWhereComeFrom = -1;
	/**
	 * Holds whichever dialog was shown last; the progress dialog from SendSubscribeCommand is
	 * dismissed through it when the reply arrives or the request is cancelled.
	 */
	private Dialog mCurrentDialog = null;
	/**
	 * Filled at click time from the first qqInfoItemList entry whose type is a suffix of the QQ
	 * order state; if none matches it keeps its earlier value.
	 */
	private String qqInfo = null;// 能听不能下 的提示信息
	/**
	 * Set from the clicked row just before an order is sent, false for row 0 and true for row 1;
	 * on success onHttpResponse stores "13" for false and "14" for true.
	 */
	private boolean pidState;//决定pid的发送值
	/**
	 * Compared with the reply's code tag; any other code shows the reply's info tag instead of
	 * changing state.
	 */
	public static final String ORDER_OR_CANCEL_SUCCESS = "000000";
	// UI 组件
	private TextView mReturnOrderInfo = null;
	private Button mSendButton = null;
	private PlayerStatusBar mPlayerStatusBar = null;
	private TitleBarView mTitleBar;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		// 去除标题功能
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_migu_music_subscribe_layout);
		// 获取页面各个UI组件
		mReturnOrderInfo = (TextView) this
				.findViewById(R.id.return_order_info);
		mSendButton = (Button) this.findViewById(R.id.member_application_button);
		mPlayerStatusBar = (PlayerStatusBar) this.findViewById(R.id.playerStatusBar);
		mTitleBar = (TitleBarView) this.findViewById(R.id.title_view);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(0);
		// 获取相关变量
		mController = ((MobileMusicApplication) getApplication())
				.getController();
		mHttpController = mController.getHttpController();
		// Extras can be absent, in which case mWhereComeFrom keeps its -1 default.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			mWhereComeFrom = bundle
					.getInt("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from");
		mListenListLayout = (LinearLayout) this
				.findViewById(R.id.online_listen_list_subscribe_activity_layout);
		mDownloadListView = (ListView) this
				.findViewById(R.id.online_download_list_subscribe_activity);
		mDownloadListLayout = (LinearLayout) this
				.findViewById(R.id.online_download_list_subscribe_activity_layout);

		// 注册下载列表的事件监听
		if (mWhereComeFrom == 2) {
			// Mode 2 only hides the download list here; its button text and click handler are set
			// in refreshUI.
			mTitleBar.setTitle(R.string.business_title_3);
			mDownloadListLayout.setVisibility(View.GONE);
		} else if (mWhereComeFrom == 1) {
			mListenListLayout.setVisibility(View.GONE);
			mTitleBar.setTitle(R.string.business_title_4);
			// The listener reads the QQ order state when a row is clicked, not when it is
			// registered, so it follows state written by onHttpResponse.
			mDownloadListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {
							// 不同状态的处理
							if (GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER
									.equals("14")
									|| GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER
											.equals("13")) { // 已订购整曲下载
								// In states 13 and 14 the list has two rows; only row 1, the
								// cancel row, reacts, and row 0 is a status line.
								if (position == 1) {
									// 退订
									for (int i = 0; i < GlobalSettingParameter.qqInfoItemList
											.size(); i++) {
										// Suffix matching: a state of "13" matches an entry type
										// of "13" or "3", and the first such entry wins.
										if (GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER
												.endsWith(GlobalSettingParameter.qqInfoItemList
														.get(i).type)) {
											qqInfo = GlobalSettingParameter.qqInfoItemList
													.get(i).orderinfo;
											break;
										}

									}

									mCurrentDialog = DialogUtil
											.show2BtnDialogWithIconTitleMsg(
													OnlineMusicSubscribeActivity.this,
													getText(R.string.unsubscribe_whole_song_dialog_title_subscribe_activity),
													qqInfo,
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															// 退订
															logger.d("unsubscribe whole song.");
															if (mCurrentDialog != null)
																mCurrentDialog
																		.dismiss();
															int req_type;

															// WAP connections use one request type and other
															// connections another; onHttpResponse treats each
															// pair the same way.
															if (NetUtil.isNetStateWap())
																req_type = 1038;
															else
																req_type = 5041;
															// The pid "-1" is not sent, because
															// SendSubscribeCommand adds the pid parameter only
															// for types 1039 and 5042.
															SendSubscribeCommand(
																	req_type,
																	"-1");
														}
													},
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															if (mCurrentDialog != null)
																mCurrentDialog
																		.dismiss();
														}
													});
								}
							} else if (GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER
									.equals("00")) {// 未订购整曲下载
								// In state 00 the two rows are the two price options, built in the
								// same order as qqInfoItemList, so the row position indexes that
								// list directly.
								mCurrentDialog = DialogUtil
										.show2BtnDialogWithIconTitleMsg(
												OnlineMusicSubscribeActivity.this,
												getText(R.string.confirm_subscribe_whole_song_dialog_title_subscribe_activity),
												GlobalSettingParameter.qqInfoItemList
														.get(position).orderinfo,
												new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														// 定购
														logger.d("subscribe whole song.");
														if (mCurrentDialog != null)
															mCurrentDialog
																	.dismiss();
														int req_type;

														if (NetUtil
																.isNetStateWap())
															req_type = 1039;
														else
															req_type = 5042;
														// Records which option was ordered, so that a
														// successful reply stores the matching order state.
														switch (position) {
														case 0:
															pidState=false;
															break;
														case 1:
															pidState=true;
															break;
														default:
															break;
														}
														
														// The pid is the item's type with its first
														// character dropped, so a type of four characters
														// sends its last three.
														SendSubscribeCommand(
																req_type,
																GlobalSettingParameter.qqInfoItemList
																		.get(position).type
																		.substring(1));
													}
												}, new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														if (mCurrentDialog != null)
															mCurrentDialog
																	.dismiss();
													}
												});
							}
						}
					});
		}

		// 22: 结束所有Activity的系统事件
		mController.addSystemEventListener(22, this);
		logger.v("onCreate() ---> Exit");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();

		// Rebuilding on every resume makes the screen match the static order state as it is when
		// the activity returns.
		refreshUI();
		// ////注册播放器事件监听
		mPlayerStatusBar.registEventListener();
		// //注册HTTP事件监听
		mController.addHttpEventListener(3003, this);
		// These codes, with 3003 above, are the ones handleMMHttpEvent switches on, and onPause
		// removes each of them.
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		logger.v("onResume() ---> Exit");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		// 停止后台HTTP任务
		CancelPreviousReq();

		// 注销事件监听
		mPlayerStatusBar.unRegistEventListener();
		// Removing the same five codes means a paused activity gets no HTTP events; any request
		// still pending was cancelled just above.
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		logger.v("onPause() ---> Exit");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		super.onDestroy();
		// Removing this here and not in onPause lets event 22 finish the activity while it is in
		// the background.
		mController.removeSystemEventListener(22, this);
		logger.v("onDestroy() ---> Exit");

	}

	/**
	 * 根据进入此activity的入口(在线音乐或是用户中心)
	 * 
	 */
	private void refreshUI() {
		logger.v("refreshUI() ---> Enter");
		// Mode 2 shows order info text plus one button whose meaning follows the online-music
		// order status.
		if (mWhereComeFrom == 2) {
			// button + 提示信息
			String status = null;
			String info = null;
			// The lookup key puts a member prefix before the order status: member value 2 with
			// status 1 gives "21", any other member value with status 0 gives "00".
			if (GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER
					.equals(String.valueOf(2)))
				status = "2"
						+ GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS;
			else
				status = "0"
						+ GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS;
			for (int i = 0; i < GlobalSettingParameter.orderInfoItemList.size(); i++) {
				// Takes the first orderInfoItemList entry whose type is a suffix of the key; with
				// no match, info stays null and that null is passed to the text view.
				if (status.endsWith(GlobalSettingParameter.orderInfoItemList
						.get(i).type)) {
					info = GlobalSettingParameter.orderInfoItemList.get(i).orderinfo;
					break;
				}

			}
			mReturnOrderInfo.setText(info);

			// 根据初始化参数进行界面的显示
			if (GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS
					.equals("0")) {// 未订购
				// 显示定购按钮
				mSendButton.setText(R.string.apply_memberapp_acitivity);
				// Each refresh replaces the button's listener, so after a successful order the
				// same button sends a cancel.
				mSendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 定购
						logger.d("subscribe online music");
						int req_type;
						if (NetUtil.isNetStateWap())
							req_type = 1036;
						else
							req_type = 5039;
						SendSubscribeCommand(req_type, "-1");
					}
				});
			} else if (GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS
					.equals("1")) {// 已定购
				// 显示退订按钮
				mSendButton.setText(R.string.cancel_memberapp_acitivity);
				mSendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 退订
						int req_type;
						if (NetUtil.isNetStateWap())
							req_type = 1037;
						else
							req_type = 5040;
						SendSubscribeCommand(req_type, "-1");
					}
				});
			}
		} else if (mWhereComeFrom == 1) {
			// Mode 1 rebuilds the download list from scratch and sets a new adapter on each
			// refresh.
			List<Map<String, Object>> downloadlist = new ArrayList<Map<String, Object>>();
			// These keys must match the ones addRow puts, and each maps to the view id at the same
			// index in to.
			String from[] = { "icon", "title" };
			int to[] = { R.id.listicon1, R.id.text1 };
			// 根据下载订购情况添加不同项
			if (GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER
					.equals("14")
					|| GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER
							.equals("13")) {// 已订购整曲下载
				addRow(downloadlist, R.drawable.cmcc_list_orderonline,
						getString(R.string.already_subscribe_whole_song_subscribe_activity));
				addRow(downloadlist, R.drawable.cmcc_list_cancel,
						getString(R.string.unsubscribe_whole_song_subscribe_activity));
			} else if (GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER
					.equals("00")) {// 未订购整曲下载
				// A null item list shows a parse error and returns before any adapter is set,
				// leaving the list as it was.
				if (GlobalSettingParameter.qqInfoItemList == null) {
					mCurrentDialog = DialogUtil
							.show1BtnDialogWithTitleMsg(
									OnlineMusicSubscribeActivity.this,
									getText(R.string.title_information_common),
									getText(R.string.fail_to_parse_xml_common),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mCurrentDialog.dismiss();
										}
									});
					return;
				}
					
				// These two rows must stay in the same order as the qqInfoItemList entries, since
				// the click handler looks up the entry by row position.
				addRow(downloadlist, R.drawable.cmcc_list_orderonline,
						getString(R.string.download_list_for_5_yuan));
				addRow(downloadlist, R.drawable.cmcc_list_orderonline,
						getString(R.string.download_list_for_10_yuan));
			} else {
				// Any other state gets one status row, and the click handler does nothing for that
				// state.
				addRow(downloadlist, R.drawable.icon,
						getString(R.string.unknow_status_whole_song_subscribe_activity));
			}
			SimpleAdapter downloadAdapterjJinZhuan = new SimpleAdapter(this,
					downloadlist, R.layout.cmcc_list_2, from, to);
			mDownloadListView.setAdapter(downloadAdapterjJinZhuan);
		}
		logger.v("refreshUI() ---> Exit");
	}

	/**
	 * 添加列表中的一项 id:为要显示的图标的id
	 * string:为要显示的字符串
	 * 
	 */
	private void addRow(List<Map<String, Object>> list, int id, String string) {
		logger.v("addRow() ---> Enter");
		// Each row is a fresh map holding the icon resource id and the text under the keys
		// SimpleAdapter binds.
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("icon", id);
		row.put("title", string);
		list.add(row);
		logger.v("addRow() ---> Exit");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevia.lib.http.MMHttpEventListener#handleMMHttpEvent(android.os.Message
	 * )
	 */
	@Override
	public void handleMMHttpEvent(Message message) {
		logger.v("handleMMHttpEvent() ---> Enter");
		// The task in message.obj is compared with mCurrentTask by transaction id, not by
		// reference.
		final MMHttpTask currentTask = (MMHttpTask) message.obj;
		// Events are dropped while this activity has no request outstanding, and events of other
		// tasks. CancelPreviousReq clears mCurrentTask on pause, so late results are ignored.
		if (currentTask == null || mCurrentTask == null
				|| currentTask.getTransId() != mCurrentTask.getTransId()) {
			logger.v("This http message is not for this activity");
			return;
		}
		// Cleared so that a reply is handled once and no finished task is cancelled on pause.
		mCurrentTask = null;
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		// Every matching event has already dismissed the progress dialog, so each case only shows
		// its own result.
		switch (message.what) {
		case 3003:
			onHttpResponse(currentTask);
			break;
		case 3004:
			onSendHttpRequestFail(currentTask);
			break;
		case 3006:
			onSendHttpRequestTimeOut(currentTask);
			break;
		case 3007:
			// Events 3007 and 3008 are handled alike, by asking whether to switch to a WAP
			// connection.
			Uiutil.ifSwitchToWapDialog(this);
			break;
		case 3008:
			Uiutil.ifSwitchToWapDialog(this);
			break;
		default:
			break;
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	/**
	 * 在线音乐列表请求成功后处理UI响应
	 * 
	 * @param task
	 */
	private void onHttpResponse(MMHttpTask task) {
		logger.v("onHttpResponse() ---> Enter");
		// The request type is read back from the task's own request, so the reply is handled
		// according to what was sent.
		int type = task.getRequest().getReqType();
		logger.i("Response type is: " + type + " , transId is: "
				+ task.getTransId());
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		// A body that parses to no root element shows a parse error and stops before any type
		// check.
		if (xml.getRoot() == null) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					OnlineMusicSubscribeActivity.this,
					getText(R.string.title_information_common),
					getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}

		String result = null;
		// Only the eight order and cancel types read the code tag; any other type leaves result
		// null and reaches only the default case below.
		if (type == 1039
				|| type == 1036
				|| type == 1037
				|| type == 1038
				|| type == 5042
				|| type == 5039
				|| type == 5040
				|| type == 5041) {
			String resultTag ="code";
			result = xml.getValueByTag(resultTag);
			if (result == null) {
				logger.v("onHttpResponse() ---> result == null");
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						OnlineMusicSubscribeActivity.this,
						getText(R.string.title_information_common),
						getText(R.string.fail_to_parse_xml_common),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
				mCurrentDialog.dismiss();
				return;
			}
			// A refused order or cancel (the billing answer) shows the server's info.
			if (!result.equals(ORDER_OR_CANCEL_SUCCESS)) {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						OnlineMusicSubscribeActivity.this,
						getText(R.string.title_information_common),
						xml.getValueByTag("info"),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
				return;
			}
		}
		// For the eight order and cancel types, control gets here only when the code equalled the
		// success value, so the inner checks always pass.
		switch (type) {
		case 1036:
		case 5039:
			// Only a success code stores the new state and refreshes the screen.
			if(result.equals(ORDER_OR_CANCEL_SUCCESS)){
			// Status "1" makes refreshUI show the cancel text and a cancel handler on the button.
			GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS = "1";
			refreshUI();
			}
			break;
		case 1037:
		case 5040:
			if(result.equals(ORDER_OR_CANCEL_SUCCESS)){
			GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS = "0";
			refreshUI();
			}
			break;
		case 1038:
		case 5041:
			if(result.equals(ORDER_OR_CANCEL_SUCCESS)){
				// Cancelling the download order resets the state to "00", so refreshUI lists the
				// two order rows again.
				GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER="00";
				refreshUI();
				}
			break;
		case 1039:
		case 5042:
			if(result.equals(ORDER_OR_CANCEL_SUCCESS)){
				//设置pid
				if(pidState){
					GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER="14";
				}else{
					GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER="13";
					
				}
				refreshUI();
				}
			break;
		default:
			break;
		}
		logger.v("onHttpResponse() ---> Exit");
	}

	/**
	 * 发送HTTP请求失败的时候进行UI响应
	 * 
	 * @param task
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");
		// The progress dialog was dismissed in handleMMHttpEvent, so the error dialog replaces it
		// as mCurrentDialog.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				OnlineMusicSubscribeActivity.this,
				getText(R.string.title_information_common),
				getText(R.string.getfail_data_error_common),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
						
					}
				});
		logger.v("onSendHttpRequestFail() ---> Exit");
	}

	/**
	 * 发送HTTP请求超时的时候进行UI响应
	 * 
	 * @param task
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				OnlineMusicSubscribeActivity.this,
				getText(R.string.title_information_common),
				getText(R.string.connect_timeout_common),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
						
					}
				});
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}

	/**
	 * 发送订购退订命令
	 */
	private void SendSubscribeCommand(int reqtype, String pid) {
		// Stored in mCurrentDialog so that handleMMHttpEvent or CancelPreviousReq can dismiss it
		// later.
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(
				OnlineMusicSubscribeActivity.this,
				R.string.loading_for_business);
		MMHttpRequest request;

		// 获取时间戳以及MDN号处理
		long currsecs = System.currentTimeMillis();
		// The pattern gives a 14-digit local time string, sent as the timestep header and combined
		// with the MDN to build the randkey header.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String currTimeStr = formatter.format(currsecs);
		String curReqRandkey = Util.getRandKey(
				GlobalSettingParameter.SERVER_INIT_PARAM_MDN, currTimeStr);
		request = MMHttpRequestBuilder.buildRequest(reqtype);
		request.addHeader("mdn",
				GlobalSettingParameter.SERVER_INIT_PARAM_MDN);
		request.addHeader("mode", "chinamobile");
		request.addHeader("randkey", curReqRandkey);
		request.addHeader("timestep", currTimeStr);
		// Only these two order types send a pid; every other type ignores the pid argument.
		if (reqtype == 1039
				|| reqtype == 5042) {// 整曲下载定购
			request.addUrlParams("pid", pid);
		}
		// Storing the task marks a request as outstanding, which handleMMHttpEvent checks before
		// handling any event, and only its events.
		mCurrentTask = mHttpController.sendRequest(request);
	}

	/**
	 * 取消之前发送的请求
	 */
	public void CancelPreviousReq() {
		// With no outstanding task this does nothing, so the dialog shown last stays open.
		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevia.lib.system.SystemEventListener#handleSystemEvent(android.
	 * os.Message)
	 */
	@Override
	public void handleSystemEvent(Message message) {
		logger.v("handleSystemEvent() ---> Enter");
		// Event 22 finishes this activity whether it is in front or not, since the listener stays
		// registered until onDestroy.
		switch (message.what) {
		case 22:
			finish();
			break;
		default:
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}
}
