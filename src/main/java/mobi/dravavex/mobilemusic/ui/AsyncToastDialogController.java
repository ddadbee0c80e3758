/*
 * Keeps one process-wide instance bound to the application. getInstance is synchronized so that
 * concurrent first calls build a single instance; once it exists, the app passed on later calls is
 * ignored.
 */
package mobi.dravavex.mobilemusic.ui;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.util.MyLogger;

/**
 * The one controller of the app's asynchronous toasts and dialogs, woken at start-up.
 */
public class AsyncToastDialogController {
	private static final MyLogger logger = MyLogger.getLogger("AsyncToastDialogController");

	private static AsyncToastDialogController sInstance = null;

	private MobileMusicApplication mApp;

	private AsyncToastDialogController(MobileMusicApplication app) {
		mApp = app;
	}

	public static synchronized AsyncToastDialogController getInstance(MobileMusicApplication app) {
		logger.v("getInstance() ---> Enter");
		if (sInstance == null) {
			sInstance = new AsyncToastDialogController(app);
		}
		logger.v("getInstance() ---> Exit");
		return sInstance;
	}
}
