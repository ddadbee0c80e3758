/*
 * Adapts SongListItem rows for song lists, showing the image, name and singer, an optional rating,
 * a mark when the row's song is the one playing, and an add button. The owner configures the
 * adapter through setters for the icon, the button listener, the rating visibility and image
 * loading, and these take effect on the next getView. The add button carries its row position as a
 * String tag, so one listener shared by all rows can tell which song was pressed. The playing mark
 * is read from PlayerController at draw time, so it changes only when rows are redrawn.
 */
package mobi.dravavex.mobilemusic.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.download.UrlImageDownloader;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.util.MyLogger;

import java.util.List;

import mobi.dravavex.mobilemusic.R;

/**
 * Rows of a song page (recommend tab, SongListView): image, name, singer, rating, the playing mark and the add button tagged with its position.
 */
public class MobileMusicRecommendListItemAdapter extends BaseAdapter {
	private static final MyLogger logger = MyLogger.getLogger("MobileMusicRecommendListItemAdapter");

	private LayoutInflater mInflater;

	private List<SongListItem> mList;

	private UrlImageDownloader mImageDownloader;

	private PlayerController mPlayerController;

	/**
	 * One listener for every row's add button. While it is null the buttons have no listener.
	 */
	private View.OnClickListener mBtnClicker;

	// the row image until (or instead of) the song's own; 0 the default
	private int mIconrid = 0;

	private boolean mIsRatingVisable = true;

	// true: rows fetch the songs' images (kept under their group code); false: rows show the icon
	private boolean mIsCacheImgData = false;

	public MobileMusicRecommendListItemAdapter(Context context, List<SongListItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mImageDownloader = new UrlImageDownloader(context);
		// The player controller is taken from the application once, at construction, and read on
		// every draw.
		mPlayerController = MobileMusicApplication.getInstance().getController().getPlayerController();
	}

	public void setIcon(int rid) {
		mIconrid = rid;
	}

	public void setBtnOnClickListener(View.OnClickListener clicker) {
		mBtnClicker = clicker;
	}

	public void setRatingVisaible(boolean isVisiable) {
		mIsRatingVisable = isVisiable;
	}

	public void setCacheImgData(boolean isCache) {
		mIsCacheImgData = isCache;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.v("getView() ---> Enter " + position);
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_cell_recommend_list, null);
		SongListItem item = mList.get(position);
		// For example, with no setIcon call or setIcon(0), rows use image_default_ablum_for_list.
		int icon = mIconrid != 0 ? mIconrid : R.drawable.image_default_ablum_for_list;
		ImageView image = (ImageView) view.findViewById(R.id.ablum_img);
		// Both branches pass the group code and differ only in the URL. When image loading is off
		// the URL is null, and the row shows the icon resource.
		if (mIsCacheImgData) {
			mImageDownloader.download(item.img, icon, image, item.groupcode);
		} else {
			mImageDownloader.download(null, icon, image, item.groupcode);
		}
		((TextView) view.findViewById(R.id.song_name)).setText(item.title);
		((TextView) view.findViewById(R.id.songer_name)).setText(item.singer);
		RatingBar rating = (RatingBar) view.findViewById(R.id.song_ratingbar);
		rating.setVisibility(mIsRatingVisable ? View.VISIBLE : View.GONE);
		// A null point gives 0 stars. Otherwise the text is parsed as a float, so "3.5" gives 3.5.
		rating.setRating(item.point == null ? 0 : Float.parseFloat(item.point));
		// INVISIBLE rather than GONE, so the mark keeps its space in the row whether or not it
		// shows.
		view.findViewById(R.id.play_state).setVisibility(isPlaying(item) ? View.VISIBLE : View.INVISIBLE);
		Button button = (Button) view.findViewById(R.id.btn_recommend_add);
		// The position is stored as a String, so the listener must parse it back; the fifth row
		// carries the tag "4".
		button.setTag(String.valueOf(position));
		button.setOnClickListener(mBtnClicker);
		logger.v("getView() ---> Exit");
		return view;
	}

	// the row's song is the one playing: online songs by content id, local ones by file
	private boolean isPlaying(SongListItem item) {
		Song song = mPlayerController.getCurrentPlayingItem();
		// No mark when nothing is current, when the player is not playing, or when the music type
		// differs from the row's.
		if (song == null || !mPlayerController.isPlaying() || song.mMusicType != item.mMusicType) {
			return false;
		}
		// A local song matches when the player's URL equals the row's url. TextUtils.equals also
		// treats two nulls as equal.
		if (item.mMusicType == MusicType.LOCALMUSIC.ordinal()) {
			return TextUtils.equals(song.mUrl, item.url);
		}
		// An online song needs a non-null content id that equals the playing song's.
		return item.contentid != null && item.contentid.equals(song.mContentId);
	}
}
