/*
 * Lets the user post a message about the current song to Weibo through weibo4j, adding a share
 * link when the server supplies one. onCreate reads the stored access info and the song from the
 * intent, and sets a character budget that the text watcher counts down. onResume registers for
 * HTTP events and asks the server for the song's link. handleMMHttpEvent accepts a reply only when
 * its transaction id matches mCurrentTask, and a good reply fills sendUrl. The share button starts
 * UpdateStatusTask, which posts the trimmed text plus sendUrl. One field, mCurrentDialog, holds
 * whichever dialog is up, so each new dialog either replaces the previous one or checks it first.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavex.lib.weibo.AccessInfo;
import com.dravavex.lib.weibo.InfoHelper;
import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;

import weibo4j.Weibo;
import weibo4j.WeiboException;

public class ShareWeiboActivity extends Activity implements
		OnClickListener, MMHttpEventListener {
	private static final MyLogger logger = MyLogger.getLogger("ShareWeiboActivity");
	private EditText mShareWeiboEditText;
	private TextView mNumCountView;
	private Button mShareBtn;
	private Controller mController;
	private HttpController mHttpController;
	/**
	 * The request in flight. HTTP events for any other transaction id are ignored, and this is
	 * cleared once its event is handled.
	 */
	private MMHttpTask mCurrentTask;
	private ImageButton mBackBtn;
	/**
	 * Stays null when no access info is stored, since only setWeiboToken creates it.
	 */
	private Weibo weibo;
	private AccessInfo accessInfo = null;
	/**
	 * Characters left for the user's text once the share prefix and link room are reserved. It is
	 * set once in onCreate and used both by the live counter and by the length check on send.
	 */
	private int count = 0;
	private Song mCurrentSong;
	/**
	 * Non-null while a post is running, so a second tap cannot start another; onPostExecute clears
	 * it.
	 */
	private UpdateStatusTask mUpdateStatusTask;
	/**
	 * Share prefix plus server link plus the fixed link text. It stays null until a good reply
	 * arrives, and until then a post carries the text alone.
	 */
	private String sendUrl;
	/**
	 * The single dialog slot shared by the loading, error and network dialogs. Handlers null it
	 * after dismissing, so later checks see that no dialog is up.
	 */
	private Dialog mCurrentDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weibo_share_layout);
		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();

		// When this returns null, setWeiboToken is skipped below.
		accessInfo = InfoHelper.getAccessInfo(this);
		mCurrentSong = getIntent().getParcelableExtra("current_song");
		mShareWeiboEditText = (EditText) findViewById(R.id.share_content);
		mNumCountView = (TextView) findViewById(R.id.num_count);
		mShareBtn = (Button) findViewById(R.id.share_btn);
		mBackBtn = (ImageButton) findViewById(R.id.btn_back);
		
		mBackBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		// This is the same prefix onHttpResponse puts in front of the link, so its length counts
		// against the budget.
		String url = String.format((String) getText(R.string.share_url), mCurrentSong.mTrack);
		// Only its length is used, to reserve room for the appended links
		String linksSample = "http://a.example/xy\u4e0b\u8f7d\u8f6f\u4ef6\uff1ahttp://ab.example)";
		// The budget is what remains of 140 characters after the share prefix and the 42
		// characters of linksSample. For example, a 30-character url leaves 140 - 30 - 42 = 68.
		count = 140 - url.length() - linksSample.length();
		sendUrl = null;
		mNumCountView.setText(String.valueOf(count));
		mShareWeiboEditText.addTextChangedListener(mTextWatcher);
		
		if (null != accessInfo) {
			setWeiboToken();
		}
		logger.v("onCreate() ---> Exit");
	}

	private void setWeiboToken() {
		logger.v("setWeiboToken() ---> Enter");
		// The consumer key and secret are set as system properties before the Weibo instance is
		// built and given the user's token pair.
		System.setProperty("weibo4j.oauth.consumerKey",
				(String) getText(R.string.app_sina_consumer_key));
		System.setProperty("weibo4j.oauth.consumerSecret",
				(String) getText(R.string.app_sina_consumer_secret));
		weibo = new Weibo();
		weibo.setToken(accessInfo.getAccessToken(),
				accessInfo.getAccessSecret());
		logger.v("setWeiboToken() ---> Exit");
	}

	@Override
	public void onClick(View v) {
		logger.v("onClick() ---> Enter");
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.share_btn:
			// The trimmed length is checked here, while the live counter counts untrimmed text, so
			// leading or trailing spaces can turn the counter red without blocking the send.
			if(mShareWeiboEditText.getText().toString().trim().length() == 0){
				Toast.makeText(getApplicationContext(), getText(R.string.weibo_content_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			if(mShareWeiboEditText.getText().toString().trim().length() > count){
				Toast.makeText(getApplicationContext(), String.format((String)getText(R.string.weibo_content_length_over), String.valueOf(count)), Toast.LENGTH_SHORT).show();
				return;
			}
			// A tap while a post is running does nothing.
			if (null ==mUpdateStatusTask){
				mUpdateStatusTask = new UpdateStatusTask(); 
				mUpdateStatusTask.execute();
			}
			break;
		default:
			break;
		}
		logger.v("onClick() ---> Exit");
	}

	public TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			logger.v("afterTextChanged() ---> Enter");
			// Remaining equals count minus the untrimmed length. With a budget of 68 and 70
			// characters typed, the result is -2, which takes the else branch and shows in red
			// through left_num_count.
			if(ShareWeiboActivity.this.count - s.toString().length() >= 0){
				// The format string is the number itself, so the text shown is just the remaining
				// count.
				mNumCountView.setText(String.format(String.valueOf(ShareWeiboActivity.this.count
								- s.toString().length()),
								ShareWeiboActivity.this.count
								- s.toString().length()));
			}else{
				mNumCountView.setText(Html
						.fromHtml("<font color=#d71345>"
								+ (String.format(
										(String) getText(R.string.left_num_count),
										String.valueOf(ShareWeiboActivity.this.count
												- s.toString().length())))
								+ "</font> "));
			}
			logger.v("afterTextChanged() ---> Exit");
		}
	};

	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		// msg.obj carries the task that the event belongs to.
		MMHttpTask preMMHttpTask = (MMHttpTask) msg.obj;
		// Events for other requests, or events arriving after the task was cleared, fall to the
		// else branch.
		if (null != preMMHttpTask && null != mCurrentTask
				&& preMMHttpTask.getTransId() == mCurrentTask.getTransId()) {
			// Clearing the task first means a second event for the same transaction is ignored.
			// The loading dialog closes before any result dialog opens.
			mCurrentTask = null;
			if(null != mCurrentDialog){
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			// 3005 is registered in onResume but has no case, so such an event only clears the
			// task and the dialog.
			switch (msg.what) {
			case 3003:
				onHttpResponse(preMMHttpTask);
				break;
			case 3004:
				onSendHttpRequestFail(preMMHttpTask);
				break;
			case 3006:
				onHttpRequestTimeOut(preMMHttpTask);
				break;
			case 3007:
			case 3008:
				ifSwitchToWapDialog(this);
				break;
			}
			logger.v("handleMMHttpEvent() ---> Exit");
		} else {
			logger.v("Thus http message is not for this activity");
		}
	}

	private void onHttpRequestTimeOut(MMHttpTask preMMHttpTask){
		logger.v("onHttpRequestTimeOut() ---> Enter");
		// Acknowledging this dialog closes the whole screen.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
				getText(R.string.title_information_common),
				getText(R.string.connect_timeout_common),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null!=mCurrentDialog) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
							ShareWeiboActivity.this.finish();
						}
					}
				});
		logger.v("onHttpRequestTimeOut() ---> Exit");
	}
	private void onSendHttpRequestFail(MMHttpTask preMMHttpTask) {
		logger.v("onSendHttpRequestFail() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
				getText(R.string.title_information_common),
				getText(R.string.network_error_common),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null!=mCurrentDialog) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
							ShareWeiboActivity.this.finish();
						}
					}
				});
		logger.v("onSendHttpRequestFail() ---> Exit");
	}

	private void requestShareUrl(){
		logger.v("requestShareUrl() ---> Enter");
		showInitingDialog();
		// Request type 1031 is used on a WAP connection and 5012 otherwise; onHttpResponse treats
		// both the same way.
		MMHttpRequest buildRequest = MMHttpRequestBuilder
				.buildRequest(NetUtil.isNetStateWap() ? 1031
						: 5012);
		buildRequest.addUrlParams("contentid", mCurrentSong.mContentId);
		// The returned task is kept so handleMMHttpEvent can match the reply by transaction id.
		mCurrentTask = mHttpController.sendRequest(buildRequest);
		logger.v("requestShareUrl() ---> Exit");
	}
	@Override
	protected void onStop() {
		logger.v("onStop() ---> Enter");
		super.onStop();
		logger.v("onStop() ---> Exit");
	}

	private void onHttpResponse(MMHttpTask preMMHttpTask) {
		logger.v("onHttpResponse() ---> Enter");
		int type = preMMHttpTask.getRequest().getReqType();
		logger.i("Response type is: "+ type+ " , transId is: " + preMMHttpTask.getTransId());
		byte[] data = preMMHttpTask.getResponseBody();
		XMLParser xml = new XMLParser(data);
		// A body that does not parse, or that has no code element, shows a parse-error dialog. Its
		// button only dismisses it, so the screen stays open and sendUrl stays null.
		if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
			mCurrentDialog = DialogUtil
					.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common),
							getText(R.string.fail_to_parse_xml_common),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									mCurrentDialog.dismiss();
								}
							});
			return;
		}
		// Any code other than 000000 shows the server's info text, again leaving sendUrl null.
		if (xml.getValueByTag("code") != null
				&& !(xml.getValueByTag("code").equals("000000"))) {
			mCurrentDialog = DialogUtil
					.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), xml.getValueByTag("info"),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									mCurrentDialog.dismiss();
								}
							});
			return;
		}
		switch (type) {
		case 1031:
		case 5012:
			String link = xml.getValueByTagWithKeyWord("link");
			String url = String.format((String) getText(R.string.share_url), mCurrentSong.mTrack);
			// For example, prefix P and link L give P + L + the share_url_10086_link text, which
			// the post appends after the user's words.
			sendUrl = url + link + getText(R.string.share_url_10086_link);
			break;
		}
		logger.v("onHttpResponse() ---> Exit");
	}

	private void showInitingDialog() {
		logger.v("showInitingDialog() ---> Enter");
		// The dialog of a request left while loading goes before the new one takes its place.
		if (null != mCurrentDialog) {
			mCurrentDialog.dismiss();
		}
		mCurrentDialog = DialogUtil
				.showIndeterminateProgressDialog(this, R.string.loading_column_list_activity);
		// Make dialog impossible to cancel
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Prohibit the menu button.
				if(keyCode == KeyEvent.KEYCODE_MENU){
					return true;
				}  
				// Other keys are left to the dialog, which does not close on back because it is
				// not cancelable.
				return false;
			}
		});
		logger.v("showInitingDialog() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		// After this, events arriving while the screen is hidden are not delivered here.
		// mCurrentTask stays set until onResume sends a fresh request.
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(
				3005, this);
		mController.removeHttpEventListener(3004,
				this);
		mController.removeHttpEventListener(
				3006, this);
		mController.removeHttpEventListener(
				3007, this);
		mController.removeHttpEventListener(
				3008, this);
		super.onPause();
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(
				3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006,
				this);
		mController.addHttpEventListener(3007,
				this);
		mController.addHttpEventListener(
				3008, this);
		// Every resume sends a new link request and shows the loading dialog, replacing
		// mCurrentTask, so only the newest reply is accepted.
		requestShareUrl();
		super.onResume();
		logger.v("onResume() ---> Exit");
	}
	public void ifSwitchToWapDialog(final Context context) {
		logger.v("ifSwitchToWapDialog() ---> Enter");
		// Pick a dialog from the recorded network state and the current one
		int currentState = NetUtil.getNetWorkState(context);
		// The outer test passes when the recorded state is none of CMWAP, 7 or 5, or when the
		// current state is CMNET, WLAN_TO_MOBILE or WLAN.
		if ((NetUtil.netState != NetUtil.NET_STATE_CMWAP
				&& NetUtil.netState != 7 && NetUtil.netState != 5)
				|| currentState == NetUtil.NET_STATE_CMNET
				|| currentState == NetUtil.NET_STATE_WLAN_TO_MOBILE
				|| currentState == NetUtil.NET_STATE_WLAN) {
			// If the recorded state is CMWAP, 7 or 5 and the current state is one of those three,
			// the user chooses between exiting the app and closing this screen.
			if (NetUtil.netState == NetUtil.NET_STATE_CMWAP
					|| NetUtil.netState == 7
					|| NetUtil.netState == 5) {
				// A dialog that is still showing is left in place rather than stacked.
				if (null == mCurrentDialog || !mCurrentDialog.isShowing()) {
					mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(context,
							context.getText(R.string.title_information_common),
							context.getString(R.string.wlan_disconnect_cmwap_open_util),
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									Util.exitMobileMusicApp(false);// exit the app
								}
							}, new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (null != mCurrentDialog) {
										mCurrentDialog.dismiss();
										mCurrentDialog = null;
									}
									finish();
								}
							});
				}
			} else if (NetUtil.netState == NetUtil.NET_STATE_NONE
					&& (mCurrentDialog == null || !mCurrentDialog.isShowing())) {
				// A recorded state of NONE gets a network error dialog that closes the screen. Any
				// other recorded state shows nothing.
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(context,
						context.getText(R.string.network_error_common),
						context.getString(R.string.wlan_disconnect_title_util),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (null != mCurrentDialog) {
									mCurrentDialog.dismiss();
									mCurrentDialog = null;
								}
								ShareWeiboActivity.this.finish();
							}
						});
			}
		} else {
			// Here the recorded state is CMWAP, 7 or 5 and the current state is not CMNET,
			// WLAN_TO_MOBILE or WLAN. The user is told the network is down, and the button closes
			// the screen.
			if (null == mCurrentDialog || !mCurrentDialog.isShowing()) {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(context,
						context.getText(R.string.title_information_common),
						context.getString(R.string.net_disconnect_util),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (null != mCurrentDialog) {
									mCurrentDialog.dismiss();
									mCurrentDialog = null;
								}
								ShareWeiboActivity.this.finish();
							}
						});
			}
		}
		logger.v("ifSwitchToWapDialog Exit");
	}
	/**
	 * Posts the trimmed text plus sendUrl (when the link came) off the main thread, then closes the
	 * screen; a refused post is told and the screen stays.
	 */
	class UpdateStatusTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			//发送微博的接口
			try {
				// The text is trimmed again here, and sendUrl is appended only when a link
				// arrived. A WeiboException yields false.
				weibo.updateStatus(mShareWeiboEditText.getText().toString().trim()
						+ (null == sendUrl ? "" : sendUrl));
			} catch (WeiboException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// This is cleared before the result is shown, so the share button can start a new post
			// after a failure.
			mUpdateStatusTask = null;
			if (!result) {
				Toast.makeText(getApplicationContext(), getText(R.string.weibo_share_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(getApplicationContext(), getText(R.string.weibo_share_success), Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}

}
