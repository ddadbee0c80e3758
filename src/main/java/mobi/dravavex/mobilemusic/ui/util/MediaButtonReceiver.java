/*
 * Turns headset and media key broadcasts into playback commands. Only key-up events are acted on,
 * and each one looks up the player controller through the application object. The hook key toggles
 * play and pause, while the next and previous keys skip tracks.
 */
package mobi.dravavex.mobilemusic.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.util.MyLogger;

/**
 * @description 多媒体按钮接收器;
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    // 日志
    public static final MyLogger logger = MyLogger.getLogger("MediaButtonReceiver");
	// 播放器控制器
	private PlayerController mPlayerController = null;
    // 控制器
    private Controller mController = null;

    /**
     * Only ACTION_UP is acted on, so one press triggers one command rather than one for key-down
     * and another for key-up. The application context must be a MobileMusicApplication, or the
     * cast fails.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 日志
        logger.v("onReceive() ---> Enter");
        // 动作
        String action = intent.getAction();
        // 动作判断
        boolean isActionMediaButton = Intent.ACTION_MEDIA_BUTTON.equalsIgnoreCase(action);
        // 动作判断
        if (isActionMediaButton) {
            // 获得按键对象
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // 判断
            if (keyEvent != null) {
                // 抬起事件处理
                boolean isActionUp = (keyEvent.getAction() == KeyEvent.ACTION_UP);
                // 判断
                if (isActionUp) {
                    // 控制器
                    mController = ((MobileMusicApplication)context.getApplicationContext()).getController();
                    // 播放器控制器
                    mPlayerController = mController.getPlayerController();
                    // 键值
                    int keyCode = keyEvent.getKeyCode();
                    // 判断长按
                    boolean isLongPress = (((keyEvent.getEventTime() - keyEvent.getDownTime()) > 2000L) ? true : false);
					// The press counts as long when more than 2000 ms pass between key-down and
					// this event. For example, down at 1000 and up at 3500 gives 2500, which is a
					// long press.
					switch (keyCode) {
						// 单击
						case KeyEvent.KEYCODE_HEADSETHOOK:
							Log.i("test","KEYCODE_HEADSETHOOK");
							// The paused state is checked first. When the player is neither paused
							// nor playing, the key does nothing.
							if(mPlayerController.isPause()){
								mPlayerController.start();
							}else if(mPlayerController.isPlaying()){
								mPlayerController.pause();
							}
							break;
						// 前进
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							// Long and short presses both call next().
							if (isLongPress) {
								mPlayerController.next();
							} else {
								mPlayerController.next();
							}
							break;
						// 后退
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							// Long and short presses both call prev().
							if (isLongPress) {
								mPlayerController.prev();
							} else {
								mPlayerController.prev();
							}
							break;
	                }
					// 日志
					logger.v("onReceive() ---> Exit");
				}
			}
		}
	}
}
