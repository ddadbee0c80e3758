package mobi.dravavex.mobilemusic;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.Util;

import mobi.dravavex.mobilemusic.ui.activity.MobileMusicMainActivity;
import mobi.dravavex.mobilemusic.ui.activity.SplashActivity;
import server.MusicServer;

/**
 * Runs the app under Robolectric as a user would: the server stand-in on a free port, the device's
 * network, the launcher, and each screen the app starts over the last one (the one below pauses and
 * stops; a finished one goes and the one below comes back).
 */
public class AppDriver {
	public final MusicServer mServer;
	public final MobileMusicApplication mApp;
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<ActivityController<? extends Activity>>();
	private final List<String> mStates = new ArrayList<String>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private int mStartId;

	private final PrintStream mOut = System.out;
	// the stand-in's console, where auth codes come (it stands in for the SMS)
	private final ByteArrayOutputStream mConsole = new ByteArrayOutputStream();

	public AppDriver() throws IOException {
		// the device's native graphics set up on the main thread by a decode from a file, before the app's
		// image threads decode theirs (set up from two threads at once, they abort the process)
		BitmapFactory.decodeFile(File.createTempFile("tiny", ".png").getPath());
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				mOut.write(b);
				mConsole.write(b);
			}
		}, true));
		mServer = MusicServer.start(0);
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + mServer.getPort() + "/";
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = MusicBusinessDefine_Net.NET_HOST_IP;
		mApp = MobileMusicApplication.getInstance();
		// what a new start of the app's process holds
		GlobalSettingParameter.useraccount = null;
		GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE = null;
		GlobalSettingParameter.memberInfoItemList = null;
		GlobalSettingParameter.LOGIN_PARAM_FOR_COLOR_TONE_INFO = "";
		NetUtil.netState = 0;
		network(ConnectivityManager.TYPE_WIFI);
		// the SD card, where the app keeps what it downloads
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GlobalSettingParameter.LOCAL_PARAM_UPDATE_STORE_SD_DIR = Environment.getExternalStorageDirectory().getPath() + "/mobilemusic/update/";
		ShadowAudioTrack.addAudioDataListener(AppDriver::playTime);
	}

	// a device's audio track takes what is written at its play rate
	private static void playTime(AudioTrack track, byte[] data, AudioFormat format) {
		try {
			Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getFrameSizeInBytes()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		mServer.stop();
		System.setOut(mOut);
	}

	// the console as it was before the driver started
	public PrintStream out() {
		return mOut;
	}

	// what the app and the stand-ins printed
	public String console() {
		return mConsole.toString();
	}

	// the last auth code the stand-in sent to the number
	public String authCode(String mdn) {
		Matcher m = Pattern.compile("code\\D*" + mdn + "\\D*(\\d+)\\s*$", Pattern.MULTILINE).matcher(mConsole.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	// registers on the screen the login screen's register button opens; the app logs in as the new
	// account, and the login screen, on top again, closes
	public Activity register(Activity login, String user, String password, String mdn) {
		login.findViewById(R.id.register_wlan).performClick();
		final Activity register = follow();
		View form = register.findViewById(R.id.register_layout);
		type(form, R.id.reg_phone_edittext, mdn);
		form.findViewById(R.id.get_auth_code).performClick();
		until(() -> authCode(mdn) != null && dialog() == null);
		type(form, R.id.reg_check_code_edittext, authCode(mdn));
		type(form, R.id.reg_username_edittext, user);
		type(form, R.id.reg_password_edittext, password);
		type(form, R.id.reg_password_edittext_2, password);
		form.findViewById(R.id.register).performClick();
		until(() -> register.isFinishing());
		return top();
	}

	public static void type(View form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	// the device's network: a ConnectivityManager type, or -1 for none
	public void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	// the launcher's start of the app
	public Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(mApp, launcher);
		return open(intent);
	}

	// the splash, its start-up reply and its three seconds; the screen it opens
	public Activity start() {
		launch(SplashActivity.class);
		until(() -> GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE != null);
		pass(3000);
		return follow();
	}

	// the main tabs from the launcher on a later run (the guide seen before), the online home's tabs built
	public MobileMusicMainActivity mainTabs() {
		Util.setNoNeedUserLead(mApp);
		final MobileMusicMainActivity main = (MobileMusicMainActivity) start();
		until(() -> onlineHome(main).getTabWidget().getTabCount() > 0);
		return main;
	}

	public static TabActivity onlineHome(MobileMusicMainActivity main) {
		return (TabActivity) main.getLocalActivityManager().getActivity("TAB_ONLINE");
	}

	// the options menu opened on the screen and an item picked
	public static void menu(Activity a, int item) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(item));
		idle();
	}

	// the screen of an intent opened over the top one
	@SuppressWarnings("unchecked")
	public Activity open(Intent intent) {
		int below = mScreens.size() - 1;
		if (below >= 0 && mStates.get(below).equals("resumed")) {
			mScreens.get(below).pause();
			mStates.set(below, "paused");
		}
		ActivityController<? extends Activity> c;
		try {
			c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		mScreens.add(c);
		mStates.add("resumed");
		c.setup();
		services();
		if (below >= 0 && mStates.get(below).equals("paused")) {
			mScreens.get(below).stop();
			mStates.set(below, "stopped");
		}
		idle();
		return c.get();
	}

	// the services the app started, run as the device runs them, and those it stopped, ended
	@SuppressWarnings("unchecked")
	public void services() {
		idle();
		for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = mServices.get(name);
			if (c == null) {
				try {
					c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				mServices.put(name, c);
			}
			c.startCommand(0, ++mStartId);
			idle();
		}
		for (String name : new ArrayList<String>(mServices.keySet())) {
			if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
				mServices.remove(name).destroy();
			}
		}
		for (Intent intent; (intent = shadowOf(mApp).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> c = mServices.remove(intent.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		idle();
	}

	// the screen the app started last, opened; null when the app started none
	public Activity follow() {
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		return intent == null ? null : open(intent);
	}

	// what the app started last (a screen of its own or another app's), not opened
	public Intent started() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	// the screen on top, after finished screens have gone
	public Activity top() {
		services();
		for (int i = mScreens.size() - 1; i >= 0; i--) {
			if (mScreens.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> c = mScreens.remove(i);
				String state = mStates.remove(i);
				if (state.equals("resumed")) {
					c.pause();
				}
				if (!state.equals("stopped")) {
					c.stop();
				}
				c.destroy();
			}
		}
		int last = mScreens.size() - 1;
		if (last >= 0 && !mStates.get(last).equals("resumed")) {
			if (mStates.get(last).equals("stopped")) {
				mScreens.get(last).restart();
			}
			mScreens.get(last).resume().postResume();
			mStates.set(last, "resumed");
		}
		return last >= 0 ? mScreens.get(last).get() : null;
	}

	// the back key pressed and let go on the top screen
	public void back() {
		Activity top = top();
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		top();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the clock moved on, as it does while the user waits
	public static void pass(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// runs the main thread until the condition holds (replies come on other threads), at most 10 s
	public static boolean until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			idle();
		}
		return true;
	}

	// runs the main thread for a while, as replies and images come in
	public static void settle(int ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			idle();
		}
	}

	// the dialog on screen, or null
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	// a quick swipe across the view, right to left for a negative dx
	public static void swipe(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2 - dx / 2;
		float y = v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
		// the page settles
		pass(1000);
		v.computeScroll();
	}

	// the texts the view shows, in screen order, each once
	public static List<String> texts(View v) {
		Set<String> texts = new LinkedHashSet<String>();
		collect(v, texts);
		return new ArrayList<String>(texts);
	}

	private static void collect(View v, Set<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && (((TextView) v).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
			String text = ((TextView) v).getText().toString().trim();
			if (text.length() > 0) {
				texts.add(text.replace('\n', ' '));
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}

	// the view drawn to a PNG file, at the size it has on screen (needs @GraphicsMode NATIVE)
	public static void picture(View v, File file) throws IOException {
		int w = v.getWidth() > 0 ? v.getWidth() : 320;
		int h = v.getHeight() > 0 ? v.getHeight() : 480;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		v.draw(canvas);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
