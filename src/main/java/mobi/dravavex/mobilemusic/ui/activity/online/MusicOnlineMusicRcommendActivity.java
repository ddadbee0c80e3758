/*
 * Shows a rotating banner strip and a paged song list, both parsed from two XML strings passed in
 * the launching intent, and lets the user play, pause or queue the songs. onResume builds the
 * screen once through refreshRecommendContentUI; later resumes only restart the banner timer and
 * redraw rows. The load-more footer sends a request for the next page, and the response comes back
 * through handleMMHttpEvent, onHttpResponse and onInitContentListResponse, which append the page
 * to mRecommendSongItemData. Only the task held in mCurrentTask is handled, and HTTP and player
 * listeners are registered only between onResume and onPause.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cylevia.lib.BindingContainer;
import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.download.UrlImageDownloader;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.AdListItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.UIGlobalSettingParameter;
import mobi.dravavex.mobilemusic.ui.activity.AnimationListActivity;
import mobi.dravavex.mobilemusic.ui.activity.MusicPlayerActivity;
import mobi.dravavex.mobilemusic.ui.adapter.MobileMusicRecommendListItemAdapter;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.CoverflowScrollBarView;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * Activity retrieve and present the global recommend list
 */
public class MusicOnlineMusicRcommendActivity extends AnimationListActivity
		implements MMHttpEventListener, PlayerEventListener,SystemEventListener, GestureDetector.OnGestureListener {
	private static final MyLogger logger = MyLogger
			.getLogger("MusicOnlineMusicRcommendActivity");

	/**
	 * What mPopupHandler handles to dismiss the add-to-playlist popup after its delay.
	 */
	private static final int POPWINDOW_END = 1;
	/**
	 * Backing list of the adapter; row positions in onListItemClick and ListButtonListener index
	 * straight into it. It is replaced by the first parsed page, which can be null, and each later
	 * page is appended to it.
	 */
	private List<SongListItem> mRecommendSongItemData = new ArrayList<SongListItem>();
	/**
	 * The only request whose events are acted on; handleMMHttpEvent drops events with another
	 * transaction id, and the field is cleared on any handled event or on cancel.
	 */
	private MMHttpTask mCurrentTask;
	private HttpController mHttpController;
	private Controller mController;
	private DBController mDBController = null;
	private PlayerController mPlayerController = null;
	private MobileMusicRecommendListItemAdapter mMobileMusicRecommendListItemAdapter;
	private Dialog mCurrentDialog;
	private LinearLayout mRetryLayout;

	private List<AdListItem> mADContentList = new ArrayList<AdListItem>();
	/**
	 * Raw XML that holds the banner list, read from the intent in onCreate.
	 */
	private String mSelfContent = null;
	/**
	 * Raw XML of the first song page, read from the intent in onCreate.
	 */
	private String mSelfRecommendContent = null;
	/**
	 * Endpoint for later pages; requestRecommendContentListData rewrites it in place on each
	 * request.
	 */
	private String mSelfUrl;
	/**
	 * Last page that was loaded; it moves to mTargetPageNo only after a page response parses, so a
	 * failed load asks for the same page again.
	 */
	private int mCurrentPageNo = 1;
	/**
	 * -1 until the first "pagecount" is read; it is then never parsed again.
	 */
	private int mPageTotalCount = -1;
	/**
	 * Page asked for by the last load-more click.
	 */
	private int mTargetPageNo = 1;
	/**
	 * Parsed body of the latest page response, read by refreshRecommendListUI.
	 */
	private XMLParser mRecommendContent;

	/**
	 * Set once a build succeeds; while it is false each onResume tries the whole build again.
	 */
	private boolean mIsInital = false;
	private PlayerStatusBar mPlayerStatusBar = null;
    private UrlImageDownloader mImageDownloader;
	
	// custom Gallery Scroll
	private CoverflowScrollBarView mCoverflowScrollBarView;

	// load more item
	private View mLoadMoreView;
	private ProgressBar mReqMoreProgress;

	// Animation
	private ViewFlipper mViewFlipper;

	/**
	 * Fed by the touch listener of each banner view, with this activity as its gesture listener.
	 */
	private GestureDetector detector;
	/**
	 * Milliseconds between automatic banner changes.
	 */
	private static final int DELAYTIME = 3000;
	public static final int CHANGE_BANNER = 1;
	/**
	 * Index of the shown banner, shared by mHandler, onFling and the dot bar so all three stay in
	 * step.
	 */
	private int currentScreen = 0;
	/**
	 * Each CHANGE_BANNER moves one banner forward, wrapping to 0 after the last, then posts the
	 * next one, so a single message keeps the rotation going until it is removed. With 3 banners
	 * and index 2 shown, the next message shows index 0.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			logger.v("handleMessage() ---> Enter" + msg.what);
			super.handleMessage(msg);
			switch (msg.what) {
			case CHANGE_BANNER:
				// No message is posted here, so an empty banner list ends the rotation.
				if (mADContentList == null || mADContentList.size() <= 0)
					break;
				if (currentScreen < mADContentList.size() - 1) {
					currentScreen++;
					mViewFlipper.setDisplayedChild(currentScreen);
					mCoverflowScrollBarView.setCurrentPage(currentScreen);
					// 发送定时消息
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(CHANGE_BANNER), DELAYTIME);
				} else {
					currentScreen = 0;
					mViewFlipper.setDisplayedChild(currentScreen);
					mCoverflowScrollBarView.setCurrentPage(currentScreen);
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(CHANGE_BANNER), DELAYTIME);
				}
				break;
			}
			logger.v("handleMessage() ---> Exit");
		}
	};

	private PopupWindow mPopupWindow = null;

	/**
	 * Closes the popup shown by ListButtonListener once POPWINDOW_END arrives.
	 */
	private final Handler mPopupHandler = new Handler() {

		public void handleMessage(Message msg) {
			logger.v("handleMessage() ---> Enter : " + msg.what);
			switch (msg.what) {
			case POPWINDOW_END:
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				break;

			default:
				logger.v("handleMessage() ---> Exit");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_music_recommend_layout);

		mViewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
		mSelfContent = getIntent()
				.getStringExtra(
						"cmccwm.mobilemusic.mmhttpdefines.xmlRawData");
		mSelfRecommendContent = getIntent()
				.getStringExtra(
						"cmccwm.mobilemusic.mmhttpdefines.xmlRecommendRawData");
		// get the HTTP end point from the intent.
		mSelfUrl = getIntent()
				.getStringExtra(
						"mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");

		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();
		mDBController = mController.getDBController();
		mPlayerController = mController.getPlayerController();
		
		mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);
		mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
		
		mLoadMoreView = getLayoutInflater().inflate(
                R.layout.load_more_list_footer_view, null);
		mReqMoreProgress = (ProgressBar) mLoadMoreView.findViewById(R.id.progressbar);
        mLoadMoreView.setOnClickListener(mLoadMoreOnClickListener);

		detector = new GestureDetector(this);
		
		// Held for the whole life of the activity and removed in onDestroy; handleSystemEvent
		// finishes the activity on this event.
		mController.addSystemEventListener(22,
				this);
		
		mImageDownloader = new UrlImageDownloader(
				MobileMusicApplication.getInstance());

		logger.v("onCreate() ---> Exit");
	}

	@Override
	public void onResume() {

		logger.v("onResume() ---> Enter");
		super.onResume();
		
		mPlayerStatusBar.registEventListener();
		
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		mController.addPlayerEventListener(1002, this);
		mController.addPlayerEventListener(1009, this);
		mController.addPlayerEventListener(1011, this);
		mController.addPlayerEventListener(1010, this);
		mController.addPlayerEventListener(1013, this);
		if (!mIsInital) {
			refreshRecommendContentUI();
		} else {
			// Any pending change is removed before posting, so only one timer chain runs and
			// banners never change twice per delay.
			mHandler.removeMessages(CHANGE_BANNER);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(CHANGE_BANNER),
					DELAYTIME);
			if (mMobileMusicRecommendListItemAdapter != null) {
				mMobileMusicRecommendListItemAdapter.notifyDataSetChanged();
			}
		}
		logger.v("onResume() ---> Exit");
	}

	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		CancelPreviousReq();
		
		mPlayerStatusBar.unRegistEventListener();
		
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		mController.removePlayerEventListener(1002, this);
		mController.removePlayerEventListener(1009, this);
		mController.removePlayerEventListener(1011, this);
		mController.removePlayerEventListener(1010, this);
		mController.removePlayerEventListener(1013, this);
		mHandler.removeMessages(CHANGE_BANNER);
		logger.v("onPause() ---> Exit");
	}

	/**
	 * The progress dialog is dismissed only when a task was pending, since in this code it is
	 * shown together with a request.
	 */
	public void CancelPreviousReq() {
		logger.v("CancelPreviousReq() ---> Enter");
		if (mCurrentTask != null)
		{
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		}
		logger.v("CancelPreviousReq() ---> Exit");
	}

	/**
	 * Needs both intent strings. It checks the banner XML for a root and a "code" of "000000",
	 * builds the banners, then parses the song list. Each failure shows a dialog and returns
	 * before mIsInital is set, so the next onResume runs the whole build again.
	 */
	private void refreshRecommendContentUI() {
		logger.v("refreshRecommendContentUI() ---> Enter");

		mCoverflowScrollBarView = (CoverflowScrollBarView) findViewById(R.id.custom_gallery_scroll_bar);

		XMLParser xml = new XMLParser(mSelfContent.getBytes());
		XMLParser mRecommendXml = new XMLParser(
				mSelfRecommendContent.getBytes());
		if (xml.getRoot() == null || xml.getValueByTag("code") == null) {

			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.getfail_data_error_common),
					getText(R.string.server_data_empty_common),
					new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}

		if (!xml.getValueByTag("code").equals("000000")) {
			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
					getText(R.string.title_information_common),
					xml.getValueByTag("info"), new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}

		// 初始化广告图
		logger.v("init ADImage");
		// Banners are the "item" elements under the "list" element whose "category" attribute is
		// "1".
		mADContentList = xml.getListByTagsAndAttributeID("list", "category",
				"1", "item", AdListItem.class);
		// A null list means the parse failed; an empty list passes, gives a dot bar of 0 pages,
		// and its timer message stops at once in mHandler.
		if (mADContentList != null) {

			if (mADContentList != null && mADContentList.size() > 0) {
				// a later resume after a failed start builds them again
				mViewFlipper.removeAllViews();
				for (int i = 0; i < mADContentList.size(); i++) {
					mViewFlipper.addView(makeADView(i), i);
				}
				// an insert at the shown index moves the shown banner on: show the dot's page
				mViewFlipper.setDisplayedChild(currentScreen);
			}

			// coverflow
			mCoverflowScrollBarView.setTotalPage(mADContentList.size());//this is page size
			mCoverflowScrollBarView.setCurrentPage(currentScreen);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(CHANGE_BANNER),
					DELAYTIME);
		} else {

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.getfail_data_error_common),
					getText(R.string.server_data_empty_common),
					new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}

		mRecommendSongItemData = mRecommendXml.getListByTagAndAttribute("item",
				SongListItem.class);
		// The list-level "groupcode" is copied into every item, because ListButtonListener looks
		// songs up in the database by content id together with group code.
		String groupclde = mRecommendXml.getValueByTag("groupcode");
		if (mRecommendSongItemData != null) {
			for (SongListItem item : mRecommendSongItemData) {
				item.groupcode = groupclde;
			}
		}
		if (mRecommendSongItemData == null) {

			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.getfail_data_error_common),
					getText(R.string.server_data_empty_common),
					new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}
		
		// Read only on the first build; Integer.parseInt throws if "pagecount" is missing or not a
		// number.
		if (mPageTotalCount == -1) {
			mPageTotalCount = Integer.parseInt(mRecommendXml.getValueByTag("pagecount"));
		}
		// With pagecount 3 and page 1 loaded the footer is added; with pagecount 1 it is removed.
		if (mPageTotalCount == mCurrentPageNo) {
			// remove footerview if last page.
			getListView().removeFooterView(mLoadMoreView);
		} else {
			// add footerview. for load more bt.
			getListView().addFooterView(mLoadMoreView);
		}

		// A fresh adapter is made over the whole list and gets the same button listener that
		// refreshRecommendListUI gives it on each page.
		mMobileMusicRecommendListItemAdapter = new MobileMusicRecommendListItemAdapter(
				this, mRecommendSongItemData);
		mMobileMusicRecommendListItemAdapter
				.setBtnOnClickListener(new ListButtonListener());

		// cache image data.
		mMobileMusicRecommendListItemAdapter.setCacheImgData(true);

		setListAdapter(mMobileMusicRecommendListItemAdapter);
		mMobileMusicRecommendListItemAdapter.notifyDataSetChanged();
		mIsInital = true;
		// The toast appears once per application run, with one text on WLAN and another on any
		// other connection, and none when offline.
		if (!MobileMusicApplication.getShowMusicSelectedToast()) {
			MobileMusicApplication.setShowMusicSelectedToast(true);
			if (NetUtil.isNetStateWLAN())
			{
				Toast.makeText(this, getText(R.string.music_select_high), Toast.LENGTH_SHORT).show();
			} else if (NetUtil.isConnection()) {
				Toast.makeText(this, getText(R.string.music_select_low), Toast.LENGTH_SHORT).show();
			}
		}
		logger.v("refreshRecommendContentUI() ---> Exit");
	}
	/**
	 * Appends the items of mRecommendContent to the shown list, builds a new adapter over the
	 * grown list and puts the scroll position back. A null item list shows a dialog and leaves the
	 * list unchanged.
	 */
	private void refreshRecommendListUI() {
		logger.v("refreshRecommendListUI() ---> Enter");
		if (mSelfContent == null) {
			return;
		}
		List<SongListItem> mCurrentListContent = mRecommendContent
				.getListByTagAndAttribute("item", SongListItem.class);
		if (mCurrentListContent == null) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.getfail_data_error_common),
					getText(R.string.server_data_empty_common),
					new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}
		String groupclde = mRecommendContent.getValueByTag("groupcode");
		for (SongListItem item : mCurrentListContent) {
			item.groupcode = groupclde;
		}
		mRecommendSongItemData.addAll(mCurrentListContent);
		// Read before setListAdapter, because the new adapter resets the scroll;
		// setSelectionFromTop then puts the same row back at the top.
		int pos = getListView().getFirstVisiblePosition();
		mMobileMusicRecommendListItemAdapter = new MobileMusicRecommendListItemAdapter(
				this, mRecommendSongItemData);
		// Removes the footer after the last page arrives, for example once target page 3 of 3
		// loads.
		if (mTargetPageNo == mPageTotalCount
				&& getListView().getFooterViewsCount() > 0)
			getListView().removeFooterView(mLoadMoreView);

		mMobileMusicRecommendListItemAdapter
				.setBtnOnClickListener(new ListButtonListener());
		setListAdapter(mMobileMusicRecommendListItemAdapter);
		mMobileMusicRecommendListItemAdapter.notifyDataSetChanged();
		if (pos > 0) {
			getListView().setSelectionFromTop(pos, 0);
		}
		logger.v("refreshRecommendListUI() ---> Exit");
	}
	/**
	 * Asks for the page after the current one. With page 2 of 3 loaded it requests page 3; with
	 * page 3 of 3 the target 4 is out of range and only the footer is removed.
	 */
	private View.OnClickListener mLoadMoreOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	logger.v("mLoadMoreOnClickListener() ---> Exit");
        	mReqMoreProgress.setVisibility(View.VISIBLE);
        	mTargetPageNo = mCurrentPageNo + 1;
        	
        	if (mTargetPageNo <= 1 || mTargetPageNo > mPageTotalCount) {
                // reach the last page.
        		getListView().removeFooterView(mLoadMoreView);
        	} else {
        		requestRecommendContentListData();
        	}
        	logger.v("mLoadMoreOnClickListener() ---> Exit");
        }
    };
	/**
	 * Picks the request type by network state, requests page mTargetPageNo, and keeps the task so
	 * its events pass the filter in handleMMHttpEvent.
	 */
	private void requestRecommendContentListData() {
		logger.v("requestRecommendContentListData() ---> Enter");

		int reqType;
		if (NetUtil.isNetStateWap()) {
			reqType = 1006;
		} else {
			reqType = 5009;
		}
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
		// Requires "rdp2" in the URL. The part from "rdp2" on is kept and the current host is put
		// in front; since the result still contains "rdp2", later calls rebuild the same form for
		// whichever network is active then.
		int startpos = mSelfUrl.indexOf("rdp2");
		mSelfUrl = mSelfUrl.substring(startpos);
		if (NetUtil.isNetStateWap()) {
			mSelfUrl = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mSelfUrl;
		} else {
			mSelfUrl = MusicBusinessDefine_Net.NET_HOST_IP + mSelfUrl;
		}
		req.setURL(mSelfUrl);
		req.addUrlParams("pageno",
				String.valueOf(mTargetPageNo));
		req.addUrlParams("itemcount",
				GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);

		logger.v("nw---mTargetPageNo->" + mTargetPageNo);
		mCurrentTask = mHttpController.sendRequest(req);
		
		logger.v("requestRecommendContentListData() ---> Exit");
	}

	/**
	 * Tapping the online song that is now playing pauses it; tapping any other row stores the
	 * song, adds it to the now-playing list and opens it there.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		logger.v("onListItemClick() ---> Enter");

		super.onListItemClick(l, v, position, id);

		Song playingsong = mPlayerController.getCurrentPlayingItem();

		SongListItem item = mRecommendSongItemData.get(position);
		// Pausing needs all of these: a current song that is neither local nor radio, a content id
		// equal to the row's, and the player running.
		if (playingsong != null && playingsong.mMusicType != MusicType.LOCALMUSIC.ordinal() && playingsong.mMusicType != MusicType.RADIO.ordinal() && item.contentid.equals(playingsong.mContentId) && mPlayerController.isPlaying()) {
			// 播放状态为播放并且已经在播放
			mPlayerController.pause();
		} else {
			// 插入传进来的线上歌曲表中
			long sid = mPlayerController.addCurrentTrack2OnlineMusicTable(item);
			// A stored id of -1 means the online table insert gave no id, so the song is not added
			// to the recent list.
			if (sid != -1) {
				mPlayerController.addCurrentTrack2RecentPlaylist(item, sid);
			}
			Song song = Util.makeSong(item);
			song.mId = sid;
			int pos = mPlayerController.add2NowPlayingList(song);
			// 将列表加入到播放列表
			mPlayerController.open(pos);
		}
		// Rows are redrawn so each one shows the new play state.
		mMobileMusicRecommendListItemAdapter.notifyDataSetChanged();
		logger.v("onListItemClick() ---> out");
	}

	/**
	 * Acts only on events of mCurrentTask. It hides the retry bar and any dialog, clears the task,
	 * then sends 3003 to onHttpResponse, 3004 and 3006 to the failure and timeout dialogs, and
	 * 3007 and 3008 to the WAP switch dialog.
	 */
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;

		// filter unrelated event
		if (task == null || mCurrentTask == null
				|| task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}

		if (mRetryLayout != null && mRetryLayout.getVisibility() != View.GONE) {
			mRetryLayout.setVisibility(View.GONE);
		}

		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		if (mCurrentTask != null) {
			mCurrentTask = null;
		}

		int type = task.getRequest().getReqType();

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
			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}
			
			Uiutil.ifSwitchToWapDialog(getParent());
			break;

		default:
			break;
		}

		// request failed or timed out: offer retry.
		if ((type == 1006 || type == 5009)
				&& (msg.what == 3004 || msg.what == 3006)
				&& mRecommendSongItemData == null) {
			mRetryLayout.setVisibility(View.VISIBLE);
			Button retryButton = (Button) mRetryLayout
					.findViewById(R.id.refresh_btn);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mRetryLayout.setVisibility(View.GONE);
					refreshRecommendContentUI();
				}
			});
		}

		logger.v("handleMMHttpEvent() ---> Exit");
	}

	/**
	 * The button checks the field for null before dismissing, so a second tap does no harm.
	 */
	private void onSendHttpRequestClose() {
		logger.v("onSendHttpRequestClose() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
				getText(R.string.title_information_common),
				getText(R.string.network_error_common),
				new View.OnClickListener() {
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
	 * Shown on the parent activity, like most dialogs here.
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common),
				getText(R.string.getfail_data_error_common),
				new View.OnClickListener() {
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onSendHttpRequestFail() ---> Exit");
	}

	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");

		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common),
				getText(R.string.connect_timeout_common),
				new View.OnClickListener() {
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}

	/**
	 * Checks "code" the same way as refreshRecommendContentUI, then dispatches on request type.
	 * 1002 and 5005 come from banner type 1 in makeADView and hand the raw body to the player
	 * before opening the player screen; 1006 and 5009 are list pages.
	 */
	private void onHttpResponse(MMHttpTask task) {
		logger.v("onHttpResponse() ---> Enter");
		int type = task.getRequest().getReqType();
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);

		// Add abnormal code processing logic
		if (xml.getRoot() == null || xml.getValueByTag("code") == null) {

			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}

			// code is null and provide user a messagebox usd GUI Thread.
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.title_information_common),
					getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}
		if (!xml.getValueByTag("code").equals("000000")) {
			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.title_information_common),
					xml.getValueByTag("info"), new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			return;
		}
		switch (type) {
		case 1002:
		case 5005: {
			String xmlRawData = new String(data);
			mPlayerController.playOnlineSong(xmlRawData);

			Intent intent = new Intent(this, MusicPlayerActivity.class);
			startActivity(intent);
			logger.v("init music");
		}
			break;
		case 1006:
		case 5009:
			onInitContentListResponse(task);
			break;
		}
		logger.v("onHttpResponse() ---> Exit");
	}

	/**
	 * Needs "pagecount" in the body; without it the progress bar is hidden and an error dialog
	 * shown. A valid body is cached under the request URL with its parameters, the page counters
	 * move forward and refreshRecommendListUI draws the new rows.
	 */
	private void onInitContentListResponse(MMHttpTask task) {
		logger.v("onInitContentResponse() ---> Enter");
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		byte[] data = task.getResponseBody();

		// Cache the xml data into memory.
		String url = task.getRequest().getUrlWithParams();
		mRecommendContent = new XMLParser(data);

		if (mRecommendContent.getValueByTag("pagecount") == null) {
			if (mReqMoreProgress != null) {
				mReqMoreProgress.setVisibility(View.GONE);
			}
			
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
					getText(R.string.title_information_common),
					getText(R.string.getfail_data_error_common),
					new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			logger.v("onInitContentResponse() ---> Exit");
			return;
		}
		// cache data.
		String xmlRawData = new String(data);
		// Stored in BindingContainer keyed by the full URL with page parameters, so each page is
		// cached under its own key.
		BindingContainer.getInstance().addXMLContent(url, xmlRawData);

		if (mPageTotalCount == -1) {
			mPageTotalCount = Integer.parseInt(mRecommendContent
					.getValueByTag("pagecount"));
		}
		mCurrentPageNo = mTargetPageNo;
		// Puts the footer back when more pages remain and none is attached, so the list never gets
		// two footers.
		if (mCurrentPageNo != mPageTotalCount
				&& getListView().getFooterViewsCount() == 0)
			getListView().addFooterView(mLoadMoreView);
        mReqMoreProgress.setVisibility(View.GONE);
        
		mIsInital = true;
		// Render global recommend UI.
		refreshRecommendListUI();
		logger.v("onInitContentResponse() ---> Exit");
	}

	@Override
	protected void onDestroy() {
		mController.removeSystemEventListener(
				22, this);
		super.onDestroy();
	}

	/**
	 * Handles the add button of a row, whose tag holds the row position as text. A song not yet in
	 * the recent mix playlist is queued, stored and, when it is the only entry in the now-playing
	 * list, opened. The warning popup always shows and closes after a delay.
	 */
	public class ListButtonListener implements View.OnClickListener {

		public void onClick(View v) {
			logger.v("ListButtonListener ---> Enter");
			int pos = Integer.parseInt(v.getTag().toString());
			SongListItem item = mRecommendSongItemData.get(pos);

			String playlistName = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";
			// Finds the recent-play mix playlist by its fixed name with type 2; the song id comes
			// from content id plus group code.
			Playlist recentPlaylist = mDBController.getPlaylistByName(playlistName,
					2);
			Long sid = mDBController.getSongIdByContentId(item.contentid,
					item.groupcode);
			if (!mDBController.isSongInMixPlaylist(recentPlaylist.mExternalId,sid,
					item.mMusicType == MusicType.ONLINEMUSIC.ordinal())) {
				Song currentsong = mPlayerController.getCurrentPlayingItem();
				// A radio stream that is playing keeps its queue, so the song is not added to
				// now-playing then.
				if (currentsong == null ||
						!Util.isRadioMusic(currentsong)) {
					mPlayerController.add2NowPlayingList(Util.makeSong(item),true);
				}
				long newsid = mPlayerController.addCurrentTrack2OnlineMusicTable(item);
				if (newsid != -1) {
					mPlayerController.addCurrentTrack2RecentPlaylist(item, newsid);
				}
				if (mPlayerController.getNowPlayingList().size() == 1 &&
						!Util.isRadioMusic(currentsong)) {
					mPlayerController.open(0);
				}
			}

			// Any popup still showing is closed first, so only one is on screen.
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}

			mPopupWindow = Uiutil.popupWarningIcon(
					MusicOnlineMusicRcommendActivity.this, v,
					R.drawable.add_playlist_warn_icon);
			// Drops a pending close so the new popup stays up for the full delay.
			mPopupHandler.removeMessages(POPWINDOW_END);
			mPopupHandler.sendEmptyMessageDelayed(POPWINDOW_END,
					UIGlobalSettingParameter.add_music_animation_delaytime);

			logger.v("ListButtonListener ---> Exit");
		}
	}

	@Override
	public void handlePlayerEvent(Message msg) {
		logger.v("handlePlayerEvent() ---> Enter " + msg.what);

		switch (msg.what) {
		case 1002:
		case 1009:
		case 1010:
		case 1011:
			if (mMobileMusicRecommendListItemAdapter != null) {
				mMobileMusicRecommendListItemAdapter.notifyDataSetChanged();
			}
			break;

		case 1013:
			Uiutil.ifSwitchToWapDialog(getParent());
			break;
		default:
			break;
		}
		logger.v("handlePlayerEvent() ---> Exit");
	}

	/**
	 * Builds one banner view for the given index: its image loads with ad_banner as the
	 * placeholder, touches go to the gesture detector, and a click acts on the item's
	 * content_type.
	 */
	private View makeADView(final int position) {
		logger.v("makeADView() ---> Enter");
		View view = getLayoutInflater().inflate(R.layout.ad_gallery_item, null);
		ImageView showImage = (ImageView) view.findViewById(R.id.ad_view);
		
		mImageDownloader.download(mADContentList.get(position).img,
				R.drawable.ad_banner, showImage, mADContentList.get(position).groupcode);

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns what the detector returns; since onDown returns false, the view's own
				// touch handling still runs, so a tap reaches the click listener.
				return detector.onTouchEvent(event);
			}
		});

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;
				// content_type is parsed as an int; a value outside 1 to 7 does nothing.
				int type = Integer.parseInt(mADContentList.get(position).content_type);
				switch (type) {
				// Type 1 requests song data for the banner, with the URL rebuilt from "rdp2" like
				// the page URL; the reply is played in onHttpResponse.
				case 1:
					int reqType;
					if (NetUtil.isNetStateWap()) {
						reqType = 1002;
					} else {
						reqType = 5005;
					}
					MMHttpRequest req = MMHttpRequestBuilder
							.buildRequest(reqType);
					if (mCurrentDialog != null) {
						mCurrentDialog.dismiss();
						mCurrentDialog = null;
					}
					// Stays open until handleMMHttpEvent or CancelPreviousReq dismisses it.
					mCurrentDialog = DialogUtil
							.showIndeterminateProgressDialog(getParent(),
									R.string.loading_radio_list_activity);
					String url = mADContentList.get(position).url;
					int startpos = url.indexOf("rdp2");
					url = url.substring(startpos);
					if (NetUtil.isNetStateWap()) {
						url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
					} else {
						url = MusicBusinessDefine_Net.NET_HOST_IP + url;
					}
					req.setURL(url);
					mCurrentTask = mHttpController.sendRequest(req);
					break;
				case 2:
					intent = new Intent(MusicOnlineMusicRcommendActivity.this,
							MusicOnlineRecommendInfoDetailActivity.class);
					break;
				case 3:
					intent = new Intent(MusicOnlineMusicRcommendActivity.this,
							MusicPlayerActivity.class);
					intent.putExtra(
							"mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from.recommed",
							3);
					break;
				case 4:
					intent = new Intent(MusicOnlineMusicRcommendActivity.this,
							MusicOnlineRecommendContentActivity.class);
					intent.putExtra("title", mADContentList.get(position).title);
					break;
				case 5:
					intent = new Intent(MusicOnlineMusicRcommendActivity.this,
							MusicOnlineRecommendInforListActivity.class);
					break;
				case 6:
					intent = new Intent(MusicOnlineMusicRcommendActivity.this,
							MusicOnlineRecommendColumnActivity.class);
					break;
				case 7:
					// Type 7 hands the banner URL to whatever app handles ACTION_VIEW.
					Uri uri = Uri.parse(mADContentList.get(position).url);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					break;
				}
				// Every launched intent, ACTION_VIEW included, carries the banner URL under the
				// entry-url key, the same key onCreate reads.
				if (intent != null) {
					intent.putExtra(
							"mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url",
							mADContentList.get(position).url);
					startActivity(intent);
				}
			}
		});

		logger.v("makeADView() ---> Exit");
		return view;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		logger.v("onFling() ---> Enter");
		if (e1.getX() - e2.getX() > 120) { // Left
			// These animations stay set on the flipper, so later timed changes by mHandler also
			// slide in the direction of the last fling.
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			mViewFlipper.showNext();
			if (currentScreen < mADContentList.size() - 1) {
				currentScreen++;
			} else {
				currentScreen = 0;
			}
			mCoverflowScrollBarView.setCurrentPage(currentScreen);
			
			mHandler.removeMessages(CHANGE_BANNER);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(CHANGE_BANNER),
					DELAYTIME);
			return true;
		} else if (e1.getX() - e2.getX() < -120) { // Right
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			mViewFlipper.showPrevious();
			if (currentScreen > 0) {
				currentScreen--;
			} else {
				currentScreen = mADContentList.size() - 1;
			}
			mCoverflowScrollBarView.setCurrentPage(currentScreen);
			mHandler.removeMessages(CHANGE_BANNER);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(CHANGE_BANNER),
					DELAYTIME);
			return true;
		}
		logger.v("onFling() ---> Exit");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {
		case 22:
			finish();
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}
}
