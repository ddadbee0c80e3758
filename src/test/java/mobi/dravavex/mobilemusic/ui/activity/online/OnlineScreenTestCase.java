package mobi.dravavex.mobilemusic.ui.activity.online;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.item.ContentItem;
import com.cylevia.lib.http.item.MusicListColumnItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;

import mobi.dravavex.mobilemusic.AppDriver;
import mobi.dravavex.mobilemusic.R;

/**
 * The online screens against the in-process server stand-in, with AppDriver as the device: starting
 * them (tab pages inside a host, as the online home holds them), logging in on the login screen,
 * waiting for their answers, reading their lists.
 */
public abstract class OnlineScreenTestCase {
	static final String ENTRY_URL = "mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url";

	// the device: the stand-in, its console, the screens opened over the others
	AppDriver mDriver;

	// the activity that holds tab pages, as the online home does
	Activity mHost;

	PlayerController mPlayer;

	@Before
	public void startServer() throws Exception {
		mDriver = new AppDriver();
		// as the init reply sets them
		GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT = "3";
		GlobalSettingParameter.SERVER_INIT_PARAM_SEARCH_INFO = "Sunrise|Rain|Anna Reed";
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
		mPlayer = MobileMusicApplication.getInstance().getController().getPlayerController();
	}

	@After
	public void stopServer() {
		mPlayer.stop();
		mDriver.stop();
		NetUtil.netState = 0;
	}

	// a link of the stand-in, as its replies give them
	String link(String name, String groupcode) {
		return MusicBusinessDefine_Net.NET_HOST_IP + "rdp2/v5.5/" + name + ".do?groupcode=" + groupcode;
	}

	<T extends Activity> ActivityController<T> startPage(Class<T> page, String url) {
		ActivityController<T> controller = Robolectric.buildActivity(page,
				new Intent(mHost, page).putExtra(ENTRY_URL, url));
		shadowOf(controller.get()).setParent(mHost);
		return controller.setup();
	}

	<T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(mHost, screen)).setup().get();
	}

	// pumps the main looper until the condition holds
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		boolean holds;
		while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", holds);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// the next screen started once the answer it waits for is in
	static Intent awaitStarted() throws InterruptedException {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	// the rows of a list without its footer
	static List<Object> rows(AdapterView<?> list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	static String title(Object row) {
		return row instanceof SongListItem ? ((SongListItem) row).title
				: row instanceof ContentItem ? ((ContentItem) row).title : ((MusicListColumnItem) row).title;
	}

	// the titles of a song or column list view's rows
	static String titles(View view, int listId) {
		StringBuilder sb = new StringBuilder();
		for (Object row : rows((ListView) view.findViewById(listId))) {
			sb.append(sb.length() > 0 ? "|" : "").append(title(row));
		}
		return sb.toString();
	}

	static View shownPage(Activity detail) {
		ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.song_viewflipper);
		return flipper.getChildAt(flipper.getDisplayedChild());
	}

	static boolean hasFooter(ListView list) {
		return list.getFooterViewsCount() > 0;
	}

	// taps the list's load-more footer
	static void tapFooter(ListView list) {
		int last = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(last, null, list).performClick();
	}

	static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null
				: ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	static List<String> nowPlaying(PlayerController player) {
		List<String> ids = new ArrayList<String>();
		for (Song song : player.getNowPlayingList()) {
			ids.add(song.mContentId);
		}
		return ids;
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	// an account registered on the register screen of the login screen that the app opened:
	// registering logs it in and closes the login screen
	void logIn(Activity login, String mdn) {
		mDriver.register(login, "u" + mdn, "secret1", mdn);
		assertTrue(login.isFinishing());
	}
}
