package com.cylevia.lib.player;

import android.os.Message;

/**
 * Implemented by classes that react to player events carried in a Message.
 */
public interface PlayerEventListener {
	/**
	 * Handle player event message
	 * @param msg
	 *            message
	 */
	public void handlePlayerEvent(Message msg);
}
