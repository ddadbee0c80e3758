package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.Util;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.LoginActivity;
import mobi.dravavex.mobilemusic.ui.activity.MusicPlayerActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineBatchDownloadActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineDownloadActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineRecommendContentActivity;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineSetRingToneActivity;
import server.MusicServer;

/**
 * What the My MiGu tests share: the stand-in, an account logged in through the login screen, the
 * online pages reached from the launcher, and the steps a user takes.
 */
abstract class MyMiGuScreens {
	static final String USER = "migu";
	static final String PASSWORD = "secret1";
	static final String MDN = "13900001111";

	// the device: the stand-in, its console (where auth codes come, the SMS), the network, the SD card
	AppDriver mDriver;
	MusicServer mServer;
	// the screens started, for going back to them
	private static final Map<Activity, ActivityController<? extends Activity>> sScreens = new HashMap<Activity, ActivityController<? extends Activity>>();
	// the port held while the network hangs
	private ServerSocket mStall;

	@Before
	public void startServer() throws Exception {
		mDriver = new AppDriver();
		mServer = mDriver.mServer;
		sScreens.clear();
	}

	@After
	public void stopServer() throws IOException {
		// no download or song left running for the next test (they are the process's)
		dl().cancelAllTask();
		MobileMusicApplication.getInstance().getController().getPlayerController().stop();
		if (mStall != null) {
			mStall.close();
		} else {
			mServer.stop();
		}
		mDriver.stop();
	}

