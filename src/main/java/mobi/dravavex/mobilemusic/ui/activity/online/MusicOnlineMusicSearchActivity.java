/*
 * Search screen where four radio buttons set the search type, and a typed keyword or a tapped hot
 * word starts the search. Both paths build a request URL carrying the Base64 keyword, the search
 * type and an item count, move it onto the WAP or direct host, and show a SongListView (song,
 * lyric) or ColumnListView (singer, album) in place of the keyword cloud. The back key and the
 * radio buttons both bring the keyword cloud back. Controller HTTP and player listeners live from
 * onResume to onPause, system listener 22 lives from onCreate to onDestroy, and the result list's
 * own listener is removed before it is replaced and on destroy.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.EncodeBase64;
import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.BaseViewInterface;
import mobi.dravavex.mobilemusic.ui.view.ColumnListView;
import mobi.dravavex.mobilemusic.ui.view.KeywordsFlowView;
import mobi.dravavex.mobilemusic.ui.view.SongListView;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MusicOnlineMusicSearchActivity extends Activity implements OnClickListener,
																		MMHttpEventListener,
																		SystemEventListener,
																		PlayerEventListener {
	
	private static final MyLogger logger = MyLogger.getLogger("MusicOnlineMusicSearchActivity");
	
	// 点击歌名搜索的ID
	private static final String SEARCH_TYPE_SONG = "1";
	
	// 点击歌手搜索的ID
	private static final String SEARCH_TYPE_SINGER = "2";
	
	// 点击专辑搜索的ID
	private static final String SEARCH_TYPE_ALBUM = "3";
	
	// 点击歌词搜索的ID
	private static final String SEARCH_TYPE_LYRIC = "4";
	
	/**
	 * Taken from the application in onCreate; every listener of this screen is registered on it.
	 */
	private Controller mController = null;
	
	private Button mButton;
	
	private EditText mEditText;
	
	private RadioButton mRadio_song;
	private RadioButton mRadio_author;
	private RadioButton mRadio_lyric;
	private RadioButton mRadio_album;
	
	/**
	 * Song-type result list that onResume and onPause keep in step; the radio listener sets it
	 * back to null.
	 */
	private SongListView songlistview;
	
	/**
	 * Starts as song search and is changed only by the radio listener; both search paths read it.
	 */
	private String  mSearchType = SEARCH_TYPE_SONG;
	
	/**
	 * Full request URL of the last search, before it is moved onto the chosen host.
	 */
	private String mCurrentUrl = null;
	
	private TitleBarView mTitleBar;
	
	private LinearLayout mShowInfoLayout;
	
	private LinearLayout mKeywordShowLayout;
	
	private PlayerStatusBar mPlayerStatusBar = null;
	
	private KeywordsFlowView keywordsFlow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_online_music_search_layout);
		
		mController = ((MobileMusicApplication)getApplication()).getController();
		
		mKeywordShowLayout = (LinearLayout) findViewById(R.id.keyword_show);
		keywordsFlow = (KeywordsFlowView) findViewById(R.id.keywordsFlow);
		keywordsFlow.setDuration(1000l);
		// The activity itself handles keyword taps; onClick treats any TextView click as a tapped
		// hot word.
		keywordsFlow.setOnItemClickListener(this);

		showHotWords();
		
		mRadio_song = (RadioButton) findViewById(R.id.radioButton_search_song);
		mRadio_author = (RadioButton) findViewById(R.id.radioButton_search_author);
		mRadio_lyric = (RadioButton) findViewById(R.id.radioButton_search_lrc);
		mRadio_album = (RadioButton) findViewById(R.id.radioButton_search_album);
		
		mRadio_song.setOnClickListener(radioChangeListener);
		mRadio_author.setOnClickListener(radioChangeListener);
		mRadio_lyric.setOnClickListener(radioChangeListener);
		mRadio_album.setOnClickListener(radioChangeListener);
		
		mEditText = (EditText) findViewById(R.id.search_edit_text);
		
		mButton = (Button) findViewById(R.id.btn_search);
		mButton.setOnClickListener(buttonClickListener);
		
		// 播放状态栏
        mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
		
		// 标题栏
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setTitle(R.string.local_music_search_common);
		mTitleBar.setButtons(0);
		
		// 显示控件
		mShowInfoLayout = (LinearLayout) findViewById(R.id.results_show);
		
		// Unlike the HTTP and player listeners, this one is kept for the whole life of the screen
		// and removed only in onDestroy.
		mController.addSystemEventListener(22, this);
		
		songlistview = null;
		
		logger.v("onCreate() ---> Exit");
	}
	
	@Override
	public void onResume() {
		logger.v("onResume() ---> Enter");
		
		super.onResume();
		
		mPlayerStatusBar.registEventListener();

		// Each code added here must also be removed in onPause. handleMMHttpEvent is empty, so
		// HTTP events reach this activity and do nothing.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);

		mController.addPlayerEventListener(1002, this);
		mController.addPlayerEventListener(1009, this);
		mController.addPlayerEventListener(1011, this);
		mController.addPlayerEventListener(1010, this);
		mController.addPlayerEventListener(1013, this);
		
		// After a return to the screen, the current song list listens again and refreshes what it
		// shows.
		if(songlistview != null) {
			songlistview.addListner();
			songlistview.notifyDataChange();
		}

		logger.v("onResume() ---> Exit");
	}

	public void onPause() {
		logger.v("onPause() ---> Enter");
		
		super.onPause();
		
		if(songlistview != null) {
			songlistview.removeListner();
		}
		
		// 播放器监听注销
        mPlayerStatusBar.unRegistEventListener();

		// 与MM平台连接监听
		mController.removeHttpEventListener(3003, this);
		// These codes match the ones added in onResume one for one.
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);

		// 播放器监听注销
		mController.removePlayerEventListener(1002, this);
		mController.removePlayerEventListener(1009, this);
		mController.removePlayerEventListener(1011, this);
		mController.removePlayerEventListener(1010, this);
		mController.removePlayerEventListener(1013, this);

		logger.v("onPause() ---> Exit");
	}
	
	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		
		super.onDestroy();
		
		// Pairs with the registration in onCreate.
		mController.removeSystemEventListener(22, this);
		// a column result list listens until the screen goes
		if (mShowInfoLayout.getChildCount() > 0) {
			((BaseViewInterface) mShowInfoLayout.getChildAt(0)).removeListner();
		}
		
		logger.v("onDestroy() ---> Exit");
	}
	
	// 获取热门搜索词汇
	private void showHotWords() {
		logger.v("showHotWords() ---> Enter");
		
		// The server string is split on "|", escaped because split takes a regex: "a|b|c" gives
		// three keywords. A null or empty string leaves the cloud unfed and not started.
		if(GlobalSettingParameter.SERVER_INIT_PARAM_SEARCH_INFO != null && !GlobalSettingParameter.SERVER_INIT_PARAM_SEARCH_INFO.equals("")) {
			String[] keywords = GlobalSettingParameter.SERVER_INIT_PARAM_SEARCH_INFO.split("\\|");
			feedKeywordsFlow(keywordsFlow, keywords);

			// go2Show is called with the same argument wherever the keyword view is brought back.
			keywordsFlow.go2Show(1);
			
			logger.v("showHotWords() ---> Exit");
		}
	}
	
	// 设置显示内容
	private static void feedKeywordsFlow(KeywordsFlowView keywordsFlow, String[] keywords) {
		logger.v("feedKeywordsFlow ---> Enter");
		
		for (int i = 0; i < keywords.length; i++) {
			keywordsFlow.feedKeyword(keywords[i]);
		}
		
		logger.v("feedKeywordsFlow ---> Exit");
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are TextViews too, but the radio and search buttons have their own listeners, so
		// only keyword views reach this branch.
		if (v instanceof TextView) {
			logger.v("onTextView clicked() ---> Enter");
			
			mRadio_lyric.setChecked(false);
			mRadio_author.setChecked(false);
			mRadio_album.setChecked(false);
			mRadio_song.setChecked(false);
			// This song check is temporary: setRadioChange at the end checks the radio for
			// mSearchType. With type "3" selected, album ends up checked and the search uses
			// album.
			mRadio_song.setChecked(true);
			
			hideInputMethod();
			
			String key = ((TextView)v).getText().toString();
			mEditText.setText(key);
			// Puts the cursor after the copied keyword.
			mEditText.setSelection(key.length());
			
			// One request type drives both the URL builder and the list's getDataFromURL.
			int reqType;
			if (NetUtil.isNetStateWap()) {
				reqType = 1010;
			} else {
				reqType = 5014;
			}
			
			MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
			// The keyword goes into the URL Base64-encoded, not as raw text.
			req.addUrlParams("title", EncodeBase64.encode(key));
			req.addUrlParams("searchtype", mSearchType);
			req.addUrlParams("itemcount",
					GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);

			// The earlier result list stops listening before a new one takes its place.
			mCurrentUrl = req.getUrlWithParams();
			// the earlier result list stops listening before a new one takes its place
			if (mShowInfoLayout.getChildCount() > 0) {
				((BaseViewInterface) mShowInfoLayout.getChildAt(0)).removeListner();
			}
			
			if (mSearchType.equals(SEARCH_TYPE_SONG) || mSearchType.equals(SEARCH_TYPE_LYRIC)) {
				
				songlistview = new SongListView(this);
				songlistview.setplayerStatusBarGone();
				
				logger.v("nw---->地址" + mCurrentUrl);
				songlistview.addListner();
				
				String url = mCurrentUrl;
				
				// The built URL must contain "rdp2": only the part from there on is kept and
				// prefixed with the WAP or direct host.
				int startpos = url.indexOf("rdp2");
				url = url.substring(startpos);
				if (NetUtil.isNetStateWap()) {
					url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
				} else {
					url = MusicBusinessDefine_Net.NET_HOST_IP + url ;
				}
				songlistview.setURL(url);
				songlistview.getDataFromURL(reqType);
				songlistview.isShowOperationButtonLayout(false);
				
				// Clearing first keeps at most one child in mShowInfoLayout, which the
				// getChildAt(0) calls elsewhere rely on.
				mShowInfoLayout.removeAllViews();
				mShowInfoLayout.addView(songlistview);
				mShowInfoLayout.setVisibility(View.VISIBLE);
				mKeywordShowLayout.setVisibility(View.GONE);
				
			}
			
			// Singer and album go to a column list; for the values 1 to 4 exactly one of the two
			// blocks runs.
			if (mSearchType.equals(SEARCH_TYPE_SINGER) || mSearchType.equals(SEARCH_TYPE_ALBUM)) {
				ColumnListView columnlistview = new ColumnListView(this);
				
				logger.v("地址" + mCurrentUrl);
				columnlistview.addListner();

				String url = mCurrentUrl;
				
				int startpos = url.indexOf("rdp2");
				url = url.substring(startpos);
				
				if (NetUtil.isNetStateWap()) {
					url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
				} else {
					url = MusicBusinessDefine_Net.NET_HOST_IP + url ;
				}
				columnlistview.setURL(url);
				columnlistview.getDataFromURL(reqType);
				
				mShowInfoLayout.removeAllViews();
				mShowInfoLayout.addView(columnlistview);
				mShowInfoLayout.setVisibility(View.VISIBLE);
				mKeywordShowLayout.setVisibility(View.GONE);
			}
			
			// mSearchType must stay numeric for this parseInt.
			setRadioChange(Integer.parseInt(mSearchType));
			logger.v("onTextView clicked() ---> Enter");
			
		}
	}
	
	@Override
	public void handlePlayerEvent(Message msg) {
		logger.v("handlePlayerEvent() ---> Enter " + msg.what);

		switch (msg.what) {
		// The other registered player codes fall to default and are ignored here.
		case 1013:
			Uiutil.ifSwitchToWapDialog(this);
			break;
		default:
			break;
		}

		logger.v("handlePlayerEvent() ---> Exit");
	}
	
	@Override
	public void handleMMHttpEvent(Message msg) {
		
	}
	
	@Override
	public void handleSystemEvent(Message msg) {
		
	}
	
	protected void hideInputMethod() {
		logger.v("hideInputMethod() ---> Enter");
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to hide the keyboard from.
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		logger.v("hideInputMethod() ---> Exit");
	}
	
	
	
	/**
	 * Returns to the keyword cloud, drops the song result list and records the chosen search type.
	 * Results already shown are only hidden, not cleared.
	 */
	private OnClickListener radioChangeListener = new OnClickListener() {
		
		@Override
		public void onClick(View btn) {
			logger.v("radioChangeListener ---> Enter");
			
			if (mShowInfoLayout.getVisibility() == View.VISIBLE) {
				mShowInfoLayout.setVisibility(View.GONE);
				mKeywordShowLayout.setVisibility(View.VISIBLE);
				
				// Restarts the keyword display when the results view was the one showing.
				keywordsFlow.go2Show(1);
			}
			
			// The old result list stops listening and is dropped, so onResume and onPause stop
			// touching it.
			if (songlistview != null) {
				songlistview.removeListner();
			}
			songlistview = null;
			
			// All four are cleared and then one is checked, which keeps at most one radio checked
			// by hand.
			mRadio_lyric.setChecked(false);
			mRadio_author.setChecked(false);
			mRadio_album.setChecked(false);
			mRadio_song.setChecked(false);
			
			// An unknown id leaves all four unchecked and mSearchType unchanged.
			switch (btn.getId()) {
			
			case R.id.radioButton_search_song:
				mRadio_song.setChecked(true);
				mSearchType = MusicOnlineMusicSearchActivity.SEARCH_TYPE_SONG;
				
				keywordsFlow.go2Show(1);
				break;
				
			case R.id.radioButton_search_album:
				mRadio_album.setChecked(true);
				mSearchType = MusicOnlineMusicSearchActivity.SEARCH_TYPE_ALBUM;
				
				keywordsFlow.go2Show(1);
				break;
				
			case R.id.radioButton_search_author:
				mRadio_author.setChecked(true);
				mSearchType = MusicOnlineMusicSearchActivity.SEARCH_TYPE_SINGER;
				
				keywordsFlow.go2Show(1);
				break;
				
			case R.id.radioButton_search_lrc:
				mRadio_lyric.setChecked(true);
				mSearchType = MusicOnlineMusicSearchActivity.SEARCH_TYPE_LYRIC;
				
				keywordsFlow.go2Show(1);
				break;
				
			default:
				break;
			}
			
			logger.v("radioChangeListener ---> Exit");
		}
	};
	

	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			logger.v("onSearchButton clicked() ---> Enter");
			
			// toString never returns null; trim makes whitespace-only input count as empty, which
			// shows the toast.
			String key = mEditText.getText().toString().trim();

			if (key != null && !key.equals("")) {
				int reqType;
				if (NetUtil.isNetStateWap()) {
					reqType = 1010;
				} else {
					reqType = 5014;
				}
				
				MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
				req.addUrlParams("title", EncodeBase64.encode(key));
				req.addUrlParams("searchtype", mSearchType);
				req.addUrlParams("itemcount",
						GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);

				mCurrentUrl = req.getUrlWithParams();
				// Same as the keyword path: the old result list stops listening before it is
				// replaced.
				if (mShowInfoLayout.getChildCount() > 0) {
					((BaseViewInterface) mShowInfoLayout.getChildAt(0)).removeListner();
				}
				
				// Same building steps as the keyword path in onClick, started from the typed text
				// instead of a tapped word.
				if (mSearchType.equals(SEARCH_TYPE_SONG) || mSearchType.equals(SEARCH_TYPE_LYRIC)) {
					songlistview = new SongListView(MusicOnlineMusicSearchActivity.this);
					songlistview.setplayerStatusBarGone();
					
					logger.v("地址1" + mCurrentUrl);
					songlistview.addListner();
					
					String url = mCurrentUrl;
					
					int startpos = url.indexOf("rdp2");
					url = url.substring(startpos);
					
					if (NetUtil.isNetStateWap()) {
						url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
					} else {
						url = MusicBusinessDefine_Net.NET_HOST_IP + url ;
					}
					
					logger.v("nw------>地址2" + url);
					
					songlistview.setURL(url);
					songlistview.getDataFromURL(reqType);
					
					songlistview.isShowOperationButtonLayout(false);
					
					mShowInfoLayout.removeAllViews();
					mShowInfoLayout.addView(songlistview);
					mShowInfoLayout.setVisibility(View.VISIBLE);
					mKeywordShowLayout.setVisibility(View.GONE);
					
				}
				
				// Singer and album results use a column list; the URL is moved onto the host the
				// same way.
				if (mSearchType.equals(SEARCH_TYPE_SINGER) || mSearchType.equals(SEARCH_TYPE_ALBUM)) {
					ColumnListView columnlistview = new ColumnListView(MusicOnlineMusicSearchActivity.this);
					
					logger.v("nw------>地址3" + mCurrentUrl);
					columnlistview.addListner();
					
					String url = mCurrentUrl;
					int startpos = url.indexOf("rdp2");
					url = url.substring(startpos);
					
	                if (NetUtil.isNetStateWap()) {
	                	url = MusicBusinessDefine_WAP.CMWAP_HOST_IP + url;
	                } else {
	                	url = MusicBusinessDefine_Net.NET_HOST_IP + url ;
	                }
	            
	                logger.v("nw------>地址4" + url);
	                columnlistview.setURL(url);
					columnlistview.getDataFromURL(reqType);

					mShowInfoLayout.removeAllViews();
					mShowInfoLayout.addView(columnlistview);
					mShowInfoLayout.setVisibility(View.VISIBLE);
					mKeywordShowLayout.setVisibility(View.GONE);
				}
				
				// Re-syncs the radio buttons to the search type that was used.
				setRadioChange(Integer.parseInt(mSearchType));
				
				// The keyboard is hidden only after a search has been started; empty input keeps
				// it open.
				hideInputMethod();

				logger.v("onSearchButton clicked() ---> Exit");
			} else {
				// Empty input starts no request and leaves the current view as it is.
				Toast.makeText(MusicOnlineMusicSearchActivity.this,
						R.string.please_input_search_content_search_activity,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 设置RadioButton的状态同步发生变化
	 * @param pos
	 */
	private void setRadioChange(int pos) {
		// pos 1 to 4 match the SEARCH_TYPE values; any other value leaves all four unchecked.
		logger.v("setRadioChange() ---> Enter");

		mRadio_lyric.setChecked(false);
		mRadio_author.setChecked(false);
		mRadio_album.setChecked(false);
		mRadio_song.setChecked(false);
		
		switch (pos) {
		case 1:
			mRadio_song.setChecked(true);
			break;
			
		case 2:
			mRadio_author.setChecked(true);
			break;
			
		case 3:
			mRadio_album.setChecked(true);
			break;
			
		case 4:
			mRadio_lyric.setChecked(true);
			break;

		default:
			break;
		}

		logger.v("setRadioChange() ---> Exit");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.v("onKeyDown() ---> Enter");
		
		// Back from the results goes to the keyword cloud and consumes the key, while the result
		// view stays as a hidden child. Otherwise the default handling runs, which for back closes
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mShowInfoLayout.getVisibility() == View.VISIBLE) {
			mShowInfoLayout.setVisibility(View.GONE);
			mKeywordShowLayout.setVisibility(View.VISIBLE);

			keywordsFlow.go2Show(1);
			
			return true;
			
		} else {
			logger.v("onKeyDown() ---> Exit");
			return super.onKeyDown(keyCode, event);
		}
	}
}
