/*
 * Adapts the album list to grid cells, inflating list_cell_album_list_item only when no view is
 * given to reuse. Each cell shows the album's image and title. The exception is the load-more
 * placeholder, which shows a fixed image and label, and also a progress bar while
 * setProgressVisiable(true) holds. The list passed in is kept, not copied, so changes the owner
 * makes to it appear on the next getView.
 */
package mobi.dravavex.mobilemusic.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevia.lib.download.UrlImageDownloader;
import com.cylevia.lib.http.item.MusicListColumnItem;
import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;

import mobi.dravavex.mobilemusic.R;

/**
 * Cells of the album grid: the album's image and name; the all-empty last item is the load-more cell, with a spinner while the next page loads.
 */
public class MobileMusicAlbumListItemAdapter extends BaseAdapter {
	private static final MyLogger logger = MyLogger.getLogger("MobileMusicAlbumListItemAdapter");

	private LayoutInflater mInflater;

	private ArrayList<MusicListColumnItem> mList;

	private UrlImageDownloader mImageDownloader;

	private boolean mIsProgressVisiable = false;

	public MobileMusicAlbumListItemAdapter(Context context, ArrayList<MusicListColumnItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mImageDownloader = new UrlImageDownloader(context);
	}

	// the load-more cell's spinner
	public void setProgressVisiable(boolean isVisiable) {
		// Only stores the flag. The spinner changes when the grid next draws the cell.
		mIsProgressVisiable = isVisiable;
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
		// A reused view keeps its earlier content, so the image, name and progress bar are all set
		// again on every call.
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_cell_album_list_item, null);
		MusicListColumnItem item = mList.get(position);
		ImageView image = (ImageView) view.findViewById(R.id.album);
		TextView name = (TextView) view.findViewById(R.id.album_name);
		// the album screen's placeholder: every field empty
		boolean isLoadMore = "".equals(item.url) && "".equals(item.title);
		if (isLoadMore) {
			// Passes no URL and no group code, only the placeholder image resource.
			mImageDownloader.download(null, R.drawable.bg_album_list_add_data, image, null);
			name.setText(R.string.foot_view_load_more_information_activity);
		} else {
			mImageDownloader.download(item.img, R.drawable.image_default_ablum_for_list, image, null);
			name.setText(item.title);
		}
		// The spinner shows only on the placeholder and only while the flag is set. Every other
		// cell hides it, which clears a spinner left on a recycled view.
		view.findViewById(R.id.album_progressbar).setVisibility(
				isLoadMore && mIsProgressVisiable ? View.VISIBLE : View.GONE);
		logger.v("getView() ---> Exit");
		return view;
	}
}
