/*
 * Plain string fields of one reply song; the player copies them into a Song.
 */
package com.cylevia.lib.http.item;

/**
 * A radio song (<music>).
 */
public class SongItem {
	public String singer;

	public String songname;

	public String durl1;

	public String durl2;

	public String lrc;

	public String img;

	public String contentid;

	public String like;
}
