/*
 * Drives the player screen from PlayerController state. onResume registers for player events and
 * the three HTTP outcome events, redraws the song and starts a once-a-second position refresh
 * through mHandler; onPause undoes all of that, cancels any pending request and closes the dialog
 * and the order popup. Every tap goes through one shared click listener that acts on the song
 * playing at the moment of the tap. Opened from the recommend banner, the screen fetches that song
 * over HTTP and hands the reply body to the player. System event 22 finishes the screen, and that
 * listener lives from onCreate to onDestroy.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.OtherConstants;
import com.cylevia.lib.util.XMLParser;
import com.dravavex.lib.weibo.InfoHelper;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.more.MicrobolandingActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineSetRingToneActivity;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.RemoteImageView;
import mobi.dravavex.mobilemusic.ui.view.SwipePager;

/**
 * The player screen: the now-playing song (title, singer, album image, lyric, position), its controls, the now-playing list, share, HD image and the order window.
 */
public class MusicPlayerActivity extends Activity implements PlayerEventListener, MMHttpEventListener,
		SystemEventListener {
	private static final MyLogger logger = MyLogger.getLogger("MusicPlayerActivity");

	// the position is redrawn every second while the screen shows
	private static final int REFRESH_TIME = 1;

	private static final int REFRESH_DELAY = 1000;

	// the play-state events, and 1016 (a guest's 30 s are over)
	private static final int[] PLAYER_EVENTS = { 1002, 1009, 1010, 1011, 1016 };

	// the order window's items: colour ring, ringtone, download (MusicOnlineSetRingToneActivity's types)
	private static final int TYPE_SET_TONE = 1;

	private static final int TYPE_SET_RING = 2;

	private static final int TYPE_DOWNLOAD = 3;

	// album and lyric pages, dot of each
	private static final int[] PAGE_DOTS = { R.drawable.dot_1_for_player_activity, R.drawable.dot_2_for_player_activity };

	private Controller mController;

	private PlayerController mPlayerController;

	private HttpController mHttpController;

	/**
	 * The one request in flight, or null; handleMMHttpEvent ignores events for any other task, and
	 * onPause cancels this one.
	 */
	private MMHttpTask mCurrentTask;

	/**
	 * The latest dialog shown (progress, error or now-playing list), cleared when it is dismissed
	 * so onPause has only a live one to close.
	 */
	private Dialog mCurrentDialog;

	/**
	 * The order popup while it shows, or null; showOrderWindow, startOrder and onPause dismiss it.
	 */
	private PopupWindow mOrderWindow;

	private TextView mTitleText;

	private TextView mArtistText;

	private TextView mCurrentTimeText;

	private TextView mTotalTimeText;

	private TextView mLyricText;

	private ProgressBar mProgressBar;

	/**
	 * Shown only while a song is initialized but neither playing nor paused; see refreshSong.
	 */
	private ProgressBar mDownloadProgressBar;

	private Button mPlayPauseButton;

	private RemoteImageView mAlbumImage;

	/**
	 * Marks the current middle page with one drawable per page from PAGE_DOTS.
	 */
	private ImageView mViewDot;

	// the image shown, so that a redraw does not fetch it again
	private String mShownArtUrl;

	// the banner's song is asked for on the first resume only
	private boolean mIsInital = false;

	/**
	 * A self-rescheduling tick: each REFRESH_TIME message redraws the time and posts the next one
	 * REFRESH_DELAY ms later, so the loop runs until onPause removes the pending message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH_TIME) {
				refreshTime();
				sendEmptyMessageDelayed(REFRESH_TIME, REFRESH_DELAY);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is set, so this must stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_music_player_layout);

		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mPlayerController = mController.getPlayerController();
		mHttpController = mController.getHttpController();

		mTitleText = (TextView) findViewById(R.id.title);
		mArtistText = (TextView) findViewById(R.id.artistName);
		mCurrentTimeText = (TextView) findViewById(R.id.currenttime);
		mTotalTimeText = (TextView) findViewById(R.id.totaltime);
		mProgressBar = (ProgressBar) findViewById(R.id.player_progress);
		mDownloadProgressBar = (ProgressBar) findViewById(R.id.music_download_progressBar);
		mPlayPauseButton = (Button) findViewById(R.id.statusbar_play_and_pause_button);
		mViewDot = (ImageView) findViewById(R.id.view_dot);

		// the middle pages: album image with share and order, then the lyric
		SwipePager pager = (SwipePager) findViewById(R.id.music_player_middle_slide_Pager);
		LayoutInflater inflater = getLayoutInflater();
		View albumView = inflater.inflate(R.layout.music_player_album_view_layout, pager, false);
		View lyricView = inflater.inflate(R.layout.music_player_full_lrc_view_layout, pager, false);
		pager.addView(albumView);
		pager.addView(lyricView);
		// The first dot is set before any switch; the listener indexes PAGE_DOTS by screen number,
		// so the array needs one entry for each page added above (two).
		mViewDot.setBackgroundResource(PAGE_DOTS[0]);
		pager.setOnScreenSwitchListener(new SwipePager.OnScreenSwitchListener() {
			public void onScreenSwitched(int screen) {
				mViewDot.setBackgroundResource(PAGE_DOTS[screen]);
			}
		});
		mAlbumImage = (RemoteImageView) albumView.findViewById(R.id.image_view);
		mLyricText = (TextView) lyricView.findViewById(R.id.lyric_view);

		// All of these share mOnClickListener, which tells the views apart by id.
		mPlayPauseButton.setOnClickListener(mOnClickListener);
		findViewById(R.id.statusbar_prev_button).setOnClickListener(mOnClickListener);
		findViewById(R.id.statusbar_next_button).setOnClickListener(mOnClickListener);
		findViewById(R.id.btn_recentplaylist).setOnClickListener(mOnClickListener);
		findViewById(R.id.btn_close).setOnClickListener(mOnClickListener);
		mAlbumImage.setOnClickListener(mOnClickListener);
		albumView.findViewById(R.id.weibo_share).setOnClickListener(mOnClickListener);
		albumView.findViewById(R.id.function_button_market).setOnClickListener(mOnClickListener);

		// Registered here and removed in onDestroy, so the exit event finishes the screen even
		// while it is paused, unlike the player and HTTP listeners, which are active only between
		// onResume and onPause.
		mController.addSystemEventListener(22, this);
		logger.v("onCreate() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		// onPause removes this same set, so events that arrive while the screen is hidden do not
		// touch its views.
		for (int event : PLAYER_EVENTS) {
			mController.addPlayerEventListener(event, this);
		}
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		if (!mIsInital) {
			mIsInital = true;
			// the recommend banner that opens this screen names its song by URL
			String url = getIntent().getStringExtra(OtherConstants.ENTRY_URL);
			// Both conditions must hold: the entry extra must equal the recommend value (it
			// defaults to 0 when absent) and a URL must be present.
			if (getIntent().getIntExtra(OtherConstants.WHERE_COME_FROM_RECOMMEND, 0)
					== OtherConstants.ENTRY_TO_RADIO_FROM_RECOMMEND && url != null) {
				requestSong(url);
			}
		}
		refreshSong();
		// The first tick runs at once, so the time is drawn without waiting a second.
		mHandler.sendEmptyMessage(REFRESH_TIME);
		logger.v("onResume() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		for (int event : PLAYER_EVENTS) {
			mController.removePlayerEventListener(event, this);
		}
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		// A request still pending is cancelled rather than left to answer a hidden screen.
		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			// the banner's song is asked for again on the next resume
			mIsInital = false;
		}
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		if (mOrderWindow != null) {
			mOrderWindow.dismiss();
			mOrderWindow = null;
		}
		// Stops the tick loop started in onResume.
		mHandler.removeMessages(REFRESH_TIME);
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onDestroy() {
		mController.removeSystemEventListener(22, this);
		super.onDestroy();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Read at the moment of each tap and may be null when nothing is loaded; the order
			// items use this value too.
			Song song = mPlayerController.getCurrentPlayingItem();
			switch (v.getId()) {
			case R.id.statusbar_play_and_pause_button:
				// Playing pauses, paused resumes, and any other state opens the now-playing
				// position from scratch.
				if (mPlayerController.isPlaying()) {
					mPlayerController.pause();
				} else if (mPlayerController.isPause()) {
					mPlayerController.start();
				} else {
					mPlayerController.open(mPlayerController.getNowPlayingItemPosition());
				}
				break;
			case R.id.statusbar_prev_button:
				mPlayerController.prev();
				break;
			case R.id.statusbar_next_button:
				mPlayerController.next();
				break;
			case R.id.btn_recentplaylist:
				showNowPlayingList();
				break;
			case R.id.btn_close:
				finish();
				break;
			case R.id.image_view:
				if (song != null && song.mArtUrl != null) {
					Intent intent = new Intent(MusicPlayerActivity.this, HDImageActivity.class);
					intent.putExtra("image_url", song.mArtUrl);
					startActivity(intent);
				}
				break;
			case R.id.weibo_share:
				if (song != null) {
					// the Weibo landing first while no token is stored
					Intent intent = new Intent(MusicPlayerActivity.this, InfoHelper.getAccessInfo(MusicPlayerActivity.this) != null
							? ShareWeiboActivity.class : MicrobolandingActivity.class);
					// The target screen reads the song under the key "current_song".
					intent.putExtra("current_song", song);
					startActivity(intent);
				}
				break;
			case R.id.function_button_market:
				// the order items are the online song's
				if (song != null && song.mContentId != null) {
					showOrderWindow(v);
				}
				break;
			// These three ids live in the order popup's layout; showOrderWindow wires them to this
			// same listener.
			case R.id.orderwindow_settone:
				// The song is the one playing at this tap, which may differ from the one playing
				// when the popup opened.
				startOrder(song, TYPE_SET_TONE);
				break;
			case R.id.orderwindow_setring:
				startOrder(song, TYPE_SET_RING);
				break;
			case R.id.orderwindow_download:
				startOrder(song, TYPE_DOWNLOAD);
				break;
			}
		}
	};

	// the now-playing list; a tap plays that song
	private void showNowPlayingList() {
		logger.v("showNowPlayingList() ---> Enter");
		List<Song> list = mPlayerController.getNowPlayingList();
		// An empty list shows a toast instead of an empty dialog.
		if (list.isEmpty()) {
			Toast.makeText(this, R.string.no_song_in_playlist, Toast.LENGTH_SHORT).show();
			return;
		}
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			// Rows follow list order, so a row's index is the song's list position: tapping the
			// third row gives which = 2 and open(2).
			names[i] = list.get(i).mTrack + " - " + list.get(i).mArtist;
		}
		mCurrentDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.now_playing_list_name_now_playing_list_activity)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cleared so that onPause does not dismiss a dialog already closed.
						mCurrentDialog = null;
						mPlayerController.open(which);
					}
				}).show();
		logger.v("showNowPlayingList() ---> Exit");
	}

	private void showOrderWindow(View anchor) {
		logger.v("showOrderWindow() ---> Enter");
		View view = getLayoutInflater().inflate(R.layout.player_order_window, null);
		view.findViewById(R.id.orderwindow_settone).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.orderwindow_setring).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.orderwindow_download).setOnClickListener(mOnClickListener);
		// An open popup is dismissed before the field is replaced, so at most one order window
		// shows.
		if (mOrderWindow != null) {
			mOrderWindow.dismiss();
		}
		// The last argument makes the popup focusable, so it takes key and touch focus while
		// shown.
		mOrderWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mOrderWindow.showAsDropDown(anchor);
		logger.v("showOrderWindow() ---> Exit");
	}

	// the ringtone window for the song: colour ring, ringtone or download
	private void startOrder(Song song, int type) {
		logger.v("startOrder() ---> Enter " + type);
		// The popup is closed before the new screen starts so it does not linger over it.
		if (mOrderWindow != null) {
			mOrderWindow.dismiss();
			mOrderWindow = null;
		}
		Intent intent = new Intent(this, MusicOnlineSetRingToneActivity.class);
		// These three extras are what MusicOnlineSetRingToneActivity reads: content id, group code
		// and which of the three order types.
		intent.putExtra(OtherConstants.RECOMMEND_SONG_CONTENTID, song.mContentId);
		intent.putExtra(OtherConstants.RECOMMEND_SONG_GROUPCODE, song.mGroupCode);
		intent.putExtra(OtherConstants.RECOMMEND_TYPE_KEY, type);
		startActivity(intent);
		logger.v("startOrder() ---> Exit");
	}

	// the banner's song (1002/5005), on this network's host
	private void requestSong(String url) {
		logger.v("requestSong() ---> Enter");
		// The request type follows the network: 1002 on WAP, 5005 otherwise; the host below is
		// chosen the same way.
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1002 : 5005);
		// Keeps the URL from its first "rdp2" onward so it can be put behind this network's host,
		// e.g. ".../rdp2/list?id=7" becomes "rdp2/list?id=7"; the URL must contain "rdp2", since
		// indexOf gives -1 and substring(-1) throws.
		url = url.substring(url.indexOf("rdp2"));
		req.setURL((NetUtil.isNetStateWap() ? MusicBusinessDefine_WAP.CMWAP_HOST_IP
				: MusicBusinessDefine_Net.NET_HOST_IP) + url);
		// The progress dialog stays until handleMMHttpEvent dismisses it.
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading_radio_list_activity);
		// The task is kept so its reply can be matched by transaction id.
		mCurrentTask = mHttpController.sendRequest(req);
		logger.v("requestSong() ---> Exit");
	}

	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter " + msg.what);
		MMHttpTask task = (MMHttpTask) msg.obj;
		// Drops events for other screens' tasks and any event that arrives after this screen's
		// task was cancelled and cleared.
		if (task == null || mCurrentTask == null || task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}
		// Cleared first so that a later event for the same task is ignored.
		mCurrentTask = null;
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		CharSequence error = null;
		// 3003 means a reply arrived; a missing or unparsable code counts as a parse failure, and
		// any other code shows the reply's info text, so a reply with no info tag shows no dialog.
		if (msg.what == 3003) {
			XMLParser xml = new XMLParser(task.getResponseBody());
			if (xml.getRoot() == null || xml.getValueByTag("code") == null) {
				error = getText(R.string.fail_to_parse_xml_common);
			} else if (!xml.getValueByTag("code").equals(OtherConstants.RETCODE_SUCCESS)) {
				error = xml.getValueByTag("info");
			} else {
				// The whole reply body goes to the player, decoded with the platform default
				// charset.
				mPlayerController.playOnlineSong(new String(task.getResponseBody()));
				refreshSong();
			}
		} else if (msg.what == 3004) {
			// 3004 is a data error and 3006 a timeout; any other event leaves error null and shows
			// nothing.
			error = getText(R.string.getfail_data_error_common);
		} else if (msg.what == 3006) {
			error = getText(R.string.connect_timeout_common);
		}
		if (error != null) {
			// The dialog's one button dismisses it and clears the field.
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common),
					error, new View.OnClickListener() {
						public void onClick(View v) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
					});
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	public void handlePlayerEvent(Message msg) {
		logger.v("handlePlayerEvent() ---> Enter " + msg.what);
		// Every subscribed player event redraws both the song and the time, whatever changed.
		refreshSong();
		refreshTime();
		if (msg.what == 1016) {
			// the login screen, after which the song goes on
			Uiutil.login(this, 1);
		}
	}

	public void handleSystemEvent(Message msg) {
		// 22 is the exit event sent when the app closes.
		if (msg.what == 22) {
			finish();
		}
	}

	// the song's title, singer, album image, lyric and the play or pause button
	private void refreshSong() {
		Song song = mPlayerController.getCurrentPlayingItem();
		// With no song the texts are blanked; the block below then sets the default album image.
		if (song == null) {
			mTitleText.setText("");
			mArtistText.setText("");
			mLyricText.setText(R.string.no_lyric_now_playback_activity);
		} else {
			mTitleText.setText(song.mTrack);
			mArtistText.setText(song.mArtist);
			if (song.mLyric == null || song.mLyric.trim().length() == 0) {
				mLyricText.setText(R.string.no_lyric_now_playback_activity);
			} else {
				// the lines without their time tags
				mLyricText.setText(song.mLyric.replaceAll("\\[[^\\]]*\\]", "").trim());
			}
			// refreshSong runs on every player event and resume, so the image is fetched only when
			// its URL differs from the one already shown.
			if (song.mArtUrl != null && !song.mArtUrl.equals(mShownArtUrl)) {
				mShownArtUrl = song.mArtUrl;
				mAlbumImage.setImageUrl(song.mArtUrl);
			}
		}
		// Covers both no song and a song without art; resetting mShownArtUrl makes the next song
		// with art load its image, even one with the URL shown before.
		if (song == null || song.mArtUrl == null) {
			mShownArtUrl = null;
			mAlbumImage.setImageResource(R.drawable.image_default_ablum_for_play_view);
		}
		boolean playing = mPlayerController.isPlaying();
		mPlayPauseButton.setText(playing ? "Pause" : "Play");
		mPlayPauseButton.setBackgroundResource(playing ? R.drawable.player_activity_button_pause_slt
				: R.drawable.player_activity_button_play_slt);
		// a song on its way (its download began, it does not play yet)
		mDownloadProgressBar.setVisibility(mPlayerController.isInitialized() && !playing
				&& !mPlayerController.isPause() ? View.VISIBLE : View.GONE);
	}

	// the position and length of the song
	private void refreshTime() {
		// Position and length are read only for a started or paused song; any other state shows
		// 00:00 and an empty bar.
		if (mPlayerController.isPlaying() || mPlayerController.isPause()) {
			int position = mPlayerController.getPosition();
			int duration = mPlayerController.getDuration();
			mCurrentTimeText.setText(formatTime(position));
			// A length of 0 or less would divide by zero, so the placeholder is shown and the bar
			// is left where it was.
			if (duration > 0) {
				mTotalTimeText.setText(formatTime(duration));
				// Progress in thousandths of the length, e.g. 90,000 of 180,000 ms gives 500; the
				// long product avoids int overflow, which 1000 × position would hit past about
				// 2,147,483 ms.
				mProgressBar.setProgress((int) (1000L * position / duration));
			} else {
				mTotalTimeText.setText(R.string.unknown_time_string_playback_activity);
			}
		} else {
			mCurrentTimeText.setText(formatTime(0));
			mTotalTimeText.setText(R.string.unknown_time_string_playback_activity);
			mProgressBar.setProgress(0);
		}
	}

	private static String formatTime(int ms) {
		// Minutes are not capped at 60: 125,000 ms gives "02:05" and 3,725,000 ms gives "62:05".
		return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
	}
}
