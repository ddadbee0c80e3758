/*
 * A SQLiteOpenHelper that creates seven tables on first open, seeds the recent-play playlist, and
 * offers one small method per query the app needs: settings, cache rows by group code, download
 * rows as ContentValues, accounts by mobile number, songs, playlists and playlist entries. Every
 * cursor is closed in a finally block. Songs are read through one shared column list, so
 * querySongs can read them by position. Playlist entries refer to songs by row id, so a song
 * appears in a playlist only once its row exists in songs. Inserts return SQLite's row id or -1,
 * except addUserAccount, which turns -1 into 0.
 */
package com.cylevia.lib.database;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;

import com.cylevia.lib.util.MyLogger;

/**
 * The app's database: songs (local and online), playlists and their songs, accounts, cached data by group code, settings.
 */
public class DBController extends SQLiteOpenHelper {
	private static final MyLogger logger = MyLogger.getLogger("DBController");

	private static final String DB_NAME = "mobilemusic.db";

	/**
	 * onUpgrade does nothing, so raising this number leaves existing tables as they are.
	 */
	private static final int DB_VERSION = 1;

	// the recent-play mix playlist, made with the database
	private static final String RECENT_PLAYLIST = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";

	/**
	 * Stored in the settings table; the value "1" means on.
	 */
	private static final String KEY_DOWNLOAD_AUTO_RECOVER = "download_auto_recover";

	// the form SplashActivity parses the cached date in
	private static final String CACHE_DATE_FORMAT = "EEE MMM dd HH:mm:ss 格林尼治标准时间+0800 yyyy";

	/**
	 * querySongs reads these by index 0 to 13 in this order, so a column added or moved here must
	 * be matched there.
	 */
	private static final String SONG_COLUMNS = "s._id, s.type, s.title, s.artist, s.album, s.album_id, s.duration, "
			+ "s.url, s.url2, s.art_url, s.lyric, s.content_id, s.group_code, s.like";

	/**
	 * Used only by isRingTone to reach the system ringtone setting.
	 */
	private Context mContext;

