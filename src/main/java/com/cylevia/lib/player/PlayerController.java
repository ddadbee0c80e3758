package com.cylevia.lib.player;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.http.item.SongItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

/**
 * The player: the now-playing list and its playback. Local files play through MediaPlayer; online
 * and radio songs play through AudioTrackPlayThread while DataSourceHandler downloads them.
 * Player events it sends (listeners redraw the play state on 1002/1009/1010/1011):
 * 1002 started (a song began or goes on), 1009 paused, 1010 stopped, 1011 completed (a song played
 * to its end; the next one of the list follows), 1013 offer WAP (the app started on WAP and another
 * network is up), 1016 play needs login (a guest has heard the first 30 s of an online song).
 * It listens to 1012 (logged in): a song paused for login goes on. AudioTrackPlayThread sends 1008.
 */
public class PlayerController implements PlayerEventListener {
	private static final MyLogger logger = MyLogger.getLogger("PlayerController");

	private static final int EVENT_STARTED = 1002;

	private static final int EVENT_PAUSED = 1009;

	private static final int EVENT_STOPPED = 1010;

	private static final int EVENT_COMPLETED = 1011;

	private static final int EVENT_LOGGED_IN = 1012;

	private static final int EVENT_OFFER_WAP = 1013;

	private static final int EVENT_NEED_LOGIN = 1016;

	private static final String RECENT_PLAYLIST = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";

	// the recent-play list keeps this many songs
	private static final int RECENT_PLAYLIST_SIZE = 20;

	// ms of an online song a guest hears
	private static final int PREVIEW_TIME = 30000;

	private static final int STATE_IDLE = 0;

	private static final int STATE_PREPARING = 1;

	private static final int STATE_PLAYING = 2;

	private static final int STATE_PAUSED = 3;

	private MobileMusicApplication mApp;

	private DBController mDBController;

	private ArrayList<Song> mNowPlayingList = new ArrayList<Song>();

	private int mPosition = 0;

	private int mState = STATE_IDLE;

	// the local song's player
	private MediaPlayer mMediaPlayer;

	// the online song's thread and download
	private AudioTrackPlayThread mPlayThread;

	private DataSourceHandler mDataSourceHandler;

	private boolean mInteruptByCall = false;

	// paused at the end of a guest's preview
	private boolean mWaitLogin = false;

