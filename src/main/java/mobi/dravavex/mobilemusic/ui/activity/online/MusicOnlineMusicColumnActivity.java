/*
 * Shows a paged list of music columns fetched from an address passed in the launching intent, and
 * plays radio-type columns directly. onCreate reads the address, onResume registers the HTTP
 * listeners and loads the first page, and handleMMHttpEvent accepts only events for the single
 * outstanding task in mCurrentTask, routing responses through onHttpResponse to either the
 * column-page parser or the radio-song builder. Column pages accumulate in mListColumn, and
 * mTargetPageNo, mCurrentPageNo and mPageTotalCount decide when the load-more footer is shown. One
 * request and one dialog are tracked at a time; onPause cancels both and unregisters the HTTP
 * listeners.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.CMCCMusicBusiness;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.MusicListColumnItem;
import com.cylevia.lib.http.item.SongItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.AnimationListActivity;
import mobi.dravavex.mobilemusic.ui.adapter.MobileMusicColumnListItemAdapter;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MusicOnlineMusicColumnActivity extends AnimationListActivity implements
		MMHttpEventListener, SystemEventListener {

	private static final MyLogger logger = MyLogger
			.getLogger("MusicOnlineMusicColumnActivity");
	/**
	 * The single dialog on screen; every method that shows a new one dismisses or overwrites this
	 * reference first, so only the latest dialog can be dismissed through it.
	 */
	private Dialog mCurrentDialog = null;
	private Controller mController;
	private HttpController mHttpController;
	/**
	 * The one request whose events are handled; handleMMHttpEvent ignores any task whose
	 * transaction id differs, and clears this once its event arrives.
	 */
	private MMHttpTask mCurrentTask;
	private PlayerController mPlayerController;
	/**
	 * Rows from every page loaded so far, in arrival order; list positions index straight into it,
	 * and the whole list is handed to the detail screen.
	 */
	private ArrayList<MusicListColumnItem> mListColumn = new ArrayList<MusicListColumnItem>();
	/**
	 * Column-list address; each request rewrites it to host plus the part from "rdp2" onward, so
	 * it must contain "rdp2" or substring(-1) throws.
	 */
	private String mURL = null;
	/**
	 * Set once a page response carrying a page count has been parsed; until then onResume repeats
	 * the first request.
	 */
	private boolean mIsInital = false;
	private View mLoadMoreView;
	private ProgressBar mReqMoreProgress;
	/**
	 * Page numbers start at 1. mTargetPageNo is the page asked for; mCurrentPageNo only takes that
	 * value when a response with a page count arrives.
	 */
	private int mCurrentPageNo = 1;
	/**
	 * -1 means unknown; it is filled from the first response with a "pagecount" tag and then kept
	 * for the rest of the list.
	 */
	private int mPageTotalCount = -1;
	private int mTargetPageNo = 1;
	/**
	 * Last parsed column response, read by refreshUI to append its items.
	 */
	private XMLParser mSelfContent = null;
	private LinearLayout mRetryLayout;
	/**
	 * Set when a radio click sent the user to log in, so the next onResume can request the first
	 * row's radio list.
	 */
	private boolean mPlayerLoveRadio = false;
	private PlayerStatusBar mPlayerStatusBar = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.v("onCreate---> Enter");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_music_column_layout);
		mController = Controller
				.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();
		mPlayerController = mController.getPlayerController();

		mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
		mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Same key that onNewIntent reads; with no extras mURL stays null and the first
			// request would fail on indexOf.
			mURL = bundle
					.getString("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");
		}
		// The footer is only inflated here; onInitColumnResponse attaches it once a page count
		// shows more pages remain.
		mLoadMoreView = getLayoutInflater().inflate(
				R.layout.load_more_list_footer_view, null);
		mReqMoreProgress = (ProgressBar) mLoadMoreView
				.findViewById(R.id.progressbar);
		mLoadMoreView.setOnClickListener(mLoadMoreOnClickListener);

		// Registered for the activity's whole life and removed in onDestroy, unlike the HTTP
		// listeners, which follow onResume and onPause.
		mController.addSystemEventListener(22, this);
		logger.v("onCreate---> Exit");
	}

	public void onResume() {
		logger.v("onResume() ---> Enter");

		super.onResume();

		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		mPlayerStatusBar.registEventListener();

		// onPause always cancels and clears mCurrentTask, so on return this reloads whenever no
		// page has been parsed yet, e.g. when the first load was interrupted by pausing.
		if (mCurrentTask == null && !mIsInital) {
			showInitingDialog();
			requestGpoup();
		} else {
			// Back from the login screen opened by gotoLogin: with an account now present, load
			// the radio list of row 0.
			if (mPlayerLoveRadio && GlobalSettingParameter.useraccount != null) {
				requestRadioSongList(0);
			}
		}

		// Cleared on every resume, so a login that is abandoned does not trigger the radio request
		// on a later resume.
		mPlayerLoveRadio = false;

		logger.v("onResume() ---> Exit");
	}

	/**
	 * Requests the first column page; unlike requestContentListData it adds no pageno parameter
	 * and cancels any outstanding task first.
	 */
	private void requestGpoup() {
		logger.v("requestGpoup() ---> Enter");
		CancelPreviousReq();
		MMHttpRequest req = null;
		int reqType;
		if (NetUtil.isNetStateWap()) {
			reqType = 1003;
		} else {
			reqType = 5006;
		}
		req = MMHttpRequestBuilder.buildRequest(reqType);
		// Stripping back to "rdp2" drops whatever host the address had, so repeated calls do not
		// stack hosts and the prefix follows the current network type, e.g. a WAP host on one call
		// and the normal host on the next.
		int startpos = mURL.indexOf("rdp2");
		mURL = mURL.substring(startpos);
		if (NetUtil.isNetStateWap()) {
			mURL = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mURL;
		} else {
			mURL = MusicBusinessDefine_Net.NET_HOST_IP + mURL;
		}

		req.setURL(mURL);
		mCurrentTask = mHttpController.sendRequest(req, true);
		logger.v("requestGpoup() ---> Exit");
	}

	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();

		// Dismissed before cancelling so no progress dialog is left over a paused screen;
		// CancelPreviousReq would only do it when a task exists.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		CancelPreviousReq();
		mPlayerStatusBar.unRegistEventListener();
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);

		logger.v("onPause() ---> Exit");
	}

	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		mController.removeSystemEventListener(22, this);
		super.onDestroy();

		logger.v("onDestroy() ---> Exit");
	}

	/**
	 * Appends the items of mSelfContent to mListColumn, rebuilds the adapter over the full list
	 * and scrolls back to where the user was.
	 */
	private void refreshUI() {
		logger.v("refreshUI() ---> Enter");
		if (mSelfContent != null) {
			List<MusicListColumnItem> mCurrentListContent = mSelfContent
					.getListByTagAndAttribute("item",
							MusicListColumnItem.class);

			if (mCurrentListContent == null) {
				mCurrentDialog = DialogUtil
						.show1BtnDialogWithTitleMsg(
								getParent(),
								getText(R.string.getfail_data_error_common),
								getText(R.string.server_data_empty_common),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mCurrentDialog.dismiss();
									}
								});
			} else {
				mListColumn.addAll(mCurrentListContent);
				// Position is read before the adapter is replaced, because setting a new adapter
				// resets the scroll.
				int pos = getListView().getFirstVisiblePosition();
				MobileMusicColumnListItemAdapter mMobileMusicColumnListItemAdapter = new MobileMusicColumnListItemAdapter(
						this, mListColumn);
				// On the last page the footer goes; e.g. with 3 pages, the footer stays after
				// pages 1 and 2 and is removed when page 3 arrives.
				if (mTargetPageNo == mPageTotalCount
						&& getListView().getFooterViewsCount() > 0) {
					getListView().removeFooterView(mLoadMoreView);
				}
				getListView().setAdapter(mMobileMusicColumnListItemAdapter);
				mMobileMusicColumnListItemAdapter.notifyDataSetChanged();
				if (pos > 0)
					getListView().setSelectionFromTop(pos, 0);

				logger.v("refreshUI() ---> Exit");
			}
		}
	}

	/**
	 * Dialogs are attached to getParent(), the activity embedding this one; the loading dialog is
	 * not cancelable, so it stays until a response, failure or cancel dismisses it.
	 */
	private void showInitingDialog() {
		logger.v("showInitingDialog() ---> Enter");
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(
				getParent(), R.string.loading_column_list_activity);
		mCurrentDialog.setCancelable(false);
		logger.v("showInitingDialog() ---> Exit");
	}

	/**
	 * The dialog is dismissed only when a task was actually cancelled, since that dialog belongs
	 * to the cancelled request.
	 */
	public void CancelPreviousReq() {
		logger.v("CancelPreviousReq() ---> Enter");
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

	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;

		// Matching on transaction id keeps responses for other requests, or for a task already
		// replaced, from touching this screen.
		if (task != null && mCurrentTask != null
				&& task.getTransId() == mCurrentTask.getTransId()) {

			if (mRetryLayout != null && mRetryLayout.getVisibility() != View.GONE) {
				mRetryLayout.setVisibility(View.GONE);
			}

			// Cleared before dispatch so that a later CancelPreviousReq does not cancel a finished
			// task or dismiss a dialog shown while handling this event.
			if (mCurrentTask != null) {
				mCurrentTask = null;
			}

			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}

			int type = task.getRequest().getReqType();
			switch (msg.what) {
			// 响应.
			case 3003:
				onHttpResponse(task);
				break;

			case 3004:
				onSendHttpRequestFail(task);
				break;

			// 取消请求.
			case 3005:
				onHttpRequestCanceled(task);
				break;

			// 连接超时
			case 3006:
				onSendHttpRequestTimeOut(task);
				break;
			case 3007:
			case 3008:
				// Hides the load-more spinner so the footer does not keep spinning after this
				// event.
				if (mReqMoreProgress != null) {
					mReqMoreProgress.setVisibility(View.GONE);
				}
				Uiutil.ifSwitchToWapDialog(getParent());
				break;

			default:
				break;
			}

			// The retry panel appears only for column-list request types after a failure, timeout
			// or cancel. Retry asks again for the page that failed (mTargetPageNo).
			if ((type == 1003 || type == 5006)
					&& (msg.what == 3004 || msg.what == 3006
					|| msg.what == 3005)) {
				mRetryLayout.setVisibility(View.VISIBLE);
				Button retryButton = (Button) mRetryLayout
						.findViewById(R.id.refresh_btn);
				retryButton.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						mRetryLayout.setVisibility(View.GONE);
						showInitingDialog();
						requestContentListData();
					}
				});
			}

			logger.v("handleMMHttpEvent() ---> Exit");
		} else {
			logger.v("Thus http message is not for this activity");
		}
	}

	private void onSendHttpRequestClose() {
		logger.v("onSendHttpRequestClose() ---> Enter");

		mCurrentDialog = DialogUtil
				.show1BtnDialogWithTitleMsg(getParent(),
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

	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");

		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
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

	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");

		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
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

	private void onHttpRequestCanceled(MMHttpTask task) {
	}

	/**
	 * A response is accepted only if it parses with a root and a "code" tag; code "000000"
	 * dispatches by request type, any other code shows the server's "info" text, and unparsable
	 * data shows a parse-failure message.
	 */
	private void onHttpResponse(MMHttpTask task) {
		logger.v("onHttpResponse() ---> Enter");
		int type = task.getRequest().getReqType();
		logger.i("Response type is: " + type + " , transId is: "
				+ task.getTransId());
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		if (xml.getRoot() != null && xml.getValueByTag("code") != null) {

			if (xml.getValueByTag("code") == null
					|| xml.getValueByTag("code").equals("000000")) {
				switch (type) {
				case 1003:
				case 1004:
				case 5006:
				case 5007:
					onInitColumnResponse(task);
					break;
				case 1005:
				case 5008:
					onRadioSongsResponse(task);

				default:
					break;
				}

				logger.v("onHttpResponse() ---> Exit");
			} else {
				// Error paths hide the load-more spinner because a failed page request would
				// otherwise leave it spinning.
				if (mReqMoreProgress != null) {
					mReqMoreProgress.setVisibility(View.GONE);
				}

				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						getParent(),
						getText(R.string.title_information_common),
						xml.getValueByTag("info"), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
			}
		} else {
			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(), getText(R.string.title_information_common),
					getText(R.string.fail_to_parse_xml_common), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		}
	}
	

	/**
	 * Turns each "music" item into a Song marked as radio, with unknown album, duration and id set
	 * to -1, and replaces the now-playing list starting at its first song; "like" must hold an
	 * integer or parseInt throws NumberFormatException.
	 */
	private void onRadioSongsResponse(MMHttpTask task) {
		logger.v("onInitColumnResponse() ---> Enter");

		byte[] data = task.getResponseBody();

		XMLParser xml = new XMLParser(data);

		List<SongItem> songlist = xml.getListByTag("music", SongItem.class);

		if (songlist != null) {
			String groupclde = xml.getValueByTag("groupcode");
			ArrayList<Song> songList = new ArrayList<Song>();
			int size = songlist.size();
			for (int i = 0; i < size; i++) {
				SongItem item = songlist.get(i);
				Song song = new Song();
				song.mAlbum = "<unknown>";
				song.mAlbumId = -1;
				song.mArtist = item.singer;
				song.mDuration = -1;
				song.mId = -1;
				song.mMusicType = MusicType.RADIO.ordinal();
				song.mLyric = null;
				song.mTrack = item.songname;
				song.mUrl = item.durl1;
				song.mUrl2 = item.durl2;
				song.mLyric = item.lrc;
				song.mArtUrl = item.img;
				song.mContentId = item.contentid;
				// Every song carries the response's single group code.
				song.mGroupCode = groupclde;
				song.like=Integer.parseInt(item.like);
				songList.add(song);
			}

			// An empty music list leaves the current playlist untouched, while a missing list only
			// shows a toast.
			if (!songList.isEmpty()) {
				mPlayerController.setNowPlayingList(songList, true);
				mPlayerController.open(0);
			}

			logger.v("onInitColumnResponse() ---> Exit");
		} else {
			Toast.makeText(this, R.string.radio_no_music, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Only a response with a "pagecount" tag counts as a page: it sets the total on first use,
	 * commits the requested page as current, adds the footer if more pages remain, and appends the
	 * items.
	 */
	private void onInitColumnResponse(MMHttpTask task) {
		logger.v("onInitColumnResponse() ---> Enter");
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		byte[] data = task.getResponseBody();

		mSelfContent = new XMLParser(data);

		if (mSelfContent.getValueByTag("pagecount") != null) {
			if (mPageTotalCount == -1)
				mPageTotalCount = Integer.parseInt(mSelfContent
						.getValueByTag("pagecount"));
			// The page number is committed only here, so a failed request leaves mCurrentPageNo
			// unchanged and retrying asks for the same mTargetPageNo again.
			mCurrentPageNo = mTargetPageNo;
			if (mCurrentPageNo != mPageTotalCount
					&& getListView().getFooterViewsCount() == 0) {
				getListView().addFooterView(mLoadMoreView);
			}

			mReqMoreProgress.setVisibility(View.GONE);
			refreshUI();
			mIsInital = true;
		} else {
			mReqMoreProgress.setVisibility(View.GONE);
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.title_information_common),
					getText(R.string.getfail_data_error_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		}

		logger.v("onInitColumnResponse() ---> Exit");
	}

	protected void onNewIntent(Intent intent) {
		logger.v("onNewIntent() ---> Enter");
		setIntent(intent);
		// The new address under the key onCreate reads: the old rows go, and its list starts again
		// from page one, which the onResume that follows loads.
		mURL = intent.getStringExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");
		mListColumn.clear();
		getListView().setAdapter(new MobileMusicColumnListItemAdapter(this, mListColumn));
		mCurrentPageNo = mTargetPageNo = 1;
		mPageTotalCount = -1;
		mIsInital = false;
		super.onNewIntent(intent);
		logger.v("onNewIntent() ---> Exit");
	}

	private View.OnClickListener mLoadMoreOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			logger.v("mLoadMoreOnClickListener() ---> Exit");

			mReqMoreProgress.setVisibility(View.VISIBLE);

			// Asks for the page after the last one received; e.g. current 2 of 5 requests page 3.
			// With the total still -1 or every page loaded, the footer is removed instead.
			mTargetPageNo = (mCurrentPageNo + 1);
			if (mTargetPageNo > 1 && mTargetPageNo <= mPageTotalCount) {
				requestContentListData();
			} else {
				getListView().removeFooterView(mLoadMoreView);
			}

			logger.v("mLoadMoreOnClickListener() ---> Exit");

		}
	};

	/**
	 * Fetches page mTargetPageNo of the column list without cancelling any earlier task; the new
	 * task simply replaces mCurrentTask, so only its events are handled.
	 */
	private void requestContentListData() {
		logger.v("requestContentListData() ---> Enter");
		MMHttpRequest req = null;
		int reqType;
		if (NetUtil.isNetStateWap()) {
			reqType = 1003;
		} else {
			reqType = 5006;
		}
		req = MMHttpRequestBuilder.buildRequest(reqType);
		int startpos = mURL.indexOf("rdp2");
		mURL = mURL.substring(startpos);
		if (NetUtil.isNetStateWap()) {
			mURL = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mURL;
		} else {
			mURL = MusicBusinessDefine_Net.NET_HOST_IP + mURL;
		}
		req.setURL(mURL);

		req.addUrlParams("pageno", String.valueOf(mTargetPageNo));

		mCurrentTask = mHttpController.sendRequest(req, true);
		logger.v("requestContentListData() ---> Exit");
	}

	/**
	 * Returns true when no account is logged in, after opening the login screen and marking that
	 * row 0's radio should load on return.
	 */
	private boolean gotoLogin() {
		logger.v("gotoLogin() ---> Enter");
		boolean toLogin = false;
		if (GlobalSettingParameter.useraccount == null) {
			Uiutil.login(this, 0);
			mPlayerLoveRadio = true;
			toLogin = true;
		} else {
			toLogin = false;
			logger.v("gotoLogin() ---> Exit");
		}
		return toLogin;
	}

	/**
	 * Loads the first page of songs for the radio column at position, with the item count from the
	 * global settings, and shows a non-cancelable dialog until the response.
	 */
	private void requestRadioSongList(int position) {
		logger.v("requestRadioSongList() ---> Enter");
		CancelPreviousReq();
		MMHttpRequest req = null;
		int reqType;
		// Row urls go through the same "rdp2" rewrite as mURL and must contain that marker.
		String url = mListColumn.get(position).url;
		if (NetUtil.isNetStateWap()) {
			reqType = 1005;

		} else {
			reqType = 5008;
		}
		req = MMHttpRequestBuilder.buildRequest(reqType);

		int startpos = url.indexOf("rdp2");
		url = url.substring(startpos);
		if (NetUtil.isNetStateWap()) {
			url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
		} else {
			url = MusicBusinessDefine_Net.NET_HOST_IP + url;
		}
		req.setURL(url);

		req.addUrlParams("itemcount",
				GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
		req.addUrlParams("pageno",
				"1");
		mCurrentTask = mHttpController.sendRequest(req);
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(),
				R.string.loading_radio_list_activity);

		mCurrentDialog.setCancelable(false);
		logger.v("requestRadioSongList() ---> Exit");
	}

	/**
	 * Category types 0 and 1 open the detail screen with the whole list and the clicked index;
	 * type 2 stops playback and plays the column as radio. Other types do nothing.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		logger.v("onListItemClick() ---> Enter " + position);
		MusicListColumnItem cloumnitem = mListColumn.get(position);
		if (cloumnitem.category_type
				.equals(CMCCMusicBusiness.CATEGORY_TYPE_0)
				|| cloumnitem.category_type
						.equals(CMCCMusicBusiness.CATEGORY_TYPE_1)) {
			Intent intent = new Intent(MusicOnlineMusicColumnActivity.this,
					MusicOnlineMusicColumnDetailActivity.class);
			intent.putExtra("title", cloumnitem.title);
			intent.putParcelableArrayListExtra("COLUMLIST", mListColumn);
			intent.putExtra("INDEX", position);

			startActivity(intent);
		} else if (cloumnitem.category_type
				.equals(CMCCMusicBusiness.CATEGORY_TYPE_2)) {
			// 试听.
			if (mPlayerController.isPlaying()) {
				mPlayerController.stop();
			}

			// Row 0 needs a login; after a login, onResume sends the request this click could not.
			if (position == 0 && gotoLogin()) {// 喜欢。
				return;
			}
			requestRadioSongList(position);
		}
		logger.v("onListItemClick() ---> Exit");
	}

	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {
		// Event 22 closes this screen.
		case 22:
			finish();
			break;
		default:
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}
}
