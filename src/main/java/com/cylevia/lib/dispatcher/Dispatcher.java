package com.cylevia.lib.dispatcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylevia.lib.MobileMusicApplication;

/**
 * The app's event bus: numbered messages, delivered on the main thread through the Controller.
 */
public class Dispatcher extends Handler {
	private MobileMusicApplication mApp;

	public Dispatcher(MobileMusicApplication app) {
		super(Looper.getMainLooper());
		mApp = app;
	}

	@Override
	public void handleMessage(Message msg) {
		mApp.getController().handleEvent(msg);
	}
}