	// the download's news, on the main thread
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != mDataSourceHandler) {
				// an earlier song's download
				return;
			}
			if (msg.what == DataSourceHandler.EVENT_READY) {
				startPlayThread();
			} else if (msg.what == DataSourceHandler.EVENT_FAILED) {
				release();
				sendEvent(EVENT_STOPPED);
			}
		}
	};

	private Runnable mPreviewEnd = new Runnable() {
		public void run() {
			logger.v("preview end");
			pause();
			mWaitLogin = true;
			sendEvent(EVENT_NEED_LOGIN);
		}
	};

	public PlayerController(MobileMusicApplication app, DBController dbController) {
		mApp = app;
		mDBController = dbController;
		// a call pauses the song; it goes on when the call ends
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String number) {
				if (state != TelephonyManager.CALL_STATE_IDLE) {
					if (isPlaying()) {
						pause();
						mInteruptByCall = true;
					}
				} else if (mInteruptByCall) {
					mInteruptByCall = false;
					start();
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	// the flag is true at every caller: the song playing now stops with its list
	public void setNowPlayingList(ArrayList<Song> list, boolean isStop) {
		logger.v("setNowPlayingList() ---> Enter");
		if (isStop) {
			stop();
		}
		mNowPlayingList = new ArrayList<Song>(list);
		mPosition = 0;
		logger.v("setNowPlayingList() ---> Exit");
	}

	// the song's place in the list; a song not in it yet goes at the end
	public int add2NowPlayingList(Song song) {
		return add2NowPlayingList(song, true);
	}

	// isCheckExist: a song in the list already is not added again
	public int add2NowPlayingList(Song song, boolean isCheckExist) {
		int pos = -1;
		for (int i = 0; isCheckExist && i < mNowPlayingList.size(); i++) {
			if (isSameSong(mNowPlayingList.get(i), song)) {
				pos = i;
				break;
			}
		}
		if (pos == -1) {
			mNowPlayingList.add(song);
			pos = mNowPlayingList.size() - 1;
		}
		return pos;
	}

	// local songs are the same file, others the same content
	private static boolean isSameSong(Song a, Song b) {
		if (a.mMusicType != b.mMusicType) {
			return false;
		}
		if (a.mMusicType == MusicType.LOCALMUSIC.ordinal() || a.mContentId == null) {
			return TextUtils.equals(a.mUrl, b.mUrl);
		}
		return a.mContentId.equals(b.mContentId);
	}

	public List<Song> getNowPlayingList() {
		return mNowPlayingList;
	}

	public int getNowPlayingItemPosition() {
		return mPosition;
	}

	// the song at the list's position, null when the list has none there
	public Song getCurrentPlayingItem() {
		return mPosition >= 0 && mPosition < mNowPlayingList.size() ? mNowPlayingList.get(mPosition) : null;
	}

	// the start-up's recommended songs fill an empty list, so that there is something to play
	public void addRecommendSongList(List<Song> songs) {
		if (mNowPlayingList.isEmpty()) {
			mNowPlayingList.addAll(songs);
			mPosition = 0;
		}
	}

	// takes the list's entries of this song's file out (its file was deleted)
	public void delOnlineSong(Song song) {
		logger.v("delOnlineSong() ---> Enter");
		for (int i = mNowPlayingList.size() - 1; i >= 0; i--) {
			if (TextUtils.equals(mNowPlayingList.get(i).mUrl, song.mUrl)) {
				mNowPlayingList.remove(i);
				if (i < mPosition) {
					mPosition--;
				} else if (i == mPosition) {
					stop();
				}
			}
		}
		logger.v("delOnlineSong() ---> Exit");
	}

	// stores the online song unless it is stored already: its row id, -1 when it could not be
	public long addCurrentTrack2OnlineMusicTable(SongListItem item) {
		long sid = mDBController.getSongIdByContentId(item.contentid, item.groupcode);
		if (sid == -1) {
			sid = mDBController.addSong(Util.makeSong(item));
		}
		return sid;
	}

	// the recent-play list keeps the last 20 songs: a new one pushes the oldest out
	public void addCurrentTrack2RecentPlaylist(SongListItem item, long sid) {
		logger.v("addCurrentTrack2RecentPlaylist() ---> Enter");
		Playlist recent = mDBController.getPlaylistByName(RECENT_PLAYLIST, 2);
		boolean isOnline = item.mMusicType == MusicType.ONLINEMUSIC.ordinal();
		if (!mDBController.isSongInMixPlaylist(recent.mExternalId, sid, isOnline)) {
			if (mDBController.countSongNumInPlaylist(recent.mExternalId, 2) >= RECENT_PLAYLIST_SIZE) {
				long first = mDBController.getFirstSongInPlaylist(recent.mExternalId, 2);
				if (first != -1) {
					mDBController.deleteSongsFromMixPlaylist(recent.mExternalId, new long[] { first }, 2);
				}
			}
			mDBController.addSongs2MixPlaylist(recent.mExternalId, new long[] { sid }, isOnline);
		}
		logger.v("addCurrentTrack2RecentPlaylist() ---> Exit");
	}

	// plays the song of a 1002/5005 reply
	public void playOnlineSong(String replyXml) {
		logger.v("playOnlineSong() ---> Enter");
		XMLParser xml = new XMLParser(replyXml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		List<SongItem> items = xml.getListByTag("music", SongItem.class);
		if (items != null && !items.isEmpty()) {
			SongItem item = items.get(0);
			Song song = new Song();
			song.mAlbum = "<unknown>";
			song.mArtist = item.singer;
			song.mMusicType = MusicType.ONLINEMUSIC.ordinal();
			song.mTrack = item.songname;
			song.mUrl = item.durl1;
			song.mUrl2 = item.durl2;
			song.mLyric = item.lrc;
			song.mArtUrl = item.img;
			song.mContentId = item.contentid;
			song.mGroupCode = xml.getValueByTag("groupcode");
			// the song's entry in the list (the start-up's has no lyric or image) takes what the reply gives
			int pos = add2NowPlayingList(song);
			mNowPlayingList.set(pos, song);
			open(pos);
		}
		logger.v("playOnlineSong() ---> Exit");
	}

	public void open(int position) {
		logger.v("open() ---> Enter " + position);
		if (position < 0 || position >= mNowPlayingList.size()) {
			return;
		}
		release();
		mPosition = position;
		Song song = mNowPlayingList.get(position);
		if (song.mMusicType == MusicType.LOCALMUSIC.ordinal()) {
			final MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(song.mUrl);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						if (mp == mMediaPlayer) {
							onSongCompletion();
						}
					}
				});
				player.prepare();
				player.start();
				mMediaPlayer = player;
				onStarted();
			} catch (Exception e) {
				logger.e("open() failed: " + e);
				player.release();
				sendEvent(EVENT_STOPPED);
			}
		} else if (isWapSwitched()) {
			sendEvent(EVENT_OFFER_WAP);
		} else {
			mState = STATE_PREPARING;
			mDataSourceHandler = new DataSourceHandler(song.mUrl,
					new File(mApp.getCacheDir(), "song" + System.currentTimeMillis() + ".wav"), mHandler);
			new Thread(mDataSourceHandler, "DataSourceHandler").start();
		}
		logger.v("open() ---> Exit");
	}

	// started on WAP, and another network is up now (as HttpController checks)
	private boolean isWapSwitched() {
		if (!NetUtil.isNetStateWap()) {
			return false;
		}
		int state = NetUtil.getNetWorkState(mApp);
		return state != NetUtil.NET_STATE_CMWAP && state != NetUtil.NET_STATE_NONE;
	}

	// the header of the online song is in
	private void startPlayThread() {
		final AudioTrackPlayThread thread = new AudioTrackPlayThread(mHandler, mDataSourceHandler);
		thread.setOnPreparedListener(new AudioTrackPlayThread.OnPreparedListener() {
			public void onPrepared() {
				mHandler.post(new Runnable() {
					public void run() {
						if (thread == mPlayThread) {
							onStarted();
						}
					}
				});
			}
		});
		thread.setOnCompletionListener(new AudioTrackPlayThread.OnCompletionListener() {
			public void onCompletion() {
				mHandler.post(new Runnable() {
					public void run() {
						if (thread == mPlayThread) {
							onSongCompletion();
						}
					}
				});
			}
		});
		mPlayThread = thread;
		new Thread(thread, "AudioTrackPlayThread").start();
	}

	private void onStarted() {
		mState = STATE_PLAYING;
		sendEvent(EVENT_STARTED);
		mHandler.removeCallbacks(mPreviewEnd);
		Song song = getCurrentPlayingItem();
		if (GlobalSettingParameter.useraccount == null && song.mMusicType != MusicType.LOCALMUSIC.ordinal()) {
			mHandler.postDelayed(mPreviewEnd, Math.max(0, PREVIEW_TIME - getPosition()));
		}
	}

	private void onSongCompletion() {
		logger.v("onSongCompletion() ---> Enter");
		release();
		sendEvent(EVENT_COMPLETED);
		next();
		logger.v("onSongCompletion() ---> Exit");
	}

	// ms played of the song (while playing or paused)
	public int getPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : mPlayThread.getCurrentPosition();
	}

	// ms of the whole song (while playing or paused)
	public int getDuration() {
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : mPlayThread.getDuration();
	}

	// goes on after a pause
	public void start() {
		logger.v("start() ---> Enter");
		if (mState != STATE_PAUSED) {
			return;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		} else {
			mPlayThread.dostart();
		}
		onStarted();
		logger.v("start() ---> Exit");
	}

	public void pause() {
		logger.v("pause() ---> Enter");
		if (mState != STATE_PLAYING) {
			return;
		}
		mHandler.removeCallbacks(mPreviewEnd);
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		} else {
			mPlayThread.pause();
		}
		mState = STATE_PAUSED;
		sendEvent(EVENT_PAUSED);
		logger.v("pause() ---> Exit");
	}

	public void stop() {
		logger.v("stop() ---> Enter");
		if (mState != STATE_IDLE) {
			release();
			sendEvent(EVENT_STOPPED);
		}
		logger.v("stop() ---> Exit");
	}

	// at the list's end nothing changes
	public void next() {
		if (mPosition < mNowPlayingList.size() - 1) {
			open(mPosition + 1);
		}
	}

	// at the list's start nothing changes
	public void prev() {
		if (mPosition > 0) {
			open(mPosition - 1);
		}
	}

	public boolean isPlaying() {
		return mState == STATE_PLAYING;
	}

	public boolean isPause() {
		return mState == STATE_PAUSED;
	}

	// a song is open (playing, paused or on its way)
	public boolean isInitialized() {
		return mState != STATE_IDLE;
	}

	public boolean isInteruptByCall() {
		return mInteruptByCall;
	}

	public void handlePlayerEvent(Message msg) {
		if (msg.what == EVENT_LOGGED_IN && mWaitLogin && GlobalSettingParameter.useraccount != null) {
			mWaitLogin = false;
			start();
		}
	}

	// lets the song go, without an event
	private void release() {
		mHandler.removeCallbacks(mPreviewEnd);
		mWaitLogin = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mPlayThread != null) {
			mPlayThread.stop();
			mPlayThread = null;
		}
		if (mDataSourceHandler != null) {
			mDataSourceHandler.stop();
			new File(mDataSourceHandler.getAbsoluteFilePath()).delete();
			mDataSourceHandler = null;
		}
		mState = STATE_IDLE;
	}

	private void sendEvent(int what) {
		Dispatcher d = mApp.getEventDispatcher();
		d.sendMessage(d.obtainMessage(what));
	}
}
