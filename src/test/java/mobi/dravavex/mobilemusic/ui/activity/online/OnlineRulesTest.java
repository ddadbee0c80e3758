/*
 * Checks which flipper page MusicOnlineMusicColumnDetailActivity shows when INDEX, the tapped
 * position, counts the whole column list, including category 2 columns that get no page. Each
 * start passes the same five columns, and the last detail is checked for the song rows of its
 * shown page.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.cylevia.lib.http.item.MusicListColumnItem;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.SongListView;

/**
 * The rules the online pages rest on: the column detail's page.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest extends OnlineScreenTestCase {

	private static MusicListColumnItem column(String groupcode, int category) {
		MusicListColumnItem item = new MusicListColumnItem();
		// Category 1 gets a columns link and every other category a songs link, both under the
		// same path and group code.
		item.url = "http://elsewhere/rdp2/v5.5/" + (category == 1 ? "columns" : "songs") + ".do?groupcode=" + groupcode;
		item.title = groupcode;
		item.category_type = String.valueOf(category);
		return item;
	}

	@Test
	public void columnDetailShowsTheTappedColumnWhateverRadiosComeBefore() throws Exception {
		ArrayList<MusicListColumnItem> list = new ArrayList<MusicListColumnItem>();
		list.add(column("G301", 2));
		list.add(column("G101", 0));
		list.add(column("G302", 2));
		list.add(column("G103", 1));
		list.add(column("G102", 0));
		// INDEX is the tapped position in the whole list; radios have no page
		int[][] pages = { { 1, 0 }, { 3, 1 }, { 4, 2 } };
		Activity detail = null;
		for (int[] page : pages) {
			detail = start(MusicOnlineMusicColumnDetailActivity.class, new Intent()
					.putParcelableArrayListExtra("COLUMLIST", list).putExtra("INDEX", page[0]));
			ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.song_viewflipper);
			// Three pages, one for each column that is not category 2.
			assertEquals(3, flipper.getChildCount());
			assertEquals(page[1], flipper.getDisplayedChild());
		}
		// The last start used INDEX 4, G102 with category 0 and a songs link, so its page is a
		// song list.
		final View shown = shownPage(detail);
		assertTrue(shown instanceof SongListView);
		// The rows' titles are joined with "|" in list order.
		waitFor(() -> titles(shown, R.id.songlistview).equals("Starlight|Home Again|Desert Wind"));
	}
}
