package com.cylevia.lib.http;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One sending of a request: its transaction id, the request and, once in, the reply body.
 */
public class MMHttpTask {
	private static final AtomicInteger sNextTransId = new AtomicInteger(1);

	private final int mTransId = sNextTransId.getAndIncrement();

	private MMHttpRequest mRequest;

	private volatile byte[] mResponseBody = null;

	// set once the task's last event is decided (reply, failure, timeout, cancel)
	private final AtomicBoolean mDone = new AtomicBoolean(false);

	// the open connection, so that a cancel can close it
	private volatile HttpURLConnection mConnection = null;

	MMHttpTask(MMHttpRequest request) {
		mRequest = request;
	}

	public int getTransId() {
		return mTransId;
	}

	public MMHttpRequest getRequest() {
		return mRequest;
	}

	public byte[] getResponseBody() {
		return mResponseBody;
	}

	void setResponseBody(byte[] body) {
		mResponseBody = body;
	}

	// true only for the first caller: that one posts the task's event
	boolean finish() {
		return mDone.compareAndSet(false, true);
	}

	boolean isDone() {
		return mDone.get();
	}

	void setConnection(HttpURLConnection conn) {
		mConnection = conn;
	}

	HttpURLConnection getConnection() {
		return mConnection;
	}
}