	static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	static String string(int id, Object... args) {
		return MobileMusicApplication.getInstance().getString(id, args);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the dialog on screen, or null
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	// the message of the titled dialog on screen (not a spinner's), or null
	static String dialogMessage() {
		Dialog d = dialog();
		return d != null && d.findViewById(R.id.nw_title) != null ? text(d.getWindow().getDecorView(), R.id.message) : null;
	}

	// a button of the dialog on screen: R.id.button (one button), button1 (yes) or button2 (no)
	static void clickDialog(int button) {
		dialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The tab host's part, which Robolectric's TabHost leaves out (it records the tabs and starts
	// nothing): the current tab's screen runs with the tab activity as its parent.
	static Activity tab(TabActivity host) {
		TabHost tabs = (TabHost) host.findViewById(android.R.id.tabhost);
		ShadowTabHost shadow = Shadow.extract(tabs);
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadow.getCurrentTabSpec());
		return start(spec.getContentAsIntent(), host);
	}

	static Activity start(Intent intent, Activity parent) {
		ActivityController<? extends Activity> c;
		try {
			c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (parent != null) {
			shadowOf(c.get()).setParent(parent);
		}
		sScreens.put(c.get(), c);
		return c.setup().get();
	}

	// back on a screen: it pauses and resumes, as when the screen above it closes
	static void back(Activity a) {
		sScreens.get(a).pause().resume();
	}

	// the screen the last click started
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
		pumpUntil(() -> shadowOf(MobileMusicApplication.getInstance()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(MobileMusicApplication.getInstance()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return (T) start(intent, null);
	}

	// registers the account through the stand-in, the auth code from its console
	void register() throws Exception {
		MMHttpRequest code = MMHttpRequestBuilder.buildRequest(5000);
		code.addUrlParams("mdn", MDN);
		send(code);
		MMHttpRequest reg = MMHttpRequestBuilder.buildRequest(5001);
		reg.addUrlParams("username", USER);
		reg.addUrlParams("password", NetUtil.encryptDES(PASSWORD, MusicBusinessDefine_Net.DES_ENCRYPTION_KEY));
		reg.addUrlParams("code", mDriver.authCode(MDN));
		reg.addUrlParams("mdn", MDN);
		send(reg);
	}

	// the request's answer, through the app's HTTP controller
	static byte[] send(MMHttpRequest req) throws InterruptedException {
		MMHttpTask task = MobileMusicApplication.getInstance().getController().getHttpController().sendRequest(req);
		pumpUntil(() -> task.getResponseBody() != null);
		return task.getResponseBody();
	}

	// registered, logged in on the login screen
	void login() throws Exception {
		register();
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	static void logIn(LoginActivity login) throws InterruptedException {
		((EditText) login.findViewById(R.id.login_username_edittext)).setText(USER);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(PASSWORD);
		click(login, R.id.login);
		pumpUntil(() -> GlobalSettingParameter.useraccount != null);
		assertNotNull("not logged in", GlobalSettingParameter.useraccount);
	}

	// logged in, the My MiGu tab as the main screen opens it
	MyMiGuActivity myMiGu() throws Exception {
		login();
		return Robolectric.buildActivity(MyMiGuActivity.class).setup().get();
	}

	// taps the My MiGu bar's tab and returns its screen
	static Activity clickTab(MyMiGuActivity migu, int index) throws InterruptedException {
		ViewGroup bar = (ViewGroup) migu.findViewById(R.id.widget30);
		View tab = bar.findViewWithTag(index);
		tab.performClick();
		return tab(migu);
	}

	// taps a list row
	static void clickRow(ListView list, int position) {
		layOut(list);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a list row as shown
	static View row(ListView list, int position) {
		layOut(list);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void layOut(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	// long-presses a list row and picks the context menu's item of that title
	static void longPress(ListView list, int position, int title) {
		row(list, position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(string(title))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + string(title));
	}

	// the footer's create button, a name typed into its dialog, OK
	static void createPlaylist(MyMiGuMyCollectActivity collect, String name) {
		collect.findViewById(R.id.button_create_playlist).performClick();
		((EditText) dialog().findViewById(R.id.new_playlist)).setText(name);
		clickDialog(R.id.button1);
	}

	static DLController dl() {
		return MobileMusicApplication.getInstance().getController().getDLController();
	}

	// the online home's recommend tab as the app opens it from the launcher on a later run, the
	// update prompt put off
	Activity recommendTab() throws InterruptedException {
		Util.setNoNeedUserLead(MobileMusicApplication.getInstance());
		TabActivity online = (TabActivity) tab((TabActivity) mDriver.start());
		pumpUntil(() -> GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO.equals(dialogMessage()));
		clickDialog(R.id.button2);
		return tab(online);
	}

	// a ringtone downloaded on the ringtone window, as the player screen's order window opens it
	// for the song that the recommend tab's song banner plays: the tone's file under pid -100
	DownloadItem downloadRingtone() throws InterruptedException {
		((ViewFlipper) recommendTab().findViewById(R.id.viewflipper)).getChildAt(2).performClick();
		MusicPlayerActivity player = next(MusicPlayerActivity.class);
		pumpUntil(() -> MobileMusicApplication.getInstance().getController().getPlayerController().isPlaying());
		click(player, R.id.function_button_market);
		shadowOf(MobileMusicApplication.getInstance()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.orderwindow_setring).performClick();
		MusicOnlineSetRingToneActivity window = next(MusicOnlineSetRingToneActivity.class);
		pumpUntil(() -> text(window, R.id.songname_txt).length() > 1);
		click(window, R.id.btn_done);
		next(MyMiGuMusicManagementDetailActivity.class);
		pumpUntil(() -> dl().getDownloadItemByType(-100).size() == 1 && dl().getDownloadItemByType(-100).get(0).getStatus() == 4);
		return dl().getDownloadItemByType(-100).get(0);
	}

	// the whole-song package ordered on the subscribe screen that business orders open (the account paid)
	void orderWholeSong(MyMiGuActivity migu) throws InterruptedException {
		mServer.markPaid(MDN);
		click(tab(migu), R.id.download_order);
		orderPackage((ListView) next(OnlineMusicSubscribeActivity.class).findViewById(R.id.online_download_list_subscribe_activity));
		assertEquals("13", GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER);
	}

	// the 5 yuan package of the subscribe screen, ordered
	static void orderPackage(ListView packages) throws InterruptedException {
		clickRow(packages, 0);
		clickDialog(R.id.button1);
		pumpUntil(() -> dialog() == null || dialogMessage() != null);
	}

	// the page of songs that the recommend tab's song-list banner opens
	Activity songPage() throws InterruptedException {
		((ViewFlipper) recommendTab().findViewById(R.id.viewflipper)).getChildAt(3).performClick();
		Activity page = next(MusicOnlineRecommendContentActivity.class);
		pumpUntil(() -> songs(page).getAdapter() != null);
		return page;
	}

	static ListView songs(Activity page) {
		return (ListView) page.findViewById(R.id.songlistview);
	}

	// all the page's songs batch downloaded (logged in, package ordered) while the network hangs, so
	// that the first stays running and the others wait: the download manager the batch screen opens
	MusicOnlineDownloadActivity stalledBatchDownload(Activity page) throws Exception {
		click(page, R.id.btn_batch_download);
		MusicOnlineBatchDownloadActivity batch = next(MusicOnlineBatchDownloadActivity.class);
		click(batch, R.id.btn_batch_download_select_all);
		click(batch, R.id.btn_batch_download_sure);
		pumpUntil(() -> dialogMessage() != null);
		stallNetwork();
		clickDialog(R.id.button1);
		return (MusicOnlineDownloadActivity) tab(next(MyMiGuMusicManagementDetailActivity.class));
	}

	// the network hangs: the stand-in's port takes connections and never answers
	void stallNetwork() throws IOException {
		int port = mServer.getPort();
		mServer.stop();
		mStall = new ServerSocket(port);
	}

	// the network back: the stand-in on its port again, the account in it paid as before (a
	// priced song downloads with its rights)
	void restoreNetwork() throws Exception {
		int port = mStall.getLocalPort();
		mStall.close();
		mStall = null;
		mServer = MusicServer.start(port);
		register();
		mServer.markPaid(MDN);
	}

	// a list row's download
	static DownloadItem item(ListView list, int position) {
		return (DownloadItem) list.getItemAtPosition(position);
	}
}
