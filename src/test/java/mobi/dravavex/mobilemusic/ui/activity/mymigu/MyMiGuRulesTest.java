/*
 * Checks the state changes the account screens rest on, driving the same screens as the jobs tests
 * through the shared helpers. Order results are read from GlobalSettingParameter fields set from
 * server answers, so each step pumps the looper until the expected value shows. Payment is marked
 * on MusicServer before any order that must succeed. The download tests read DLController
 * statuses: 1 running, 2 waiting, 3 paused.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.download.DownloadItem;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineDownloadActivity;

/**
 * The rules the My MiGu jobs rest on: the billing answer and the paid path, the playlist name
 * checks, the download manager's status changes.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMiGuRulesTest extends MyMiGuScreens {

	/**
	 * Walks membership from unpaid through common and VIP back to none, reading the level in
	 * SERVER_INIT_PARAM_MEMBER: 0 none, 1 common, 2 VIP, matching the state labels checked
	 * alongside.
	 */
	@Test
	public void membershipIsRefusedUnpaidAndOnceMarkedPaidAppliedUpgradedAndCancelled() throws Exception {
		MyMiGuActivity migu = myMiGu();
		Activity orders = tab(migu);
		click(orders, R.id.normal_member_order);
		OnlineMusicMemberApplicationActivity common = next(OnlineMusicMemberApplicationActivity.class);
		click(common, R.id.member_application_button);
		pumpUntil(() -> dialogMessage() != null);
		clickDialog(R.id.button);
		// The refused apply leaves the level at 0.
		assertEquals("0", GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER);

		mServer.markPaid(MDN);
		// After markPaid the same screen's button is tried again without reopening the screen.
		click(common, R.id.member_application_button);
		pumpUntil(() -> "1".equals(GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER));
		assertEquals(string(R.string.operation_was_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.cancel_memberapp_acitivity), text(common, R.id.member_application_button));
		assertEquals("Cancel your common membership? It ends at once.", text(common, R.id.return_member_application_info));
		// Resuming the orders tab makes it reread the level and update its state label.
		back(orders);
		assertEquals(string(R.string.normal_member_main_activity), text(orders, R.id.member_state));

		// common to VIP: the business screen hides the common membership
		click(orders, R.id.vip_member_order);
		OnlineMusicMemberApplicationActivity vip = next(OnlineMusicMemberApplicationActivity.class);
		assertEquals("Upgrade to VIP membership: 10 yuan a month instead of 3.", text(vip, R.id.return_member_application_info));
		click(vip, R.id.member_application_button);
		// The VIP button upgrades in one step, from 1 to 2.
		pumpUntil(() -> "2".equals(GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER));
		back(orders);
		assertEquals(string(R.string.vip_member_common), text(orders, R.id.member_state));
		assertEquals(View.GONE, orders.findViewById(R.id.normal_member_order).getVisibility());
		// cancelling VIP asks first
		click(vip, R.id.member_application_button);
		assertEquals(string(R.string.cancel_high_member_notice_online_order), dialogMessage());
		clickDialog(R.id.button1);
		// Cancelling VIP drops the level straight to 0, not back to common.
		pumpUntil(() -> "0".equals(GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER));
		assertEquals(string(R.string.apply_memberapp_acitivity), text(vip, R.id.member_application_button));
	}

	@Test
	public void packagesOrderedOnceMarkedPaidChangeTheStateAndCancel() throws Exception {
		MyMiGuActivity migu = myMiGu();
		// Payment is marked before any order, so every order here goes through.
		mServer.markPaid(MDN);
		Activity orders = tab(migu);
		// the online-music package
		click(orders, R.id.online_music_order);
		OnlineMusicSubscribeActivity online = next(OnlineMusicSubscribeActivity.class);
		assertEquals("Online-music package: 5 yuan a month, stream every song without limits.", text(online, R.id.return_order_info));
		click(online, R.id.member_application_button);
		// The online-music order state goes from 0 to 1 and back, and the button and info text
		// change with it.
		pumpUntil(() -> "1".equals(GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS));
		assertEquals(string(R.string.cancel_memberapp_acitivity), text(online, R.id.member_application_button));
		assertEquals("You have the online-music package (5 yuan a month). Cancel it to stop the fee.", text(online, R.id.return_order_info));
		click(online, R.id.member_application_button);
		pumpUntil(() -> "0".equals(GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS));

		// the whole-song package: the 5 yuan one, then unsubscribed
		click(orders, R.id.download_order);
		OnlineMusicSubscribeActivity download = next(OnlineMusicSubscribeActivity.class);
		ListView packages = (ListView) download.findViewById(R.id.online_download_list_subscribe_activity);
		// Row 0 is the 5 yuan package.
		assertEquals(string(R.string.download_list_for_5_yuan), text(row(packages, 0), R.id.text1));
		orderPackage(packages);
		// After the order the field holds "13" and row 0 reads as subscribed; the cancel below
		// resets it to "00".
		assertEquals("13", GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER);
		assertEquals(string(R.string.already_subscribe_whole_song_subscribe_activity), text(row(packages, 0), R.id.text1));
		// Row 1 of the same list opens the cancel prompt for the package just ordered.
		clickRow(packages, 1);
		assertEquals("Cancel the 5 yuan whole-song package? Downloads stop at once.", dialogMessage());
		clickDialog(R.id.button1);
		pumpUntil(() -> "00".equals(GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER));
		assertEquals(string(R.string.download_list_for_5_yuan), text(row(packages, 0), R.id.text1));
	}

	/**
	 * With tones listed, sends the set-default request to a closed port so it fails, checks no
	 * dialog stays shown, then restores the host and checks that refresh asks for the tone list
	 * again.
	 */
	@Test
	public void aSetDefaultToneThatFailsClosesItsSpinnerAndTheRetryAsksForTheTonesAgain() throws Exception {
		MyMiGuActivity migu = myMiGu();
		mServer.markPaid(MDN);
		clickRow(((MyMiGuMusicManagementActivity) clickTab(migu, 1)).getListView(), 0);
		Activity tones = tab(next(MyMiGuMusicManagementDetailActivity.class));
		clickDialog(R.id.button1);
		ListView list = ((OnlineMusicPersonalToneListActivity) tones).getListView();
		pumpUntil(() -> list.getCount() == 3);
		// the network down (nothing listens at the address): the failure shows, and once it is
		// closed nothing is left on the screen
		String host = MusicBusinessDefine_Net.NET_HOST_IP;
		// Binding port 0 gets a free port from the system, and closing it at once leaves a port
		// nothing listens on.
		ServerSocket nothing = new ServerSocket(0);
		nothing.close();
		// Changing the static host sends the next request to the closed port; the saved value is
		// put back below.
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + nothing.getLocalPort() + "/";
		row(list, 1).findViewById(R.id.set_color_ring_button).performClick();
		clickDialog(R.id.button1);
		pumpUntil(() -> dialogMessage() != null);
		assertEquals(string(R.string.getfail_sent_memberapp_activity), dialogMessage());
		clickDialog(R.id.button);
		// Every dialog shown in the test, spinner included, must be closed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		// the network back, the retry bar asks for the tones again
		MusicBusinessDefine_Net.NET_HOST_IP = host;
		// The console's length marks where to search from, so an earlier tonelist request is not
		// counted.
		int seen = mDriver.console().length();
		click(tones, R.id.refresh_btn);
		pumpUntil(() -> mDriver.console().indexOf("tonelist", seen) > 0);
		assertTrue(mDriver.console().indexOf("tonelist", seen) > 0);
	}

	@Test
	public void playlistNamesMustBeNewNonEmptyAndNotTheReservedLabels() throws Exception {
		MyMiGuMyCollectActivity collect = (MyMiGuMyCollectActivity) clickTab(myMiGu(), 2);
		createPlaylist(collect, "");
		assertEquals(string(R.string.invalid_playlist_name_playlist_activity), ShadowToast.getTextOfLatestToast());
		for (String taken : new String[] { string(R.string.playlist_myfav_common), string(R.string.playlist_recent_play_common) }) {
			createPlaylist(collect, taken);
			assertEquals(string(R.string.duplicate_playlist_edit_playlist_activity), ShadowToast.getTextOfLatestToast());
		}
		createPlaylist(collect, "Road trip");
		createPlaylist(collect, "Road trip");
		assertEquals(string(R.string.duplicate_playlist_edit_playlist_activity), ShadowToast.getTextOfLatestToast());
		// One footer row, so two playlists are listed, the favourite list and Road trip, and the
		// database also holds two.
		assertEquals(2, collect.getListView().getCount() - 1);
		assertEquals(2, MobileMusicApplication.getInstance().getController().getDBController().getAllPlaylists(0).size());
	}

	/**
	 * The stalled batch download keeps the first item running, so the tap rules can be checked
	 * against a running item.
	 */
	@Test
	public void aTapPausesWaitsOrStartsOneAndPriorityPutsItFirst() throws Exception {
		MyMiGuActivity migu = myMiGu();
		orderWholeSong(migu);
		MusicOnlineDownloadActivity downloads = stalledBatchDownload(songPage());
		ListView list = downloads.getListView();
		DownloadItem running = item(list, 0), a = item(list, 1), b = item(list, 2);
		assertStatus(1, running, 2, a, 2, b);
		// waiting to paused, and back to waiting while another runs
		tap(list, a);
		assertStatus(1, running, 3, a, 2, b);
		tap(list, a);
		assertStatus(1, running, 2, a, 2, b);
		// the running one paused: the next waiting one starts
		tap(list, running);
		assertStatus(3, running, 1, a, 2, b);
		// priority: the chosen one runs, the running one waits
		longPress(list, position(list, b), R.string.download_state_priority);
		assertStatus(3, running, 2, a, 1, b);
		// with nothing running a tap on a paused one starts it
		click(downloads, R.id.download_btn_all_pause);
		assertStatus(3, running, 3, a, 3, b);
		// With nothing running, a tap on a paused item starts it at once instead of queueing it.
		tap(list, a);
		assertStatus(3, running, 1, a, 3, b);
	}

	/**
	 * Compares all three statuses as one string so a failure shows the whole set, for example
	 * expected "1 2 2" against "1 3 2".
	 */
	static void assertStatus(int s1, DownloadItem i1, int s2, DownloadItem i2, int s3, DownloadItem i3) {
		assertEquals(s1 + " " + s2 + " " + s3, i1.getStatus() + " " + i2.getStatus() + " " + i3.getStatus());
	}

	/**
	 * Matches the adapter's items by identity (==) and fails the test when the item is not listed.
	 */
	static int position(ListView list, DownloadItem item) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == item) {
				return i;
			}
		}
		throw new AssertionError("not listed");
	}

	/**
	 * Taps the row that holds the item now, wherever it sits in the list.
	 */
	static void tap(ListView list, DownloadItem item) {
		clickRow(list, position(list, item));
	}
}
