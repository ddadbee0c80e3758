/*
 * Adapts a list of column items to rows that show each column's image and title. It reuses the
 * view it is given and inflates list_cell_column_list otherwise, and item ids are the positions.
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
 * Rows of a column page (columns tab, recommended columns, ColumnListView): the column's image and name.
 */
public class MobileMusicColumnListItemAdapter extends BaseAdapter {
	private static final MyLogger logger = MyLogger.getLogger("MobileMusicColumnListItemAdapter");

	private LayoutInflater mInflater;

	/**
	 * Kept, not copied, so getCount and getView follow the owner's list as it changes.
	 */
	private ArrayList<MusicListColumnItem> mList;

	private UrlImageDownloader mImageDownloader;

	public MobileMusicColumnListItemAdapter(Context context, ArrayList<MusicListColumnItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mImageDownloader = new UrlImageDownloader(context);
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
		// Both the image and the name are set below on every call, so a recycled row keeps nothing
		// from its earlier item.
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_cell_column_list, null);
		MusicListColumnItem item = mList.get(position);
		// a column carries no group code of its own
		mImageDownloader.download(item.img, R.drawable.image_default_ablum_for_list,
				(ImageView) view.findViewById(R.id.column_icon), null);
		((TextView) view.findViewById(R.id.column_name)).setText(item.title);
		logger.v("getView() ---> Exit");
		return view;
	}
}
