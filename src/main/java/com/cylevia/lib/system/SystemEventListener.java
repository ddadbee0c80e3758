package com.cylevia.lib.system;

import android.os.Message;

/**
 * Receives system events, such as 22: the app exits.
 */
public interface SystemEventListener {
	void handleSystemEvent(Message msg);
}
