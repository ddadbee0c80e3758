package mobi.dravavex.mobilemusic.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots under the recommend banners: one dot a page, the current one in another colour.
 */
public class CoverflowScrollBarView extends View {

	private static final int DOT_COLOR = Color.GRAY;

	private static final int CURRENT_DOT_COLOR = Color.RED;

	private int mTotalPage = 0;

	private int mCurrentPage = 0;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CoverflowScrollBarView(Context context) {
		super(context);
	}

	public CoverflowScrollBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTotalPage(int totalPage) {
		mTotalPage = totalPage;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTotalPage <= 0) {
			return;
		}
		// Dots sit in a centred row, as wide apart as the view is high.
		float radius = getHeight() / 2f * 0.75f;
		float step = getHeight() * 1.5f;
		float startX = (getWidth() - step * (mTotalPage - 1)) / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < mTotalPage; i++) {
			mPaint.setColor(i == mCurrentPage ? CURRENT_DOT_COLOR : DOT_COLOR);
			canvas.drawCircle(startX + i * step, cy, radius, mPaint);
		}
	}
}
