/*
 * Shows the current song and a play or pause button tied to the shared PlayerController, and a tap
 * on the bar opens MusicPlayerActivity. inital wires the buttons and draws the state once.
 * registEventListener subscribes the view to each code in EVENTS and unRegistEventListener removes
 * the same codes, so the two calls belong in pairs. Each event redraws through refresh, which
 * reads all its state from the controller again.
 */
package mobi.dravavex.mobilemusic.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.MusicPlayerActivity;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;

/**
 * The mini player bar at the foot of a screen: the playing song, play or pause and next; a tap opens the player screen.
 */
public class PlayerStatusBar extends LinearLayout implements PlayerEventListener {
	private static final MyLogger logger = MyLogger.getLogger("PlayerStatusBar");

	// the player events that change what the bar shows, and 1016 (a guest's 30 s are over)
	private static final int[] EVENTS = { 1002, 1009, 1010, 1011, 1016 };

	private Context mContext;

	private TextView mTitle;

	private Button mPlayPauseButton;

	private PlayerController mPlayerController;

	public PlayerStatusBar(Context context) {
		super(context);
		inital(context);
	}

	public PlayerStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inital(context);
	}

	private void inital(Context context) {
		mContext = context;
		// Taken once; the buttons and refresh all use this same controller.
		mPlayerController = MobileMusicApplication.getInstance().getController().getPlayerController();
		LayoutInflater.from(context).inflate(R.layout.music_player_status_bar_layout, this, true);
		mTitle = (TextView) findViewById(R.id.statusbar_title);
		mPlayPauseButton = (Button) findViewById(R.id.statusbar_play_and_pause_button);
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There are three cases: a playing player pauses; a loaded but stopped player
				// resumes; otherwise nothing is loaded, so the song at the now-playing position is
				// opened.
				if (mPlayerController.isPlaying()) {
					mPlayerController.pause();
				} else if (mPlayerController.isInitialized()) {
					mPlayerController.start();
				} else {
					mPlayerController.open(mPlayerController.getNowPlayingItemPosition());
				}
			}
		});
		findViewById(R.id.statusbar_next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayerController.next();
			}
		});
		findViewById(R.id.statusbar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, MusicPlayerActivity.class));
			}
		});
		refresh();
	}

	public void registEventListener() {
		logger.v("registEventListener() ---> Enter");
		for (int event : EVENTS) {
			MobileMusicApplication.getInstance().getController().addPlayerEventListener(event, this);
		}
		// Redraws at once, since events sent while unregistered never reached the bar.
		refresh();
		logger.v("registEventListener() ---> Exit");
	}

	public void unRegistEventListener() {
		logger.v("unRegistEventListener() ---> Enter");
		for (int event : EVENTS) {
			MobileMusicApplication.getInstance().getController().removePlayerEventListener(event, this);
		}
		logger.v("unRegistEventListener() ---> Exit");
	}

	@Override
	public void handlePlayerEvent(Message msg) {
		// Every registered event redraws first, and only 1016 also leads on to the login screen.
		refresh();
		if (msg.what == 1016) {
			// the login screen, after which the song goes on
			Uiutil.login(mContext, 1);
		}
	}

	// the song at the list's position (or the default title) and the button for what a tap does
	private void refresh() {
		Song song = mPlayerController.getCurrentPlayingItem();
		if (song == null) {
			mTitle.setText(R.string.player_status_default_tile);
		} else {
			// A song shows as "track - artist", and no current song falls back to the default
			// string.
			mTitle.setText(song.mTrack + " - " + song.mArtist);
		}
		// The label and the background both follow isPlaying, so the button names what a tap will
		// do: Pause while playing.
		boolean playing = mPlayerController.isPlaying();
		mPlayPauseButton.setText(playing ? "Pause" : "Play");
		mPlayPauseButton.setBackgroundResource(playing ? R.drawable.musicplayer_statusbar_button_pause_slt
				: R.drawable.musicplayer_statusbar_button_play_slt);
	}
}
