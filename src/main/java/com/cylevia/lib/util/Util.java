package com.cylevia.lib.util;

import java.io.File;
import java.security.MessageDigest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.MobileMusicService;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.http.item.SongListItem;

/**
 * Helpers that the screens share.
 */
public class Util {
	private static final MyLogger logger = MyLogger.getLogger("Util");

	private static final String USER_LEAD_PREF = "userleadpref";

	private static final String USER_LEAD_KEY = "needuserlead";

	// the signature of a request: MD5 of its parts and the shared key, in hex
	public static String getRandKey(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			text.append(part);
		}
		text.append(MusicBusinessDefine_Net.DES_ENCRYPTION_KEY);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			logger.e("getRandKey() failed: " + e);
			return null;
		}
	}

	// China Mobile's number ranges
	public static boolean isChinaMobileMobileNumber(String num) {
		return num != null && num.matches("^1(3[4-9]|47|5[0-27-9]|78|8[2-478]|98)\\d{8}$");
	}

	public static boolean checkExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// the guide is shown on the first run only
	public static boolean isNeedForUserLead(Context context) {
		SharedPreferences pref = context.getSharedPreferences(USER_LEAD_PREF, Context.MODE_PRIVATE);
		return pref.getBoolean(USER_LEAD_KEY, true);
	}

	public static void setNoNeedUserLead(Context context) {
		context.getSharedPreferences(USER_LEAD_PREF, Context.MODE_PRIVATE).edit()
				.putBoolean(USER_LEAD_KEY, false).commit();
	}

	// closes the app: every screen finishes on system event 22, the player and its service stop
	// (the flag is false at every caller)
	public static void exitMobileMusicApp(boolean isKillProcess) {
		logger.v("exitMobileMusicApp() ---> Enter");
		MobileMusicApplication app = MobileMusicApplication.getInstance();
		Dispatcher d = app.getEventDispatcher();
		d.sendMessage(d.obtainMessage(22));
		app.getController().getPlayerController().stop();
		app.stopService(new Intent(app, MobileMusicService.class));
		logger.v("exitMobileMusicApp() ---> Exit");
	}

	// a song of a list page as the player and the database take it
	public static Song makeSong(SongListItem item) {
		Song song = new Song();
		song.mAlbum = "<unknown>";
		song.mArtist = item.singer;
		song.mMusicType = item.mMusicType;
		song.mTrack = item.title;
		song.mUrl = item.url;
		song.mArtUrl = item.img;
		song.mContentId = item.contentid;
		song.mGroupCode = item.groupcode;
		return song;
	}

	// a downloaded song or tone as a local song: its file plays through MediaPlayer
	public static Song makeDownloadItemToSong(DownloadItem item) {
		Song song = new Song();
		song.mAlbum = "<unknown>";
		song.mArtist = item.getArtist();
		song.mMusicType = MusicType.LOCALMUSIC.ordinal();
		song.mTrack = item.getShowName();
		song.mUrl = item.getFilePath();
		song.mContentId = item.getContentId();
		song.mGroupCode = item.getGroupCode();
		return song;
	}

	// a stored song as a list page shows it
	public static SongListItem makeSongListItem(Song song) {
		SongListItem item = new SongListItem();
		item.contentid = song.mContentId;
		item.groupcode = song.mGroupCode;
		item.url = song.mUrl;
		item.img = song.mArtUrl;
		item.title = song.mTrack;
		item.singer = song.mArtist;
		item.mMusicType = song.mMusicType;
		return item;
	}

	// no song is no radio song
	public static boolean isRadioMusic(Song song) {
		return song != null && song.mMusicType == MusicType.RADIO.ordinal();
	}

	// makes the stored song's file the phone's ringtone: 0 done, -1 the SD card is not there (e.g. in
	// USB storage mode), -2 no such song or file
	public static int setRingTone(Context context, long songId) {
		logger.v("setRingTone() ---> Enter " + songId);
		if (!checkExternalStorage()) {
			return -1;
		}
		Song song = MobileMusicApplication.getInstance().getController().getDBController().getSongById(songId);
		if (song == null || song.mUrl == null || !new File(song.mUrl).exists()) {
			return -2;
		}
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
				Uri.fromFile(new File(song.mUrl)));
		logger.v("setRingTone() ---> Exit");
		return 0;
	}
}
