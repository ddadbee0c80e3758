/*
 * Tests the news list both as a tab page and as the page a banner opens, each given the G400
 * contents link, through newsListJobs: it pages once to four rows, opens the third item, and walks
 * previous and next in the detail until the last item disables next. A separate test fails the
 * second page by pointing the host at port 1, checks the retry layout and the error dialog, then
 * restores the host and checks that the retry appends that page.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevia.lib.business.MusicBusinessDefine_Net;

import mobi.dravavex.mobilemusic.R;

/**
 * The news list (tab and banner page) and the news detail against the server stand-in, and the
 * paging and retry they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest extends OnlineScreenTestCase {
	// A news list pages and opens an item, whose detail goes to the previous and next items.
	private void newsListJobs(Activity news) throws Exception {
		// Both news screens use the platform list id for their list.
		final ListView list = (ListView) news.findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 3);
		tapFooter(list);
		// The second page holds one item; being shorter than a full page, it is the last, so the
		// footer goes.
		waitFor(() -> rows(list).size() == 4);
		assertFalse(hasFooter(list));

		tap(list, 2);
		// The detail is built from the intent the tap issued, awaited because the tap may wait on
		// an answer.
		final Activity detail = start(MusicOnlineInformationDetailActivity.class, awaitStarted());
		final TextView title = (TextView) detail.findViewById(R.id.info_title);
		assertEquals("Tom Hale on writing Open Road", title.getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.head_info_detail)).getText().toString().startsWith("Tom Hale talks"));
		detail.findViewById(R.id.previous_item).performClick();
		// Previous from the third item shows the second.
		waitFor(() -> title.getText().toString().equals("The Lanterns release City Rain"));
		detail.findViewById(R.id.next_item).performClick();
		waitFor(() -> title.getText().toString().startsWith("Tom Hale"));
		detail.findViewById(R.id.next_item).performClick();
		waitFor(() -> title.getText().toString().startsWith("Mia Stone"));
		// After reaching the fourth and last item, next is disabled.
		assertFalse(detail.findViewById(R.id.next_item).isEnabled());
	}

	@Test
	public void newsTabPagesAndOpensItsItems() throws Exception {
		newsListJobs(startPage(MusicOnlineInformationActivity.class, link("contents", "G400")).get());
	}

	@Test
	public void newsPageFromABannerDoesTheSame() throws Exception {
		// Started directly with ENTRY_URL, as a banner does, rather than as a page inside the
		// host.
		newsListJobs(start(MusicOnlineRecommendInforListActivity.class, new Intent().putExtra(ENTRY_URL,
				link("contents", "G400"))));
	}

	@Test
	public void aFailedPageShowsRetryWhichAsksForThatPageAgain() throws Exception {
		Activity news = startPage(MusicOnlineInformationActivity.class, link("contents", "G400")).get();
		final ListView list = (ListView) news.findViewById(android.R.id.list);
		waitFor(() -> rows(list).size() == 3);
		assertTrue(hasFooter(list));

		// the second page fails: no server there
		String host = MusicBusinessDefine_Net.NET_HOST_IP;
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:1/";
		tapFooter(list);
		final View retry = news.findViewById(R.id.refresh_layout);
		waitFor(() -> shown(retry));
		assertEquals(news.getString(R.string.getfail_data_error_common), dialogMessage());
		// While retry shows, the content layout is hidden.
		assertFalse(shown(news.findViewById(R.id.show_layout)));

		// back again, retry loads the second page after the first, and the footer goes
		MusicBusinessDefine_Net.NET_HOST_IP = host;
		retry.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> rows(list).size() == 4);
		// The retried page's single item lands after the first three rows.
		assertEquals("Mia Stone wins the new artist award", title(rows(list).get(3)));
		assertFalse(hasFooter(list));
	}
}
