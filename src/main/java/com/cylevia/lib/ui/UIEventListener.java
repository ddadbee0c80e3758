package com.cylevia.lib.ui;

import android.os.Message;

/**
 * Receiver of UI events.
 */
public interface UIEventListener {

    /**
     * Handles a UI event.
     * 
     * @param msg the event message
     */
    public void handleUIEvent(Message msg);
}
