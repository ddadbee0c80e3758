package mobi.dravavex.mobilemusic.ui.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;

/**
 * Started by AlarmReceiver when the timed close is due: closes the app as Util.exitMobileMusicApp does.
 */
public class AlarmService extends Service {
	private static final MyLogger logger = MyLogger.getLogger("AlarmService");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.v("onStartCommand() ---> Enter");
		Util.exitMobileMusicApp(false);
		stopSelf();
		logger.v("onStartCommand() ---> Exit");
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
