package com.cylevia.lib.player;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import android.os.Handler;

import com.cylevia.lib.util.MyLogger;

/**
 * Downloads an online song (a 16-bit mono PCM WAV) to a cache file while AudioTrackPlayThread plays
 * that file. The file starts with the WAV header padded to one play chunk, the chunk the thread's
 * reader never queues, so only the sound is played.
 */
public class DataSourceHandler implements Runnable {
	private static final MyLogger logger = MyLogger.getLogger("DataSourceHandler");

	// to the handler, obj this: the header is in, the play thread can start
	static final int EVENT_READY = 1;

	// to the handler, obj this: the download failed
	static final int EVENT_FAILED = 2;

	private static final int WAV_HEADER_SIZE = 44;

	// connect and read timeout, ms
	private static final int TIMEOUT = 20000;

	// from the WAV header
	int mSamplerate = 8000;

	private String mUrl;

	private File mFile;

	private Handler mHandler;

	private HttpURLConnection mConnection;

	// the file's full length and what is in it so far
	private volatile long mTotalsize = 0;

	private volatile long mBytes = 0;

	private volatile int mDuration = -1;

	private volatile boolean mEnd = false;

	private volatile boolean mStop = false;

	public DataSourceHandler(String url, File file, Handler handler) {
		mUrl = url;
		mFile = file;
		mHandler = handler;
	}

	public void run() {
		logger.v("run() ---> Enter");
		FileOutputStream out = null;
		try {
			mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
			mConnection.setConnectTimeout(TIMEOUT);
			mConnection.setReadTimeout(TIMEOUT);
			if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("status " + mConnection.getResponseCode());
			}
			long length = mConnection.getContentLengthLong();
			InputStream in = mConnection.getInputStream();
			byte[] header = new byte[WAV_HEADER_SIZE];
			new DataInputStream(in).readFully(header);
			mSamplerate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16
					| (header[27] & 0xff) << 24;
			long soundSize = length - WAV_HEADER_SIZE;
			mDuration = (int) (soundSize * 1000 / (mSamplerate * 2));
			byte[] head = Arrays.copyOf(header, PlayerAudioTrack.getPlaySize(mSamplerate));
			mTotalsize = head.length + soundSize;
			out = new FileOutputStream(mFile);
			out.write(head);
			mBytes = head.length;
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_READY, this));
			byte[] buf = new byte[4096];
			int n;
			while (!mStop && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				mBytes += n;
			}
			mEnd = !mStop;
		} catch (Exception e) {
			logger.e("run() failed: " + e);
			if (!mStop) {
				mHandler.sendMessage(mHandler.obtainMessage(EVENT_FAILED, this));
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.e("run() close: " + e);
			}
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		logger.v("run() ---> Exit " + mBytes);
	}

	// ends the download
	public void stop() {
		mStop = true;
		HttpURLConnection conn = mConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public String getAbsoluteFilePath() {
		return mFile.getAbsolutePath();
	}

	public long getTotalsize() {
		return mTotalsize;
	}

	public long getBytes() {
		return mBytes;
	}

	// ms
	public int getDuration() {
		return mDuration;
	}

	// whether the whole file is in
	public boolean isEnd() {
		return mEnd;
	}
}
