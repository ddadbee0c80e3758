/*
 * Adapts ContentItem news entries to rows that show each entry's image, title and publish time. It
 * reuses the view it is given or inflates list_cell_information_list. Unlike the column rows, the
 * image request carries the item's group code.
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
import com.cylevia.lib.http.item.ContentItem;
import com.cylevia.lib.util.MyLogger;

import java.util.List;

import mobi.dravavex.mobilemusic.R;

/**
 * Rows of a news page: the item's image, title and publish time.
 */
public class MobileMusicContentListItemAdapter extends BaseAdapter {
	private static final MyLogger logger = MyLogger.getLogger("MobileMusicContentListItemAdapter");

	private LayoutInflater mInflater;

	/**
	 * Any List works here. It is kept, not copied, so the row count follows the owner's list.
	 */
	private List<ContentItem> mList;

	private UrlImageDownloader mImageDownloader;

	public MobileMusicContentListItemAdapter(Context context, List<ContentItem> list) {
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

	// the position: the news screens use the id as the list index
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.v("getView() ---> Enter " + position);
		// All three fields are set below on every call, so a recycled row shows only the current
		// item.
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_cell_information_list, null);
		ContentItem item = mList.get(position);
		// Passes the item's image URL together with its group code; default_info_image is the
		// resource given as the fallback.
		mImageDownloader.download(item.img, R.drawable.default_info_image,
				(ImageView) view.findViewById(R.id.content_icon), item.groupcode);
		((TextView) view.findViewById(R.id.content_title)).setText(item.title);
		((TextView) view.findViewById(R.id.content_publish_time)).setText(item.publish_time);
		logger.v("getView() ---> Exit");
		return view;
	}
}
