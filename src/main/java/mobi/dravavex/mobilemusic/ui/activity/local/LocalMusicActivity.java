/*
 * Shows the device's local songs and lets the user add them to, or take them out of, a playlist.
 * One activity switches between three screens by calling setContentView again. mMode records the
 * current screen and steers list taps, player events and the back key, and showSongs,
 * showPlaylists and showAddMusic each set it and rebuild their layout. refreshSongs copies new
 * media store files into the song table and reloads mSongList from that table; both the song
 * screen and the add screen read that list. Player listeners are held from onResume to onPause,
 * and the system listener from onCreate to onDestroy.
 */
package mobi.dravavex.mobilemusic.ui.activity.local;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.AnimationListActivity;
import mobi.dravavex.mobilemusic.ui.adapter.LocalAddMusicListAdapter;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * The local music tab: the device's songs, played on tap, and the screens that add them to a playlist.
 */
public class LocalMusicActivity extends AnimationListActivity implements PlayerEventListener, SystemEventListener {

	private static final MyLogger logger = MyLogger.getLogger("LocalMusicActivity");

	/**
	 * A playlist whose name matches this, ignoring case, is shown under a localized label instead
	 * of its stored name; see playlistLabel.
	 */
	private static final String FAVORITE_PLAYLIST = "cmccwm.mobilemusic.database.default.online.playlist.favorite";

	// what the screen shows: the songs, the playlists to add to, the songs to add
	private static final int MODE_SONGS = 0;

	private static final int MODE_PLAYLISTS = 1;

	private static final int MODE_ADDMUSIC = 2;

	/**
	 * Set only by the three show methods; onResume, onListItemClick, handlePlayerEvent and
	 * onKeyDown branch on it.
	 */
	private int mMode = MODE_SONGS;

	private Controller mController;

	private DBController mDBController;

	private PlayerController mPlayerController;

	private LayoutInflater mInflater;

	/**
	 * refreshSongs replaces this list rather than changing it. It starts empty so the song adapter
	 * can report zero rows before the first load.
	 */
	private List<Song> mSongList = new ArrayList<Song>();

	/**
	 * Filled by showPlaylists and indexed directly by list position while the playlists screen is
	 * up.
	 */
	private List<Playlist> mPlaylists;

	/**
	 * The playlist picked on the playlists screen; addMusic writes to it through its mExternalId.
	 */
	private Playlist mTargetPlaylist;

	private BaseAdapter mSongAdapter;

	private LocalAddMusicListAdapter mAddMusicAdapter;

