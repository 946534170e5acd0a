/*
 * Draws a grey full ring, then a coloured arc over it covering progress/max of the circle,
 * starting at the top. The setters clamp their values and request a redraw, and onDraw sizes the
 * ring from the area inside the padding.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syrarel.leitea.util.MetrisUtil;

/**
 * 圆环进度：灰色底环上按 progress/max 画出已完成的弧（如点名时已签到人数/班级人数）。
 */
public class ProgressView extends View {

	private int mMax = 100;
	private int mProgress = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	/**
	 * 8dp, converted to pixels once at construction.
	 */
	private float mRingWidth;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRingWidth = MetrisUtil.dip2Pixel(context, 8);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * A negative max becomes 0, and progress is pulled down to fit the new max. postInvalidate
	 * lets these setters be called from non-UI threads.
	 */
	public synchronized void setMax(int max) {
		mMax = max < 0 ? 0 : max;
		if (mProgress > mMax) {
			mProgress = mMax;
		}
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		mProgress = progress > mMax ? mMax : progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) {
			return;
		}
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// Half the stroke width is subtracted so the ring's outer edge stays inside the square.
		// For example, 100px with a 16px stroke gives radius 42.
		float radius = size / 2f - mRingWidth / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		mPaint.setStrokeWidth(mRingWidth);
		mPaint.setColor(Color.rgb(0xE5, 0xE5, 0xE5));
		canvas.drawArc(mOval, 0, 360, false, mPaint);

		if (mMax > 0 && mProgress > 0) {
			mPaint.setColor(Color.rgb(0x38, 0xC6, 0xF7));
			// -90 starts the arc at twelve o'clock. For example, 30 of 40 sweeps 360*30/40 = 270
			// degrees clockwise. The float literal keeps the division from truncating.
			canvas.drawArc(mOval, -90, 360f * mProgress / mMax, false, mPaint);
		}
	}
}
