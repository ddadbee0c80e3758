package com.cylevia.lib.http;

import android.os.Message;

/**
 * Listener of the HTTP events (3003-3008); msg.obj is the MMHttpTask.
 */
public interface MMHttpEventListener {
	public void handleMMHttpEvent(Message msg);
}
