/*
 * Shows one news item whose raw XML arrives in the starting intent, and lets the user step to the
 * previous or next entry of the ContentItem list passed with it. A step sends a request for that
 * entry's group code and content id and records its index in mTargetPos. Only an accepted reply
 * moves mCurrentPos and redraws the screen through showNews. Listeners for events 3003 to 3008
 * exist only between onResume and onPause, and onPause also cancels the pending task and closes
 * any dialog. mCurrentTask also serves as the busy flag that blocks a second request.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.download.UrlImageDownloader;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.ContentItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * One news item from the raw 1007/5010 reply of the extras, with previous and next across the news list it was opened from.
 */
public class MusicOnlineInformationDetailActivity extends Activity implements MMHttpEventListener {
	private static final MyLogger logger = MyLogger.getLogger("MusicOnlineInformationDetailActivity");

	private Controller mController;

	private HttpController mHttpController;

	private MMHttpTask mCurrentTask;

	private Dialog mCurrentDialog;

	/**
	 * The list the item was opened from. It is empty when the extra is missing, and with the
	 * default position 0 that leaves both buttons disabled.
	 */
	private ArrayList<ContentItem> mListContent;

	// the shown item's index in mListContent
	private int mCurrentPos;

	// the index the pending request asks for
	private int mTargetPos;

	private TextView mTitle;

	private TextView mTime;

	private ImageView mPicture;

	private TextView mDetail;

	private Button mPrevious;

	private Button mNext;

	private UrlImageDownloader mImageDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_music_information_detail_layout);
		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();
		mImageDownloader = new UrlImageDownloader(this);

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_view);
		titleBar.setTitle(R.string.title_infomation_activity);
		titleBar.setCurrentActivity(this);
		titleBar.setButtons(1);
		mTitle = (TextView) findViewById(R.id.info_title);
		mTime = (TextView) findViewById(R.id.info_time);
		mPicture = (ImageView) findViewById(R.id.info_pic);
		mDetail = (TextView) findViewById(R.id.head_info_detail);
		mPrevious = (Button) findViewById(R.id.previous_item);
		mNext = (Button) findViewById(R.id.next_item);
		mPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the neighbour's index. requestNews rejects indexes outside the list, so a
				// click at either end does nothing.
				requestNews(mCurrentPos - 1);
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestNews(mCurrentPos + 1);
			}
		});

		Intent intent = getIntent();
		mListContent = intent.getParcelableArrayListExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.allnews");
		if (mListContent == null) {
			mListContent = new ArrayList<ContentItem>();
		}
		mCurrentPos = intent.getIntExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.currentpos", 0);
		// The first item is drawn from the passed XML without a request. mCurrentPos is set just
		// before this so that showNews can enable the right buttons.
		showNews(intent.getStringExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRawData").getBytes());
		logger.v("onCreate() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		// Registers every event from 3003 through 3008, including 3005, which the switch below
		// ignores.
		for (int event = 3003; event <= 3008; event++) {
			mController.addHttpEventListener(event, this);
		}
		logger.v("onResume() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		// The pending request is dropped, not resumed, so after the screen returns the user has to
		// click again.
		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
		}
		dismissDialog();
		for (int event = 3003; event <= 3008; event++) {
			mController.removeHttpEventListener(event, this);
		}
		logger.v("onPause() ---> Exit");
	}

	// the reply's title, time, picture and text; previous and next while the list goes on
	private void showNews(byte[] data) {
		logger.v("showNews() ---> Enter");
		XMLParser xml = new XMLParser(data);
		mTitle.setText(xml.getValueByTag("title"));
		mTime.setText(xml.getValueByTag("publish_time"));
		mDetail.setText(xml.getValueByTag("detail"));
		mImageDownloader.download(xml.getValueByTag("img"), R.drawable.default_info_image, mPicture,
				xml.getValueByTag("groupcode"));
		// For a list of 3 at index 2, previous is enabled (2 > 0) and next is disabled (2 < 2 is
		// false).
		mPrevious.setEnabled(mCurrentPos > 0);
		mNext.setEnabled(mCurrentPos < mListContent.size() - 1);
		logger.v("showNews() ---> Exit");
	}

	// the news item at pos of the list, as the list screens ask for it
	private void requestNews(int pos) {
		logger.v("requestNews() ---> Enter " + pos);
		// Does nothing while a request is pending or when pos lies outside the list. For example,
		// with a size of 3, both -1 and 3 are rejected.
		if (mCurrentTask != null || pos < 0 || pos >= mListContent.size()) {
			return;
		}
		// The request type follows the network state at send time: 1007 on WAP, 5010 otherwise.
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1007 : 5010);
		req.addUrlParams("groupcode", mListContent.get(pos).groupcode);
		req.addUrlParams("contentid", mListContent.get(pos).contentid);
		// The index is only recorded here. mCurrentPos changes only once the reply is accepted, so
		// a failed load keeps the old item and its button states.
		mTargetPos = pos;
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading);
		// Back cannot dismiss the progress dialog, so it stays up until handleMMHttpEvent or
		// onPause closes it.
		mCurrentDialog.setCancelable(false);
		mCurrentTask = mHttpController.sendRequest(req);
		logger.v("requestNews() ---> Exit");
	}

	@Override
	public void handleMMHttpEvent(Message msg) {
		MMHttpTask task = (MMHttpTask) msg.obj;
		// only the answer to this screen's request
		if (task == null || mCurrentTask == null || task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}
		logger.v("handleMMHttpEvent() ---> Enter " + msg.what);
		// The task and dialog are cleared before the switch, so any outcome, even an event code
		// the switch ignores, frees requestNews for the next click.
		mCurrentTask = null;
		dismissDialog();
		switch (msg.what) {
		case 3003:
			XMLParser xml = new XMLParser(task.getResponseBody());
			// A missing root or a missing code tag counts as a parse failure. A code other than
			// "000000" shows the reply's info text. Only "000000" moves to the target item.
			if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
				showMessage(getText(R.string.fail_to_parse_xml_common));
			} else if (!xml.getValueByTag("code").equals("000000")) {
				showMessage(xml.getValueByTag("info"));
			} else {
				mCurrentPos = mTargetPos;
				showNews(task.getResponseBody());
			}
			break;
		case 3004:
			showMessage(getText(R.string.getfail_data_error_common));
			break;
		case 3006:
			showMessage(getText(R.string.connect_timeout_common));
			break;
		case 3007:
		case 3008:
			// Events 3007 and 3008 both hand over to Uiutil.ifSwitchToWapDialog instead of showing
			// a message.
			Uiutil.ifSwitchToWapDialog(this);
			break;
		default:
			break;
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	private void showMessage(CharSequence message) {
		// The message dialog is kept in mCurrentDialog, so either its button or onPause can close
		// it.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common),
				message, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
	}

	private void dismissDialog() {
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
	}
}
