/*
 * Walks through the More screen, which the user reaches from the online home's options menu, using
 * the same AppDriver and tab shadows as the start-up tests. more() takes the user's path to that
 * screen, and tap() presses a view in the top activity and returns the activity that press
 * started. The tests cover help loading, feedback sending, Weibo sign-in and its token, sharing,
 * logout, the update download and timed close through AlarmManager.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cylevia.lib.GlobalSettingParameter;
import com.dravavex.lib.weibo.AccessInfo;
import com.dravavex.lib.weibo.AccessInfoHelper;
import com.dravavex.lib.weibo.InfoHelper;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ShadowTabs;
import mobi.dravavex.mobilemusic.ui.activity.MobileMusicMainActivity;
import mobi.dravavex.mobilemusic.ui.activity.ShareWeiboActivity;
import mobi.dravavex.mobilemusic.ui.util.AlarmReceiver;

/**
 * The More menu, from the online home's options menu, against the stand-in: help, update, timed
 * close, feedback, Weibo, logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Tabs.class, ShadowTabs.Group.class, ShadowTabs.Local.class })
public class MoreMenuTest {
	// A new driver for each test, stopped after it.
	private AppDriver mDriver;

	@Before
	public void setUp() throws Exception {
		mDriver = new AppDriver();
	}

	@After
	public void tearDown() {
		mDriver.stop();
	}

	// More as the user opens it: from the launcher to the online home, its update prompt put off, its menu
	private Activity more() {
		// The online home inside the main tabs; its update prompt comes only after the check, so
		// the test polls for it.
		TabActivity online = AppDriver.onlineHome(mDriver.mainTabs());
		AppDriver.until(() -> AppDriver.dialog() != null);
		// button2 puts off the update so the prompt no longer covers the screen before the menu is
		// used.
		AppDriver.dialog().findViewById(R.id.button2).performClick();
		AppDriver.menu(online, R.id.menu_item_set);
		// The menu's settings item starts the More screen, which follow() returns.
		return mDriver.follow();
	}

	private Activity tap(int id) {
		// Always presses in the current top activity, so it works after back() as well.
		mDriver.top().findViewById(id).performClick();
		return mDriver.follow();
	}

	private static String text(Activity a, int id) {
		// Text of a TextView on the given screen; a missing id throws NullPointerException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void helpFeedbackWeiboAndLogoutOpen() {
		Activity more = more();
		assertTrue(more instanceof MobileMusicMoreActivity);
		// logout only for a logged-in account
		assertEquals(View.GONE, more.findViewById(R.id.more_login_music_cancellation).getVisibility());
		Activity help = tap(R.id.more_member_help);
		// The help text loads asynchronously, so the test polls until it appears.
		assertTrue(AppDriver.until(() -> text(help, R.id.mobile_text_help).startsWith("Browse the online tabs")));
		mDriver.back();

		// feedback: empty is refused; the text goes out with the phone number
		Activity feedback = tap(R.id.more_member_opinion);
		((EditText) feedback.findViewById(R.id.feed_back_username_edittext)).setText("   ");
		// Whitespace-only text is refused with a toast: nothing is sent and the feedback screen
		// stays on top.
		feedback.findViewById(android.R.id.button1).performClick();
		assertEquals(feedback.getString(R.string.wrong_feedback_msg), ShadowToast.getTextOfLatestToast());
		assertNull(mDriver.started());
		assertEquals(feedback, mDriver.top());
		((EditText) feedback.findViewById(R.id.feed_back_username_edittext)).setText("More songs, please");
		// "More songs, please" is 18 characters long, and the counter is formatted with that
		// number.
		assertEquals(feedback.getString(R.string.feedback_num, 18), text(feedback, R.id.char_num_count));
		((EditText) feedback.findViewById(R.id.feed_back_user_phone_num_edittext)).setText("13912345678");
		// The phone number is added to the text after a newline, and the message goes out as an
		// ACTION_SEND intent; the feedback screen then closes.
		feedback.findViewById(android.R.id.button1).performClick();
		Intent sent = mDriver.started();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("More songs, please\nPhone number: 13912345678", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(more, mDriver.top());

		// Weibo: the landing without a stored token, the management with one
		assertEquals(more.getString(R.string.weibo_no_auth), text(more, R.id.more_member_micro_bo));
		// With no stored token, the Weibo entry opens the landing screen.
		assertTrue(tap(R.id.more_member_micro_bo) instanceof MicrobolandingActivity);
		AccessInfo token = new AccessInfo();
		token.setAccessToken("token");
		token.setAccessSecret("secret");
		// Writes the token straight into the store that More reads, so no sign-in is needed here.
		AccessInfoHelper store = new AccessInfoHelper(more);
		store.open();
		store.create(token);
		store.close();
		mDriver.back();
		// The label is read again when More comes back, and now shows the signed-in text.
		assertEquals(more.getString(R.string.weibo_auth), text(more, R.id.more_member_micro_bo));
		assertTrue(tap(R.id.more_member_micro_bo) instanceof MobileMusicManagementActivity);

		// logged in meanwhile, on the login screen that the My MiGu tab opens: More offers the logout
		mDriver.back();
		// Two backs leave the management screen and then More, so the main tabs are on top.
		mDriver.back();
		MobileMusicMainActivity main = (MobileMusicMainActivity) mDriver.top();
		main.getTabWidget().getChildTabViewAt(2).performClick();
		// Registering on the login screen that tab 2 opened logs the account in.
		mDriver.register(mDriver.follow(), "anna", "secret1", "13912345678");
		main.getTabWidget().getChildTabViewAt(0).performClick();
		AppDriver.menu(AppDriver.onlineHome(main), R.id.menu_item_set);
		more = mDriver.follow();
		// Once an account is logged in, More shows the logout entry, and it opens the logout
		// screen.
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_login_music_cancellation).getVisibility());
		assertTrue(tap(R.id.more_login_music_cancellation) instanceof MobileMusicLoginCancellation);
	}

	@Test
	public void helpLeftWhileLoadingComesOnReturn() {
		// left (a call, say) before the help came, and back
		Activity help = Robolectric.buildActivity(MobileMusicHelpActivity.class).create().start().resume()
				.pause().stop().restart().start().resume().get();
		assertTrue(AppDriver.until(() -> text(help, R.id.mobile_text_help).startsWith("Browse the online tabs")));
	}

	// signs in on the Weibo landing that More opens; More is on top again
	private void signInToWeibo() {
		Activity landing = tap(R.id.more_member_micro_bo);
		// type() puts text into the field with that id inside the given view tree.
		AppDriver.type(landing.getWindow().getDecorView(), R.id.login_micro_username_edittext, "anna");
		AppDriver.type(landing.getWindow().getDecorView(), R.id.login_micro_password_edittext, "secret1");
		landing.findViewById(R.id.login_micro).performClick();
		// A successful sign-in closes the landing and leaves More on top.
		assertTrue(landing.isFinishing());
		assertTrue(mDriver.top() instanceof MobileMusicMoreActivity);
	}

	// the player screen, as the online home's status bar opens it
	private void player(MobileMusicMainActivity main) {
		// The status bar sits in the online home's current child screen; tapping it opens the
		// player.
		AppDriver.onlineHome(main).getCurrentActivity().findViewById(R.id.statusbar_layout).performClick();
		mDriver.follow();
	}

	@Test
	public void weiboSignInStoresTheTokenAndSharingPostsThroughIt() {
		Activity more = more();
		signInToWeibo();
		// The token is stored, so InfoHelper finds it.
		assertNotNull(InfoHelper.getAccessInfo(more));
		assertEquals(more.getString(R.string.weibo_auth), text(more, R.id.more_member_micro_bo));
		// back on the online home: its status bar opens the player, and the player the share screen
		mDriver.back();
		player((MobileMusicMainActivity) mDriver.top());
		// The player's share button goes straight to the share screen because a token exists.
		Activity share = tap(R.id.weibo_share);
		assertTrue(share instanceof ShareWeiboActivity);
		// The share screen shows a dialog while it loads; waiting until it is gone keeps the typed
		// text from landing behind it.
		AppDriver.until(() -> AppDriver.dialog() == null);
		AppDriver.type(share.getWindow().getDecorView(), R.id.share_content, "Great song");
		share.findViewById(R.id.share_btn).performClick();
		assertTrue(AppDriver.until(() -> share.isFinishing()));
		// The post reaches the server, which logs the status text to the console.
		assertTrue(mDriver.console().contains("Weibo stand-in: status updated: Great song"));
	}

	@Test
	public void weiboLogOutDeletesTheToken() {
		Activity more = more();
		signInToWeibo();
		Activity manage = tap(R.id.more_member_micro_bo);
		// The management button asks in a dialog; micro_button confirms the logout, which deletes
		// the token and closes the screen.
		manage.findViewById(R.id.management_micro).performClick();
		AppDriver.dialog().findViewById(R.id.micro_button).performClick();
		assertTrue(manage.isFinishing());
		assertNull(InfoHelper.getAccessInfo(more));
		assertEquals(more, mDriver.top());
		assertEquals(more.getString(R.string.weibo_no_auth), text(more, R.id.more_member_micro_bo));
	}

	@Test
	public void shareWithoutWeiboTokenOpensTheLanding() {
		player(mDriver.mainTabs());
		// With no stored token, sharing from the player sends the user to the landing screen.
		assertTrue(tap(R.id.weibo_share) instanceof MicrobolandingActivity);
	}

	@Test
	public void updateCheckedDownloadedAndOfferedForInstall() {
		more();
		Activity update = tap(R.id.more_member_update_version);
		// The check runs asynchronously; need_update_li becomes visible once the server reports a
		// newer version.
		assertTrue(AppDriver.until(() -> update.findViewById(R.id.need_update_li).getVisibility() == View.VISIBLE));
		assertEquals(GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO, text(update, R.id.msg));
		assertEquals("1", GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE);

		update.findViewById(R.id.do_update_apk).performClick();
		// After the download, the install question comes as a dialog, so the test polls for its
		// message.
		assertTrue(AppDriver.until(() -> AppDriver.dialog() != null && update.getString(R.string.install_client_now_update_activity)
				.equals(((TextView) AppDriver.dialog().findViewById(R.id.message)).getText().toString())));
		AppDriver.dialog().findViewById(R.id.button1).performClick();
		Intent install = mDriver.started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The intent asks to view the downloaded file as an Android package; the file must end in
		// .apk and be non-empty.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.getName().endsWith(".apk") && apk.length() > 0);
		assertTrue(update.isFinishing());
	}

	@Test
	public void timedCloseChosenClosesTheAppWhenItFires() {
		Activity more = more();
		// Mode 0 is Context.MODE_PRIVATE; CLOSETIME in this file holds the label of the chosen
		// close time.
		SharedPreferences stored = more.getSharedPreferences("closetimesharedpre", 0);
		AlarmManager am = (AlarmManager) more.getSystemService(Context.ALARM_SERVICE);
		Activity timing = tap(R.id.more_timing_member_close);
		// "Off" is checked while nothing is stored.
		assertTrue(((RadioButton) timing.findViewById(R.id.time_cancel)).isChecked());
		// Taken before the click, so the alarm's trigger time can be bounded on both sides.
		long before = System.currentTimeMillis();
		timing.findViewById(R.id.time_text_ten_minutes).performClick();
		// stored as SplashActivity reads it, and the alarm that SplashActivity sets (the same one,
		// replaced when set again)
		assertEquals(more.getString(R.string.timing_ten_minutes_close), stored.getString("CLOSETIME", null));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Ten minutes is 600000 ms, so the trigger must lie between before+600000 and now+600000.
		assertTrue(alarm.getTriggerAtMs() >= before + 10 * 60 * 1000
				&& alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10 * 60 * 1000);
		// PendingIntent equality compares the request code and the intent it wraps, so this checks
		// that the alarm uses the broadcast to AlarmReceiver with request code 0.
		assertEquals(PendingIntent.getBroadcast(more, 0, new Intent(more, AlarmReceiver.class), 0), alarm.operation);
		mDriver.back();

		// opened again, the screen shows the stored time; off takes the alarm away
		timing = tap(R.id.more_timing_member_close);
		// Reopened, the screen checks the radio button that matches the stored label.
		assertTrue(((RadioButton) timing.findViewById(R.id.time_ten_minutes)).isChecked());
		// Choosing off cancels the alarm and stores the off label.
		timing.findViewById(R.id.time_cancel).performClick();
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		assertEquals(more.getString(R.string.timing_wu_minutes_close), stored.getString("CLOSETIME", null));
		// The ten-minute close is chosen again, so an alarm is pending for the firing step below.
		timing.findViewById(R.id.time_text_ten_minutes).performClick();
		mDriver.back();

		// Firing the alarm sends the broadcast; the services() step that follows runs the service
		// the receiver starts.
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		// the receiver starts the service that closes the app
		mDriver.services();
		// every screen closes: More, and the main tabs beneath
		assertTrue(more.isFinishing());
		// No activity is left: More and the main tabs beneath it have both closed.
		assertNull(mDriver.top());
	}
}
