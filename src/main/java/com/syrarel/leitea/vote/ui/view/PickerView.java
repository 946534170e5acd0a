/*
 * Draws a column of strings around a centre slot and lets the user drag it. mDataList holds the
 * current order, and the selected string is always the one at its middle index. While dragging,
 * mMoveLen holds the pixel offset; each time it passes half an item spacing, the list is rotated
 * by one and the offset shifted back by one spacing. On release a runnable steps the offset back
 * to zero frame by frame and then reports the centre string, while text size and alpha shrink with
 * distance from the centre along a parabola.
 */
package com.syrarel.leitea.vote.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器：上下拖动循环滚动一列文字，松手后回到最近的一项并通知选中的文字。
 * 选中项总在数据的中间位置，滚动时把首尾的数据挪到另一端。
 */
public class PickerView extends View {

    /** 文字间距与最小字号之比 */
    private static final float MARGIN_ALPHA = 2.8f;
    /** 松手后回滚到中间的速度（像素/帧） */
    private static final float SPEED = 2;
    /**
     * Delay in milliseconds between two steps of the roll-back runnable.
     */
    private static final long FRAME_DELAY = 10;

    /** setData 给出的原始顺序 */
    private List<String> mData = new ArrayList<>();
    /** 当前显示顺序（随滚动首尾轮换） */
    private List<String> mDataList = new ArrayList<>();
    /** 选中项的下标，一直是 mDataList 的中间 */
    private int mCurrentSelected;
    private Paint mPaint;
    private float mMaxTextSize = 80;
    private float mMinTextSize = 40;
    private float mMaxTextAlpha = 255;
    private float mMinTextAlpha = 120;
    private int mColorText = 0x333333;
    private int mViewHeight;
    private int mViewWidth;
    private float mLastDownY;
    /** 滑动的距离 */
    private float mMoveLen = 0;
    /**
     * Set by the first measure; nothing is drawn before the text sizes have been taken from the
     * view height.
     */
    private boolean isInit = false;
    private onSelectListener mSelectListener;
    /**
     * True while the roll-back runnable is queued, so a new touch knows to cancel it.
     */
    private boolean mRolling;

    private final Runnable mRollBack = new Runnable() {
        @Override
        public void run() {
            // Each frame moves the offset SPEED pixels toward zero; once it is within one step it
            // snaps to zero and reports the selection. Example: 5 becomes 3, then 1, then 0 with
            // the callback.
            if (Math.abs(mMoveLen) < SPEED) {
                mMoveLen = 0;
                mRolling = false;
                performSelect();
            } else {
                // mMoveLen divided by its absolute value is its sign, so the step always points
                // toward zero.
                mMoveLen = mMoveLen - mMoveLen / Math.abs(mMoveLen) * SPEED;
                postDelayed(this, FRAME_DELAY);
            }
            invalidate();
        }
    };

