/*
 * Holds fed words and, on go2Show, replaces its children with one TextView per word, each with a
 * random text size and a random horizontal fraction stored in mPositions at the child's index.
 * onMeasure lets each word be as wide as the view. onLayout splits the height into equal rows, one
 * per child in order, and places each word across its row by that fraction of the free width. The
 * words stay fed, so every go2Show call scatters the same words anew. setDuration and
 * setOnItemClickListener apply only to views made by later go2Show calls.
 */
package mobi.dravavex.mobilemusic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The search screen's hot words: fed words shown as clickable TextViews scattered over the view.
 */
public class KeywordsFlowView extends ViewGroup {

	private static final MyLogger logger = MyLogger.getLogger("KeywordsFlowView");

	// go2Show type: the words grow in from their centres while fading in.
	private static final int ANIMATION_IN = 1;

	private List<String> mKeywords = new ArrayList<String>();

	// Where each shown word sits, as a fraction (0..1) of the free room across.
	private List<Float> mPositions = new ArrayList<Float>();

	/**
	 * Length of the grow-and-fade animation in milliseconds, 0 until set.
	 */
	private long mDuration = 0;

	/**
	 * One listener shared by every word, and it receives the tapped TextView.
	 */
	private View.OnClickListener mOnItemClickListener;

	private Random mRandom = new Random();

	public KeywordsFlowView(Context context) {
		super(context);
	}

	public KeywordsFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void feedKeyword(String keyword) {
		mKeywords.add(keyword);
	}

	// Shows the fed words anew, each on its own row at a random place across; they stay fed for the next call.
	public void go2Show(int animType) {
		logger.v("go2Show() ---> Enter");
		// Views and positions are cleared together, so position i always belongs to child i.
		removeAllViews();
		mPositions.clear();
		for (String keyword : mKeywords) {
			TextView item = new TextView(getContext());
			item.setText(keyword);
			// nextInt(6) gives 0 to 5, so sizes run from 14 to 19 sp.
			item.setTextSize(14 + mRandom.nextInt(6));
			item.setSingleLine(true);
			item.setPadding(8, 4, 8, 4);
			item.setOnClickListener(mOnItemClickListener);
			// A fraction in [0, 1), so a word never starts past the free room.
			mPositions.add(mRandom.nextFloat());
			addView(item);
			// Any other animType shows the words at once.
			if (animType == ANIMATION_IN) {
				AnimationSet set = new AnimationSet(true);
				set.addAnimation(new AlphaAnimation(0f, 1f));
				set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				set.setDuration(mDuration);
				item.startAnimation(set);
			}
		}
		logger.v("go2Show() ---> Exit");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// AT_MOST caps a word at the view's width, and UNSPECIFIED lets it take its natural
		// height.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int width = r - l;
		// At 300 px high with 5 words, rows are 60 px, and a 40 px word starts 10 px into its row.
		// A word taller than its row starts at the row's top.
		int rowHeight = (b - t) / count;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// At width 400, a 100 px word with fraction 0.5 starts at left 150.
			int left = (int) (mPositions.get(i) * (width - w));
			int top = i * rowHeight + Math.max(0, (rowHeight - h) / 2);
			child.layout(left, top, left + w, top + h);
		}
	}
}
