package com.cylevia.lib.database;

/**
 * Where a song comes from; stored as its ordinal.
 */
public enum MusicType {
	LOCALMUSIC, ONLINEMUSIC, RADIO
}