    public interface onSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Align.CENTER);
        mPaint.setColor(mColorText);
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    private void performSelect() {
        if (mSelectListener != null && !mDataList.isEmpty()) {
            mSelectListener.onSelect(mDataList.get(mCurrentSelected));
        }
    }

    public void setData(List<String> datas) {
        // Both lists are new copies, so later changes to the caller's list are not seen; mData
        // keeps the given order for setSelected.
        mData = new ArrayList<>(datas);
        mDataList = new ArrayList<>(datas);
        // The middle index is the selected slot: 5 items give index 2, and 4 items also give index
        // 2.
        mCurrentSelected = mDataList.size() / 2;
        mMoveLen = 0;
        invalidate();
    }

    /**
     * 显示 setData 给出的列表中下标为 selected 的一项（把数据转到该项居中），不通知监听器
     */
    public void setSelected(int selected) {
        int n = mData.size();
        if (n == 0) {
            return;
        }
        mCurrentSelected = n / 2;
        mDataList = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Rotates mData so that mData[selected] lands at the middle; adding n and taking % n
            // again turns Java's negative remainder into a valid index. Example: n = 5, selected =
            // 0 and middle 2 give i = 0 -> (-2 % 5 + 5) % 5 = 3, so the list reads items 3, 4, 0,
            // 1, 2 with item 0 at index 2.
            mDataList.add(mData.get(((selected - mCurrentSelected + i) % n + n) % n));
        }
        mMoveLen = 0;
        invalidate();
    }

    private void moveHeadToTail() {
        String head = mDataList.get(0);
        mDataList.remove(0);
        mDataList.add(head);
    }

    private void moveTailToHead() {
        String tail = mDataList.get(mDataList.size() - 1);
        mDataList.remove(mDataList.size() - 1);
        mDataList.add(0, tail);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewHeight = getMeasuredHeight();
        mViewWidth = getMeasuredWidth();
        // 按控件高度计算字号
        mMaxTextSize = mViewHeight / 4.0f;
        mMinTextSize = mMaxTextSize / 2f;
        isInit = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInit && !mDataList.isEmpty()) {
            drawData(canvas);
        }
    }

    private void drawData(Canvas canvas) {
        // 先绘制选中的 text，再往上往下绘制其余的 text
        float scale = parabola(mViewHeight / 4.0f, mMoveLen);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setAlpha((int) ((mMaxTextAlpha - mMinTextAlpha) * scale + mMinTextAlpha));
        // text 居中绘制，注意 baseline 的计算才能达到居中，y 值是 text 中心坐标
        float x = (float) (mViewWidth / 2.0);
        float y = (float) (mViewHeight / 2.0 + mMoveLen);
        FontMetricsInt fmi = mPaint.getFontMetricsInt();
        // top is negative and bottom positive, so subtracting their mean moves the baseline down
        // until the glyphs are centred on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(mDataList.get(mCurrentSelected), x, baseline, mPaint);
        // 绘制上方 data
        for (int i = 1; mCurrentSelected - i >= 0; i++) {
            drawOtherText(canvas, i, -1);
        }
        // 绘制下方 data
        for (int i = 1; mCurrentSelected + i < mDataList.size(); i++) {
            drawOtherText(canvas, i, 1);
        }
    }

    /**
     * @param position 距离选中项的差值
     * @param type     1 表示向下绘制，-1 表示向上绘制
     */
    private void drawOtherText(Canvas canvas, int position, int type) {
        // d is this item's distance from the centre: its multiple of the spacing, shortened when
        // the drag moves the item toward the centre and lengthened when it moves away. type * d
        // then places it above or below.
        float d = MARGIN_ALPHA * mMinTextSize * position + type * mMoveLen;
        float scale = parabola(mViewHeight / 4.0f, d);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setAlpha((int) ((mMaxTextAlpha - mMinTextAlpha) * scale + mMinTextAlpha));
        float y = (float) (mViewHeight / 2.0 + type * d);
        FontMetricsInt fmi = mPaint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(mDataList.get(mCurrentSelected + type * position),
                (float) (mViewWidth / 2.0), baseline, mPaint);
    }

    /**
     * 抛物线：离中心越远比例越小，最小为 0
     *
     * @param zero 零点坐标
     * @param x    偏移量
     */
    private float parabola(float zero, float x) {
        float f = (float) (1 - Math.pow(x / zero, 2));
        // Clamped so items past the zero point draw at minimum size and alpha instead of with a
        // negative scale.
        return f < 0 ? 0 : f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDataList.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                doDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                doMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                doUp();
                break;
        }
        // Consuming every event keeps the later MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    private void doDown(MotionEvent event) {
        if (mRolling) {
            // A touch during the roll-back stops it where it is, so the new drag continues from
            // the current offset.
            removeCallbacks(mRollBack);
            mRolling = false;
        }
        mLastDownY = event.getY();
    }

    private void doMove(MotionEvent event) {
        // mLastDownY is refreshed on every move, so each event adds only the distance since the
        // previous one.
        mMoveLen += (event.getY() - mLastDownY);
        // Past half a spacing the neighbouring item is nearer the centre, so the list is rotated
        // and one spacing taken off to keep the drawing continuous. Example with spacing 140: an
        // offset of 75 moves the tail to the head and leaves -65.
        if (mMoveLen > MARGIN_ALPHA * mMinTextSize / 2) {
            // 往下滑超过离开距离
            moveTailToHead();
            mMoveLen = mMoveLen - MARGIN_ALPHA * mMinTextSize;
        } else if (mMoveLen < -MARGIN_ALPHA * mMinTextSize / 2) {
            // 往上滑超过离开距离
            moveHeadToTail();
            mMoveLen = mMoveLen + MARGIN_ALPHA * mMinTextSize;
        }
        mLastDownY = event.getY();
        invalidate();
    }

    private void doUp() {
        // 抬起手后 mCurrentSelected 的位置由当前位置 move 到中间选中位置
        mRolling = true;
        // The roll-back starts on a later frame; the listener only hears of the selection once the
        // offset has reached zero.
        post(mRollBack);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending roll-back so it stops reposting itself once the view has left the
        // window.
        removeCallbacks(mRollBack);
        mRolling = false;
        super.onDetachedFromWindow();
    }
}
