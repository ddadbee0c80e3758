/*
 * An Android service that, once started, registers itself as the player listener for four event
 * numbers and as the media button receiver. On each of those events it rebuilds one ongoing
 * notification from the player controller's current song, or clears it. onDestroy undoes the same
 * registrations and removes the notification. START_STICKY asks the system to recreate the service
 * after it is killed, which runs onCreate and its registrations again.
 */
package com.cylevia.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.cylevia.lib.database.Song;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.MediaButtonReceiver;

/**
 * Keeps the player while the app runs: takes the headset keys and shows the playing song in the notification area.
 */
public class MobileMusicService extends Service implements PlayerEventListener {
	private static final MyLogger logger = MyLogger.getLogger("MobileMusicService");

	/**
	 * One fixed id, so each notify replaces the earlier notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	// the player's play-state events
	private static final int[] EVENTS = { 1002, 1009, 1010, 1011 };

	private Controller mController;

	private ComponentName mMediaButtonReceiver;

	/**
	 * Starting a service that already runs makes no second instance; only onStartCommand runs
	 * again.
	 */
	public static void startService(Context context) {
		context.startService(new Intent(context, MobileMusicService.class));
	}

	@Override
	public void onCreate() {
		logger.v("onCreate() ---> Enter");
		super.onCreate();
		// The Application object is created before any service, so its onCreate has already made
		// the controller used here.
		mController = ((MobileMusicApplication) getApplication()).getController();
		for (int event : EVENTS) {
			// These registrations hold a reference to this service in the controller until
			// onDestroy removes them.
			mController.addPlayerEventListener(event, this);
		}
		mMediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);
		((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(mMediaButtonReceiver);
		logger.v("onCreate() ---> Exit");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// the notification shows the open song, playing or paused
	public void handlePlayerEvent(Message msg) {
		logger.v("handlePlayerEvent() ---> Enter " + msg.what);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Song song = mController.getPlayerController().getCurrentPlayingItem();
		// Both checks are needed: a song can be known while the player is not ready, and then the
		// notification is cancelled instead of showing it.
		if (mController.getPlayerController().isInitialized() && song != null) {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.play_music_notification);
			views.setTextViewText(R.id.play_music_songname, song.mTrack);
			views.setTextViewText(R.id.play_music_singer, song.mArtist);
			// setOngoing keeps the user from swiping the notification away; only cancel here or in
			// onDestroy removes it.
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.image_notification_playback_status)
					.setTicker(getText(R.string.player_notification_title)).setContent(views).setOngoing(true)
					.build();
			nm.notify(NOTIFICATION_ID, notification);
		} else {
			nm.cancel(NOTIFICATION_ID);
		}
		logger.v("handlePlayerEvent() ---> Exit");
	}

	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		for (int event : EVENTS) {
			mController.removePlayerEventListener(event, this);
		}
		((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
		logger.v("onDestroy() ---> Exit");
	}
}
