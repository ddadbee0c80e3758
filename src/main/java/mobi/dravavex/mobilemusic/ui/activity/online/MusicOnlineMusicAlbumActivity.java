/*
 * Shows a paged grid of albums downloaded from a URL passed in the launching intent, and opens a
 * detail screen when an album is tapped. onResume registers for six HTTP message codes and calls
 * requestAlbumGpoup, which sends at most one request at a time. handleMMHttpEvent accepts only the
 * event whose transaction id matches mCurrentTask, clears that task and routes on the message
 * code. A successful reply appends that page's items to mListColumn, plus a blank placeholder cell
 * while more pages remain. Tapping that placeholder asks for the next page, and system event 22
 * closes the screen.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.MusicListColumnItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.adapter.MobileMusicAlbumListItemAdapter;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MusicOnlineMusicAlbumActivity extends Activity implements
		MMHttpEventListener, SystemEventListener, AdapterView.OnItemClickListener {
	private static final MyLogger logger = MyLogger
			.getLogger("MusicOnlineMusicAlbumActivity");
	private GridView mAlbumGridView;
	private LinearLayout mRetryLayout;
	private MobileMusicAlbumListItemAdapter mAlbumAdapter;
	private MMHttpTask mCurrentTask;
	private Controller mController;
	private HttpController mHttpController;
	private Dialog mCurrentDialog = null;
	private String mURL = null;
	/**
	 * Holds every page loaded so far; while more pages remain it ends with one placeholder item
	 * whose four fields are all empty strings.
	 */
	private ArrayList<MusicListColumnItem> mListColumn = new ArrayList<MusicListColumnItem>();
	/**
	 * Set true once a page has been applied; while true, requestAlbumGpoup sends nothing, so
	 * resuming the screen does not refetch. A load-more tap sets it back to false.
	 */
	private boolean mIsInital = false;
	/**
	 * Stays -1 until the first successful reply, then holds the server's page count for the rest
	 * of the screen's life.
	 */
	private int mPageTotalCount = -1;
	/**
	 * The page number sent with each request; mCurrentPageNo only takes this value after a
	 * successful reply, so a retry sends the same page again.
	 */
	private int mTargetPageNo = 1;
	private int mCurrentPageNo = 1;
	private PlayerStatusBar mPlayerStatusBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_music_album_layout);

		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();

		mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);

		mAlbumGridView = (GridView) findViewById(R.id.album_list);
		mAlbumGridView.setOnItemClickListener(this);

		mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);

		// The value must contain "rdp2"; requestAlbumGpoup keeps only the part from that marker
		// onward.
		mURL = getIntent()
				.getStringExtra(
						"mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");
		// Registered here and removed in onDestroy, so the screen can be closed by event 22 even
		// while paused.
		mController.addSystemEventListener(22, this);
		logger.v("onCreate() ---> Exit");
	}

	private void requestAlbumGpoup() {
		logger.v("requestAlbumGpoup() ---> Enter");
		// Only one request may be in flight, and none is sent after a page has loaded unless a
		// load-more tap has reset mIsInital.
		if (mCurrentTask == null && !mIsInital) {
			CancelPreviousReq();
			showInitingDialog();
			// Both request types are handled the same way in onHttpResponse and in the retry
			// check.
			int reqType = 5006;
			if (NetUtil.isNetStateWap()) {
				reqType = 1003;
			}
			MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
			req.addUrlParams("itemcount",
					GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
			req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
			// mURL is rewritten in place, so each call strips the host it added last time by
			// searching for "rdp2" again. The host therefore never repeats, and it follows a
			// switch between WAP and direct network.
			int startpos = mURL.indexOf("rdp2");
			mURL = mURL.substring(startpos);
			if (NetUtil.isNetStateWap()) {
				mURL = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mURL;
			} else {
				mURL = MusicBusinessDefine_Net.NET_HOST_IP + mURL;
			}
			req.setURL(mURL);
			// The task is kept so handleMMHttpEvent can match replies by transaction id.
			mCurrentTask = mHttpController.sendRequest(req, true);
		}
		logger.v("requestAlbumGpoup() ---> Exit");
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.v("onResume() ---> Enter");
		// 注册播放状态栏事件
		mPlayerStatusBar.registEventListener();

		// These listeners are removed again in onPause, so this screen gets HTTP events only while
		// it is in the foreground.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);

		requestAlbumGpoup();
		logger.v("onResume() ---> Exit");
	}

	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		// Clears mCurrentTask as well, so the next onResume can send the request again if no page
		// had loaded yet.
		CancelPreviousReq();
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		mPlayerStatusBar.unRegistEventListener();

		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		logger.v("onPause() ---> Exit");
	}

	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		// added in onCreate, so it stays until the screen goes
		mController.removeSystemEventListener(22, this);
		super.onDestroy();
		logger.v("onDestroy() ---> Exit");
	}

	private void refreshUI() {
		logger.v("refreshUI() ---> Enter");
		// A new adapter is built on the same list each time, so the grid shows every page loaded
		// so far.
		mAlbumAdapter = new MobileMusicAlbumListItemAdapter(this, mListColumn);
		mAlbumGridView.setAdapter(mAlbumAdapter);
		mAlbumAdapter.notifyDataSetChanged();
		logger.v("refreshUI() ---> Exit");
	}

	private void showInitingDialog() {
		logger.v("showInitingDialog() ---> Enter");
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		// Dialogs on this screen are shown through getParent(). This one cannot be cancelled by
		// the user, and its key listener swallows the menu key.
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(),
				R.string.loading_column_list_activity);
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					return true;
				}
				return false;
			}
		});
		logger.v("showInitingDialog() ---> Exit");
	}

	/**
	 * 取消之前的请求（当之前有请求任务的时候）
	 */
	public void CancelPreviousReq() {
		logger.v("CancelPreviousReq() ---> Enter");
		// The loading dialog is dismissed only when a task was actually pending.
		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		}
		logger.v("CancelPreviousReq() ---> Exit");
	}

	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;

		// Events for other requests sent through the same controller are ignored here.
		if ((task != null) && (mCurrentTask != null)
				&& task.getTransId() == mCurrentTask.getTransId()) {
			if ((mRetryLayout != null)
					&& (mRetryLayout.getVisibility() != View.GONE)) {
				mRetryLayout.setVisibility(View.GONE);
			}
			if (mCurrentTask != null) {
				// Must be cleared before the retry button can work, because requestAlbumGpoup
				// sends nothing while a task is stored.
				mCurrentTask = null;
			}
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			int type = task.getRequest().getReqType();
			switch (msg.what) {
			case 3003:
				onHttpResponse(task);
				break;
			case 3005:
				onHttpRequestCanceled(task);
				break;
			case 3004:
				onSendHttpRequestFail(task);
				break;
			case 3006:
				onHttpRequestTimeOut(task);
				break;
			case 3007:
			case 3008:
				Uiutil.ifSwitchToWapDialog(getParent());
				break;

			default:
				break;
			}
			// Shows the retry panel for the codes routed to the fail, cancel and timeout handlers.
			// Its button hides the panel and resends the same mTargetPageNo, because
			// mCurrentPageNo was not advanced.
			if ((type == 5006 || type == 1003)
					&& (msg.what == 3004 || msg.what == 3006 || msg.what == 3005)) {
				mRetryLayout.setVisibility(View.VISIBLE);
				Button retryButton = (Button) mRetryLayout
						.findViewById(R.id.refresh_btn);
				retryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mRetryLayout.setVisibility(View.GONE);
						requestAlbumGpoup();
					}
				});
			}
			logger.v("handleMMHttpEvent() ---> Exit");
		} else {
			logger.v("Thus http message is not for this activity");
		}

	}

	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common),
				getText(R.string.network_error_common),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onSendHttpRequestFail() ---> Exit");
	}

	private void onSendHttpRequestClose() {
		logger.v("onSendHttpRequestClose() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common),
				getText(R.string.network_error_common),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCurrentDialog != null) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
					}
				});
		logger.v("onSendHttpRequestClose() ---> Exit");
	}

	/**
	 * No dialog is shown for a cancellation; handleMMHttpEvent still shows the retry panel.
	 */
	private void onHttpRequestCanceled(MMHttpTask task) {
	}

	private void onHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onHttpRequestTimeOut() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common),
				getText(R.string.connect_timeout_common),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onHttpRequestTimeOut() ---> Exit");
	}

	/**
	 * The reply must parse, have a "code" tag, and that code must equal "000000"; otherwise a
	 * dialog shows either a parse error or the server's "info" text, and nothing is loaded.
	 */
	private void onHttpResponse(MMHttpTask task) {
		logger.v("onHttpResponse() ---> Enter");
		int type = task.getRequest().getReqType();
		logger.i("Response type is: " + type + " , transId is: "
				+ task.getTransId());
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);

		// 对xml进行校验
		if ((xml.getRoot() == null)
				|| (xml.getValueByTag("code") == null)) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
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
		if ((xml.getValueByTag("code") != null)
				&& !xml.getValueByTag("code").equals("000000")) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.title_information_common),
					xml.getValueByTag("info"), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}

		switch (type) {
		case 5006:
		case 1003:
			onInitAlbumResponse(task);
			break;
		default:
			break;
		}
		logger.v("onHttpResponse() ---> Exit");
	}

	@SuppressWarnings("unchecked")
	private void onInitAlbumResponse(MMHttpTask task) {
		logger.v("onInitAlbumResponse() ---> Enter");
		// Hides the progress indicator that a load-more tap turned on in the adapter.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		if (mAlbumAdapter != null) {
			mAlbumAdapter.setProgressVisiable(false);
			mAlbumAdapter.notifyDataSetChanged();
		}

		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		// 只会得到当页的条目数和第一次请求时的页数
		if (mPageTotalCount == -1) {
			mPageTotalCount = Integer
					.parseInt(xml.getValueByTag("pagecount"));
		}
		mCurrentPageNo = mTargetPageNo;
		ArrayList<MusicListColumnItem> list = (ArrayList<MusicListColumnItem>) xml
				.getListByTagAndAttribute("item", MusicListColumnItem.class);
		// On a null list nothing is stored and mIsInital stays unchanged, so if no page has loaded
		// yet, the next onResume asks for the same page again.
		if (list == null) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.getfail_data_error_common),
					getText(R.string.server_data_empty_common),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		} else {
			// Drops the placeholder left by the previous page before new items go in. With 3
			// pages: page 1 gives items plus placeholder; page 2 removes it, adds items and a new
			// placeholder; page 3 removes it and adds items only, since 3 equals the total.
			if ((mListColumn != null) && (mListColumn.size() > 0)) {
				mListColumn.remove(mListColumn.size() - 1);
			}
			mListColumn.addAll(list);

			// 配置当现在的数据不是最后一页的时候给予item需要显示加载更多，点击时自动发送请求获取更多
			if (mCurrentPageNo != mPageTotalCount) {
				MusicListColumnItem item = new MusicListColumnItem();
				item.category_type = "";
				item.img = "";
				item.title = "";
				item.url = "";
				mListColumn.add(item);
			}
			refreshUI();
			mIsInital = true;
			logger.v("onInitAlbumResponse() ---> Exit");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		logger.v("onListItemClick() ---> Enter " + position);
		MusicListColumnItem item = mListColumn.get(position);
		// The placeholder is recognised only by all four fields being empty strings.
		if (item.category_type.equals("") && item.img.equals("")
				&& item.title.equals("") && item.url.equals("")) {
			// 用户点击加载更多，则将请求页数增加继续请求
			mIsInital = false;
			mAlbumAdapter.setProgressVisiable(true);
			mAlbumAdapter.notifyDataSetChanged();
			mTargetPageNo = mCurrentPageNo + 1;
			// Keeps the request inside the known page range; for example, current page 2 of 3 asks
			// for page 3.
			if (mTargetPageNo > 1 && mTargetPageNo <= mPageTotalCount) {
				requestAlbumGpoup();
			}
		} else {

			// The detail screen receives the album title and its song-list URL.
			Intent intent = new Intent(this,
					MusicOnlineMusicAlbumDetailActivity.class);
			intent.putExtra("title", item.title);
			intent.putExtra("album_song_url", item.url);
			startActivity(intent);
		}
		logger.v("onListItemClick() ---> Exit");
	}

	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {
		case 22:
			finish();
			break;

		default:
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}
}
