/*
 * Drives the whole app under Robolectric through AppDriver, from the launcher through the splash,
 * the first-run guide and the main tabs to the online home. AppDriver starts screens, follows the
 * intents they fire, lets scheduled time pass and finds the shown dialog. ShadowTabs replaces the
 * tab host classes so that activities nested in tabs are created and switched. The tests check
 * both the screens that open and the static fields that the start-up fills from the server's
 * reply: GlobalSettingParameter's update fields and account, and NetUtil.netState. Each test
 * builds its own driver and stops it afterwards.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.net.NetUtil;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ShadowTabs;
import mobi.dravavex.mobilemusic.ui.activity.local.LocalMusicActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicFeedBackActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicLoginCancellation;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicMoreActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicUpdateActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.TimingClosureActivity;
import mobi.dravavex.mobilemusic.ui.activity.mymigu.MyMiGuActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineMusicActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineMusicSearchActivity;

/**
 * The app from its launcher against the stand-in: start-up, guide, main tabs, online home, and the
 * rules under them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Tabs.class, ShadowTabs.Group.class, ShadowTabs.Local.class })
public class StartUpTest {
	// Created anew for each test in setUp and stopped in tearDown; mApp gives the tests the
	// application and its controllers.
	private AppDriver mDriver;

	@Before
	public void setUp() throws Exception {
		mDriver = new AppDriver();
	}

	@After
	public void tearDown() {
		mDriver.stop();
		// The forced-update test sets this property to "2"; clearing it keeps that mode out of
		// every test that runs after it in the same JVM.
		System.clearProperty("musicserver.update.flag");
	}

	// Text of the dialog's R.id.message view. A dialog built without that view makes findViewById
	// return null, and getText then throws NullPointerException.
	private static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void startUpFetchesSongsAndUpdateThenGuideOnFirstRun() {
		// start() runs the launch path and returns the guide screen shown on a first run. By then
		// the now-playing list and the update fields checked below are filled.
		Activity guide = mDriver.start();
		List<String> ids = new ArrayList<String>();
		for (Song song : mDriver.mApp.getController().getPlayerController().getNowPlayingList()) {
			// Content id and group code are joined as "id/group", so the first entry can be
			// compared as one string, "600001/G100".
			ids.add(song.mContentId + "/" + song.mGroupCode);
		}
		assertEquals("600001/G100", ids.get(0));
		assertEquals(7, ids.size());
		// All three update fields come from the start-up's server reply, not from anything this
		// test sets.
		assertEquals("2.0", GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_VERSION);
		assertEquals("1", GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE);
		assertTrue(GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL.endsWith("MobileMusic_2.0.apk"));
		assertTrue(guide instanceof UserLeadActivity);

		// three pages, a swipe past the last opens the main tabs on the online home
		View pager = guide.findViewById(R.id.gallery_lead);
		// Nothing is started before any of the three swipes, so the first two only turn pages.
		// Only the third, past the last page, starts the main tabs that follow() picks up.
		for (int i = 0; i < 3; i++) {
			assertNull(mDriver.started());
			AppDriver.swipe(pager, -pager.getWidth() / 2);
		}
		// follow() returns the activity created from the intent the guide started.
		Activity main = mDriver.follow();
		assertTrue(main instanceof MobileMusicMainActivity);
		// TABINDEX 0 is the online home tab; -1 is only the default for a missing extra, so it can
		// never pass by accident.
		assertEquals(0, main.getIntent().getIntExtra("TABINDEX", -1));
		// The guide finishes itself, so back from the main tabs does not land on it again.
		assertTrue(guide.isFinishing());
	}

	@Test
	public void startUpWithoutNetworkOrAfterLeavingWlan() {
		// no network: no request, and the splash still moves on
		mDriver.network(-1);
		Activity next = mDriver.launch(SplashActivity.class);
		// Lets 3000 ms of scheduled time pass. That is enough for the splash to move on, as the
		// follow() below shows.
		AppDriver.pass(3000);
		assertEquals(NetUtil.NET_STATE_NONE, NetUtil.netState);
		assertTrue(mDriver.follow() instanceof UserLeadActivity);
		// Still null because without a network no start-up request was made, so nothing filled the
		// update fields.
		assertNull(GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE);

		// WLAN before, a mobile network now: asks first; no means the app closes
		NetUtil.netState = NetUtil.NET_STATE_WLAN;
		mDriver.network(ConnectivityManager.TYPE_MOBILE);
		Activity splash = mDriver.launch(SplashActivity.class);
		assertEquals(splash.getString(R.string.networker_change_is_other_net), message(AppDriver.dialog()));
		AppDriver.pass(3000);
		// Even after 3000 ms nothing has started, because the splash waits for an answer in the
		// dialog.
		assertNull(mDriver.started());
		// button2 is the dialog's "no" button; it closes the splash, so the app does not go on.
		AppDriver.dialog().findViewById(R.id.button2).performClick();
		AppDriver.idle();
		assertTrue(splash.isFinishing());

		// yes means the start-up goes on over that network
		NetUtil.netState = NetUtil.NET_STATE_WLAN;
		mDriver.launch(SplashActivity.class);
		AppDriver.dialog().findViewById(R.id.button1).performClick();
		// Polls until the start-up request over the mobile network has filled the update flag.
		assertTrue(AppDriver.until(() -> GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE != null));
		AppDriver.pass(3000);
		// The main tabs open this time, not the guide that the first launch in this test showed.
		assertTrue(mDriver.follow() instanceof MobileMusicMainActivity);
	}

	@Test
	public void mainTabsAskLoginForMyMiGuAndBackQuits() {
		// mainTabs() gets past the splash and the guide straight to the main activity, which opens
		// on the online home.
		MobileMusicMainActivity main = mDriver.mainTabs();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MusicOnlineMusicActivity);
		TabWidget tabs = main.getTabWidget();
		// Tab 1 holds the local music screen.
		tabs.getChildTabViewAt(1).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LocalMusicActivity);

		// My MiGu: the login screen first, the local tab stays; after registering and logging in My MiGu opens
		tabs.getChildTabViewAt(2).performClick();
		Activity login = mDriver.follow();
		assertTrue(login instanceof LoginActivity);
		// While the login screen is shown, the host stays on tab 1 and does not switch to tab 2
		// yet.
		assertEquals(1, main.getTabHost().getCurrentTab());
		// register() fills in the registration form on the login screen, which also logs the
		// account in.
		mDriver.register(login, "anna", "secret1", "13912345678");
		assertEquals("anna", GlobalSettingParameter.useraccount.mName);
		// The login screen has closed, the main tabs are on top again, and tab 2's content is now
		// shown.
		assertEquals(main, mDriver.top());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyMiGuActivity);

		// back asks; yes quits
		mDriver.back();
		assertEquals(main.getString(R.string.quit_app_dialog_message), message(AppDriver.dialog()));
		// button1 is "yes" in the quit dialog; idle() runs the work it posts before the finishing
		// check.
		AppDriver.dialog().findViewById(R.id.button1).performClick();
		AppDriver.idle();
		assertTrue(main.isFinishing());
		// No activity is left on the stack once the app has quit.
		assertNull(mDriver.top());
	}

	@Test
	public void registeringStoresTheMembershipAndColourRingTextsOfItsLogin() {
		MobileMusicMainActivity main = mDriver.mainTabs();
		main.getTabWidget().getChildTabViewAt(2).performClick();
		mDriver.register(mDriver.follow(), "anna", "secret1", "13912345678");
		mDriver.back();
		// Tab 2's content is itself a TabActivity, and its own current child holds the order
		// buttons.
		TabActivity migu = (TabActivity) main.getCurrentActivity();
		// Orders, normal membership: the stand-in's membership text
		migu.getCurrentActivity().findViewById(R.id.normal_member_order).performClick();
		// The membership screen shows the server's membership text in this field.
		TextView member = (TextView) mDriver.follow().findViewById(R.id.return_member_application_info);
		assertEquals("Common membership: 3 yuan a month, every song online.", member.getText().toString());
		mDriver.back();
		// Music management, colour ring tones: the stand-in's order question
		((ViewGroup) migu.findViewById(R.id.widget30)).findViewWithTag(1).performClick();
		((ListActivity) migu.getCurrentActivity()).getListView().performItemClick(null, 0, 0);
		// The first list item opens a screen that at once shows the order question as a dialog.
		mDriver.follow();
		assertTrue(message(AppDriver.dialog()).startsWith("The colour-ring service plays a song"));
	}

	@Test
	public void onlineHomeTabsUpdatePromptSearchAndMenu() {
		MobileMusicMainActivity main = mDriver.mainTabs();
		TabActivity online = AppDriver.onlineHome(main);
		TabWidget tabs = online.getTabWidget();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// texts() collects the strings of the tab view's text views; joining them with ""
			// gives one title per tab.
			titles.add(String.join("", AppDriver.texts(tabs.getChildTabViewAt(i))));
		}
		assertEquals("[Recommend, Columns, News, Albums]", titles.toString());

		// the server's newer version offered; yes opens the update, downloading
		assertEquals(GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO, message(AppDriver.dialog()));
		// Accepting the update prompt starts the update screen. come_form set to true marks that
		// it came from this prompt, which makes it start downloading.
		AppDriver.dialog().findViewById(R.id.button1).performClick();
		Intent update = mDriver.started();
		assertEquals(MobileMusicUpdateActivity.class.getName(), update.getComponent().getClassName());
		assertTrue(update.getBooleanExtra("come_form", false));

		online.findViewById(R.id.search_button).performClick();
		assertEquals(MusicOnlineMusicSearchActivity.class.getName(), mDriver.started().getComponent().getClassName());

		// items[i] and screens[i] go together by index: each menu item must start exactly the
		// screen at the same position.
		int[] items = { R.id.menu_item_set, R.id.menu_item_time_close, R.id.menu_item_update, R.id.menu_item_feed_back };
		Class<?>[] screens = { MobileMusicMoreActivity.class, TimingClosureActivity.class, MobileMusicUpdateActivity.class,
				MobileMusicFeedBackActivity.class };
		for (int i = 0; i < items.length; i++) {
			AppDriver.menu(online, items[i]);
			assertEquals(screens[i].getName(), mDriver.started().getComponent().getClassName());
		}
		// The exit item asks the same quit question as pressing back on the main tabs.
		AppDriver.menu(online, R.id.menu_item_exit);
		assertEquals(online.getString(R.string.quit_app_dialog_message), message(AppDriver.dialog()));
		AppDriver.dialog().findViewById(R.id.button1).performClick();
		AppDriver.idle();
		// The online home lives inside the main tabs, so quitting finishes the main activity
		// itself.
		assertTrue(main.isFinishing());
	}

	@Test
	public void splashClearsTheCacheOfAGroupPublishedSinceItWasCached() throws Exception {
		// The cache table links a group code to the time a file was cached and to the file's path.
		DBController db = mDriver.mApp.getController().getDBController();
		File stale = File.createTempFile("hot", ".png");
		File fresh = File.createTempFile("new", ".png");
		// "Hot songs" (G101) cached in 2011, before its 2012 publish time; "New songs" (G102) cached now
		db.getWritableDatabase().execSQL("INSERT INTO cache (group_code, date, file) VALUES (?, ?, ?)",
				new Object[] { "G101", new java.util.GregorianCalendar(2011, 0, 1).getTimeInMillis(), stale.getPath() });
		// addCacheData stores the current time, which is after the group's publish time, so this
		// row must survive.
		db.addCacheData("G102", fresh.getPath());
		// The splash compares each cached group's date with the publish time from the server reply
		// and clears the ones that are older.
		mDriver.start();
		// G101's row is gone and its file deleted: it was cached in 2011, before its 2012 publish
		// time. G102's row and file stay.
		assertNull(db.queryDateByGroupCode("G101"));
		assertFalse(stale.exists());
		assertTrue(db.queryDateByGroupCode("G102") != null && fresh.exists());
	}

	@Test
	public void mainKeepsItsTabAcrossResumeButNotMyMiGuWithoutAccount() {
		MobileMusicMainActivity main = mDriver.mainTabs();
		// Tab 1, local music, must still be selected after the main activity pauses and resumes.
		main.getTabWidget().getChildTabViewAt(1).performClick();
		// another screen over the tabs, and back
		mDriver.open(new Intent(main, TimingClosureActivity.class));
		mDriver.back();
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LocalMusicActivity);

		// My MiGu once logged in (registering logs in); logged out on the logout screen, back on the online home
		main.getTabWidget().getChildTabViewAt(2).performClick();
		mDriver.register(mDriver.follow(), "anna", "secret1", "13912345678");
		mDriver.top();
		// Registering logged the account in, so tab 2 opens and stays selected.
		assertEquals(2, main.getTabHost().getCurrentTab());
		// Opens the logout screen directly and presses its logout button; button1 then confirms in
		// the dialog that follows.
		mDriver.open(new Intent(main, MobileMusicLoginCancellation.class)).findViewById(R.id.login_cancellantion).performClick();
		AppDriver.dialog().findViewById(R.id.button1).performClick();
		mDriver.top();
		// With no account left, the main tabs do not stay on tab 2 when they resume and fall back
		// to tab 0, the online home.
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void forcedUpdateOnlyInstallsOrQuits() {
		// the stand-in forces its new version
		System.setProperty("musicserver.update.flag", "2");
		// The flag is read while the main tabs start, so it must be set before mainTabs().
		MobileMusicMainActivity main = mDriver.mainTabs();
		// The forced prompt comes once the update check answers, so the test polls for it.
		AppDriver.until(() -> AppDriver.dialog() != null);
		AppDriver.dialog().findViewById(R.id.button1).performClick();
		// Accepting starts the update screen, which begins the download at once.
		Activity update = mDriver.follow();

		// the package downloads at once; once in, it installs and the app closes
		assertTrue(AppDriver.until(() -> update.isFinishing()));
		// The install intent views the downloaded file; it must exist and be non-empty.
		Intent install = mDriver.started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(new File(install.getData().getPath()).length() > 0);
		// In forced mode, installing also closes the main tabs.
		assertTrue(main.isFinishing());

		// declining it closes the app
		MobileMusicMainActivity again = (MobileMusicMainActivity) mDriver.open(new Intent(mDriver.mApp, MobileMusicMainActivity.class));
		// Waits for both the dialog and a filled online home before answering, so the "no" lands
		// on the fully built screen.
		AppDriver.until(() -> AppDriver.dialog() != null && AppDriver.onlineHome(again).getTabWidget().getTabCount() > 0);
		// button2 declines; in forced mode declining closes the app rather than going on.
		AppDriver.dialog().findViewById(R.id.button2).performClick();
		AppDriver.idle();
		assertTrue(again.isFinishing());
	}
}
