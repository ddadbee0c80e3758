/*
 * Loads the help text from the server and shows its title and body, with a progress dialog while
 * the request runs and a retry bar when it fails. requestHelp builds and sends the request and
 * keeps the task in mCurrentTask; handleMMHttpEvent accepts only events whose transaction id
 * matches that task, then clears it and the dialog before dispatching on the event code. Listeners
 * are registered in onResume and removed in onPause, where a pending request is cancelled and
 * flagged through mResend so onResume sends it again. System event 22 closes the screen.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevia.lib.Controller;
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
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * [Purpose] help activity
 * [Descr] This file contains the implement of MobileMusicHelpActivity class
 * 
 * 
 */
public class MobileMusicHelpActivity extends Activity implements MMHttpEventListener,SystemEventListener {

	public static final MyLogger logger = MyLogger.getLogger("MobileMusicHelpActivity");

	private Controller mController;
	private HttpController mHttpController;
	private TitleBarView titleBar;
	/**
	 * mCurrentDialog holds whichever dialog is up, progress or message; each path that dismisses
	 * it also sets it to null so it is not dismissed twice.
	 */
	private Dialog mCurrentDialog = null;
	/**
	 * Non-null only while a help request is pending; it is cleared on a matching event or by
	 * CancelPreviousReq.
	 */
	private MMHttpTask mCurrentTask;
	private LinearLayout mRetryLayout;
	private TextView mTextHelp;
	// a help request cancelled on pause, sent again on resume
	private boolean mResend = false;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_help_layout);
		mController = Controller.getInstance(((MobileMusicApplication) MobileMusicHelpActivity.this.getApplication()));
		mHttpController = mController.getHttpController();
		titleBar = (TitleBarView) findViewById(R.id.mobile_help);
		titleBar.setCurrentActivity(MobileMusicHelpActivity.this);
		titleBar.setButtons(0);
		mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);
		mTextHelp = (TextView) findViewById(R.id.mobile_text_help);
		requestHelp();
	}

	/**
	 * request help content
	 */
	private void requestHelp() {
		// create a progress dialog
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading_entry_list_activity);
		// The user cannot cancel the progress dialog, so it stays until a matching event or
		// CancelPreviousReq dismisses it.
		mCurrentDialog.setCancelable(false);

		// create http task and send (1040 on WAP, 5043 otherwise)
		MMHttpRequest req;
		if (NetUtil.isNetStateWap()) {
			req = MMHttpRequestBuilder.buildRequest(1040);
		} else {
			req = MMHttpRequestBuilder.buildRequest(5043);
		}
		// Both request types carry type=Help, and onHttpResponse and the retry check treat the two
		// types alike.
		req.addUrlParams("type", "Help");
		mCurrentTask = mHttpController.sendRequest(req);
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Codes 3003, 3004 and 3006 are dispatched in handleMMHttpEvent; 3005, 3007 and 3008 are
		// registered too but reach its default branch. Each add here has a matching remove in
		// onPause.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		mController.addSystemEventListener(22,this);
		// For example, pausing while a request is pending sets mResend to true, so the request is
		// sent again here; pausing after the response arrived leaves it false and the shown text
		// is kept.
		if (mResend) {
			requestHelp();
		}
	}

	/**
	 * onPause
	 */
	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		// cancel previous reqeust; onResume sends it again
		mResend = mCurrentTask != null;
		CancelPreviousReq();
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		mController.removeSystemEventListener(22,this);
		logger.v("onPause() ---> Exit");
	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		super.onDestroy();
		logger.v("onDestroy() ---> Exit");
	}

	/**
	 * handleMMHttpEvent
	 * 
	 * @param msg
	 */
	@Override
	public void handleMMHttpEvent(Message msg) {
		MMHttpTask task = (MMHttpTask) msg.obj;

		if (task != null && mCurrentTask != null && task.getTransId() == mCurrentTask.getTransId()) {
			// The retry bar is hidden on every matching event and shown again below only after a
			// fail or a timeout.
			if (mRetryLayout != null && mRetryLayout.getVisibility() != View.GONE) {
				mRetryLayout.setVisibility(View.GONE);
			}
			if (mCurrentTask != null) {
				mCurrentTask = null;
			}
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			// type is read from the event's own task, which stays usable after mCurrentTask is
			// cleared.
			int type = task.getRequest().getReqType();
			switch (msg.what) {
			case 3006:
				onSendHttpRequestTimeOut(task);
				break;
			case 3004:
				onSendHttpRequestFail(task);
				break;
			case 3003:
				onHttpResponse(task);
				break;
			default:
				break;
			}
			// A fail (3004) or timeout (3006) for a help request shows the retry bar; its button
			// hides the bar and calls requestHelp, which shows a new progress dialog and replaces
			// mCurrentTask. Each such failure sets a new listener, replacing the one before.
			if ((type == 1040 || type == 5043) && (msg.what == 3004 || msg.what == 3006)) {
				mRetryLayout.setVisibility(View.VISIBLE);
				Button mRefreshBtn = (Button) mRetryLayout.findViewById(R.id.refresh_btn);
				mRefreshBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mRetryLayout.setVisibility(View.GONE);
						requestHelp();
					}
				});
			}

		}
	}

	/**
	 * onSendHttpRequestFail
	 * 
	 * @param task
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		// Shows an information dialog with the connect_timeout_common text; its one button only
		// dismisses it and clears mCurrentDialog.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, this.getText(R.string.title_information_common), this.getText(R.string.connect_timeout_common),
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

	/**
	 * onSendHttpRequestTimeOut
	 * 
	 * @param task
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, this.getText(R.string.title_information_common), this.getText(R.string.connect_timeout_common),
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

	/**
	 * onHttpResponse
	 * 
	 * @param task
	 */
	private void onHttpResponse(MMHttpTask task) {
		int type = task.getRequest().getReqType();
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);

		// A body that does not parse to a root, or has no code tag, gets the parse-failure dialog
		// and processing stops here.
		if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, this.getText(R.string.title_information_common), this.getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {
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
		// check return code
		if (xml.getValueByTag("code") == null || !xml.getValueByTag("code").equals("000000")) {
			// get the msg, show the dialog
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, this.getText(R.string.title_information_common), xml.getValueByTag("info"), new View.OnClickListener() {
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
		// handle the internal result
		switch (type) {
		case 1040:
		case 5043:
			// On success the title bar takes the title tag and the text view takes the detail tag.
			titleBar.setTitle(xml.getValueByTag("title"));
			mTextHelp.setText(xml.getValueByTag("detail"));
			break;
		default:
			break;
		}
	}

	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {
		// Event 22 finishes the activity; it arrives only while resumed, since onPause removes
		// this listener.
		case 22:
			finish();
			break;
		default:
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}

	/**
	 * CancelPreviousReq
	 */
	public void CancelPreviousReq() {
		// When a request is pending, cancels it through the HTTP controller and dismisses the
		// dialog; with nothing pending it does nothing, so an open message dialog stays.
		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		}
	}
}
