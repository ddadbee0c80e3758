package com.cylevia.lib.database;

/**
 * A playlist row: user playlists (type 0, the favourite one among them) and the recent-play mix playlist (type 2).
 */
public class Playlist {
	// the row id, passed back to DBController
	public long mExternalId;

	public String mName;

	public int mNumOfSong;
}