	private CheckBox mAddAllCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		// Must come before any content view is set, and showSongs sets one just below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mDBController = mController.getDBController();
		mPlayerController = mController.getPlayerController();
		mInflater = LayoutInflater.from(this);
		// Held for the whole lifetime, unlike the player listeners, and undone in onDestroy.
		mController.addSystemEventListener(22, this);
		showSongs();
		logger.v("onCreate() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		// the play state marks follow the player
		mController.addPlayerEventListener(1002, this);
		mController.addPlayerEventListener(1009, this);
		mController.addPlayerEventListener(1010, this);
		mController.addPlayerEventListener(1011, this);
		// Rescans on every return to the song screen so that new files appear; an adding screen in
		// progress is not reloaded.
		if (mMode == MODE_SONGS) {
			refreshSongs();
		}
		logger.v("onResume() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		// Mirrors onResume, so rows are no longer redrawn for player events while the activity is
		// not in front.
		mController.removePlayerEventListener(1002, this);
		mController.removePlayerEventListener(1009, this);
		mController.removePlayerEventListener(1010, this);
		mController.removePlayerEventListener(1011, this);
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onDestroy() {
		mController.removeSystemEventListener(22, this);
		super.onDestroy();
	}

	private void showSongs() {
		logger.v("showSongs() ---> Enter");
		mMode = MODE_SONGS;
		// Replacing the content view drops the previous screen's list and header, so each mode
		// builds its views from scratch.
		setContentView(R.layout.activity_local_music_layout);
		setTitleBar(getString(R.string.title_bar_local_music));
		Button addButton = (Button) findViewById(android.R.id.button1);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlaylists();
			}
		});
		// onResume fills the list the first time
		mSongAdapter = new LocalSongAdapter();
		setAnimationListAdapter(mSongAdapter);
		logger.v("showSongs() ---> Exit");
	}

	// the song table's local songs, after the media store's new files are stored in it
	private void refreshSongs() {
		logger.v("refreshSongs() ---> Enter");
		String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION };
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
		// null when the device has no media store
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String path = c.getString(0);
					// A null path is skipped, and so is a path the table already knows (its id
					// lookup is not -1), so repeated scans store each file once. For example,
					// three music files with two already stored give one addSong call.
					if (path != null && mDBController.getSongIdByPath(path) == -1) {
						Song song = new Song();
						song.mMusicType = MusicType.LOCALMUSIC.ordinal();
						song.mUrl = path;
						// Column indexes 0 to 5 follow the order of the projection.
						song.mTrack = c.getString(1);
						song.mArtist = c.getString(2);
						song.mAlbum = c.getString(3);
						song.mAlbumId = c.getLong(4);
						song.mDuration = c.getInt(5);
						mDBController.addSong(song);
					}
				}
			} finally {
				// The finally block closes the cursor even if a database call throws.
				c.close();
			}
		}
		// The list is taken from the song table rather than the cursor, so it also holds songs
		// stored by earlier scans.
		mSongList = mDBController.getAllLocalSongs();
		// The adapter reads mSongList on each call, so notifying after the reassignment is enough.
		mSongAdapter.notifyDataSetChanged();
		logger.v("refreshSongs() ---> Exit " + mSongList.size());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		logger.v("onListItemClick() ---> Enter " + position);
		if (mMode == MODE_SONGS) {
			// the local songs become the now-playing list, from the tapped one on
			mPlayerController.setNowPlayingList(new ArrayList<Song>(mSongList), true);
			// The position indexes the copied list directly, since this screen adds no header to
			// its list.
			mPlayerController.open(position);
		} else if (mMode == MODE_PLAYLISTS) {
			showAddMusic(mPlaylists.get(position));
		} else {
			// On the add screen the select-all header sits first, so the header count is
			// subtracted. A tap on the header gives a negative index and is ignored here, because
			// its checkbox has its own listener.
			int pos = position - l.getHeaderViewsCount();
			if (pos >= 0) {
				checkSong(pos);
			}
		}
		logger.v("onListItemClick() ---> Exit");
	}

	/**
	 * Only redraws: each song row recomputes its play mark through isPlayingSong. The playlists
	 * screen shows no such mark and is left alone.
	 */
	public void handlePlayerEvent(Message msg) {
		if (mMode == MODE_SONGS) {
			mSongAdapter.notifyDataSetChanged();
		} else if (mMode == MODE_ADDMUSIC) {
			mAddMusicAdapter.notifyDataSetChanged();
		}
	}

	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		if (msg.what == 22) {
			finish();
		}
	}

	private void showPlaylists() {
		logger.v("showPlaylists() ---> Enter");
		mMode = MODE_PLAYLISTS;
		setContentView(R.layout.activity_local_addmusic_column_layout);
		setTitleBar(getString(R.string.local_music_add_common));
		setCancelButton();
		mPlaylists = mDBController.getAllPlaylists(0);
		setListAdapter(new PlaylistAdapter());
		logger.v("showPlaylists() ---> Exit");
	}

	private void showAddMusic(Playlist playlist) {
		logger.v("showAddMusic() ---> Enter");
		mMode = MODE_ADDMUSIC;
		mTargetPlaylist = playlist;
		setContentView(R.layout.activity_local_addmusic_layout);
		// The title is a resource string with the playlist's label filled in.
		setTitleBar(getString(R.string.local_addmusic_subtile, playlistLabel(playlist)));
		setCancelButton();
		((Button) findViewById(android.R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMusic();
			}
		});

		// Inflated with no parent. It is added before setListAdapter at the end of this method, an
		// order ListView needs for headers on older platforms.
		View head = mInflater.inflate(R.layout.local_addmusic_head_view, null);
		mAddAllCheckBox = (CheckBox) head.findViewById(R.id.add_all_music);
		mAddAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the box's new state to every row at once.
				mAddMusicAdapter.setAllChecked(mAddAllCheckBox.isChecked());
				mAddMusicAdapter.notifyDataSetChanged();
			}
		});
		getListView().addHeaderView(head);

		// The adapter works on mSongList as refreshSongs last loaded it.
		mAddMusicAdapter = new LocalAddMusicListAdapter(this, mSongList);
		// the songs in the playlist already start checked; unchecking one takes it out
		List<Long> inPlaylist = new ArrayList<Long>();
		for (Song song : mSongList) {
			// One database check per song. For example, songs 4, 8 and 9 with only 8 in the
			// playlist give a starting selection of [8].
			if (mDBController.isSongInMixPlaylist(playlist.mExternalId, song.mId, false)) {
				inPlaylist.add(song.mId);
			}
		}
		mAddMusicAdapter.setSelectedMusic(inPlaylist);
		mAddMusicAdapter.OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped view's tag is read as the index to mark.
				checkSong((Integer) v.getTag());
			}
		});
		// An empty list leaves the box unchecked, whatever isAllChecked reports.
		mAddAllCheckBox.setChecked(!mSongList.isEmpty() && mAddMusicAdapter.isAllChecked());
		setListAdapter(mAddMusicAdapter);
		logger.v("showAddMusic() ---> Exit");
	}

	/**
	 * Marks one row, then keeps the select-all box in step with the adapter and redraws. pos
	 * counts from the first song, not from the header.
	 */
	private void checkSong(int pos) {
		mAddMusicAdapter.setChecked(pos);
		mAddAllCheckBox.setChecked(mAddMusicAdapter.isAllChecked());
		mAddMusicAdapter.notifyDataSetChanged();
	}

	// the checked songs not in the playlist go in, the unchecked ones that were come out
	private void addMusic() {
		logger.v("addMusic() ---> Enter");
		long playlistId = mTargetPlaylist.mExternalId;
		List<Long> added = new ArrayList<Long>();
		// Songs already in the playlist are skipped, so only new ones are inserted. For example,
		// selected 5, 7 and 9 with 7 already present give ids [5, 9].
		for (long songId : mAddMusicAdapter.getSelectedMusic()) {
			if (!mDBController.isSongInMixPlaylist(playlistId, songId, false)) {
				added.add(songId);
			}
		}
		long[] ids = new long[added.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = added.get(i);
		}
		// Called even when ids is empty.
		mDBController.addSongs2MixPlaylist(playlistId, ids, false);
		// the slots after the last unchecked id are 0, which is no song's id
		mDBController.deleteSongsFromMixPlaylist(playlistId, mAddMusicAdapter.getDeSelectedMusic(), 0);
		// Returns to the song screen without a rescan; the new adapter shows mSongList as it
		// stands.
		showSongs();
		logger.v("addMusic() ---> Exit");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back leaves the adding screens for the songs
		if (keyCode == KeyEvent.KEYCODE_BACK && mMode != MODE_SONGS) {
			showSongs();
			// Returning true consumes the key, so the activity stays open.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setCancelButton() {
		((Button) findViewById(android.R.id.button2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSongs();
			}
		});
	}

	private void setTitleBar(String title) {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_view);
		titleBar.setCurrentActivity(this);
		titleBar.setTitle(title);
		titleBar.setButtons(0);
	}

	private String playlistLabel(Playlist playlist) {
		// The match ignores case; any other name is shown as stored.
		if (FAVORITE_PLAYLIST.equalsIgnoreCase(playlist.mName)) {
			return getString(R.string.playlist_myfav_common);
		}
		return playlist.mName;
	}

	// whether the song is the one the player has now
	private boolean isPlayingSong(Song song) {
		Song playing = mPlayerController.getCurrentPlayingItem();
		// Only a current item of the local type can match, and paths are compared ignoring case.
		return playing != null && playing.mMusicType == MusicType.LOCALMUSIC.ordinal()
				&& song.mUrl.equalsIgnoreCase(playing.mUrl);
	}

	// the rows of the songs
	private class LocalSongAdapter extends BaseAdapter {

		public int getCount() {
			return mSongList.size();
		}

		public Object getItem(int position) {
			return mSongList.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused. Every field is set below, the play mark included in
				// both directions, so no stale values show.
				convertView = mInflater.inflate(R.layout.list_cell_localmusic, null);
			}
			Song song = mSongList.get(position);
			((TextView) convertView.findViewById(R.id.song_name)).setText(song.mTrack);
			((TextView) convertView.findViewById(R.id.songer_name)).setText(song.mArtist);
			((ImageView) convertView.findViewById(R.id.play_state))
					.setVisibility(isPlayingSong(song) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	// the rows of the playlists: name and number of songs
	private class PlaylistAdapter extends BaseAdapter {

		public int getCount() {
			return mPlaylists.size();
		}

		public Object getItem(int position) {
			return mPlaylists.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_cell_localmusic_column_list, null);
			}
			Playlist playlist = mPlaylists.get(position);
			((TextView) convertView.findViewById(R.id.column_title)).setText(playlistLabel(playlist));
			((TextView) convertView.findViewById(R.id.column_subtitle)).setText(playlist.mNumOfSong + " "
					+ getText(R.string.info_name_playlist_activity));
			return convertView;
		}
	}
}
