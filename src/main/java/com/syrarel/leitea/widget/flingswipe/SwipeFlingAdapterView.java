/*
 * Keeps up to MAX_VISIBLE adapter items as stacked children, each new child inserted beneath the
 * previous one so that item 0 ends up on top. A full layout rebuilds the stack and gives the top
 * child a FlingCardListener. That listener moves and tilts the card with the finger, reports drag
 * progress through onScroll, and on release either springs the card back or flies it out sideways.
 * After a fly-out the listener is asked to remove the first item, and a new layout builds the next
 * stack. A layout that runs while a card is held or flying keeps that card and rebuilds only the
 * cards beneath it.
 */
package com.syrarel.leitea.widget.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * 卡片堆：适配器的前几项叠放显示，第0项在最上面。最上面的卡片可以拖动，
 * 拖过左/右边界松手后飞出，通知 onLeftCardExit/onRightCardExit（之前先 removeFirstObjectInAdapter），
 * 由使用者调整数据后 notifyDataSetChanged 重新叠放；没拖动的点击通知 onItemClicked(0, 数据)。
 */
public class SwipeFlingAdapterView extends AdapterView<Adapter> {

	private static final int MAX_VISIBLE = 4;
	/**
	 * With this many items or fewer in the adapter, every layout pass calls onAdapterAboutToEmpty.
	 */
	private static final int MIN_ADAPTER_STACK = 6;
	/**
	 * Card tilt reached when its offset equals half the parent width; the tilt grows linearly with
	 * the offset.
	 */
	private static final float ROTATION_DEGREES = 15f;
	/** 拖动距离小于它时按点击处理 */
	private static final float CLICK_DISTANCE = 4f;

	private Adapter mAdapter;
	private DataSetObserver mDataSetObserver;
	private onFlingListener mFlingListener;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * Set during onLayout so that calls to requestLayout caused by the child changes made there do
	 * not queue another layout pass.
	 */
	private boolean mInLayout = false;
	private View mActiveCard = null;
	/**
	 * Set by layoutChildren to the adapter index of the last card added; because each card is
	 * inserted at child index 0, with no GONE items this is also the top card's child index.
	 */
	private int mLastObjectInStack = 0;
	private boolean mTouching = false;
	/**
	 * True while a card flies out; touches on cards are ignored meanwhile, and a layout leaves
	 * that card in place.
	 */
	private boolean mAnimationRunning = false;

	private int mWidthMeasureSpec;
	private int mHeightMeasureSpec;

	public SwipeFlingAdapterView(Context context) {
		super(context);
	}

