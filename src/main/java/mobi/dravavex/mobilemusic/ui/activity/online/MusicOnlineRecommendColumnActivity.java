/*
 * Shows a paged list of recommended columns fetched from a server address passed in the launching
 * intent. A selected column opens either as a detail screen or as a radio playlist handed to the
 * player. onResume sends the first page request, handleMMHttpEvent accepts only the event whose
 * transaction id matches mCurrentTask, and onHttpResponse checks the XML reply before passing it
 * by request type to onInitColumnResponse or onRadioSongsResponse. Column pages accumulate in
 * mListColumn, and mTargetPageNo, mCurrentPageNo and mPageTotalCount decide when the load-more
 * footer is added or removed. Progress and error dialogs share the single mCurrentDialog slot,
 * which is cleared on each matching HTTP event and on pause.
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
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * 推荐专栏
 */
public class MusicOnlineRecommendColumnActivity extends AnimationListActivity implements MMHttpEventListener,
        SystemEventListener {
    private static final MyLogger logger = MyLogger.getLogger("MusicOnlineRecommendColumnActivity");
    /**
     * Holds the one dialog on screen; the code that shows a progress dialog dismisses the previous
     * one first, and handleMMHttpEvent dismisses it when a matching event arrives.
     */
    private Dialog mCurrentDialog = null;

    private TitleBarView mTitleBar;
    private LinearLayout mRetryLayout;
    private Controller mController;
    private HttpController mHttpController;
    private PlayerController mPlayerController;

    /** 保存分组列表项 */
    private ArrayList<MusicListColumnItem> mListColumn = new ArrayList<MusicListColumnItem>();

    /** 初始地址 */
    private String mURL = null;
    /**
     * The request whose reply this screen waits for; handleMMHttpEvent drops events from any other
     * transaction, and null means nothing is pending, which onResume reads as the cue to load the
     * first page if none has loaded yet.
     */
    private MMHttpTask mCurrentTask;

    /** 是否是进入时候的首次 */
    private boolean mIsInital = false;
    /** 当前的页码 */
    private int mCurrentPageNo = 1;
    /** 通过服务器获取的总页码数 */
    private int mPageTotalCount = -1;
    /** 要加载的目标页码 */
    private int mTargetPageNo = 1;

    /**
     * Parser for the latest column page reply, set by onInitColumnResponse and read by refreshUI
     * for its item elements.
     */
    private XMLParser mSelfContent = null;

    /** 是否是登陆后请求喜爱电台列表 */
    private boolean mPlayerLoveRadio = false;

    private PlayerStatusBar mPlayerStatusBar = null;

    /** 底部布局 */
    private View mLoadMoreView;
    /**
     * Spinner inside the footer, shown while a further page loads and hidden by the column
     * response, the parse and server error paths, and the 3007 or 3008 events.
     */
    private ProgressBar mReqMoreProgress;

    /**
     * Asks for the page after the current one. Example: with page 1 shown and a pagecount of 3,
     * the target becomes 2 and a request goes out; when page 3 is current, the target 4 exceeds
     * the total, so the footer is removed instead. While mPageTotalCount is still -1, every target
     * fails the check as well.
     */
    private View.OnClickListener mLoadMoreOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.v("mLoadMoreOnClickListener() ---> Enter");

            mReqMoreProgress.setVisibility(View.VISIBLE);
            mTargetPageNo = mCurrentPageNo + 1;

            if (mTargetPageNo > 1 && mTargetPageNo <= mPageTotalCount)
                requestContentListData();
            else {
                // 直接删除底部更多
                getListView().removeFooterView(mLoadMoreView);
            }

            logger.v("mLoadMoreOnClickListener() ---> Exit");
        }
    };

    /**
     * Sets up the layout and controllers, reads the entry address from the extras, and builds the
     * load-more footer, which is attached to the list only once a page reply shows more pages. It
     * also subscribes to system event 22 until onDestroy. The title bar is set up only when the
     * intent has extras; without extras mURL stays null, and the request methods need it set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.v("onCreate() ---> Enter");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_online_music_column_layout);

        MobileMusicApplication application = (MobileMusicApplication) getApplication();
        mController = Controller.getInstance(application);
        mHttpController = mController.getHttpController();
        mPlayerController = mController.getPlayerController();
        mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mURL = bundle.getString("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");

            mTitleBar = (TitleBarView) findViewById(R.id.title_view);

            mTitleBar.setTitle(R.string.recommend_column_title);
            mTitleBar.setVisibility(View.VISIBLE);
            mTitleBar.setCurrentActivity(this);
            mTitleBar.setButtons(0);
        }

        mLoadMoreView = getLayoutInflater().inflate(R.layout.load_more_list_footer_view, null);
        mReqMoreProgress = (ProgressBar) mLoadMoreView.findViewById(R.id.progressbar);
        mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
        mLoadMoreView.setOnClickListener(mLoadMoreOnClickListener);

        mController.addSystemEventListener(22, this);

        logger.v("onCreate() ---> Exit");
    }

    /**
     * HTTP listeners are registered here and removed in onPause, so replies that arrive while the
     * screen is paused never reach it.
     */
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

        // First entry, or a reset by onNewIntent, loads the column list. Otherwise, a resume
        // straight after the login started by gotoLogin requests radio item 0, provided an account
        // now exists.
        if (mCurrentTask == null && !mIsInital) {
            showInitingDialog();
            requestGpoup();
        } else {
            if (mPlayerLoveRadio && GlobalSettingParameter.useraccount != null) {
                requestRadioSongList(0);
            }
        }
        // Cleared on every resume, so the login retry happens at most once, on the resume right
        // after the login screen.
        mPlayerLoveRadio = false;

        logger.v("onResume() ---> Exit");
    }

    /**
     * 请求服务器获取组
     */
    private void requestGpoup() {
        // Builds the first-page request: WAP networks use type 1003 and others 5006. The address
        // is cut from its first "rdp2" onward and prefixed with the matching host, and the result
        // is stored back in mURL for later page and retry requests. The cut needs mURL to contain
        // "rdp2"; otherwise indexOf gives -1 and substring(-1) throws. No pageno is sent here,
        // unlike requestContentListData.
        logger.v("requestGpoup() ---> Enter");

        int reqType = -1;
        if (NetUtil.isNetStateWap()) {
            reqType = 1003;
        } else {
            reqType = 5006;
        }

        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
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

    /**
     * Dismisses any dialog and cancels the pending request. With mCurrentTask then null, the next
     * onResume loads the first page again unless a page has already loaded.
     */
    @Override
    public void onPause() {
        logger.v("onPause() ---> Enter");

        super.onPause();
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

    @Override
    public void onDestroy() {
        logger.v("onDestroy() ---> Enter");

        mController.removeSystemEventListener(22, this);

        super.onDestroy();
        logger.v("onDestroy() ---> Exit");
    }

    /**
     * Appends the item elements of the latest page to mListColumn, so pages accumulate, then sets
     * a new adapter over the whole list and restores the first visible row. The footer is dropped
     * when the page just loaded is the last one, for example target 3 of 3. When the reply has no
     * item list, an error dialog is shown and nothing is added; when mSelfContent is null, nothing
     * happens.
     */
    private void refreshUI() {
        logger.v("refreshUI() ---> Enter");

        if (mSelfContent == null)
            return;

        List<MusicListColumnItem> mCurrentListContent = mSelfContent.getListByTagAndAttribute("item",
                MusicListColumnItem.class);

        if (mCurrentListContent == null) {
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.getfail_data_error_common),
                    getText(R.string.server_data_empty_common), new View.OnClickListener() {
                        public void onClick(View v) {
                            mCurrentDialog.dismiss();
                        }
                    });

        } else {
            mListColumn.addAll(mCurrentListContent);

            int pos = getListView().getFirstVisiblePosition();

            MobileMusicColumnListItemAdapter mMobileMusicColumnListItemAdapter = new MobileMusicColumnListItemAdapter(this, mListColumn);
            if (mTargetPageNo == mPageTotalCount && getListView().getFooterViewsCount() > 0) {
                getListView().removeFooterView(mLoadMoreView);

            }

            getListView().setAdapter(mMobileMusicColumnListItemAdapter);
            mMobileMusicColumnListItemAdapter.notifyDataSetChanged();

            // The saved first visible row is at the top again. A position of 0 leaves the list at
            // the top.
            if (pos > 0) {
                getListView().setSelectionFromTop(pos, 0);
            }

            logger.v("refreshUI() ---> Exit");
            return;
        }
    }

    /**
     * 显示正在初始化的dialog
     */
    private void showInitingDialog() {
        logger.v("showInitingDialog() ---> Enter");
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading_column_list_activity);
        mCurrentDialog.setCancelable(false);
        logger.v("showInitingDialog() ---> Exit");
    }

    /**
     * Dismisses the dialog only when a request was pending; with no task the call changes nothing.
     * It leaves mCurrentTask null, which onResume reads as nothing in flight.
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

    /**
     * Each accepted event clears the retry panel, mCurrentTask and the dialog before dispatching
     * on msg.what: 3003 goes to onHttpResponse, 3004 to onSendHttpRequestFail, 3005 to
     * onHttpRequestCanceled and 3006 to onSendHttpRequestTimeOut. Events 3007 and 3008 hide the
     * footer spinner and call Uiutil.ifSwitchToWapDialog.
     */
    @Override
    public void handleMMHttpEvent(Message msg) {
        logger.v("handleMMHttpEvent() ---> Enter");

        MMHttpTask task = (MMHttpTask) msg.obj;
        // 识别一下是不是当前的请求任务
        if (!(task != null && mCurrentTask != null && task.getTransId() == mCurrentTask.getTransId())) {
            logger.v("Thus http message is not for this activity");
            return;
        }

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

        // Read before the switch because the retry listener below captures both type and task to
        // decide what to resend.
        int type = task.getRequest().getReqType();
        switch (msg.what) {
            case 3003:
                onHttpResponse(task);
                break;
            case 3004:
                onSendHttpRequestFail(task);
                break;
            case 3005:
                onHttpRequestCanceled(task);
                break;
            case 3006:
                onSendHttpRequestTimeOut(task);
                break;
            case 3007:
            case 3008: {
                // 隐藏分页进度条
                if (mReqMoreProgress != null)
                    mReqMoreProgress.setVisibility(View.GONE);

                Uiutil.ifSwitchToWapDialog(this);
                break;
            }
        }

        // The retry panel appears only for the column and radio request types, and only on fail,
        // timeout or cancel. Its button asks again for what failed: the radio list, or the page.
        if ((type == 1003 || type == 5006 || type == 1004 || type == 5007 || type == 1005 || type == 5008)
                && (msg.what == 3004 || msg.what == 3006 || msg.what == 3005)) {
            mRetryLayout.setVisibility(View.VISIBLE);
            Button retryButton = (Button) mRetryLayout.findViewById(R.id.refresh_btn);

            retryButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mRetryLayout.setVisibility(View.GONE);
                    if (type == 1005 || type == 5008) {
                        // A radio request is resent exactly as built, keeping its item URL, pageno
                        // and itemcount. Column types instead rebuild a page request for
                        // mTargetPageNo, which a failed load leaves unchanged, because only a
                        // successful reply moves mCurrentPageNo.
                        mCurrentTask = mHttpController.sendRequest(task.getRequest());
                    } else {
                        requestContentListData();
                    }
                }
            });
        }

        logger.v("handleMMHttpEvent() ---> Exit");
    }

    /**
     * Shows a one-button dialog with the connect-timeout text, and its button only dismisses it.
     * The retry panel set up in handleMMHttpEvent offers the resend.
     */
    private void onSendHttpRequestFail(MMHttpTask task) {
        logger.v("onSendHttpRequestTimeOut() ---> Enter");
        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common),
                getText(R.string.connect_timeout_common), new View.OnClickListener() {
                    public void onClick(View v) {
                        mCurrentDialog.dismiss();
                    }
                });
        logger.v("onSendHttpRequestTimeOut() ---> Exit");
    }

    /**
     * Shows the same dialog as onSendHttpRequestFail; closing it leaves the retry panel as the way
     * to send again.
     */
    private void onSendHttpRequestTimeOut(MMHttpTask task) {
        logger.v("onSendHttpRequestTimeOut() ---> Enter");
        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common),
                getText(R.string.connect_timeout_common), new View.OnClickListener() {
                    public void onClick(View v) {
                        mCurrentDialog.dismiss();
                    }
                });
        logger.v("onSendHttpRequestTimeOut() ---> Exit");
    }

    /**
     * Cancel events show no dialog here; handleMMHttpEvent has already dismissed the current one
     * and, for the column and radio types, shows the retry panel.
     */
    private void onHttpRequestCanceled(MMHttpTask task) {
    }

    /**
     * Checks the reply before any handler sees it. A body that fails to parse or has no code tag
     * gets a parse-error dialog. A code other than "000000" gets a dialog carrying the server's
     * info text. Both paths hide the footer spinner so a failed load-more stops spinning. Only
     * then does the request type choose the handler, and types not listed are ignored.
     */
    private void onHttpResponse(MMHttpTask task) {
        logger.v("onHttpResponse() ---> Enter");
        int type = task.getRequest().getReqType();

        logger.i("Response type is: " + type + " , transId is: " + task.getTransId());

        byte[] data = task.getResponseBody();

        // 防止非法xml数据发生的崩溃
        XMLParser xml = new XMLParser(data);

        if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
            // 隐藏分页进度条
            if (mReqMoreProgress != null)
                mReqMoreProgress.setVisibility(View.GONE);

            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
                    getText(R.string.title_information_common), getText(R.string.fail_to_parse_xml_common),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            mCurrentDialog.dismiss();
                        }
                    });
            return;
        }

        if (xml.getValueByTag("code") != null && !xml.getValueByTag("code").equals("000000")) {
            // 隐藏分页进度条
            if (mReqMoreProgress != null)
                mReqMoreProgress.setVisibility(View.GONE);
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
                    getText(R.string.title_information_common), xml.getValueByTag("info"),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            mCurrentDialog.dismiss();
                        }
                    });
            return;

        }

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
                break;
        }
        logger.v("onHttpResponse() ---> Exit");
    }

    /**
     * 播放电台接口时候的响应。
     *
     * @param task
     */
    private void onRadioSongsResponse(MMHttpTask task) {
        // Turns each music element into a radio Song. Fields the reply lacks get -1 or
        // "<unknown>", while the stream URLs, lyric, art and content id come from the item, and
        // the reply's single groupcode is shared by every song. A missing or empty list leaves
        // playback untouched; otherwise the new list replaces the now-playing list and playback
        // opens at index 0.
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
                song.mId = -1L;
                song.mMusicType = MusicType.RADIO.ordinal();
                song.mLyric = null;
                song.mTrack = item.songname;
                song.mUrl = item.durl1;
                song.mUrl2 = item.durl2;
                song.mLyric = item.lrc;
                song.mArtUrl = item.img;
                song.mContentId = item.contentid;
                song.mGroupCode = groupclde;

                songList.add(song);
            }

            if (!songList.isEmpty()) {
                mPlayerController.setNowPlayingList(songList, true);
                mPlayerController.open(0);
            }
            logger.v("onInitColumnResponse() ---> Exit");

            return;
        }
    }

    /**
     * 处理Init_column的response
     *
     * @param task
     */
    private void onInitColumnResponse(MMHttpTask task) {
        // Only the first reply carrying a pagecount sets mPageTotalCount, so later pages cannot
        // change it until onNewIntent resets it to -1; Integer.parseInt throws on a non-numeric
        // value. The target page then becomes current, the footer is added if more pages remain
        // and none is attached, and refreshUI appends the rows. Example: a first reply with
        // pagecount 3 sets the total to 3 and the current page to 1, and the footer goes on. A
        // reply without pagecount shows a data error and leaves the counters and mIsInital as they
        // were.
        logger.v("onInitColumnResponse() ---> Enter");
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        byte[] data = task.getResponseBody();
        mSelfContent = new XMLParser(data);

        if (mSelfContent.getValueByTag("pagecount") != null) {
            if (mPageTotalCount == -1) {
                mPageTotalCount = Integer.parseInt(mSelfContent.getValueByTag("pagecount"));
            }
            mCurrentPageNo = mTargetPageNo;

            // 如果不是最后一页则显示底部列表
            if (mCurrentPageNo != mPageTotalCount && getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(mLoadMoreView);
            }

            // 隐藏底部进度条
            mReqMoreProgress.setVisibility(View.GONE);
            refreshUI();
            // Marks the list as loaded, so onResume no longer starts the first-page request.
            mIsInital = true;
        } else {
            mReqMoreProgress.setVisibility(View.GONE);
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common),
                    getText(R.string.getfail_data_error_common), new View.OnClickListener() {
                        public void onClick(View v) {
                            mCurrentDialog.dismiss();
                        }
                    });
        }
        logger.v("onInitColumnResponse() ---> Exit");
    }

    @Override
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

    /**
     * 请求服务器获取组的内容，分页方式，地址会自适应wap和net
     */
    private void requestContentListData() {
        // Uses the same type and host choice as requestGpoup but adds pageno from mTargetPageNo,
        // so callers set the target first; both the load-more click and the retry button do so.
        // The address is cut at "rdp2" again on each call, so the host prefix from the previous
        // call is replaced by the current network's host.
        logger.v("requestContentListData() ---> Enter");
        int reqType = -1;
        if (NetUtil.isNetStateWap()) {
            reqType = 1003;
        } else {
            reqType = 5006;
        }
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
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
     * 判断用户是否已登录彩云如果未登录，跳转到登录界面进行登录
     */
    private boolean gotoLogin() {
        // Returns true when no account is set, after starting the login screen and setting
        // mPlayerLoveRadio so the next onResume requests radio item 0. Returns false when an
        // account exists, meaning the caller should go on.
        logger.v("gotoLogin() ---> Enter");

        /**
         * 未登录
         */
        if (GlobalSettingParameter.useraccount == null) {
            Uiutil.login(this, 0);
            mPlayerLoveRadio = true;
            return true;
        } else {
            logger.v("gotoLogin() ---> Exit");
            return false;
        }
    }

    /**
     * 开始采用播放器播放电台歌曲
     */
    private void requestRadioSongList(int position) {
        // Builds a radio list request from the item at position in mListColumn, using the same
        // "rdp2" cut and host prefix as the column requests, and asks for page 1 with the
        // configured item count. The rewritten URL is kept only in a local, so mListColumn keeps
        // the item's own address. The non-cancelable progress dialog stays until handleMMHttpEvent
        // receives the matching event.
        logger.v("requestRadioSongList() ---> Enter");

        int reqType = -1;
        if (NetUtil.isNetStateWap()) {
            reqType = 1005;
        } else {
            reqType = 5008;
        }
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
        String url = mListColumn.get(position).url;
        int startpos = url.indexOf("rdp2");
        url = url.substring(startpos);
        if (NetUtil.isNetStateWap()) {
            url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
        } else {
            url = MusicBusinessDefine_Net.NET_HOST_IP + url;
        }

        req.setURL(url);
        req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
        req.addUrlParams("pageno", "1");

        // Replacing mCurrentTask means a column page reply still in flight no longer matches, and
        // handleMMHttpEvent drops it.
        mCurrentTask = mHttpController.sendRequest(req);

        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading_radio_list_activity);
        mCurrentDialog.setCancelable(false);

        logger.v("requestRadioSongList() ---> Exit");
    }

    /**
     * Category 0 and 1 items open the detail screen with the whole column list as parcelables and
     * the clicked index. Category 2 items load as radio, except that a category 2 item at position
     * 0 first needs a logged-in account. Other categories do nothing. position indexes mListColumn
     * directly, since this code adds no header views to the list.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        logger.v("onListItemClick() ---> Enter " + position);

        final MusicListColumnItem cloumnitem = mListColumn.get(position);

        //        CMCCMusicBusiness.CATEGORY_TYPE_2  电台类别
        //        CMCCMusicBusiness.CATEGORY_TYPE_0  音乐
        //        CMCCMusicBusiness.CATEGORY_TYPE_1  音乐

        if (cloumnitem.category_type.equals(CMCCMusicBusiness.CATEGORY_TYPE_0)
                || cloumnitem.category_type.equals(CMCCMusicBusiness.CATEGORY_TYPE_1)) {
            Intent intent = new Intent(this, MusicOnlineMusicColumnDetailActivity.class);
            intent.putExtra("title", cloumnitem.title);
            intent.putParcelableArrayListExtra("COLUMLIST", mListColumn);//　MusicListColumnItem
            intent.putExtra("INDEX", position);
            startActivity(intent);
        } else if (cloumnitem.category_type.equals(CMCCMusicBusiness.CATEGORY_TYPE_2)) {
            // 处理喜爱电台
            if (position == 0 && gotoLogin()) {
                return;
            }
            requestRadioSongList(position);
        }
        logger.v("onListItemClick() ---> Exit");
    }

    /**
     * System event 22 closes the screen; any other code is ignored.
     */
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
