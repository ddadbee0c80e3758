package com.cylevia.lib.http.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylevia.lib.database.MusicType;

/**
 * A song of a song-list page (<item>); carried to the batch download screen in an Intent.
 */
public class SongListItem implements Parcelable {
	public String contentid;

	public String groupcode;

	public String url;

	public String img;

	public String title;

	public String singer;

	// rating "1" to "5"
	public String point;

	// a MusicType ordinal; items of a reply are online music
	public int mMusicType = MusicType.ONLINEMUSIC.ordinal();

	public SongListItem() {
	}

	private SongListItem(Parcel in) {
		contentid = in.readString();
		groupcode = in.readString();
		url = in.readString();
		img = in.readString();
		title = in.readString();
		singer = in.readString();
		point = in.readString();
		mMusicType = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contentid);
		dest.writeString(groupcode);
		dest.writeString(url);
		dest.writeString(img);
		dest.writeString(title);
		dest.writeString(singer);
		dest.writeString(point);
		dest.writeInt(mMusicType);
	}

	public static final Parcelable.Creator<SongListItem> CREATOR = new Parcelable.Creator<SongListItem>() {
		public SongListItem createFromParcel(Parcel in) {
			return new SongListItem(in);
		}

		public SongListItem[] newArray(int size) {
			return new SongListItem[size];
		}
	};
}
