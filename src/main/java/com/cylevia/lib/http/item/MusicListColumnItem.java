/*
 * Carries one column's URL, title, type and image between screens as a Parcelable: writeToParcel
 * flattens the four strings, and CREATOR rebuilds the item from them.
 */
package com.cylevia.lib.http.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A column or album of a column page (<item>); carried to the column detail screen.
 */
public class MusicListColumnItem implements Parcelable {
	public String url;

	public String title;

	// "0"/"1" music, "2" radio
	public String category_type;

	public String img;

	public MusicListColumnItem() {
	}

	/**
	 * Reads the strings in writeToParcel's order, so a field added to only one side shifts every
	 * later field.
	 */
	private MusicListColumnItem(Parcel in) {
		url = in.readString();
		title = in.readString();
		category_type = in.readString();
		img = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(category_type);
		dest.writeString(img);
	}

	public static final Parcelable.Creator<MusicListColumnItem> CREATOR = new Parcelable.Creator<MusicListColumnItem>() {
		public MusicListColumnItem createFromParcel(Parcel in) {
			return new MusicListColumnItem(in);
		}

		public MusicListColumnItem[] newArray(int size) {
			return new MusicListColumnItem[size];
		}
	};
}
