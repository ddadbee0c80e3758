package mobi.dravavex.mobilemusic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cylevia.lib.download.UrlImageDownloader;
import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;

/**
 * An image view that shows an image from the server (the HD album image), the default album art until it is in.
 */
public class RemoteImageView extends ImageView {
	private static final MyLogger logger = MyLogger.getLogger("RemoteImageView");

	private UrlImageDownloader mImageDownloader;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageDownloader = new UrlImageDownloader(context);
	}

	public void setImageUrl(String url) {
		logger.v("setImageUrl() ---> Enter " + url);
		// a song's image belongs to no cached group
		mImageDownloader.download(url, R.drawable.image_default_ablum_for_play_view, this, null);
		logger.v("setImageUrl() ---> Exit");
	}
}
