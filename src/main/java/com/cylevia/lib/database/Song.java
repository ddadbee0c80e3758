package com.cylevia.lib.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song of the now-playing list or of the database: a local file, an online song or a radio song.
 */
public class Song implements Parcelable {
	// the row id in the songs table, -1 when not stored
	public long mId = -1;

	public String mTrack;

	public String mArtist;

	public String mAlbum;

	public long mAlbumId = -1;

	// ms, -1 when not known
	public int mDuration = -1;

	// a MusicType ordinal
	public int mMusicType = MusicType.LOCALMUSIC.ordinal();

	// the file path of a local song, the link of an online one
	public String mUrl;

	public String mUrl2;

	public String mArtUrl;

	public String mLyric;

	public String mContentId;

	public String mGroupCode;

	public int like;

	public Song() {
	}

	private Song(Parcel in) {
		mId = in.readLong();
		mTrack = in.readString();
		mArtist = in.readString();
		mAlbum = in.readString();
		mAlbumId = in.readLong();
		mDuration = in.readInt();
		mMusicType = in.readInt();
		mUrl = in.readString();
		mUrl2 = in.readString();
		mArtUrl = in.readString();
		mLyric = in.readString();
		mContentId = in.readString();
		mGroupCode = in.readString();
		like = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mTrack);
		dest.writeString(mArtist);
		dest.writeString(mAlbum);
		dest.writeLong(mAlbumId);
		dest.writeInt(mDuration);
		dest.writeInt(mMusicType);
		dest.writeString(mUrl);
		dest.writeString(mUrl2);
		dest.writeString(mArtUrl);
		dest.writeString(mLyric);
		dest.writeString(mContentId);
		dest.writeString(mGroupCode);
		dest.writeInt(like);
	}

	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel in) {
			return new Song(in);
		}

		public Song[] newArray(int size) {
			return new Song[size];
		}
	};
}
