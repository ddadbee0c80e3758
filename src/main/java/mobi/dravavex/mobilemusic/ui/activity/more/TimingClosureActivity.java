/*
 * Lets the user pick an automatic close delay from five radio choices, stores the chosen choice's
 * text under "CLOSETIME" in the "closetimesharedpre" preferences, and sets or cancels a one-shot
 * alarm that broadcasts to AlarmReceiver. onCreate wires each choice's text and radio button to
 * one listener per index, then checks the button whose string matches the stored text. Each click
 * goes through choose(), which checks the buttons, stores the text and then updates the alarm, so
 * the stored text and the alarm change together. The four arrays are read with the same choice
 * index, so they must keep the same length and order.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.util.MyLogger;

import java.util.Calendar;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.AlarmReceiver;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * Timed close: the chosen close time, stored as SplashActivity reads it, and the close alarm.
 */
public class TimingClosureActivity extends Activity {

	private static final MyLogger logger = MyLogger.getLogger("TimingClosureActivity");

	// the choices: the text that names each (and is stored), its radio button and its seconds (0 = off)
	private static final int[] TEXT_IDS = { R.id.time_text_cancel, R.id.time_text_ten_minutes,
			R.id.time_text_three_minutes, R.id.time_text_noe_hours, R.id.time_text_two_hours };

	private static final int[] BUTTON_IDS = { R.id.time_cancel, R.id.time_ten_minutes,
			R.id.time_three_minutes, R.id.time_noe_hours, R.id.time_two_hours };

	private static final int[] STRING_IDS = { R.string.timing_wu_minutes_close, R.string.timing_ten_minutes_close,
			R.string.timing_thirty_minutes_close, R.string.timing_one_hours_close,
			R.string.timing_one_half_hours_close };

	/**
	 * Seconds per choice, in the same order as the other arrays; index 0 holds 0, which cancels
	 * the alarm instead of setting one. For example, index 2 gives 30 * 60 = 1800 seconds.
	 */
	private static final int[] SECONDS = { 0, 10 * 60, 30 * 60, 60 * 60, 90 * 60 };

	private RadioButton[] mButtons = new RadioButton[BUTTON_IDS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_timing_closure_layout);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_view_timing);
		titleBar.setCurrentActivity(this);
		titleBar.setTitle(R.string.timingclosure);
		titleBar.setButtons(1);

		String closeTime = getSharedPreferences("closetimesharedpre", 0).getString("CLOSETIME", null);
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			// A final copy of the loop index, so each anonymous listener captures its own choice
			// and not the loop variable.
			final int choice = i;
			View.OnClickListener clicker = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choose(choice);
				}
			};
			findViewById(TEXT_IDS[i]).setOnClickListener(clicker);
			mButtons[i] = (RadioButton) findViewById(BUTTON_IDS[i]);
			mButtons[i].setOnClickListener(clicker);
		}
		// the stored time is checked, off when none of the others is
		int checked = 0;
		// Starts at 1, so the off choice is only the fallback: a null or unmatched stored text
		// leaves index 0 checked. The stored text is trimmed before the comparison, and a later
		// match would replace an earlier one.
		for (int i = 1; i < STRING_IDS.length; i++) {
			if (closeTime != null && getString(STRING_IDS[i]).equals(closeTime.trim())) {
				checked = i;
			}
		}
		check(checked);
		logger.v("onCreate() ---> Exit");
	}

	/**
	 * Checks the button at choice and unchecks every other one by hand, so exactly one stays
	 * checked.
	 */
	private void check(int choice) {
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i].setChecked(i == choice);
		}
	}

	// stores the choice and arms the close alarm (or takes it away), as SplashActivity.autoCloseAPP does
	private void choose(int choice) {
		logger.v("choose() ---> Enter " + choice);
		check(choice);
		SharedPreferences preferences = getSharedPreferences("closetimesharedpre", 0);
		// commit() writes the preference before the method returns, before the alarm is touched.
		preferences.edit().putString("CLOSETIME", getString(STRING_IDS[choice])).commit();

		Intent intent = new Intent(MobileMusicApplication.getInstance(), AlarmReceiver.class);
		// The same explicit intent and request code 0 are used each time, so this PendingIntent
		// matches the earlier one. set() therefore replaces an alarm that is already armed, and
		// cancel() removes it.
		PendingIntent p_intent = PendingIntent.getBroadcast(MobileMusicApplication.getInstance(), 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (SECONDS[choice] == 0) {
			am.cancel(p_intent);
		} else {
			// The trigger is the current wall-clock time plus the choice's seconds. A choice of
			// 3600 fires one hour after the click, and RTC_WAKEUP wakes the device for it.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, SECONDS[choice]);
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), p_intent);
		}
		logger.v("choose() ---> Exit");
	}
}