	public DBController(Context context) {
		// The file is opened on the first getReadableDatabase or getWritableDatabase call, and
		// that is when onCreate runs.
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.v("onCreate() ---> Enter");
		// type is a MusicType ordinal; url the file path of a local song, the link of an online one
		db.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, title TEXT, artist TEXT, "
				+ "album TEXT, album_id INTEGER, duration INTEGER, url TEXT, url2 TEXT, art_url TEXT, lyric TEXT, "
				+ "content_id TEXT, group_code TEXT, like INTEGER)");
		// The UNIQUE pair lets a name exist once per type, so a duplicate insert fails with -1.
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
				+ "type INTEGER, UNIQUE (name, type))");
		// online marks a song added as an online one (mix playlists hold both kinds)
		db.execSQL("CREATE TABLE playlist_songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
				+ "song_id INTEGER, online INTEGER)");
		// mdn is not unique, so several accounts may share a number and getInDBByMDN returns
		// whichever row comes first.
		db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, mdn TEXT, name TEXT, password TEXT)");
		// date in ms; one row a cached file
		db.execSQL("CREATE TABLE cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_code TEXT, date INTEGER, file TEXT)");
		// key is the primary key, so each setting has at most one row.
		db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
		// status 1 running, 2 waiting, 3 paused, 4 complete; the columns of DownloadItem
		db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER, url TEXT, "
				+ "time_added INTEGER, time_start INTEGER, file_name TEXT, real_file_name TEXT, show_name TEXT, "
				+ "file_size INTEGER, download_size INTEGER, size_from_start INTEGER, proxy_host TEXT, "
				+ "proxy_port INTEGER, pid INTEGER, content_id TEXT, group_code TEXT, artist TEXT, "
				+ "net_type INTEGER, is_batch INTEGER)");
		// Seeded in the same creation step, so the recent-play playlist exists before any code
		// looks it up by name and type.
		ContentValues values = new ContentValues();
		values.put("name", RECENT_PLAYLIST);
		values.put("type", 2);
		db.insert("playlists", null, values);
		logger.v("onCreate() ---> Exit");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// off until the user turns it on
	public boolean getDownLoad_AutoRecover() {
		Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key = ?",
				new String[] { KEY_DOWNLOAD_AUTO_RECOVER });
		try {
			// A missing row, a null value or any value other than "1" reads as off.
			return c.moveToFirst() && "1".equals(c.getString(0));
		} finally {
			c.close();
		}
	}

	// the date the group's data was cached, in CACHE_DATE_FORMAT; null when nothing is cached
	public String queryDateByGroupCode(String groupcode) {
		// MAX returns one row even when nothing matches, holding NULL, which the isNull check
		// turns into null.
		Cursor c = getReadableDatabase().rawQuery("SELECT MAX(date) FROM cache WHERE group_code = ?",
				new String[] { groupcode });
		try {
			if (!c.moveToFirst() || c.isNull(0)) {
				return null;
			}
			// Locale.ENGLISH fixes the day and month names whatever the device locale; the time is
			// the newest row's.
			return new SimpleDateFormat(CACHE_DATE_FORMAT, Locale.ENGLISH).format(new Date(c.getLong(0)));
		} finally {
			c.close();
		}
	}

	// the files cached for the group
	public List<String> getDataByGroupcode(String groupcode) {
		List<String> files = new ArrayList<String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT file FROM cache WHERE group_code = ?",
				new String[] { groupcode });
		try {
			while (c.moveToNext()) {
				files.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return files;
	}

	public void deleteCacheDataByGroupCode(String groupcode) {
		// Removes only the rows; the cached files themselves are not touched here.
		getWritableDatabase().delete("cache", "group_code = ?", new String[] { groupcode });
	}

	// a file cached now for the group (UrlImageDownloader's images)
	public void addCacheData(String groupcode, String file) {
		ContentValues values = new ContentValues();
		values.put("group_code", groupcode);
		// Milliseconds now; queryDateByGroupCode takes the largest of these per group.
		values.put("date", System.currentTimeMillis());
		values.put("file", file);
		getWritableDatabase().insert("cache", null, values);
	}

	// the new row id
	public long addDownloadItem(ContentValues values) {
		// The keys of values must be column names of downloads, or the insert fails with -1.
		return getWritableDatabase().insert("downloads", null, values);
	}

	public void updateDownloadItem(long id, ContentValues values) {
		// Only the columns in values change; an id with no row updates nothing.
		getWritableDatabase().update("downloads", values, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteDownloadItem(long id) {
		getWritableDatabase().delete("downloads", "_id = ?", new String[] { String.valueOf(id) });
	}

	// every row, in the order they were added
	public List<ContentValues> getAllDownloadItems() {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM downloads ORDER BY _id", null);
		try {
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				// Copies every column under its own name, so the rows use the same keys that
				// addDownloadItem takes.
				DatabaseUtils.cursorRowToContentValues(c, values);
				rows.add(values);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	// the new row id, 0 when it failed
	public long addUserAccount(UserAccount account) {
		logger.v("addUserAccount() ---> Enter");
		ContentValues values = new ContentValues();
		values.put("mdn", account.mMDN);
		values.put("name", account.mName);
		values.put("password", account.mPassword);
		long id = getWritableDatabase().insert("accounts", null, values);
		logger.v("addUserAccount() ---> Exit " + id);
		// AUTOINCREMENT ids start at 1, so 0 can never be a real id and stands for failure.
		return id == -1 ? 0 : id;
	}

	public UserAccount getInDBByMDN(String mdn) {
		Cursor c = getReadableDatabase().rawQuery("SELECT _id, mdn, name, password FROM accounts WHERE mdn = ?",
				new String[] { mdn });
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			UserAccount account = new UserAccount();
			account.mId = c.getLong(0);
			account.mMDN = c.getString(1);
			account.mName = c.getString(2);
			account.mPassword = c.getString(3);
			return account;
		} finally {
			c.close();
		}
	}

	// stores the song and gives its row id (-1 when it failed)
	public long addSong(Song song) {
		ContentValues values = new ContentValues();
		// The song's mId is neither written nor updated; the table assigns a new _id, which the
		// caller gets only from the return value.
		values.put("type", song.mMusicType);
		values.put("title", song.mTrack);
		values.put("artist", song.mArtist);
		values.put("album", song.mAlbum);
		values.put("album_id", song.mAlbumId);
		values.put("duration", song.mDuration);
		values.put("url", song.mUrl);
		values.put("url2", song.mUrl2);
		values.put("art_url", song.mArtUrl);
		values.put("lyric", song.mLyric);
		values.put("content_id", song.mContentId);
		values.put("group_code", song.mGroupCode);
		values.put("like", song.like);
		return getWritableDatabase().insert("songs", null, values);
	}

	public Song getSongById(long id) {
		return querySong("SELECT " + SONG_COLUMNS + " FROM songs s WHERE s._id = ?", String.valueOf(id));
	}

	// the song stored for this file, null when none is
	public Song getSongByPath(String path) {
		// Matches the url text exactly, so the same file under a differently written path finds no
		// song.
		return querySong("SELECT " + SONG_COLUMNS + " FROM songs s WHERE s.url = ?", path);
	}

	// -1 when no song is stored for this file
	public long getSongIdByPath(String path) {
		Song song = getSongByPath(path);
		return song == null ? -1 : song.mId;
	}

	// the online song stored with this content id and group code, -1 when none is
	public Long getSongIdByContentId(String contentid, String groupcode) {
		// IFNULL turns a stored NULL group code into '', and a null argument is passed as '', so
		// null and empty match each other; a null content id becomes the text "null".
		Song song = querySong("SELECT " + SONG_COLUMNS + " FROM songs s WHERE s.content_id = ? "
				+ "AND IFNULL(s.group_code, '') = ?", String.valueOf(contentid), groupcode == null ? "" : groupcode);
		return song == null ? -1L : song.mId;
	}

	// the local songs stored (the device's files), by title
	public List<Song> getAllLocalSongs() {
		// Filters on the LOCALMUSIC ordinal, 0; SQLite's default binary ordering sorts upper-case
		// titles before lower-case ones.
		return querySongs("SELECT " + SONG_COLUMNS + " FROM songs s WHERE s.type = ? ORDER BY s.title",
				String.valueOf(MusicType.LOCALMUSIC.ordinal()));
	}

	// whether the file is the phone's ringtone now
	public boolean isRingTone(String path) {
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
		return path != null && Uri.fromFile(new File(path)).equals(ringtone);
	}

	private Song querySong(String sql, String... args) {
		// With no ORDER BY in the callers' SQL, which of several matching rows comes first is up
		// to SQLite.
		List<Song> songs = querySongs(sql, args);
		return songs.isEmpty() ? null : songs.get(0);
	}

	private List<Song> querySongs(String sql, String... args) {
		List<Song> songs = new ArrayList<Song>();
		// The SQL must select SONG_COLUMNS in order, as every caller here does, because the loop
		// reads by position.
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				Song song = new Song();
				song.mId = c.getLong(0);
				song.mMusicType = c.getInt(1);
				song.mTrack = c.getString(2);
				song.mArtist = c.getString(3);
				song.mAlbum = c.getString(4);
				song.mAlbumId = c.getLong(5);
				song.mDuration = c.getInt(6);
				song.mUrl = c.getString(7);
				song.mUrl2 = c.getString(8);
				song.mArtUrl = c.getString(9);
				song.mLyric = c.getString(10);
				song.mContentId = c.getString(11);
				song.mGroupCode = c.getString(12);
				song.like = c.getInt(13);
				songs.add(song);
			}
		} finally {
			c.close();
		}
		return songs;
	}

	// the new playlist's id; -1 when one of this name and type exists
	public long createPlaylist(String name, int type) {
		logger.v("createPlaylist() ---> Enter");
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", type);
		long id = getWritableDatabase().insert("playlists", null, values);
		logger.v("createPlaylist() ---> Exit " + id);
		return id;
	}

	// the playlist and its song entries
	public void deletePlaylist(long playlistId, int type) {
		logger.v("deletePlaylist() ---> Enter");
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[] { String.valueOf(playlistId), String.valueOf(type) };
		// Entries are deleted only when a playlist with that id and type was removed, so a wrong
		// type leaves both untouched.
		if (db.delete("playlists", "_id = ? AND type = ?", args) > 0) {
			db.delete("playlist_songs", "playlist_id = ?", new String[] { args[0] });
		}
		logger.v("deletePlaylist() ---> Exit");
	}

	public Playlist getPlaylistByName(String name, int type) {
		// The UNIQUE (name, type) constraint allows at most one match.
		List<Playlist> lists = queryPlaylists("name = ? AND type = ?", name, String.valueOf(type));
		return lists.isEmpty() ? null : lists.get(0);
	}

	// in the order they were made
	public List<Playlist> getAllPlaylists(int type) {
		return queryPlaylists("type = ?", String.valueOf(type));
	}

	private List<Playlist> queryPlaylists(String where, String... args) {
		List<Playlist> lists = new ArrayList<Playlist>();
		// The subquery counts each playlist's entries in the same query; where is pasted into the
		// SQL text and args fill its ? marks in order, so callers pass fixed clauses only.
		Cursor c = getReadableDatabase().rawQuery("SELECT _id, name, (SELECT COUNT(*) FROM playlist_songs "
				+ "WHERE playlist_id = playlists._id) FROM playlists WHERE " + where + " ORDER BY _id", args);
		try {
			while (c.moveToNext()) {
				Playlist list = new Playlist();
				list.mExternalId = c.getLong(0);
				list.mName = c.getString(1);
				list.mNumOfSong = c.getInt(2);
				lists.add(list);
			}
		} finally {
			c.close();
		}
		return lists;
	}

	public List<Song> getSongsFromPlaylist(long playlistId, int type) {
		// type is not used; entries keep the order they were added in, a song listed twice appears
		// twice, and an entry whose song row is gone drops out of the join.
		return querySongs("SELECT " + SONG_COLUMNS + " FROM playlist_songs p JOIN songs s ON s._id = p.song_id "
				+ "WHERE p.playlist_id = ? ORDER BY p._id", String.valueOf(playlistId));
	}

	/**
	 * Nothing checks for duplicates, so adding a song twice makes two entries; isSongInMixPlaylist
	 * can test first.
	 */
	public void addSongs2MixPlaylist(long playlistId, long[] songIds, boolean isOnline) {
		logger.v("addSongs2MixPlaylist() ---> Enter");
		SQLiteDatabase db = getWritableDatabase();
		for (long songId : songIds) {
			ContentValues values = new ContentValues();
			values.put("playlist_id", playlistId);
			values.put("song_id", songId);
			values.put("online", isOnline ? 1 : 0);
			db.insert("playlist_songs", null, values);
		}
		logger.v("addSongs2MixPlaylist() ---> Exit");
	}

	public boolean isSongInMixPlaylist(long playlistId, long songId, boolean isOnline) {
		// The online flag must match too, so one song id added once as online and once as local
		// counts as two separate entries.
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM playlist_songs WHERE playlist_id = ? "
				+ "AND song_id = ? AND online = ?", new String[] { String.valueOf(playlistId),
				String.valueOf(songId), isOnline ? "1" : "0" });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public int countSongNumInPlaylist(long playlistId, int type) {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM playlist_songs WHERE playlist_id = ?",
				new String[] { String.valueOf(playlistId) });
		try {
			// COUNT(*) always yields one row, so moveToFirst's result is not checked; type is not
			// used.
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	// the song added first, -1 when the playlist is empty
	public long getFirstSongInPlaylist(long playlistId, int type) {
		Cursor c = getReadableDatabase().rawQuery("SELECT song_id FROM playlist_songs WHERE playlist_id = ? "
				+ "ORDER BY _id LIMIT 1", new String[] { String.valueOf(playlistId) });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	public void deleteSongsFromPlaylist(long playlistId, long[] songIds, int type) {
		logger.v("deleteSongsFromPlaylist() ---> Enter");
		SQLiteDatabase db = getWritableDatabase();
		for (long songId : songIds) {
			// Deletes every entry of that song in the playlist, whatever its online flag; type is
			// not used.
			db.delete("playlist_songs", "playlist_id = ? AND song_id = ?",
					new String[] { String.valueOf(playlistId), String.valueOf(songId) });
		}
		logger.v("deleteSongsFromPlaylist() ---> Exit");
	}

	public void deleteSongsFromMixPlaylist(long playlistId, long[] songIds, int type) {
		// Behaves the same as deleteSongsFromPlaylist, so entries go whatever their online flag.
		deleteSongsFromPlaylist(playlistId, songIds, type);
	}
}
