/*
 * Draws a vertical list of adapter items around a highlighted center row and turns drags and
 * flings into changes of the selected index. scrollingOffset holds the pixel displacement from
 * currentItem; doScroll folds whole items into currentItem and keeps the remainder. justify
 * animates the remainder back to an item boundary. One Scroller drives both flings and
 * justification, told apart by the justifying flag. computeScroll feeds its deltas through
 * doScroll until finishScrolling settles the offset at zero.
 */
package com.syrarel.leitea.classtest.ui.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：竖直滚动的一列文字(WheelAdapter 提供)，中间一行为当前选中项；
 * 拖动、快速滑动后停在最近的一项，选中项改变时通知 OnWheelChangedListener
 */
public class WheelView extends View {

    private final static int VISIBLE_ITEMS = 5;
    private final static int ITEM_HEIGHT_DP = 40;
    private final static int TEXT_SIZE_SP = 16;
    private final static int JUSTIFY_DURATION = 300;

    private WheelAdapter adapter;
    private int currentItem = 0;
    // 内容相对当前项的偏移(像素)，正数为向下拖动
    private int scrollingOffset = 0;

    private int itemHeight;
    private Paint textPaint;
    private Paint linePaint;

    private Scroller scroller;
    /**
     * Scroller position already applied. computeScroll passes only the difference to doScroll, and
     * this is reset to 0 before each fling or justification, because both start at y 0.
     */
    private int lastScrollY;
    /**
     * True while the Scroller runs a justification rather than a fling.
     */
    private boolean justifying = false;
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private int minFlingVelocity;

    private List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
                context.getResources().getDisplayMetrics());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#2d9ec6"));
        linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = adapter.getItemsCount();
        if (currentItem >= count) {
            // Keeps the current index across adapters while it is in range. Otherwise it clamps to
            // the last item, or 0 when empty, without notifying listeners. requestLayout is needed
            // because the width depends on the new adapter's longest item.
            currentItem = Math.max(count - 1, 0);
        }
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Out-of-range indices are clamped, so 40 on a 31-item adapter selects 30. Listeners fire
        // only when the index actually changes.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        if (adapter != null) {
            // Allows one character more than the longest item, measured in widths of "0".
            width += (int) (textPaint.measureText("0") * (adapter.getMaximumLength() + 1));
        }
        // Asks for exactly five rows plus padding, unless the measure spec constrains it.
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // 中间选中行的上下分隔线
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so this baseline shift centers the text vertically on y.
        float baseline = -(fm.ascent + fm.descent) / 2f;
        // Draws one extra item beyond each edge so partly scrolled-in items appear. A view five
        // rows high gives 5/2+1 = 3 items on each side.
        int half = getHeight() / itemHeight / 2 + 1;
        int count = adapter.getItemsCount();
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            float y = centerY + (i - currentItem) * itemHeight + scrollingOffset;
            float distance = Math.abs(y - centerY) / itemHeight;
            if (distance < 0.5f) {
                textPaint.setColor(Color.parseColor("#333333"));
            } else {
                textPaint.setColor(Color.parseColor("#969696"));
                // setColor reset alpha to full, so this fades by 60 per item of distance with a
                // floor of 60; two items away gives 135.
                textPaint.setAlpha(Math.max(60, (int) (255 - distance * 60)));
            }
            canvas.drawText(adapter.getItem(i), centerX, y + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || !isEnabled()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any running fling or justification, so the finger takes over at
                // the current offset.
                scroller.forceFinished(true);
                justifying = false;
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                doScroll((int) (event.getY() - lastTouchY));
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // Measured in pixels per second. A positive value is a downward fling, which moves
                // toward lower indices.
                int velocityY = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocityY) > minFlingVelocity) {
                    lastScrollY = 0;
                    // The fling starts at 0 with effectively unbounded Y limits. Its position is
                    // consumed as deltas, and doScroll stops it at either end.
                    scroller.fling(0, 0, 0, velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
                    justifying = false;
                    invalidate();
                } else {
                    justify();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // Only the change since the previous frame is applied, since doScroll adds to the
            // existing offset.
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (scroller.isFinished()) {
                finishScrolling();
            } else {
                postInvalidate();
            }
        }
    }

    private void finishScrolling() {
        // After a fling, snaps to the nearest item; after a justification, drops any rounding
        // remainder by zeroing the offset.
        if (!justifying) {
            justify();
        } else {
            justifying = false;
            scrollingOffset = 0;
            invalidate();
        }
    }

    /**
     * 滚动 delta 像素，越过半项时改变当前项；到头时停住
     */
    private void doScroll(int delta) {
        scrollingOffset += delta;
        int count = adapter.getItemsCount();
        // Integer division truncates toward zero, so the index moves one step per full item
        // height. With itemHeight 100, offset 250 at item 5 moves to item 3 and keeps 50.
        int itemsMoved = scrollingOffset / itemHeight;
        int pos = currentItem - itemsMoved;
        // At an end, only the available items are moved and the excess stays in the offset. At
        // item 1 with offset 250, one item is moved, leaving 150, which the end check below caps
        // at 50.
        if (pos < 0) {
            itemsMoved = currentItem;
            pos = 0;
        } else if (pos >= count) {
            itemsMoved = currentItem - count + 1;
            pos = count - 1;
        }
        int offset = scrollingOffset - itemsMoved * itemHeight;
        if (pos != currentItem) {
            setCurrentItem(pos);
        }
        // 到头后最多再拖出半项，快速滑动到头时停下并回弹
        boolean atEnd = (pos == 0 && offset > itemHeight / 2) || (pos == count - 1 && offset < -itemHeight / 2);
        if (atEnd) {
            offset = offset > 0 ? itemHeight / 2 : -itemHeight / 2;
        }
        scrollingOffset = offset;
        invalidate();
        // Only a running fling is cut short here. During a drag the Scroller is already finished,
        // so the offset just stays capped until release.
        if (atEnd && !justifying && !scroller.isFinished()) {
            scroller.forceFinished(true);
            justify();
        }
    }

    /**
     * 停到最近的一项
     */
    private void justify() {
        int count = adapter.getItemsCount();
        // The default returns to the current item; past half an item toward a neighbor, it moves
        // on to that neighbor. With itemHeight 100, offset 70 at item 4 scrolls 30 more, and
        // doScroll lands on item 3 with offset 0.
        int distance = -scrollingOffset;
        if (scrollingOffset > itemHeight / 2 && currentItem > 0) {
            distance = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2 && currentItem < count - 1) {
            distance = -itemHeight - scrollingOffset;
        }
        if (distance == 0) {
            return;
        }
        // Setting this before starting makes finishScrolling zero the offset instead of justifying
        // again, which ends the cycle.
        justifying = true;
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        invalidate();
    }
}
