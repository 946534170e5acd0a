/*
 * Draws a rounded track across the content width and, over it, a bar of the same thickness
 * covering the given percentage. setProgress picks the bar colour and thickness. A change of
 * thickness asks for a new measure, because the wanted height is the padding plus the bar
 * thickness.
 */
package com.syrarel.leitea.vote.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syrarel.leitea.R;

/**
 * 投票选项的得票比例条：灰色底条上按百分比画出已投部分，领先的选项用主题蓝色，其余用浅色。
 */
public class VoteItemProgress extends View {

    private static final int DEFAULT_BAR_DP = 5;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final int mLeadColor;
    private final int mNormalColor;
    private int mProgress;
    private float mBarHeight;

    public VoteItemProgress(Context context) {
        this(context, null);
    }

    public VoteItemProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteItemProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLeadColor = context.getResources().getColor(R.color.color_38c6f7);
        mNormalColor = context.getResources().getColor(R.color.color_ffc974);
        mTrackPaint.setColor(context.getResources().getColor(R.color.gray_line));
        mBarPaint.setColor(mNormalColor);
        mBarHeight = dp(DEFAULT_BAR_DP);
    }

    /**
     * @param percent   得票百分比 0-100
     * @param lead      是否为领先的选项
     * @param barHeight 条的粗细（dp）
     */
    public void setProgress(int percent, boolean lead, int barHeight) {
        // Out-of-range input is clamped, so -5 draws no bar and 130 draws a full one.
        mProgress = Math.max(0, Math.min(100, percent));
        mBarPaint.setColor(lead ? mLeadColor : mNormalColor);
        float height = dp(barHeight);
        // Only a new thickness needs a layout pass; colour and percentage changes just redraw.
        if (height != mBarHeight) {
            mBarHeight = height;
            requestLayout();
        }
        invalidate();
    }

    private float dp(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: padding of 4 + 4 and a 5 dp bar at density 2 ask for 8 + 10 = 18 px, unless the
        // minimum height is larger; the parent's spec can still reduce it.
        int height = Math.max(getSuggestedMinimumHeight(),
                getPaddingTop() + getPaddingBottom() + (int) Math.ceil(mBarHeight));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // No room between the paddings leaves nothing to draw.
        if (right <= left) {
            return;
        }
        // Capped at the view height so a short view still shows a bar; a corner radius of half the
        // thickness gives round ends.
        float barHeight = Math.min(mBarHeight, getHeight());
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        float radius = barHeight / 2;
        mRect.set(left, centerY - radius, right, centerY + radius);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        if (mProgress > 0) {
            // Only the right edge moves: with 200 px of content and 35 percent, the bar ends 70 px
            // after the left edge.
            mRect.right = left + (right - left) * mProgress / 100f;
            canvas.drawRoundRect(mRect, radius, radius, mBarPaint);
        }
    }
}
