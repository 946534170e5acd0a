/*
 * Lets an image be dragged with one finger and resized by pinching, by moving its own layout
 * bounds rather than transforming the drawn image. onTouchEvent keeps a status field across
 * events: a press starts a drag, and a second pointer more than 10 px away switches to zoom.
 * Lifting any pointer stops both. Drag moves the view with layout(), and zoom grows or shrinks the
 * frame by a fixed fraction per step through setFrame.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

	private static final int STATUS_NONE = 0;
	private static final int STATUS_DRAG = 1;
	private static final int STATUS_ZOOM = 2;
	private static final int STATUS_BIGGER = 3;
	private static final int STATUS_SMALLER = 4;

	// 初始状态
	private int mStatus = STATUS_NONE;

	// 开始点坐标
	private int mStartX;
	private int mStartY;
	private int mStopX;
	private int mStopY;

	private float mBeforeLength;
	private float mAfterLength;

	private int mScreenW;
	private int mScreenH;

	/**
	 * Fraction of width and height added or removed on each side per zoom step.
	 */
	private float mScale = 0.04f;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSize(int w, int h) {
		mScreenW = w;
		mScreenH = h;
	}

	/**
	 * Distance in pixels between the first two pointers, so the event must hold at least two.
	 */
	private float touchSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 根据动作来执行代码
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		// 手指压下屏幕
		case MotionEvent.ACTION_DOWN:
			mStatus = STATUS_DRAG;
			// Raw coordinates are screen based, while mStartX/mStartY hold the touch offset inside
			// the view, so raw minus offset gives the view's new left and top.
			mStopX = (int) event.getRawX();
			mStopY = (int) event.getRawY();
			mStartX = (int) event.getX();
			mStartY = mStopY - getTop();
			if (event.getPointerCount() == 2) {
				mBeforeLength = touchSpacing(event);
			}
			break;

		// 若是有两个点放到了屏幕上
		case MotionEvent.ACTION_POINTER_DOWN:
			if (touchSpacing(event) > 10.0f) {
				mStatus = STATUS_ZOOM;
				mBeforeLength = touchSpacing(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// 设置位置的改变
			if (mStatus == STATUS_DRAG) {
				// Moves only when the new position is within 88 px horizontally and 85 px
				// vertically of the current one. The raw position is read after layout(), so each
				// move applies the position stored from the previous event.
				if (Math.abs(mStopX - mStartX - getLeft()) < 88
						&& Math.abs(mStopY - mStartY - getTop()) < 85) {
					setPosition(mStopX - mStartX, mStopY - mStartY,
							mStopX + getWidth() - mStartX, mStopY - mStartY
									+ getHeight());
					mStopX = (int) event.getRawX();
					mStopY = (int) event.getRawY();
				}
			} else if (mStatus == STATUS_ZOOM && touchSpacing(event) > 10f) {
				mAfterLength = touchSpacing(event);
				float gapLenght = mAfterLength - mBeforeLength;
				if (gapLenght == 0)
					break;

				// Changes of 5 px or less in finger distance keep mBeforeLength, so slow pinches
				// add up until they pass the threshold.
				if (Math.abs(gapLenght) > 5f) {
					if (gapLenght > 0) {
						setScale(mScale, STATUS_BIGGER);
					} else {
						setScale(mScale, STATUS_SMALLER);
					}
					mBeforeLength = mAfterLength;
				}
			}
			break;

		// 当屏幕上已经没有东西时每处理
		case MotionEvent.ACTION_UP:
			mStatus = STATUS_NONE;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			mStatus = STATUS_NONE;
			break;
		}
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
	}

	private void setScale(float temp, int flag) {
		if (flag == STATUS_BIGGER) {
			// Example: a 200 px wide view with scale 0.04 moves each horizontal edge out by 8 px
			// and becomes 216 px wide. Shrinking moves the edges in by the same amount.
			setFrame(getLeft() - (int) (getWidth() * temp), getTop() - (int) (getHeight() * temp), getRight() + (int) (getWidth() * temp), getBottom() + (int) (getHeight() * temp));
		} else if(flag == STATUS_SMALLER) {
			setFrame(getLeft() + (int) (getWidth() * temp), getTop() + (int) (getHeight() * temp), getRight() - (int) (getWidth() * temp), getBottom() - (int) (getHeight() * temp));
		}
	}

	private void setPosition(int left, int top, int right, int bottom) {
		layout(left, top, right, bottom);
	}
}
