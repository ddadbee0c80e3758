package mobi.dravavex.mobilemusic;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.View;
import android.widget.TabWidget;

import com.cylevia.lib.GlobalSettingParameter;

import mobi.dravavex.mobilemusic.ui.activity.MobileMusicMainActivity;
import mobi.dravavex.mobilemusic.ui.activity.SplashActivity;
import mobi.dravavex.mobilemusic.ui.activity.UserLeadActivity;

/*
 * Starts the app as its launcher does, against the server stand-in, and follows it as a user would:
 * splash, the guide on the first run, the main tabs with the online home, then the local and My MiGu
 * tabs (My MiGu after registering and logging in). Prints each screen it reaches with the texts it
 * shows, and draws it to target/screens. Run by the README's command (not a test: surefire's default
 * pattern leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Tabs.class, ShadowTabs.Group.class, ShadowTabs.Local.class })
public class AppRun {
	private static final String USER = "anna";
	private static final String PASSWORD = "secret1";
	private static final String MDN = "13912345678";

	private AppDriver mDriver;
	private int mShot;

	@Test
	public void run() throws Exception {
		mDriver = new AppDriver();
		try {
			Activity splash = mDriver.launch(SplashActivity.class);
			show(splash, "splash");
			// the start-up reply, then the splash's three seconds
			AppDriver.until(() -> GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE != null);
			AppDriver.pass(3000);
			Activity next = mDriver.follow();
			if (next instanceof UserLeadActivity) {
				View pager = next.findViewById(R.id.gallery_lead);
				for (int page = 1; page <= 3; page++) {
					show(next, "guide-" + page, "page " + page + " of 3, a picture");
					AppDriver.swipe(pager, -pager.getWidth() / 2);
				}
				// past the last page the guide opens the main tabs
				AppDriver.swipe(pager, -pager.getWidth() / 2);
				next = mDriver.follow();
			}
			MobileMusicMainActivity main = (MobileMusicMainActivity) next;
			final TabActivity online = AppDriver.onlineHome(main);
			AppDriver.until(() -> online.getTabWidget().getTabCount() > 0 && AppDriver.dialog() != null);
			if (AppDriver.dialog() != null) {
				show(AppDriver.dialog(), "update-prompt");
				// later
				AppDriver.dialog().findViewById(R.id.button2).performClick();
			}
			AppDriver.settle(1500);
			show(main, "online-home");

			TabWidget tabs = main.getTabWidget();
			tabs.getChildTabViewAt(1).performClick();
			AppDriver.idle();
			show(main, "local-music");

			// My MiGu asks for a login first: registering on the login screen logs in, and the login screen closes
			tabs.getChildTabViewAt(2).performClick();
			Activity login = mDriver.follow();
			show(login, "login");
			mDriver.register(login, USER, PASSWORD, MDN);
			mDriver.top();
			AppDriver.settle(1000);
			show(main, "my-migu");
		} finally {
			mDriver.stop();
		}
	}

	// "Screen: Main › Online › Recommend — shows: ..." and its picture
	private void show(Activity a, String name) throws Exception {
		show(a, name, null);
	}

	private void show(Activity a, String name, String what) throws Exception {
		StringBuilder screen = new StringBuilder(a.getClass().getSimpleName());
		for (Activity in = a; in instanceof ActivityGroup;) {
			in = ((ActivityGroup) in).getLocalActivityManager().getCurrentActivity();
			if (in != null) {
				screen.append(" › ").append(in.getClass().getSimpleName());
			}
		}
		if (what != null) {
			screen.append(" (").append(what).append(")");
		}
		print(screen.toString(), a.getWindow().getDecorView(), name);
	}

	private void show(Dialog d, String name) throws Exception {
		print("dialog on " + mDriver.top().getClass().getSimpleName(), d.getWindow().getDecorView(), name);
	}

	private void print(String screen, View view, String name) throws Exception {
		File file = new File("target/screens", String.format("%02d-%s.png", ++mShot, name));
		AppDriver.picture(view, file);
		mDriver.out().println("Screen: " + screen + " — shows: " + String.join(" | ", AppDriver.texts(view)));
		mDriver.out().println("picture: " + file.getPath());
	}

}
