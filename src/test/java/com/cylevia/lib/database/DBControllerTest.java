/*
 * Exercises DBController on the application's own database under Robolectric, with songs added the
 * way the player adds them. storeSong puts a song in the online music table and then in the recent
 * list, and the first two tests share it. The tests expect each run to start with no type-0
 * playlists but with the recent list already present as a type-2 playlist. The cache test writes
 * its rows with raw SQL and reads them back through the controller's queries.
 */
package com.cylevia.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.player.PlayerController;

/**
 * The database's playlist rules, the recent-play list as the player fills it, and the cache dates
 * SplashActivity reads.
 */
@RunWith(RobolectricTestRunner.class)
public class DBControllerTest {
	private static final String RECENT = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";
	private static final String FAVOURITE = "cmccwm.mobilemusic.database.default.online.playlist.favorite";

	private DBController mDB;
	private PlayerController mPlayer;

	@Before
	public void setUp() {
		mDB = MobileMusicApplication.getInstance().getController().getDBController();
		mPlayer = MobileMusicApplication.getInstance().getController().getPlayerController();
	}

	/**
	 * Uses content id "6000" + i in group G501, so song 7 has content id 60007. It returns the
	 * song id the online table gives.
	 */
	private long storeSong(int i) {
		SongListItem item = new SongListItem();
		item.contentid = "6000" + i;
		item.groupcode = "G501";
		item.title = "song " + i;
		long sid = mPlayer.addCurrentTrack2OnlineMusicTable(item);
		mPlayer.addCurrentTrack2RecentPlaylist(item, sid);
		return sid;
	}

	@Test
	public void playlistNamesAreUniqueWithinATypeAndGoWithTheirSongs() {
		assertEquals(0, mDB.getAllPlaylists(0).size());
		mDB.createPlaylist(FAVOURITE, 0);
		long road = mDB.createPlaylist("Road", 0);
		// A name is unique only within a type: the same name returns -1 in type 0 but succeeds in
		// type 2.
		assertEquals(-1, mDB.createPlaylist("Road", 0));
		assertNotEquals(-1, mDB.createPlaylist("Road", 2));
		assertNull(mDB.getPlaylistByName("Sea", 0));
		assertEquals(road, mDB.getPlaylistByName("Road", 0).mExternalId);
		List<Playlist> lists = mDB.getAllPlaylists(0);
		assertEquals(Arrays.asList(FAVOURITE, "Road"), Arrays.asList(lists.get(0).mName, lists.get(1).mName));

		long sid = storeSong(1);
		mDB.addSongs2MixPlaylist(road, new long[] { sid }, true);
		assertEquals(1, mDB.getPlaylistByName("Road", 0).mNumOfSong);
		assertEquals("song 1", mDB.getSongsFromPlaylist(road, 0).get(0).mTrack);
		mDB.deleteSongsFromPlaylist(road, new long[] { sid }, 0);
		assertEquals(0, mDB.getSongsFromPlaylist(road, 0).size());
		mDB.addSongs2MixPlaylist(road, new long[] { sid }, true);
		// Deleting with the wrong type leaves the playlist in place; only type 0 removes it, and
		// its song entries go with it.
		mDB.deletePlaylist(road, 2);
		assertEquals(2, mDB.getAllPlaylists(0).size());
		mDB.deletePlaylist(road, 0);
		assertEquals(1, mDB.getAllPlaylists(0).size());
		assertEquals(0, mDB.countSongNumInPlaylist(road, 0));
	}

	@Test
	public void recentListKeepsTheLastTwentySongsEachOnce() {
		long recent = mDB.getPlaylistByName(RECENT, 2).mExternalId;
		assertEquals(-1, mDB.getFirstSongInPlaylist(recent, 2));
		long[] sids = new long[21];
		for (int i = 0; i < 21; i++) {
			sids[i] = storeSong(i);
		}
		// 21 songs go in but the list keeps 20 and drops the oldest, so sids[1] is now first.
		assertEquals(20, mDB.countSongNumInPlaylist(recent, 2));
		assertEquals(sids[1], mDB.getFirstSongInPlaylist(recent, 2));
		// a song played again is stored once and listed once
		assertEquals(sids[5], storeSong(5));
		assertEquals(20, mDB.countSongNumInPlaylist(recent, 2));
		assertTrue(mDB.isSongInMixPlaylist(recent, sids[5], true));
		// The flag changes the answer for the same song, so both values are checked.
		assertFalse(mDB.isSongInMixPlaylist(recent, sids[5], false));
		assertFalse(mDB.isSongInMixPlaylist(recent, sids[0], true));
		mDB.deleteSongsFromMixPlaylist(recent, new long[] { sids[5] }, 2);
		List<Song> songs = mDB.getSongsFromPlaylist(recent, 2);
		assertEquals(19, songs.size());
		assertEquals("song 1", songs.get(0).mTrack);
		assertEquals("song 20", songs.get(18).mTrack);
		assertEquals(sids[7], (long) mDB.getSongIdByContentId("60007", "G501"));
		// The lookup needs the group code: the same content id with a null group gives -1.
		assertEquals(-1L, (long) mDB.getSongIdByContentId("60007", null));
	}

	@Test
	public void cachedGroupGivesItsDateInSplashFormAndItsFiles() throws Exception {
		// A group with no cache rows has no date.
		assertNull(mDB.queryDateByGroupCode("G101"));
		long date = 1336440600000L;
		for (String file : new String[] { "/cache/a.xml", "/cache/b.png" }) {
			// Inserts two files for one group, both with the same date, straight into the cache
			// table.
			mDB.getWritableDatabase().execSQL("INSERT INTO cache (group_code, date, file) VALUES (?, ?, ?)",
					new Object[] { "G101", date, file });
		}
		String text = mDB.queryDateByGroupCode("G101");
		// The returned text must parse back to the stored milliseconds, which ties the stored long
		// to the text form; the English locale fixes the day and month names.
		assertEquals(date, new SimpleDateFormat("EEE MMM dd HH:mm:ss 格林尼治标准时间+0800 yyyy", Locale.ENGLISH).parse(text).getTime());
		assertEquals(Arrays.asList("/cache/a.xml", "/cache/b.png"), mDB.getDataByGroupcode("G101"));
		// One call removes every file row of the group.
		mDB.deleteCacheDataByGroupCode("G101");
		assertEquals(0, mDB.getDataByGroupcode("G101").size());
	}
}
