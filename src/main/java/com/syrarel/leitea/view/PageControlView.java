/*
 * Draws a horizontal row of filled dots, one per page, centered in the view. Each dot is colored
 * by whether it is the current page, a learned page or a finished page. Callers set the page
 * count, colors and index lists through setters. Of the setters, only setCurrentPage calls
 * invalidate, so after any other setter update() must be called for the change to show.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syrarel.leitea.message.utils.CommonUtils;

import java.util.List;

public class PageControlView extends View {

	private Paint mPaint;
	private int mHighlightColor;
	private int mBackgroundColor;
	private int mLearningColor;
	private int mFinishColor;

	private int mTotalPage;
	private int mCurrentPage;

	/**
	 * Lists of page indexes, where null means no page is in that state. Dots test membership with
	 * contains(i), so boxed Integer values match by value.
	 */
	private List<Integer> mLearningIndexs;
	private List<Integer> mFinishIndexs;

	private float mRadius;
	private float mSpacing;

	public PageControlView(Context context) {
		super(context);
		initView(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PageControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);

		// Radius and gap both default to 3 dp, converted to pixels.
		mRadius = CommonUtils.dip2px(context, 3);
		mSpacing = CommonUtils.dip2px(context, 3);
		mHighlightColor = Color.argb(255, 250, 173, 9);
		mBackgroundColor = Color.GRAY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A zero or negative page count draws nothing.
		if (mTotalPage <= 0) {
			return;
		}

		// startX is the center of the first dot, chosen so the row centers on getWidth()/2
		// (integer-halved). With width 100, radius 3 and spacing 3, three pages give 50 - 6 - 3 =
		// 41, so the dots sit at 41, 50 and 59. Four pages give 50 - 12 - 3 - 1.5 + 3 = 36.5, so
		// the dots sit at 36.5, 45.5, 54.5 and 63.5, around 50.
		float startX = 0f;
		if (mTotalPage % 2 == 0) {
			startX = (getWidth() / 2) - (mTotalPage / 2) * mRadius * 2
					- mSpacing * (mTotalPage / 2 - 1) - mSpacing / 2 + mRadius;
		} else {
			startX = (getWidth() / 2) - (mTotalPage / 2) * mRadius * 2
					- mSpacing * (mTotalPage / 2);
		}

		float startY = getHeight() / 2.0f;

		for (int i = 0; i < mTotalPage; i++) {
			// The current page wins over learned, and learned wins over finished. The learning and
			// finish colors stay 0, which is fully transparent, until their setters are called.
			if (i == mCurrentPage) {
				// 当前页面
				mPaint.setColor(mHighlightColor);
			} else if (mLearningIndexs != null && mLearningIndexs.contains(i)) {
				// 学习过，未做练习
				mPaint.setColor(mLearningColor);
			} else if (mFinishIndexs != null && mFinishIndexs.contains(i)) {
				// 做过练习
				mPaint.setColor(mFinishColor);
			} else {
				mPaint.setColor(mBackgroundColor);
			}
			canvas.drawCircle(startX, startY, mRadius, mPaint);
			startX += mRadius * 2 + mSpacing;
		}
	}

	public void setCurrentPage(int index) {
		if (mCurrentPage != index) {
			mCurrentPage = index;
			invalidate();
		}
	}

	public void setTotalPage(int total) {
		if (mTotalPage != total) {
			mTotalPage = total;
		}
	}

	public void setRadius(int r) {
		if (mRadius != r) {
			mRadius = r;
		}
	}

	public void setSpacing(int s) {
		if (mSpacing != s) {
			mSpacing = s;
		}
	}

	public void setHighlightColor(int color) {
		if (mHighlightColor != color) {
			mHighlightColor = color;
		}
	}

	/**
	 * Overrides View's method without calling super, so it changes only the color of unmarked
	 * dots, not the view's own background.
	 */
	@Override
	public void setBackgroundColor(int bgColor) {
		if (mBackgroundColor != bgColor) {
			mBackgroundColor = bgColor;
		}
	}

	public void setLearningColor(int learningColor) {
		mLearningColor = learningColor;
	}

	public void setFinishColor(int finishColor) {
		mFinishColor = finishColor;
	}

	/**
	 * 设置浏览过，但是没有做题页面
	 * 
	 * @param learningIndexs
	 */
	public void setLearningIndexs(List<Integer> learningIndexs) {
		mLearningIndexs = learningIndexs;
	}

	/**
	 * 设置做过题的页面
	 * 
	 * @param finishIndexs
	 */
	public void setFinishIndexs(List<Integer> finishIndexs) {
		mFinishIndexs = finishIndexs;
	}

	public void update() {
		invalidate();
	}

}
