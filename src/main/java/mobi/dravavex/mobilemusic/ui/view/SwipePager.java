/*
 * Lays its children side by side, each the pager's size, and moves between them by scrolling its
 * own content. onInterceptTouchEvent takes a gesture away from the children once it passes the
 * touch slop, and onTouchEvent then uses the start x and scroll offset recorded there to follow
 * the finger. On release, snapToScreen picks a page, starts a Scroller animation that
 * computeScroll advances each frame, and tells the listener. mCurrentScreen holds the chosen page,
 * and onLayout returns to it when no animation runs.
 */
package mobi.dravavex.mobilemusic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.cylevia.lib.util.MyLogger;

/**
 * Horizontal pager: each child fills the view, a drag or fling turns one page.
 */
public class SwipePager extends ViewGroup {

	private static final MyLogger logger = MyLogger.getLogger("SwipePager");

	/** Told the page a gesture settles on; a push past the last page tells the last page again. */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private Scroller mScroller;

	private VelocityTracker mVelocityTracker;

	private OnScreenSwitchListener mOnScreenSwitchListener;

	/**
	 * Set when snapToScreen starts its animation, not when the animation ends.
	 */
	private int mCurrentScreen = 0;

	private int mTouchSlop;

	// A faster release than this turns the page whatever the drag distance.
	private int mMinFlingVelocity;

	/**
	 * Both touch methods record these, because onTouchEvent may not see the down event when a
	 * child takes it first.
	 */
	private float mDownX;

	private int mDownScrollX;

	private boolean mIsBeingDragged = false;

	public SwipePager(Context context) {
		super(context);
		init(context);
	}

	public SwipePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mOnScreenSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every page takes the pager's whole size.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// With width 480, child 2 spans x 960 to 1440, so scroll offset 960 shows it.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A relayout during the settle animation leaves the offset alone; otherwise the offset is
		// set back to the current page, e.g. after a width change.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownScrollX = getScrollX();
			// A touch during the settling scroll takes the page over at once.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// True takes the rest of the gesture from the child, which then receives a cancel.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = x;
			mDownScrollX = getScrollX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				// With width 480 and three pages, the offset stays in 0..960: a start at 480
				// dragged 600 px right gives -120, held at 0.
				int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
				int scrollX = mDownScrollX - (int) (x - mDownX);
				scrollTo(Math.max(0, Math.min(scrollX, maxScrollX)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				int target;
				// The velocity is in px per second, and a negative value means the finger moved
				// left, toward the next page. The target may fall outside the pages, and
				// snapToScreen clamps it.
				if (velocityX < -mMinFlingVelocity) {
					target = mCurrentScreen + 1;
				} else if (velocityX > mMinFlingVelocity) {
					target = mCurrentScreen - 1;
				} else {
					// A slow drag settles on the nearest page, counted as if the edges did not stop it.
					float pages = (mDownScrollX - (x - mDownX)) / (float) Math.max(1, getWidth());
					target = Math.round(pages);
				}
				snapToScreen(target);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// Snapping back to the same page neither changes the page nor tells the listener.
				snapToScreen(mCurrentScreen);
			}
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	// Scrolls to the page and tells the listener when the page changed or the gesture went past the last page.
	private void snapToScreen(int whichScreen) {
		logger.v("snapToScreen() ---> Enter");
		int lastScreen = getChildCount() - 1;
		// With no children there is no page, and the listener is not told.
		if (lastScreen < 0) {
			return;
		}
		boolean pastEnd = whichScreen > lastScreen;
		// pastEnd is taken before clamping, so only a target past the last page counts; a target
		// below 0 just settles on page 0.
		whichScreen = Math.max(0, Math.min(whichScreen, lastScreen));
		boolean changed = whichScreen != mCurrentScreen;
		mCurrentScreen = whichScreen;

		int dx = whichScreen * getWidth() - getScrollX();
		// The duration in ms equals the distance in px, so 240 px takes 240 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();

		if ((changed || pastEnd) && mOnScreenSwitchListener != null) {
			mOnScreenSwitchListener.onScreenSwitched(whichScreen);
		}
		logger.v("snapToScreen() ---> Exit");
	}
}
