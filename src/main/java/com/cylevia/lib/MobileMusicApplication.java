package com.cylevia.lib;

import android.app.Application;

import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.util.MyLogger;

/**
 * The application: holds the event dispatcher and the controller of the app's parts.
 */
public class MobileMusicApplication extends Application {
	private static final MyLogger logger = MyLogger.getLogger("MobileMusicApplication");

	private static MobileMusicApplication sInstance = null;

	// whether the "music selected" toast was shown already
	private static boolean sShowMusicSelectedToast = false;

	// true while LoginActivity is on screen
	private static boolean sIsInLogin = false;

	private Dispatcher mDispatcher = null;

	private Controller mController = null;

	@Override
	public void onCreate() {
		logger.v("onCreate() ---> Enter");
		super.onCreate();
		sInstance = this;
		mDispatcher = new Dispatcher(this);
		mController = Controller.getInstance(this);
		logger.v("onCreate() ---> Exit");
	}

	public static MobileMusicApplication getInstance() {
		return sInstance;
	}

	public Controller getController() {
		return mController;
	}

	public Dispatcher getEventDispatcher() {
		return mDispatcher;
	}

	public static boolean getShowMusicSelectedToast() {
		return sShowMusicSelectedToast;
	}

	public static void setShowMusicSelectedToast(boolean show) {
		sShowMusicSelectedToast = show;
	}

	public static void setIsInLogin(boolean inLogin) {
		sIsInLogin = inLogin;
	}
}
