package com.cylevia.lib.download;

import android.os.Message;

/**
 * Receives download events: 2002-2007 for songs and tones, 2015-2020 for the update package.
 */
public interface DLEventListener {
	void handleDLEvent(Message msg);
}