	public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// The observer is removed from the old adapter so the old adapter's changes no longer lay
		// out this view.
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			mDataSetObserver = null;
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mDataSetObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					// Any data change rebuilds the stack on the next layout pass.
					requestLayout();
				}

				@Override
				public void onInvalidated() {
					requestLayout();
				}
			};
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		mActiveCard = null;
		requestLayout();
	}

	public void setFlingListener(onFlingListener flingListener) {
		mFlingListener = flingListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@Override
	public View getSelectedView() {
		return mActiveCard;
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void requestLayout() {
		if (!mInLayout) {
			super.requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Kept so makeAndAddView can measure new cards during layout.
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		mInLayout = true;
		final int adapterCount = mAdapter.getCount();
		if (adapterCount == 0) {
			removeAllViewsInLayout();
			mActiveCard = null;
		} else if (mActiveCard != null && (mTouching || mAnimationRunning)
				&& getChildAt(mLastObjectInStack) == mActiveCard) {
			// 正在拖动或飞出的卡片保持不动，只重建它下面的卡片
			removeViewsInLayout(0, mLastObjectInStack);
			// The held card sits at the top child index and the views under it were just removed;
			// adapter items from 1 on are inserted beneath it again.
			layoutChildren(1, adapterCount);
		} else {
			removeAllViewsInLayout();
			layoutChildren(0, adapterCount);
			// Only a full rebuild gives the new top card a fresh touch listener.
			setTopView();
		}
		mInLayout = false;
		// Called after every layout pass with 6 or fewer items, not just once.
		if (mFlingListener != null && adapterCount <= MIN_ADAPTER_STACK) {
			mFlingListener.onAdapterAboutToEmpty(adapterCount);
		}
	}

	/** 把适配器的第 startingIndex 项起（最多 MAX_VISIBLE 项）依次垫到下面 */
	private void layoutChildren(int startingIndex, int adapterCount) {
		// Example: with 10 items, items 0 to 3 are added, and with 2 items only 0 and 1; null is
		// passed as convertView, so a view is requested each time, and views returned as GONE are
		// skipped.
		while (startingIndex < Math.min(adapterCount, MAX_VISIBLE)) {
			View child = mAdapter.getView(startingIndex, null, this);
			if (child.getVisibility() != GONE) {
				makeAndAddView(child);
				mLastObjectInStack = startingIndex;
			}
			startingIndex++;
		}
	}

	private void makeAndAddView(View child) {
		FrameLayout.LayoutParams lp = toFrameParams(child.getLayoutParams());
		// Index 0 puts each new card beneath the ones already added.
		addViewInLayout(child, 0, lp, true);

		// Measured against the specs saved in onMeasure minus padding and margins, the way
		// FrameLayout measures its children.
		int childWidthSpec = getChildMeasureSpec(mWidthMeasureSpec,
				getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
		int childHeightSpec = getChildMeasureSpec(mHeightMeasureSpec,
				getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
		child.measure(childWidthSpec, childHeightSpec);

		int w = child.getMeasuredWidth();
		int h = child.getMeasuredHeight();
		// A gravity of -1 falls back to top and start; horizontal gravity is resolved for the
		// layout direction. Example: CENTER_HORIZONTAL with width 400, no padding or margins and a
		// 300 px card gives left 50.
		int gravity = lp.gravity == -1 ? Gravity.TOP | Gravity.START : lp.gravity;
		int absoluteGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
		int childLeft;
		switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.CENTER_HORIZONTAL:
			childLeft = (getWidth() + getPaddingLeft() - getPaddingRight() - w) / 2 + lp.leftMargin - lp.rightMargin;
			break;
		case Gravity.RIGHT:
			childLeft = getWidth() - getPaddingRight() - w - lp.rightMargin;
			break;
		default:
			childLeft = getPaddingLeft() + lp.leftMargin;
			break;
		}
		int childTop;
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.CENTER_VERTICAL:
			childTop = (getHeight() + getPaddingTop() - getPaddingBottom() - h) / 2 + lp.topMargin - lp.bottomMargin;
			break;
		case Gravity.BOTTOM:
			childTop = getHeight() - getPaddingBottom() - h - lp.bottomMargin;
			break;
		default:
			childTop = getPaddingTop() + lp.topMargin;
			break;
		}
		child.layout(childLeft, childTop, childLeft + w, childTop + h);
	}

	private FrameLayout.LayoutParams toFrameParams(ViewGroup.LayoutParams params) {
		if (params instanceof FrameLayout.LayoutParams) {
			return (FrameLayout.LayoutParams) params;
		}
		if (params instanceof MarginLayoutParams) {
			return new FrameLayout.LayoutParams((MarginLayoutParams) params);
		}
		if (params != null) {
			return new FrameLayout.LayoutParams(params);
		}
		// Cards with no layout params fill the view.
		return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/** 最上面的卡片接收拖动 */
	private void setTopView() {
		if (getChildCount() > 0) {
			// Adapter item 0 is bound to this card as the data object for its click and exit
			// callbacks.
			mActiveCard = getChildAt(mLastObjectInStack);
			if (mActiveCard != null) {
				mActiveCard.setOnTouchListener(new FlingCardListener(mActiveCard, mAdapter.getItem(0)));
			}
		} else {
			mActiveCard = null;
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Children declared in XML get FrameLayout params, so their gravity and margins are read.
		return new FrameLayout.LayoutParams(getContext(), attrs);
	}

	/** 拖动、飞出最上面的卡片 */
	private class FlingCardListener implements OnTouchListener {
		private final View mFrame;
		private final Object mDataObject;
		private float mObjectX;
		private float mObjectY;
		private float mDownTouchX;
		private float mDownTouchY;
		private float mPosX;
		private float mPosY;
		private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		private boolean mTouchAtTop;

		FlingCardListener(View frame, Object dataObject) {
			mFrame = frame;
			mDataObject = dataObject;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Touches are swallowed while a card flies out.
			if (mAnimationRunning) {
				return true;
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				mActivePointerId = event.getPointerId(0);
				mObjectX = mFrame.getX();
				mObjectY = mFrame.getY();
				mPosX = mObjectX;
				mPosY = mObjectY;
				mDownTouchX = event.getX(0);
				mDownTouchY = event.getY(0);
				// Grabbing the upper half tilts the card one way while dragging, and grabbing the
				// lower half tilts it the other way.
				mTouchAtTop = mDownTouchY < mFrame.getHeight() / 2f;
				mTouching = true;
				// Keeps parents from taking over the gesture while the card is dragged.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int index = event.findPointerIndex(mActivePointerId);
				if (index < 0) {
					break;
				}
				// 事件坐标相对卡片本身，卡片跟着手指移动
				float dx = event.getX(index) - mDownTouchX;
				float dy = event.getY(index) - mDownTouchY;
				// The card follows the finger, so the finger stays near the same point on the
				// card, and the difference from the down point is the movement since the last
				// event.
				mPosX += dx;
				mPosY += dy;
				float distObjectX = mPosX - mObjectX;
				// Example: parent width 400 and an offset of 100 px to the right give 15 * 2 * 100
				// / 400 = 7.5 degrees, or -7.5 when the card was grabbed in its lower half.
				float rotation = ROTATION_DEGREES * 2f * distObjectX / getWidth();
				if (!mTouchAtTop) {
					rotation = -rotation;
				}
				mFrame.setX(mPosX);
				mFrame.setY(mPosY);
				mFrame.setRotation(rotation);
				if (mFlingListener != null) {
					mFlingListener.onScroll(getScrollProgressPercent());
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				mActivePointerId = MotionEvent.INVALID_POINTER_ID;
				mTouching = false;
				view.getParent().requestDisallowInterceptTouchEvent(false);
				// Only ACTION_UP may count as a click; a cancel just settles the card.
				resetCardViewOnStack(event.getActionMasked() == MotionEvent.ACTION_UP);
				break;
			}
			default:
				break;
			}
			return true;
		}

		private float leftBorder() {
			// The borders are a quarter and three quarters of this view's width, compared against
			// the card's horizontal centre.
			return getWidth() / 4f;
		}

		private float rightBorder() {
			return 3 * getWidth() / 4f;
		}

		private boolean movedBeyondLeftBorder() {
			return mPosX + mFrame.getWidth() / 2f < leftBorder();
		}

		private boolean movedBeyondRightBorder() {
			return mPosX + mFrame.getWidth() / 2f > rightBorder();
		}

		/** -1（到左边界）…0（原位）…1（到右边界） */
		private float getScrollProgressPercent() {
			if (movedBeyondLeftBorder()) {
				return -1f;
			} else if (movedBeyondRightBorder()) {
				return 1f;
			}
			// Example: width 400 gives borders 100 and 300; a card centre at 250 gives 150 / 200 =
			// 0.75, which is returned as 0.5.
			float zeroToOne = (mPosX + mFrame.getWidth() / 2f - leftBorder()) / (rightBorder() - leftBorder());
			return zeroToOne * 2f - 1f;
		}

		private void resetCardViewOnStack(boolean released) {
			if (movedBeyondLeftBorder()) {
				onSelected(true);
				if (mFlingListener != null) {
					mFlingListener.onScroll(-1f);
				}
			} else if (movedBeyondRightBorder()) {
				onSelected(false);
				if (mFlingListener != null) {
					mFlingListener.onScroll(1f);
				}
			} else {
				// Sum of the horizontal and vertical travel; under CLICK_DISTANCE pixels with a
				// real release, the touch counts as a click on item 0.
				float moveDistance = Math.abs(mPosX - mObjectX) + Math.abs(mPosY - mObjectY);
				// Springs back slightly past the start before settling, with the tilt reset to
				// zero.
				mFrame.animate().setDuration(200).setInterpolator(new OvershootInterpolator(1.5f))
						.x(mObjectX).y(mObjectY).rotation(0).setListener(null);
				if (mFlingListener != null) {
					mFlingListener.onScroll(0f);
				}
				if (released && moveDistance < CLICK_DISTANCE && mOnItemClickListener != null) {
					mOnItemClickListener.onItemClicked(0, mDataObject);
				}
			}
		}

		/** 沿拖动方向飞出左/右边 */
		private void onSelected(final boolean isLeft) {
			mAnimationRunning = true;
			// The target lies half a card width beyond the left or right edge of the view.
			float exitX = isLeft ? -mFrame.getWidth() - mFrame.getWidth() / 2f
					: getWidth() + mFrame.getWidth() / 2f;
			float exitY = mPosY;
			if (mPosX != mObjectX) {
				// Exit Y continues the line from the start through the current position. Example:
				// start (0, 0), current (-150, 30) and exit X -450 give Y = 30 * (-450) / (-150) =
				// 90. Equal X values keep the current Y to avoid dividing by zero.
				exitY = mObjectY + (mPosY - mObjectY) * (exitX - mObjectX) / (mPosX - mObjectX);
			}
			// Tilts 30 degrees in the fling direction, mirrored when the card was grabbed in its
			// lower half.
			float exitRotation = ROTATION_DEGREES * 2f * (isLeft ? -1 : 1);
			if (!mTouchAtTop) {
				exitRotation = -exitRotation;
			}
			mFrame.animate().setDuration(100).setInterpolator(new AccelerateInterpolator())
					.x(exitX).y(exitY).rotation(exitRotation)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Clearing the listener keeps it from firing again on later animations
							// of this view.
							mFrame.animate().setListener(null);
							mAnimationRunning = false;
							mActiveCard = null;
							if (mFlingListener != null) {
								// The first item is removed before the exit callback runs; because
								// mActiveCard is now null, the layout below does a full rebuild
								// from the changed data.
								mFlingListener.removeFirstObjectInAdapter();
								if (isLeft) {
									mFlingListener.onLeftCardExit(mDataObject);
								} else {
									mFlingListener.onRightCardExit(mDataObject);
								}
							}
							requestLayout();
						}
					});
		}
	}

	/**
	 * Position is always 0, the top card, when called from this view.
	 */
	public interface OnItemClickListener {
		void onItemClicked(int itemPosition, Object dataObject);
	}

	/**
	 * On a fly-out, removeFirstObjectInAdapter is called first and then onLeftCardExit or
	 * onRightCardExit with the card's item. onScroll gets values from -1 to 1 during drags, and
	 * onAdapterAboutToEmpty gets the item count after layouts with few items.
	 */
	public interface onFlingListener {
		void removeFirstObjectInAdapter();

		void onLeftCardExit(Object dataObject);

		void onRightCardExit(Object dataObject);

		void onAdapterAboutToEmpty(int itemsInAdapter);

		void onScroll(float scrollProgressPercent);
	}
}
