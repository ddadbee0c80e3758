package com.cylevia.lib.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.util.MyLogger;

/**
 * Shows an image from the server: the placeholder at once, then the image fetched on a worker and kept as a file in the cache data of its group code (which SplashActivity clears when the group changes).
 */
public class UrlImageDownloader {
	private static final MyLogger logger = MyLogger.getLogger("UrlImageDownloader");

	private static final int TIMEOUT = 20000;

	// a few fetches at a time for a whole list
	private static final ExecutorService sWorkers = Executors.newFixedThreadPool(2);

	// the URL each view waits for: a recycled row shows only its last one
	private static final WeakHashMap<ImageView, String> sWanted = new WeakHashMap<ImageView, String>();

	private Context mContext;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UrlImageDownloader(Context context) {
		mContext = context;
	}

	public void download(final String url, int placeholder, final ImageView view, final String groupcode) {
		logger.v("download() ---> Enter " + url);
		view.setImageResource(placeholder);
		sWanted.put(view, url);
		if (url == null || url.length() == 0) {
			return;
		}
		final File file = cacheFile(url);
		sWorkers.execute(new Runnable() {
			public void run() {
				if (!file.exists() && !fetch(url, file, groupcode)) {
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				mHandler.post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(sWanted.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
		logger.v("download() ---> Exit");
	}

	private File cacheFile(String url) {
		File dir = new File(mContext.getCacheDir(), "images");
		dir.mkdirs();
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	// on the worker: the file, and its record under the group code
	private boolean fetch(String url, File file, String groupcode) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.e("fetch() status " + conn.getResponseCode() + " " + url);
				return false;
			}
			File part = new File(file.getPath() + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(file)) {
				return false;
			}
			addCacheData(groupcode, file);
			return true;
		} catch (Exception e) {
			logger.e("fetch() failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void addCacheData(String groupcode, File file) {
		MobileMusicApplication.getInstance().getController().getDBController().addCacheData(groupcode, file.getPath());
	}
}
