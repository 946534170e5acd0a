/*
 * Draws a full background ring and, over it, a progress arc that starts at the top and sweeps
 * clockwise. Each setProgress records the value drawn at that moment and the time. onDraw
 * interpolates linearly from there to the new value over ANIMATION_DURATION, asking for another
 * frame until that time has passed. The setters and onDraw are synchronized on the view and use
 * postInvalidate, so they can be called from any thread.
 */
package com.syrarel.leitea.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.syrarel.leitea.util.MetrisUtil;

/**
 * 圆形进度条：进度变化时圆弧在一小段时间内平滑地走到新位置（播放/录音进度、学习进度、得分）。
 * 可在任意线程设置进度。
 */
public class AnimationProgressView extends View {

	/**
	 * Length of each transition in milliseconds on the uptime clock.
	 */
	private static final long ANIMATION_DURATION = 300;

	private int mMax = 100;
	private int mProgress = 0;
	/** 动画起点（进度值）和开始时间 */
	private float mFromProgress = 0;
	private long mAnimationStart = 0;
	private int mCricleColor = Color.rgb(0xE5, 0xE5, 0xE5);
	private int mCricleProgressColor = Color.rgb(255, 136, 0);
	private float mRoundWidth;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public AnimationProgressView(Context context) {
		super(context);
		init(context);
	}

	public AnimationProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AnimationProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRoundWidth = MetrisUtil.dip2Pixel(context, 3);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public synchronized void setMax(int max) {
		// A negative max counts as 0; the target and the start of the transition are lowered to
		// the new max when they lie above it.
		mMax = max < 0 ? 0 : max;
		if (mProgress > mMax) {
			mProgress = mMax;
		}
		mFromProgress = Math.min(mFromProgress, mMax);
		postInvalidate();
	}

	public synchronized void setCricleProgressColor(int color) {
		mCricleProgressColor = color;
		postInvalidate();
	}

	/**
	 * 设置进度：圆弧从当前画到的位置过渡到新进度；进度归零时立即清空。
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > mMax) {
			progress = mMax;
		}
		// Starting from the arc's current drawn value lets a new call take over mid-transition
		// without a jump; a target of zero clears the arc at once instead of shrinking it.
		mFromProgress = progress == 0 ? 0 : currentProgress(SystemClock.uptimeMillis());
		mAnimationStart = SystemClock.uptimeMillis();
		mProgress = progress;
		postInvalidate();
	}

	/** 某一时刻应画出的进度 */
	private float currentProgress(long now) {
		// Example: going from 20 to 60, the fraction 150 ms after the call is 0.5, giving 40; from
		// 300 ms on it returns 60.
		float fraction = (now - mAnimationStart) / (float) ANIMATION_DURATION;
		if (fraction >= 1f) {
			return mProgress;
		}
		return mFromProgress + (mProgress - mFromProgress) * fraction;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) {
			return;
		}
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// Half the stroke width is taken off the radius so the stroke stays inside the padded
		// square.
		float radius = size / 2f - mRoundWidth / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setStrokeWidth(mRoundWidth);

		mPaint.setColor(mCricleColor);
		canvas.drawArc(mOval, 0, 360, false, mPaint);

		long now = SystemClock.uptimeMillis();
		float drawProgress = currentProgress(now);
		// A max of 0 skips the arc, which also avoids dividing by zero.
		if (mMax > 0 && drawProgress > 0) {
			mPaint.setColor(mCricleProgressColor);
			canvas.drawArc(mOval, -90, 360f * drawProgress / mMax, false, mPaint);
		}
		// While the transition lasts, each frame asks for the next one; afterwards drawing stops
		// until a setter posts again.
		if (now - mAnimationStart < ANIMATION_DURATION) {
			postInvalidateOnAnimation();
		}
	}
}
