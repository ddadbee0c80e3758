package com.cylevia.lib.http.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A news item of a news page (<item>); carried to the news detail screen.
 */
public class ContentItem implements Parcelable {
	public String groupcode;

	public String contentid;

	public String title;

	public String img;

	public String publish_time;

	// the page the item came on, set by the list screen
	public int current_page;

	public ContentItem() {
	}

	private ContentItem(Parcel in) {
		groupcode = in.readString();
		contentid = in.readString();
		title = in.readString();
		img = in.readString();
		publish_time = in.readString();
		current_page = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(groupcode);
		dest.writeString(contentid);
		dest.writeString(title);
		dest.writeString(img);
		dest.writeString(publish_time);
		dest.writeInt(current_page);
	}

	public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>() {
		public ContentItem createFromParcel(Parcel in) {
			return new ContentItem(in);
		}

		public ContentItem[] newArray(int size) {
			return new ContentItem[size];
		}
	};
}
