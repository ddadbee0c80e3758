/*
 * Shows a server song list page by page inside a LinearLayout and lets the user play a row, play
 * all rows, queue a row from its button, or open batch download. The caller sets the URL, calls
 * addListner, then getDataFromURL; the reply comes back through handleMMHttpEvent, is matched to
 * mCurrentTask by transaction id, parsed in onHttpResponse and appended by addSongList, which
 * builds the adapter on its first call. The load-more footer requests the next page through
 * requestContentListData. The page counters, the song list and the one mCurrentDialog slot are
 * shared by all of these paths.
 */
package mobi.dravavex.mobilemusic.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.UIGlobalSettingParameter;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineBatchDownloadActivity;
import mobi.dravavex.mobilemusic.ui.adapter.MobileMusicRecommendListItemAdapter;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * Replies and player events reach this view only between addListner and removeListner, since it is
 * registered with the shared Controller per event code.
 */
public class SongListView extends LinearLayout implements MMHttpEventListener, PlayerEventListener,BaseViewInterface{
	
	private static final MyLogger logger = MyLogger.getLogger("SongListView");
	private Controller mController;

	private ListView mSongListView = null;
	private PlayerController mPlayerController = null;
	private HttpController mHttpController = null;
	private DBController mDBController = null;
	
	private LayoutInflater mLayoutInflater;
	/**
	 * One list is shared by the adapter, play-all, the row buttons and batch download; the adapter
	 * holds this same reference, so clearing or appending here changes what it shows once it is
	 * notified.
	 */
	private List<SongListItem> mSongListData = new ArrayList<SongListItem>();
	private PlayerStatusBar mPlayerStatusBar;
	/**
	 * Read only when addSongList first builds the adapter; setting it after that has no effect on
	 * the rows.
	 */
	private OnClickListener mBtnClicker = null;
	/**
	 * The latest request sent; a reply whose transaction id differs from it is ignored.
	 */
	private MMHttpTask mCurrentTask;
	private Context mContext;

	/**
	 * A single slot for both progress and message dialogs; each new dialog overwrites it, so the
	 * earlier one must be dismissed first or it can no longer be reached from here.
	 */
	private Dialog mCurrentDialog;
	private String mURL = null;
	private Button mBtnPlayAll = null;
	private Button mBtnBatchDownload=null;
	/**
	 * Like mIsRatingVisable below, passed to the adapter only when it is created.
	 */
	private int mIconrid = 0;
	private boolean mIsRatingVisable = true;


	/**
	 * Last page loaded; mTargetPageNo is the page being requested, and mPageTotalCount stays -1
	 * until the first successful reply sets it from pagecount.
	 */
	private int mCurrentPageNo = 1;
	private int mPageTotalCount = -1;
	private int mTargetPageNo = 1;

	private View mLoadMoreView;
	private ProgressBar mReqMoreProgress;
	private static final int POPWINDOW_END = 1;
	private PopupWindow mPopupWindow = null;
	/**
	 * Set after the first successful page; from then on getDataFromURL sends nothing and only runs
	 * doUnCompleteTask.
	 */
	private boolean mInital = false;
	private LinearLayout mOperationButtonLayout;
	private DLController mDLController = null;
	/**
	 * Set when batch download had to start a login first; doUnCompleteTask consumes it.
	 */
	private boolean DownloadLoginFlag = false;
	private MobileMusicRecommendListItemAdapter mMobileMusicRecommendListItemAdapter = null;

	public SongListView(Context context) {
		super(context);
		mContext = context;
		inital();
	}

