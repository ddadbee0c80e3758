/*
 * Reacts to an alarm broadcast by starting AlarmService and does no other work itself.
 */
package mobi.dravavex.mobilemusic.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylevia.lib.util.MyLogger;

	/**
	 * @description AlarmManager接收器，配合闹钟定时使用;
	 */
	public class AlarmReceiver extends BroadcastReceiver {

	    // 日志
	    public static final MyLogger logger = MyLogger.getLogger("AlarmReceiver");

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // 日志
	        logger.v("onReceive() ---> Enter");
	        // The explicit intent is built from scratch, so extras carried by the broadcast intent
	        // are not passed on to AlarmService.
	        context.startService(new Intent(context,AlarmService.class));
	        // 日志
	        logger.v("onReceive() ---> Exit");
	    }

	}
