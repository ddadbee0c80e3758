/*
 * Runs LocalMusicActivity under Robolectric with two songs. Alpha is inserted into the app's song
 * table, and Beta is served by a ContentProvider registered under the media store's authority, so
 * the screen lists both. ShadowMediaPlayer is given media info for both paths so that playing them
 * can succeed. The tests check the list rows, playing on tap, that Beta is stored only once, and
 * adding checked songs to a playlist and taking unchecked ones out.
 */
package mobi.dravavex.mobilemusic.ui.activity.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.player.PlayerController;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.adapter.LocalAddMusicListAdapter;

/**
 * Local music: the device's songs listed and played on tap; songs added to a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicActivityTest {
	/**
	 * Alpha's file, stored only in the app's song table.
	 */
	private static final String PATH_A = "/sdcard/music/alpha.mp3";
	/**
	 * Beta's file, known only through the media store provider below.
	 */
	private static final String PATH_B = "/sdcard/music/beta.mp3";

	private DBController mDB;
	private PlayerController mPlayer;
	/**
	 * Row id returned by addSong; the playlist test compares the adapter's selection and the
	 * playlist contents with it.
	 */
	private long mAlphaId;

	// the device's media store, holding one song file
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Returning true marks the provider as loaded; it keeps no state.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query with one row and ignores the uri, the selection and the order. Each
		 * requested column is filled by name: DATA gives PATH_B, TITLE "Beta", ARTIST "Bea", ALBUM
		 * "B-sides", DURATION 60000 and any other column 7. For example, a projection of {TITLE,
		 * _ID} gives the row {"Beta", 7}.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				row[i] = col.equals(MediaStore.Audio.Media.DATA) ? PATH_B : col.equals(MediaStore.Audio.Media.TITLE) ? "Beta"
						: col.equals(MediaStore.Audio.Media.ARTIST) ? "Bea" : col.equals(MediaStore.Audio.Media.ALBUM) ? "B-sides"
						: col.equals(MediaStore.Audio.Media.DURATION) ? 60000 : 7;
			}
			c.addRow(row);
			return c;
		}

		/**
		 * Writes are no-ops, since only queries are used here.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		MobileMusicApplication app = MobileMusicApplication.getInstance();
		mDB = app.getController().getDBController();
		mPlayer = app.getController().getPlayerController();
		// The authority "media" is the one MediaStore's content URIs use, so the activity's media
		// store queries reach this provider.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		// a song stored in the song table (a file the app keeps) and the media store's one
		Song alpha = new Song();
		// Stored as its ordinal, the same form the song table keeps for local songs.
		alpha.mMusicType = MusicType.LOCALMUSIC.ordinal();
		alpha.mUrl = PATH_A;
		alpha.mTrack = "Alpha";
		alpha.mArtist = "Al";
		mAlphaId = mDB.addSong(alpha);
		for (String path : new String[] { PATH_A, PATH_B }) {
			// ShadowMediaPlayer needs media info for each data source before one can be prepared.
			// Each path gets a 60000 ms duration and a preparation delay of 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	@After
	public void tearDown() {
		// The player belongs to the application's controller, so stopping it ends the playback a
		// test started.
		mPlayer.stop();
	}

	/**
	 * Builds a new row view from the adapter instead of taking the list's laid-out child, so it
	 * shows the adapter's state at the moment of the call.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * The position also serves as the row id passed to the click listener.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	@Test
	public void songsListedAndPlayedOnTap() {
		ActivityController<LocalMusicActivity> controller = Robolectric.buildActivity(LocalMusicActivity.class).setup();
		ListView list = controller.get().getListView();
		// Two rows: Alpha from the song table and Beta from the media store.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alpha", ((TextView) row(list, 0).findViewById(R.id.song_name)).getText().toString());
		assertEquals("Beta", ((TextView) row(list, 1).findViewById(R.id.song_name)).getText().toString());
		assertEquals("Bea", ((TextView) row(list, 1).findViewById(R.id.songer_name)).getText().toString());

		// Taps Beta. idle() then runs the steps posted to the main looper so that playback
		// actually starts.
		tap(list, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The now-playing list becomes the whole listed set, two songs, with the tapped one
		// current.
		assertEquals(2, mPlayer.getNowPlayingList().size());
		assertEquals(PATH_B, mPlayer.getCurrentPlayingItem().mUrl);
		assertTrue(mPlayer.isPlaying());
		// Only the playing row shows the play_state marker.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.play_state).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.play_state).getVisibility());

		// the media store's song was stored once: coming back lists it once
		controller.pause().resume();
		// After pause and resume the list is built again, yet it still shows two rows, and the
		// song table holds two local songs. Beta was stored on the first listing and is not added
		// a second time.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, mDB.getAllLocalSongs().size());
	}

	@Test
	public void checkedSongsAddedToChosenPlaylistAndUncheckedTakenOut() {
		// The playlist starts with Alpha in it, so the add screen must show Alpha as already
		// checked.
		long playlistId = mDB.createPlaylist("Mine", 0);
		mDB.addSongs2MixPlaylist(playlistId, new long[] { mAlphaId }, false);
		LocalMusicActivity activity = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
		// Beta got a song id when the screen listed it, so its id can be looked up by path.
		long betaId = mDB.getSongIdByPath(PATH_B);

		((Button) activity.findViewById(android.R.id.button1)).performClick();
		// After the first button press the same list view shows the playlists, here one called
		// "Mine".
		ListView playlists = activity.getListView();
		assertEquals(1, playlists.getAdapter().getCount());
		assertEquals("Mine", ((TextView) row(playlists, 0).findViewById(R.id.column_title)).getText().toString());
		tap(playlists, 0);

		// the songs in the playlist start checked
		LocalAddMusicListAdapter adapter = (LocalAddMusicListAdapter) activity.getListAdapter();
		// The selection starts as the songs already in the playlist, only Alpha.
		assertArrayEquals(new long[] { mAlphaId }, adapter.getSelectedMusic());
		CheckBox addAll = (CheckBox) activity.findViewById(R.id.add_all_music);
		// Unchecked because only one of the two songs is selected.
		assertFalse(addAll.isChecked());
		addAll.performClick();
		// Checking "add all" selects both songs.
		assertEquals(2, adapter.getSelectedMusic().length);
		// a tap on Alpha's row (after the head view) unchecks it
		tap(activity.getListView(), 1);
		// With Alpha deselected, "add all" turns off again and only Beta remains selected.
		assertFalse(addAll.isChecked());
		assertArrayEquals(new long[] { betaId }, adapter.getSelectedMusic());

		((Button) activity.findViewById(android.R.id.button1)).performClick();
		// Reads the playlist back. It holds only Beta: the newly checked song was added and the
		// unchecked one taken out.
		List<Long> ids = new ArrayList<Long>();
		for (Song song : mDB.getSongsFromPlaylist(playlistId, 0)) {
			ids.add(song.mId);
		}
		assertEquals(List.of(betaId), ids);
		// back at the songs
		assertEquals(activity.getString(R.string.local_music_add_common),
				((Button) activity.findViewById(android.R.id.button1)).getText().toString());
	}
}
