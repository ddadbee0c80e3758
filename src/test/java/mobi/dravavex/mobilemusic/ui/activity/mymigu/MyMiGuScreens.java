package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.LoginActivity;
import server.MusicServer;

/* What the My MiGu tests share: the stand-in, an account logged in through the login screen, and the steps a user takes. */
abstract class MyMiGuScreens {
	static final String USER = "migu";
	static final String PASSWORD = "secret1";
	static final String MDN = "13900001111";

	MusicServer mServer;
	private PrintStream mOut;
	// the stand-in's console, where auth codes come (the SMS)
	private ByteArrayOutputStream mConsole = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		mOut = System.out;
		System.setOut(new PrintStream(mConsole, true));
		mServer = MusicServer.start(0);
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + mServer.getPort() + "/";
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = MusicBusinessDefine_Net.NET_HOST_IP;
		GlobalSettingParameter.useraccount = null;
		// the device's SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		mServer.stop();
		System.setOut(mOut);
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
		return c.setup().get();
	}

	// the screen the last click started
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Class<T> cls) {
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
		reg.addUrlParams("code", authCode());
		reg.addUrlParams("mdn", MDN);
		send(reg);
	}

	// the request's answer, through the app's HTTP controller
	static byte[] send(MMHttpRequest req) throws InterruptedException {
		MMHttpTask task = MobileMusicApplication.getInstance().getController().getHttpController().sendRequest(req);
		pumpUntil(() -> task.getResponseBody() != null);
		return task.getResponseBody();
	}

	// the online home's init request: the page size comes from it
	static void init() throws InterruptedException {
		GlobalSettingParameter.initServerParam(send(MMHttpRequestBuilder.buildRequest(5004)));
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

	private String authCode() {
		Matcher m = Pattern.compile("auth code for " + MDN + ": (\\d+)").matcher(mConsole.toString());
		return m.find() ? m.group(1) : null;
	}

	// logged in, the My MiGu tab as the main screen opens it
	MyMiGuActivity myMiGu() throws Exception {
		login();
		return Robolectric.buildActivity(MyMiGuActivity.class).setup().get();
	}

	// taps the My MiGu bar's tab and returns its screen
	static Activity clickTab(MyMiGuActivity migu, int index) {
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
}
