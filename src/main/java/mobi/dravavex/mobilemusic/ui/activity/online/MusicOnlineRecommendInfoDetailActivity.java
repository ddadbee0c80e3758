/*
 * Loads and shows one information item named by the ENTRY_URL extra. requestInformation rebases
 * the URL's path onto the host for the current network and sends it, and handleMMHttpEvent fills
 * the title, time, text and picture from the reply. onResume sends the request only until a reply
 * has filled the page (mIsInital) and only while none is pending, so leaving and returning before
 * a success sends it again. The listeners for 3003, 3004 and 3006 are held between onResume and
 * onPause. The listener for system event 22 lasts from onCreate to onDestroy, and that event
 * finishes the screen.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.OtherConstants;
import com.cylevia.lib.util.XMLParser;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.view.RemoteImageView;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * A recommend banner's information page: the item its URL names (1007/5010), with title, time, picture and text.
 */
public class MusicOnlineRecommendInfoDetailActivity extends Activity implements MMHttpEventListener,
		SystemEventListener {
	private static final MyLogger logger = MyLogger.getLogger("MusicOnlineRecommendInfoDetailActivity");

	private Controller mController;

	private HttpController mHttpController;

	/**
	 * Non-null exactly while a request is pending, which also keeps onResume from sending a second
	 * one.
	 */
	private MMHttpTask mCurrentTask;

	private Dialog mCurrentDialog;

	private String mUrl;

	private TextView mTitleText;

	private TextView mTimeText;

	private TextView mDetailText;

	private RemoteImageView mImageView;

	// the page came in
	private boolean mIsInital = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_music_recommend_content_layout);
		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_view);
		titleBar.setTitle(R.string.recommend_information_title);
		titleBar.setCurrentActivity(this);
		titleBar.setButtons(1);
		mTitleText = (TextView) findViewById(R.id.text1);
		mTimeText = (TextView) findViewById(R.id.text2);
		mDetailText = (TextView) findViewById(R.id.msg);
		mImageView = (RemoteImageView) findViewById(R.id.image_view);

		mUrl = getIntent().getStringExtra(OtherConstants.ENTRY_URL);
		// Registered in onCreate and not in onResume, so event 22 closes this screen even while it
		// is in the background.
		mController.addSystemEventListener(22, this);
		logger.v("onCreate() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		// After a successful load, a later resume sends nothing. After an error, or after a
		// request that onPause cancelled, the next resume sends it again.
		if (!mIsInital && mCurrentTask == null) {
			requestInformation();
		}
		logger.v("onResume() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		// The cancelled task is cleared so that the next onResume can send the request again.
		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
		}
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onDestroy() {
		mController.removeSystemEventListener(22, this);
		super.onDestroy();
	}

	// the banner's item, on this network's host
	private void requestInformation() {
		logger.v("requestInformation() ---> Enter");
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1007 : 5010);
		// Keeps the URL from its first "rdp2" on and puts the host for the current network in
		// front of it. The request type is chosen the same way: 1007 on WAP, 5010 otherwise.
		String url = mUrl.substring(mUrl.indexOf("rdp2"));
		req.setURL((NetUtil.isNetStateWap() ? MusicBusinessDefine_WAP.CMWAP_HOST_IP
				: MusicBusinessDefine_Net.NET_HOST_IP) + url);
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading);
		mCurrentTask = mHttpController.sendRequest(req);
		logger.v("requestInformation() ---> Exit");
	}

	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter " + msg.what);
		MMHttpTask task = (MMHttpTask) msg.obj;
		// A reply whose transaction id differs from the pending task's is ignored, and so is any
		// reply while nothing is pending.
		if (task == null || mCurrentTask == null || task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}
		mCurrentTask = null;
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		// Stays null on success and for any other event code, so no message dialog appears in
		// those cases.
		CharSequence error = null;
		if (msg.what == 3003) {
			XMLParser xml = new XMLParser(task.getResponseBody());
			if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
				error = getText(R.string.fail_to_parse_xml_common);
			} else if (!xml.getValueByTag("code").equals("000000")) {
				error = xml.getValueByTag("info");
			} else {
				mTitleText.setText(xml.getValueByTag("title"));
				mTimeText.setText(xml.getValueByTag("publish_time"));
				mDetailText.setText(xml.getValueByTag("detail"));
				// The picture is set only when the reply has an img tag; otherwise the view keeps
				// its current image.
				if (xml.getValueByTag("img") != null) {
					mImageView.setImageUrl(xml.getValueByTag("img"));
				}
				// Set only for an accepted reply. Errors leave it false so that the next resume
				// retries the request.
				mIsInital = true;
			}
		} else if (msg.what == 3004) {
			error = getText(R.string.getfail_data_error_common);
		} else if (msg.what == 3006) {
			error = getText(R.string.connect_timeout_common);
		}
		if (error != null) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common),
					error, new View.OnClickListener() {
						public void onClick(View v) {
							// The message dialog reuses mCurrentDialog, so onPause can close it as
							// well as this button.
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
					});
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	public void handleSystemEvent(Message msg) {
		// Finishes the activity for system event 22 and ignores any other event.
		if (msg.what == 22) {
			finish();
		}
	}
}
