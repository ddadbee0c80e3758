package com.cylevia.lib.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.dispatcher.Dispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays a file while it downloads: a reader thread queues playSize chunks in datalist, and run()
 * writes them to the track.
 */
public class AudioTrackPlayThread implements Runnable {
	Handler mHandler;
	PlayerAudioTrack mPlayerAudioTrack;

	final int EVENT_PLAY_OVER = 0x100;
	DataSourceHandler mDataSourceHandler;
	// shared by the reader and the player thread
	List<byte[]> datalist = Collections.synchronizedList(new ArrayList<byte[]>());
	List<byte[]> backdatalist = Collections.synchronizedList(new ArrayList<byte[]>());
	int playSize;

	boolean isLooping = false;
	volatile boolean isPlaying = false;
	volatile boolean isStop = false;
	private boolean mDownLoad = false;

	/**
	 * 缓冲线程，保证有一组缓下文件
	 */
	private Thread readFileThread = new Thread() {
		@Override
		public void run() {
			String path = mDataSourceHandler.getAbsoluteFilePath();

			if (path != null) {
				File file = new File(path);
				FileInputStream inStream = null;
				try {
					inStream = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}

				int len = 0; // 已读取的文件偏移
				int startlen = 0;
				int readcount = 0;
				long downsize = 0; // 当前已经缓下来的数据
				long totalsize = mDataSourceHandler.getTotalsize(); // 文件总长度

				startlen = playSize;
				int index = 0;
				byte[] data;
				Log.e("A", "duby size=" + playSize);
				try {
					while (true) {

						downsize = mDataSourceHandler.getBytes();
						// Reading pauses while more than 8 chunks wait, so about nine chunks are
						// held at most.
						if (datalist.size() > 8) { // buffer size
							Thread.sleep(200);
							continue;
						}
						// Read only once the download covers the end of the next chunk, or the
						// whole file is in.
						if (downsize >= startlen || downsize >= totalsize) { // 如果所需要的数据已经下到或者文件已经全下载完成
							// Reuse a buffer the player has finished with before allocating a new
							// one.
							if (backdatalist.size() > 0) {
								data = backdatalist.get(0);
								backdatalist.remove(0);
							} else {
								data = new byte[playSize];
							}

							readcount = inStream.read(data, 0, playSize);
							// a short read queues just the bytes read
							if (readcount > 0 && readcount < playSize) {
								data = Arrays.copyOf(data, readcount);
							}
							// 第一块数据不加入播放队列
							if (index != 0 && readcount != -1) {
								datalist.add(data);
							}
							index++;
							if (readcount != -1) {
								len += readcount;
								// Example: playSize 4096 after 4096 bytes read gives startlen
								// 8192, the download total needed before the next read.
								startlen = len + playSize;
							} else {
								// 文件还未下载完，重新打开并跳到已读位置
								if (len < totalsize) {
									inStream.close();
									try {
										inStream = new FileInputStream(file);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										return;
									}
									// A fresh stream starts at zero, so skip the bytes already
									// consumed.
									inStream.skip(len);
									continue;
								}
								Log.i("dolbymobile3", "Cach over=" + index);
								break;
							}
						} else {
							Thread.sleep(200);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				} finally {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.e("A", "Cach tread over =" + file.length());
			}
		}

	};

	private Dispatcher mDispatcher;

	public interface OnPreparedListener {
		public void onPrepared();
	}

	private OnPreparedListener mOnPreparedListener;

	/**
	 * Register a callback to be invoked when the media file is loaded and ready for playback.
	 * 
	 * @param l
	 *            The callback that will be run
	 */
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public interface OnCompletionListener {
		public void onCompletion();
	}

	private OnCompletionListener mOnCompletionListener;

	/**
	 * Register a callback to be invoked when the end of a media file has been reached during playback.
	 * 
	 * @param l
	 *            The callback that will be run
	 */
	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public AudioTrackPlayThread(Handler handler, DataSourceHandler dataSourceHandler) {
		mHandler = handler;
		mDataSourceHandler = dataSourceHandler;
		mDispatcher = MobileMusicApplication.getInstance().getEventDispatcher();
	}

	public boolean isLooping() {
		return isLooping;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void pause() {
		isPlaying = false;
		mPlayerAudioTrack.pause();
	}

	public void dostart() {
		isPlaying = true;
		mPlayerAudioTrack.play();
	}

	public int getCurrentPosition() {
		return mPlayerAudioTrack.getCurrentPosition();
	}

	public int getDuration() {
		return mDataSourceHandler.getDuration();
	}

	public void stop() {
		System.gc();
		isPlaying = false;
		isStop = true;
	}

	@Override
	public void run() {
		Log.i("AudioTrackPlayThread", "run..");

		mDataSourceHandler.isEnd();

		int index = 0;
		int offset = 0;
		try {
			mPlayerAudioTrack = new PlayerAudioTrack(mDataSourceHandler.mSamplerate, AudioManager.STREAM_MUSIC, AudioFormat.ENCODING_PCM_16BIT);
			mPlayerAudioTrack.init();

			mPlayerAudioTrack.play();

			// Set before the reader starts, since the reader uses it as its chunk size.
			playSize = mPlayerAudioTrack.getPrimePlaySize();
		} catch (Exception e) {
			e.printStackTrace();
			// no track to play on: the controller lets the song go, as after a failed download
			mHandler.sendMessage(mHandler.obtainMessage(DataSourceHandler.EVENT_FAILED, mDataSourceHandler));
			return;
		}

		byte []data;
		isPlaying = true;

		mDispatcher.sendMessage(mDispatcher.obtainMessage(1008));
		readFileThread.start();
		mOnPreparedListener.onPrepared();
		long totalsize = mDataSourceHandler.getTotalsize();
		while (true) {
			try {
				Thread.sleep(0);
				// Go on with queued data while playing, on stop, or at the end; otherwise poll
				// every 200 ms.
				if (datalist.size() != 0 && isPlaying || isStop || offset + playSize >= totalsize) {
				} else {
					Thread.sleep(200);
					continue;
				}
				if (isStop) {
					Log.e("A", "duby thread exit");
					break;
				}

				mPlayerAudioTrack.playAudioTrack(datalist.get(0), 0, datalist.get(0).length);
				// A played buffer of a whole chunk goes back to the reader for reuse.
				data = datalist.remove(0);
				if (data.length == playSize) {
					backdatalist.add(data);
				}
			} catch (Exception e) {
				Log.e("dolbymobile3", "ppplayer error" + index);
			}
			offset += playSize;
			index++;
			// Example: totalsize 10000 with playSize 4096 stops after three chunks, at offset
			// 12288.
			if (offset >= totalsize) {
				break;
			}
		}

		isPlaying = false;

		if (datalist.size() > 0) {
			datalist.clear();
		}

		// A stop does not count as completion.
		if (mOnCompletionListener != null && offset >= totalsize) {
			mOnCompletionListener.onCompletion();
		}

		// Wakes the reader from its sleep so it ends with playback.
		readFileThread.interrupt();

		mPlayerAudioTrack.release();
		Log.i("dolbymobile3", "dumi player thread exit");
	}
}
