package mobi.dravavex.mobilemusic.ui.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cylevia.lib.MobileMusicApplication;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.AlarmReceiver;

/* Timed close stored as SplashActivity reads it, with its alarm; the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class TimingAndFeedBackTest {

	@Test
	public void timedCloseStoredAsSplashReadsItAndAlarmArmed() {
		MobileMusicApplication app = MobileMusicApplication.getInstance();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		TimingClosureActivity activity = Robolectric.buildActivity(TimingClosureActivity.class).setup().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.time_cancel)).isChecked());

		long before = System.currentTimeMillis();
		activity.findViewById(R.id.time_text_three_minutes).performClick();
		assertEquals(app.getString(R.string.timing_thirty_minutes_close),
				app.getSharedPreferences("closetimesharedpre", 0).getString("CLOSETIME", null));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 30 * 60 * 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30 * 60 * 1000);
		// the alarm SplashActivity sets: the same one is replaced, not added
		assertEquals(PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), 0), alarm.operation);

		// opened again, the screen shows the stored time; off takes the alarm away
		activity = Robolectric.buildActivity(TimingClosureActivity.class).setup().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.time_three_minutes)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.time_cancel)).isChecked());
		activity.findViewById(R.id.time_cancel).performClick();
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		assertEquals(app.getString(R.string.timing_wu_minutes_close),
				app.getSharedPreferences("closetimesharedpre", 0).getString("CLOSETIME", null));
	}

	@Test
	public void feedBackEmptyRefusedThenSentWithPhoneNumber() {
		MobileMusicFeedBackActivity activity = Robolectric.buildActivity(MobileMusicFeedBackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.feed_back_username_edittext)).setText("   ");
		activity.findViewById(android.R.id.button1).performClick();
		assertEquals(activity.getString(R.string.wrong_feedback_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		((EditText) activity.findViewById(R.id.feed_back_username_edittext)).setText("Great app");
		assertEquals(activity.getString(R.string.feedback_num, 9),
				((android.widget.TextView) activity.findViewById(R.id.char_num_count)).getText().toString());
		((EditText) activity.findViewById(R.id.feed_back_user_phone_num_edittext)).setText("13912345678");
		activity.findViewById(android.R.id.button1).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Great app\nPhone number: 13912345678", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(activity.isFinishing());
	}
}
