package com.cylevia.lib.player;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.cylevia.lib.util.MyLogger;

/**
 * The audio track that AudioTrackPlayThread writes 16-bit mono PCM to.
 */
public class PlayerAudioTrack {
	private static final MyLogger logger = MyLogger.getLogger("PlayerAudioTrack");

	private int mSampleRate;

	private int mStreamType;

	private int mEncoding;

	private AudioTrack mAudioTrack;

	public PlayerAudioTrack(int sampleRate, int streamType, int encoding) {
		mSampleRate = sampleRate;
		mStreamType = streamType;
		mEncoding = encoding;
	}

	// the bytes of one write: the track's minimum buffer (DataSourceHandler pads the file's header to it)
	static int getPlaySize(int sampleRate) {
		return AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	}

	public void init() {
		logger.v("init() ---> Enter");
		mAudioTrack = new AudioTrack(mStreamType, mSampleRate, AudioFormat.CHANNEL_OUT_MONO, mEncoding,
				getPrimePlaySize(), AudioTrack.MODE_STREAM);
		logger.v("init() ---> Exit");
	}

	public int getPrimePlaySize() {
		return getPlaySize(mSampleRate);
	}

	public void play() {
		mAudioTrack.play();
	}

	public void pause() {
		mAudioTrack.pause();
	}

	public void release() {
		mAudioTrack.release();
	}

	// ms played
	public int getCurrentPosition() {
		return (int) (mAudioTrack.getPlaybackHeadPosition() * 1000L / mSampleRate);
	}

	// blocks until the track took the data
	public void playAudioTrack(byte[] data, int offset, int length) {
		mAudioTrack.write(data, offset, length);
	}
}
