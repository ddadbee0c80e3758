package mobi.dravavex.mobilemusic.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The rules the guide's end and the hot-word search rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	private static void layOut(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	// A quick swipe of dx pixels, as a finger gives it.
	private static void fling(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = 240 - dx / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, 400, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 400, 0));
	}

	@Test
	public void swipePagerReportsLastPageAgainWhenFlungPastIt() {
		Application app = RuntimeEnvironment.getApplication();
		SwipePager pager = new SwipePager(app);
		for (int i = 0; i < 3; i++) {
			pager.addView(new View(app));
		}
		final List<Integer> screens = new ArrayList<Integer>();
		pager.setOnScreenSwitchListener(new SwipePager.OnScreenSwitchListener() {
			@Override
			public void onScreenSwitched(int screen) {
				screens.add(screen);
			}
		});
		layOut(pager);

		// Back at the first page turns nothing; then left through the pages and once past the last.
		fling(pager, 200);
		fling(pager, -200);
		fling(pager, -200);
		fling(pager, -200);
		assertEquals(Arrays.asList(1, 2, 2), screens);
		// Back from the last page reports the page it turns to.
		fling(pager, 200);
		assertEquals(Arrays.asList(1, 2, 2, 1), screens);
	}

	@Test
	public void keywordsFlowShowsFedWordsAsClickableTextViews() {
		KeywordsFlowView flow = new KeywordsFlowView(RuntimeEnvironment.getApplication());
		final List<String> clicked = new ArrayList<String>();
		flow.setDuration(1000l);
		flow.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked.add(((TextView) v).getText().toString());
			}
		});
		for (String word : "Love|Rain|Moon".split("\\|")) {
			flow.feedKeyword(word);
		}
		flow.go2Show(1);
		// Shown again (the search screen does so after results), the same words come back once each.
		flow.go2Show(1);
		layOut(flow);

		assertEquals(3, flow.getChildCount());
		for (int i = 0; i < 3; i++) {
			TextView item = (TextView) flow.getChildAt(i);
			assertTrue(item.getRight() <= 480 && item.getBottom() <= 800);
			item.performClick();
		}
		assertEquals(Arrays.asList("Love", "Rain", "Moon"), clicked);
	}
}
