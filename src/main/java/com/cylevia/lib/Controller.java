/*
 * Builds one set of HTTP, database and player controllers per application object and routes each
 * incoming Message to the listeners registered under its what number. Listeners sit in four
 * SparseArrays, one per listener kind, each mapping an event number to a list. add and remove edit
 * these under one class-wide lock. handleEvent walks a snapshot of each list in a fixed order:
 * HTTP, system, player, then download listeners. The player controller needs the database
 * controller, so the constructor builds them in that order, while the download controller comes
 * from its own singleton on each request.
 */
package com.cylevia.lib;

import java.util.ArrayList;
import java.util.List;

import android.os.Message;
import android.util.SparseArray;

import com.cylevia.lib.database.DBController;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.download.DLControllerImpl;
import com.cylevia.lib.download.DLEventListener;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;

/**
 * Hands out the app's controllers and hands each event to the listeners of its number.
 */
public class Controller {
	private static final MyLogger logger = MyLogger.getLogger("Controller");

	private static Controller sInstance = null;

	/**
	 * getInstance compares this reference to decide whether the shared instance still belongs to
	 * the running application.
	 */
	private MobileMusicApplication mApp;

	private HttpController mHttpController;

	private DBController mDBController;

	private PlayerController mPlayerController;

	/**
	 * Keyed by Message.what; a key appears only after the first add for that number, and a list
	 * emptied by remove stays in place.
	 */
	private SparseArray<List<MMHttpEventListener>> mHttpListeners = new SparseArray<List<MMHttpEventListener>>();

	private SparseArray<List<SystemEventListener>> mSystemListeners = new SparseArray<List<SystemEventListener>>();

	private SparseArray<List<PlayerEventListener>> mPlayerListeners = new SparseArray<List<PlayerEventListener>>();

	private SparseArray<List<DLEventListener>> mDLListeners = new SparseArray<List<DLEventListener>>();

	/**
	 * Only getInstance calls this; the player controller gets the same DBController that
	 * getDBController hands out, so both work through one database helper.
	 */
	private Controller(MobileMusicApplication app) {
		mApp = app;
		mHttpController = new HttpController(app);
		mDBController = new DBController(app);
		mPlayerController = new PlayerController(app, mDBController);
		// a song paused for login goes on after it
		addPlayerEventListener(1012, mPlayerController);
	}

	/**
	 * Synchronized so two threads asking at once get one controller; on a different application
	 * the old controller and all its listener maps are dropped rather than carried over.
	 */
	public static synchronized Controller getInstance(MobileMusicApplication app) {
		// a new application (each test's) gets its own controller
		if (sInstance == null || sInstance.mApp != app) {
			sInstance = new Controller(app);
		}
		return sInstance;
	}

	public HttpController getHttpController() {
		return mHttpController;
	}

	public DBController getDBController() {
		return mDBController;
	}

	public PlayerController getPlayerController() {
		return mPlayerController;
	}

	// made at the first call, after SplashActivity has read the auto-recover setting
	public DLController getDLController() {
		// Not kept in a field, so every call goes back to DLControllerImpl.getInstance.
		return DLControllerImpl.getInstance(mApp);
	}

	/**
	 * The same listener may be registered under many event numbers, and a second add for the same
	 * number is ignored.
	 */
	public void addHttpEventListener(int event, MMHttpEventListener listener) {
		add(mHttpListeners, event, listener);
	}

	public void removeHttpEventListener(int event, MMHttpEventListener listener) {
		remove(mHttpListeners, event, listener);
	}

	public void addSystemEventListener(int event, SystemEventListener listener) {
		add(mSystemListeners, event, listener);
	}

	public void removeSystemEventListener(int event, SystemEventListener listener) {
		remove(mSystemListeners, event, listener);
	}

	public void addPlayerEventListener(int event, PlayerEventListener listener) {
		add(mPlayerListeners, event, listener);
	}

	public void removePlayerEventListener(int event, PlayerEventListener listener) {
		remove(mPlayerListeners, event, listener);
	}

	public void addDLEventListener(int event, DLEventListener listener) {
		add(mDLListeners, event, listener);
	}

	public void removeDLEventListener(int event, DLEventListener listener) {
		remove(mDLListeners, event, listener);
	}

	/* Called on the main thread by the Dispatcher. */
	public void handleEvent(Message msg) {
		// A listener registered under this number in more than one map gets the event once per
		// map. Nothing here catches exceptions, so one thrown by a listener stops dispatch to the
		// listeners after it.
		logger.v("handleEvent() ---> Enter " + msg.what);
		for (MMHttpEventListener l : copy(mHttpListeners, msg.what)) {
			l.handleMMHttpEvent(msg);
		}
		for (SystemEventListener l : copy(mSystemListeners, msg.what)) {
			l.handleSystemEvent(msg);
		}
		for (PlayerEventListener l : copy(mPlayerListeners, msg.what)) {
			l.handlePlayerEvent(msg);
		}
		for (DLEventListener l : copy(mDLListeners, msg.what)) {
			l.handleDLEvent(msg);
		}
		logger.v("handleEvent() ---> Exit");
	}

	/**
	 * Static synchronized methods lock on the Controller class, so add, remove and copy share one
	 * lock across all four maps and every instance.
	 */
	private static synchronized <T> void add(SparseArray<List<T>> map, int event, T listener) {
		List<T> list = map.get(event);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(event, list);
		}
		// contains compares with equals, so each list holds a given listener at most once.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	/**
	 * Removing a listener that is absent, or from a number never added, does nothing.
	 */
	private static synchronized <T> void remove(SparseArray<List<T>> map, int event, T listener) {
		List<T> list = map.get(event);
		if (list != null) {
			list.remove(listener);
		}
	}

	// a listener may remove itself while it handles the event
	private static synchronized <T> List<T> copy(SparseArray<List<T>> map, int event) {
		// The snapshot is taken under the lock and listeners run after it is released, so a
		// listener added during an event first hears the next one; an empty list instead of null
		// lets handleEvent loop without checks.
		List<T> list = map.get(event);
		return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
	}
}