	public SongListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inital();
	}

	/**
	 * Needs mSongListView, which the constructors set through inital.
	 */
	public void setListViewOnCreateContextMenuListener(OnCreateContextMenuListener onCreateContextMenuListener) {
		mSongListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
	}
	
	public void setBtnOnClickListener(OnClickListener clicker){
		mBtnClicker = clicker;
	}

	/**
	 * Gets the controllers, inflates the layout and wires the two buttons. The load-more footer is
	 * inflated here but not attached; onHttpResponse adds it once more pages are known to remain.
	 */
	public void inital() {
		mController = Controller.getInstance(MobileMusicApplication.getInstance());
		mHttpController = mController.getHttpController();
		mPlayerController = mController.getPlayerController();
		mDBController = mController.getDBController();
		mDLController=mController.getDLController();
		mLayoutInflater = LayoutInflater.from(mContext);
	
		// Clears any earlier children so a repeated call replaces the layout instead of stacking a
		// second copy.
		removeAllViews();
		LinearLayout.LayoutParams mParamsItem = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout mLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.recentplaylist_song_list_view,null);
		addView(mLinearLayout, mParamsItem);
		mPlayerStatusBar = (PlayerStatusBar)mLinearLayout.findViewById(R.id.playerStatusBar);
		// findViewById on this view reaches into the inflated layout because it has just been
		// added as a child.
		mBtnPlayAll = (Button)findViewById(R.id.btn_all_play);
		mBtnPlayAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCurrentDialog!= null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
				
				mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(mContext, R.string.local_music_playallsong);
				// playAll runs in the background; PlayAllTask.onPostExecute closes the dialog
				// opened just above.
				new PlayAllTask().execute();
			}
		});
		
		
		
		mBtnBatchDownload=(Button)findViewById(R.id.btn_batch_download);
		mBtnBatchDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no account, gotoLogin starts the login and sets DownloadLoginFlag, and the
				// batch download screen is then opened by doUnCompleteTask on the next
				// getDataFromURL.
				if(!gotoLogin()){
		        	Intent	intent = new Intent(mContext, MusicOnlineBatchDownloadActivity.class);
					// The cast holds because mSongListData is created as an ArrayList; only the
					// pages loaded so far are passed.
					intent.putParcelableArrayListExtra("DOWNLOADDATA", (ArrayList<? extends Parcelable>)mSongListData);
					mContext.startActivity(intent);
				} 
			}
		});
		
		mOperationButtonLayout = (LinearLayout)findViewById(R.id.operation_button_layout);
		mSongListView = (ListView) findViewById(R.id.songlistview);
		
		// 加载更多的布局
		mLoadMoreView = mLayoutInflater.inflate(R.layout.load_more_list_footer_view, null);
		mLoadMoreView.setOnClickListener(mLoadMoreOnClickListener);
		mReqMoreProgress = (ProgressBar) mLoadMoreView.findViewById(R.id.progressbar);
	}

	private int playAll() {
		// Adds the list to the now-playing list and opens its first song. The result is always 0.
		if (mSongListData.size() > 0) {
				// The first row is added first so its position is the one opened. With three rows,
				// row 0 gets position p, rows 1 and 2 follow, and open(p) starts row 0.
				int first = add2NowPlaying(mSongListData.get(0));
				for (int i = 1; i < mSongListData.size(); i++) {
					add2NowPlaying(mSongListData.get(i));
				}
				mPlayerController.open(first);
			}
		return 0;
	}

	// The row's song into the now-playing list (an online one also stored and in the recent list,
	// as the recommend tab does): its position there.
	private int add2NowPlaying(SongListItem item) {
		// For online music the song id is replaced by the row id from the online music table; -1
		// means no row was made, and the recent list is then skipped.
		Song song = Util.makeSong(item);
		if (item.mMusicType == MusicType.ONLINEMUSIC.ordinal()) {
			song.mId = mPlayerController.addCurrentTrack2OnlineMusicTable(item);
			if (song.mId != -1) {
				mPlayerController.addCurrentTrack2RecentPlaylist(item, song.mId);
			}
		}
		return mPlayerController.add2NowPlayingList(song);
	}
	
	
	/**
	 * Neither the String parameters nor the Integer result is used; the result from playAll is 0
	 * in every case.
	 */
	class PlayAllTask extends AsyncTask<String, Void, Integer> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... params) {
			return playAll();
		}

		@Override
		public void onPostExecute(Integer result) {
			
			if(mCurrentDialog != null){
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			
			super.onPostExecute(result);
		}
	}
	

	@Override
	public void setURL(String url) {
		mURL = url;
	}

	/**
	 * Does not refresh the adapter; notifyDataChange has to follow.
	 */
	public void clearData() {
		mSongListData.clear();
	}

	/**
	 * Valid only after addSongList has created the adapter.
	 */
	public void notifyDataChange() {
		mMobileMusicRecommendListItemAdapter.notifyDataSetChanged();
	}
	@Override
	public void getDataFromURL(int httpReqType) {
		// Runs first so that, after a login started by batch download, the pending download screen
		// opens here.
		doUnCompleteTask();
		if(!mInital){
			// Asks for mTargetPageNo, which is 1 until load-more changes it, with the item count
			// from the global settings; the progress dialog is closed in handleMMHttpEvent.
			MMHttpRequest req = MMHttpRequestBuilder.buildRequest(httpReqType);
			req.setURL(mURL);
			mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(mContext , R.string.loading);
			req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
			req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
			logger.v("nw----->page---->"+mTargetPageNo);
			mCurrentTask = mHttpController.sendRequest(req);
		}
	}

	/**
	 * Appends a page. The footer is removed when the page just loaded is the last one: with
	 * pagecount 3, loading page 3 makes mTargetPageNo equal mPageTotalCount.
	 */
	public void addSongList(List<SongListItem> songlist) {
		mSongListData.addAll(songlist);
		if (mTargetPageNo == mPageTotalCount && mSongListView.getFooterViewsCount() > 0) {
			mSongListView.removeFooterView(mLoadMoreView);
		}
		// The first visible row is read before the refresh and restored after it, so appending
		// rows keeps the list where the user was.
		int pos = mSongListView.getFirstVisiblePosition();
		// The adapter is built once, with the icon, rating flag and row-button listener as they
		// are at this moment.
		if(mMobileMusicRecommendListItemAdapter == null){
			mMobileMusicRecommendListItemAdapter = new MobileMusicRecommendListItemAdapter(
					mContext,
					mSongListData);
			mMobileMusicRecommendListItemAdapter.setIcon(mIconrid);
			if (mBtnClicker != null) {
				mMobileMusicRecommendListItemAdapter.setBtnOnClickListener(mBtnClicker);
			} else {
				mMobileMusicRecommendListItemAdapter.setBtnOnClickListener(new ListButtonListener());
			}
			mSongListView.setAdapter(mMobileMusicRecommendListItemAdapter);
			mSongListView.setOnItemClickListener(mSongListItemOnItemClickListener);
			mSongListView.setFadingEdgeLength(0);
			mMobileMusicRecommendListItemAdapter.setRatingVisaible(mIsRatingVisable);
		}
		mMobileMusicRecommendListItemAdapter.notifyDataSetChanged();
		if (pos > 0) {
			mSongListView.setSelectionFromTop(pos, 0);
		}
	}

	public void setIconImage(int imagerid) {
		this.mIconrid = imagerid;
	}

	/**
	 * Status 0 hides both buttons, 1 restyles batch download and hides play-all, and any other
	 * value changes nothing.
	 */
	public void setButtonShow(int status) {

		switch (status) {
		case 0:
			mBtnBatchDownload.setVisibility(View.GONE);
			mBtnPlayAll.setVisibility(View.GONE);
			break;
		case 1:
			mBtnBatchDownload.setBackgroundResource(R.drawable.btn_long_batch_download_selector);
			mBtnPlayAll.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	
	public void setplayerStatusBarGone(){
		mPlayerStatusBar.setVisibility(GONE);
	}
	
	/**
	 * The button's tag carries its row index as text, which parseInt turns into an index into
	 * mSongListData.
	 */
	public class ListButtonListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			logger.v("ListButtonListener----");
			int pos = Integer.parseInt(v.getTag().toString());
			SongListItem item = mSongListData.get(pos);
			String name  = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";
			Playlist recentPlaylist = mDBController.getPlaylistByName(name, 2);
			
			// Looked up by content id and the groupcode that onHttpResponse copied into every row.
			Long sid = mDBController.getSongIdByContentId(item.contentid,item.groupcode);
			// As the recommend tab's row button: a song not yet in the recent list goes into the
			// now-playing list (not while a radio plays) and the recent list, and plays if alone.
			if (!mDBController.isSongInMixPlaylist(recentPlaylist.mExternalId, sid,
					item.mMusicType == MusicType.ONLINEMUSIC.ordinal())) {
				Song currentsong = mPlayerController.getCurrentPlayingItem();
				if (currentsong == null || !Util.isRadioMusic(currentsong)) {
					mPlayerController.add2NowPlayingList(Util.makeSong(item), true);
				}
				long newsid = mPlayerController.addCurrentTrack2OnlineMusicTable(item);
				if (newsid != -1) {
					mPlayerController.addCurrentTrack2RecentPlaylist(item, newsid);
				}
				// Opens position 0 only when the now-playing list holds just this song.
				if (mPlayerController.getNowPlayingList().size() == 1 && !Util.isRadioMusic(currentsong)) {
					mPlayerController.open(0);
				}
			}
			
			// Only one warning popup is kept. The previous one is closed before a new one is
			// shown, and mPopupHandler closes it after the delay.
			if(mPopupWindow != null){
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
			mPopupWindow = Uiutil.popupWarningIcon(mContext, v, R.drawable.add_playlist_warn_icon);
			mPopupHandler.removeMessages(POPWINDOW_END);
			mPopupHandler.sendEmptyMessageDelayed(POPWINDOW_END,UIGlobalSettingParameter.add_music_animation_delaytime);

		}
	}

	/**
	 * During a call it only shows a toast; otherwise it toggles pause and start on an initialized
	 * player, or opens the now-playing position on one that is not.
	 */
	private void onPlayPauseButtonClick() {

		logger.v("onPlayPauseButtonClick() ---> Enter");

		if (mPlayerController.isInteruptByCall()) {
			Toast.makeText(mContext, R.string.user_calling,
					Toast.LENGTH_SHORT).show();
			return;
		}

		boolean isInitialized = mPlayerController.isInitialized();

		if (isInitialized) { // 播放器是否已经初始化
			if (mPlayerController.isPlaying()) {
				mPlayerController.pause(); // 暂停当前播放
			} else {
				mPlayerController.start(); // 继续播放当前歌曲
			}

		} else { // 播放器未初始化

			// 播放当前歌曲
			mPlayerController.open(mPlayerController.getNowPlayingItemPosition());
		}

		logger.v("onPlayPauseButtonClick() ---> Exit");
	}
	public void setRatingVisaible(boolean isVisiable) {
		mIsRatingVisable = isVisiable;

	}

	/**
	 * A click on the song already playing, an online one matched by content id or a local one by
	 * URL ignoring case, toggles play and pause. Any other online or local row is added and
	 * opened; other music types do nothing.
	 */
	private AdapterView.OnItemClickListener mSongListItemOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			logger.v("nw----<arg2>--->"+position+ ":-->"+mSongListData.size());

			SongListItem item = mSongListData.get(position);
			Song playingsong = mPlayerController.getCurrentPlayingItem();
			
			if(playingsong != null){
				if(playingsong.mMusicType == MusicType.ONLINEMUSIC.ordinal() && TextUtils.equals(playingsong.mContentId, item.contentid)){
					onPlayPauseButtonClick();
				}
				else if(playingsong.mMusicType == MusicType.LOCALMUSIC.ordinal() && playingsong.mUrl.equalsIgnoreCase(item.url)){
					onPlayPauseButtonClick();
				}
				else if(item.mMusicType == MusicType.ONLINEMUSIC.ordinal()){
					mPlayerController.open(add2NowPlaying(item));
				}
				else if (item.mMusicType == MusicType.LOCALMUSIC.ordinal()) {
					mPlayerController.open(add2NowPlaying(item));
				}
			}
			else{
				if(item.mMusicType == MusicType.ONLINEMUSIC.ordinal()){
					mPlayerController.open(add2NowPlaying(item));
				}
				else if (item.mMusicType == MusicType.LOCALMUSIC.ordinal()) {
					mPlayerController.open(add2NowPlaying(item));
				}
			}
		}
	};
	
	
	/**
	 * Uses the Looper of the thread that built the view, so it dismisses the popup on that thread
	 * after the delay set in ListButtonListener.
	 */
	private final Handler mPopupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			logger.v("handleMessage() ---> Enter : " + msg.what);

			switch (msg.what) {

			case POPWINDOW_END:
				if(mPopupWindow != null){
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
	public void handlePlayerEvent(Message msg) {
		switch (msg.what) {
		case 1013:
			Uiutil.ifSwitchToWapDialog(mContext);
			break;
		}
	}


	@Override
	public void handleMMHttpEvent(Message msg) {
		
		MMHttpTask task = (MMHttpTask) msg.obj;

		if (task == null || mCurrentTask == null) {
			return;
		}

		// Replies go to every registered listener, so this filter drops those for requests this
		// view did not send last.
		if (task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}

		// Cleared before dispatch so a second event for the same task is ignored by the null check
		// above.
		mCurrentTask = null;

		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		// Any answer ends a load-more's spinner, a failure too.
		mReqMoreProgress.setVisibility(View.GONE);

		// 3003 goes to parsing, 3004 to the failure dialog, 3005 to the network error dialog, 3006
		// to the timeout dialog, and 3007 and 3008 to Uiutil.ifSwitchToWapDialog.
		switch (msg.what) {
		case 3003:
			onHttpResponse(task);
			break;

		case 3004:
			onSendHttpRequestFail(task);
			break;

		case 3005:
			onSendHttpRequestClose();
			break;

		case 3006:
			onSendHttpRequestTimeOut(task);
			break;

		case 3007:
		case 3008:
			Uiutil.ifSwitchToWapDialog(mContext);
			break;
		}
	}


	/**
	 * Shows a one-button network error dialog whose button only dismisses it.
	 */
	private void onSendHttpRequestClose() {

		logger.v("onSendHttpRequestClose() ---> Enter");

		mCurrentDialog = DialogUtil
				.show1BtnDialogWithTitleMsg(mContext,
						mContext.getText(R.string.title_information_common),
						mContext.getText(R.string.network_error_common),
						new OnClickListener() {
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
	 * Only the listed request types are parsed, and both 1005 and 5008 from requestContentListData
	 * are among them; a reply of any other type is dropped.
	 */
	private void onHttpResponse(MMHttpTask task) {

		int type = task.getRequest().getReqType();
		logger.v("---nw------"+type);

		byte[] data = task.getResponseBody();
		
		switch (type) {
		case 1005:
		case 1010:
		case 1016:
		case 5008:
		case 5014:
		case 5020:
			logger.v("REQ_TYPE_GET_SONG_LIST-----------");
			XMLParser xml = new XMLParser(data);
			// A body that does not parse, or has no code tag, shows the data error dialog and adds
			// no rows.
			if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
				mCurrentDialog = DialogUtil
						.show1BtnDialogWithTitleMsg(
								mContext,
								mContext.getText(R.string.title_information_common),
								mContext.getText(R.string.getfail_data_error_common),
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										mCurrentDialog.dismiss();

									}
								});
				break;
			}

			String retCode = xml.getValueByTag("code");
			// Code 000000 counts as success; any other code shows the server's info text.
			if (retCode == null || retCode.equals("000000")) {
				// pagecount is read from the first successful reply only; later pages keep that
				// value, and a missing or non-numeric value makes parseInt throw.
				if (mPageTotalCount == -1) {
					mPageTotalCount = Integer.parseInt(xml
							.getValueByTag("pagecount"));
				}
				mCurrentPageNo = mTargetPageNo;
				// With pagecount 3 and page 1 loaded, the footer is added; the check on the footer
				// count keeps it from being added twice.
				if (mCurrentPageNo != mPageTotalCount
						&& mSongListView.getFooterViewsCount() == 0) {
					mSongListView.addFooterView(mLoadMoreView);
				}
				mReqMoreProgress.setVisibility(View.GONE);

				List<SongListItem> mTempSongListData = xml.getListByTagAndAttribute("item", SongListItem.class);
				// groupcode appears once per reply and is copied into each row for later song id
				// lookups.
				String groupclde=xml.getValueByTag("groupcode");
				
				for(SongListItem item:mTempSongListData){
					item.groupcode=groupclde;
				}
				
				addSongList(mTempSongListData);
				mInital = true;
			} else {
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}

				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						mContext,
						mContext.getText(R.string.title_information_common),
						xml.getValueByTag("info"), new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();

							}
						});
			}
			break;
		}
	}

	public void isShowOperationButtonLayout(boolean isShow){
		if(isShow==false){
			mOperationButtonLayout.setVisibility(View.GONE);
		}else{
			mOperationButtonLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * One-button data error dialog; its button only dismisses it.
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {

		logger.v("onSendHttpRequestFail() ---> Enter");

		mCurrentDialog = DialogUtil
				.show1BtnDialogWithTitleMsg(
						mContext,
						mContext.getText(R.string.title_information_common),
						mContext.getText(R.string.getfail_data_error_common),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});

		logger.v("onSendHttpRequestFail() ---> Exit");
	}

	/**
	 * One-button timeout dialog, dismissed by its button.
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task) {

		logger.v("onSendHttpRequestTimeOut() ---> Enter");

		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				mContext,
				mContext.getText(R.string.title_information_common),
				mContext.getText(R.string.connect_timeout_common),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();

					}
				});

		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}
	/**
	 * Registers for each code handleMMHttpEvent and handlePlayerEvent act on; removeListner undoes
	 * every one of these registrations.
	 */
	@Override
	public void addListner() {
		mPlayerStatusBar.registEventListener();
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		mController.addPlayerEventListener(1013, this);
	}
	@Override
	public void removeListner() {
		mPlayerStatusBar.unRegistEventListener();
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		mController.removePlayerEventListener(1013, this);
	}
	
	
	/**
	 * 请求更多数据
	 */
	private OnClickListener mLoadMoreOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			logger.v("mLoadMoreOnClickListener() ---> Exit");

			mReqMoreProgress.setVisibility(View.VISIBLE);
			mTargetPageNo = mCurrentPageNo + 1;

			if (mTargetPageNo > 1 && mTargetPageNo <= mPageTotalCount) {
				requestContentListData();
			}

			logger.v("mLoadMoreOnClickListener() ---> Exit");
		}

		

	};
	/**
	 * Sends no itemcount and shows no dialog, relying on the footer spinner; the request type
	 * depends on NetUtil.isNetStateWap.
	 */
	private void requestContentListData() {
		
			logger.v("nw----->33333");
			MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap()? 1005: 5008);
			req.setURL(mURL);
			req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
			mCurrentTask = mHttpController.sendRequest(req);
	}
	
	/**
	 * Returns true when there is no account and a login has been started, in which case the caller
	 * stops.
	 */
	private boolean gotoLogin(){
		boolean result=false;
		
        if (GlobalSettingParameter.useraccount == null) {
        	DownloadLoginFlag=true;
            Uiutil.login(mContext,0);
            result=true;
        }
    	
        return result;
	}
	
	/**
	 * Acts only once an account exists and the flag is set, and clears the flag before starting
	 * the screen so it opens once per login.
	 */
	private void doUnCompleteTask(){
		if(GlobalSettingParameter.useraccount != null){
			
			if(DownloadLoginFlag){	
				DownloadLoginFlag=false;	
				 Intent intent = new Intent(mContext, MusicOnlineBatchDownloadActivity.class);
				 intent.putParcelableArrayListExtra("DOWNLOADDATA", (ArrayList<? extends Parcelable>)mSongListData);
				 mContext.startActivity(intent);
			}	
		}
	}
	
}
