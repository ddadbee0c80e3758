/*
 * Wraps android.util.Log so each instance writes verbose, debug, info or error messages under the
 * one tag it was made with.
 */
package com.cylevia.lib.util;

import android.util.Log;

/**
 * The app's log, one tag a class.
 */
public class MyLogger {
	private String mTag;

	private MyLogger(String tag) {
		mTag = tag;
	}

	public static MyLogger getLogger(String tag) {
		return new MyLogger(tag);
	}

	public void v(String msg) {
		Log.v(mTag, msg);
	}

	public void d(String msg) {
		Log.d(mTag, msg);
	}

	public void i(String msg) {
		Log.i(mTag, msg);
	}

	public void e(String msg) {
		Log.e(mTag, msg);
	}
}
