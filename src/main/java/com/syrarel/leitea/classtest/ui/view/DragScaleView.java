/*
 * Acts as a drag handle that changes the content area's layout height as the finger moves
 * vertically. The pager's height only enters as part of the total captured at each press, which
 * bounds both sides during the drag. setViewPager must be called first, since it supplies both
 * views and the minimum height; until then touches get the default View handling.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 题干与子试题之间的拖动条：上下拖动改变题干区域(contentRela)的高度，子试题 ViewPager 占用剩余空间
 */
public class DragScaleView extends View {

    // 题干区域和子试题区域至少保留的高度(dp)
    private final static int MIN_HEIGHT_DP = 60;

    private RelativeLayout contentRela;
    private ClassTestSecondViewPager viewPager;
    private int minHeight;
    private float lastY;
    // 按下时题干与子试题的总高度
    private int totalHeight;
    private Paint paint;

    public DragScaleView(Context context) {
        super(context);
        init(context);
    }

    public DragScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#b4b4b4"));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setViewPager(RelativeLayout contentRela, ClassTestSecondViewPager viewPager, Context context) {
        this.contentRela = contentRela;
        this.viewPager = viewPager;
        // Converts dp to px, rounded to the nearest pixel; 60 dp at density 2.0 gives 120 px.
        minHeight = (int) (MIN_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 中间画一道短横线，提示可拖动
        float halfWidth = getHeight();
        float y = getHeight() / 2f;
        canvas.drawLine(getWidth() / 2f - halfWidth, y, getWidth() / 2f + halfWidth, y, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentRela == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getRawY is screen-relative, so it is unaffected if this view's own position
                // shifts while the content above it resizes.
                lastY = event.getRawY();
                totalHeight = contentRela.getHeight() + viewPager.getHeight();
                // Keeps the parent from intercepting the drag until up or cancel releases it.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // lastY advances only when at least one whole pixel was applied, so sub-pixel
                // movements accumulate instead of being lost.
                int dy = (int) (event.getRawY() - lastY);
                if (dy != 0) {
                    resizeContent(dy);
                    lastY = event.getRawY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 题干高度加 dy，题干和子试题都不小于 minHeight
     */
    private void resizeContent(int dy) {
        ViewGroup.LayoutParams params = contentRela.getLayoutParams();
        // Uses the explicit layout height once set. Before that, the height is 0 or a negative
        // MATCH_PARENT/WRAP_CONTENT constant, so the measured height is used.
        int contentHeight = params.height > 0 ? params.height : contentRela.getHeight();
        int height = contentHeight + dy;
        // The upper bound is applied before the lower, so minHeight wins when the total is below
        // twice the minimum. For example, total 800, min 120, content 650 and dy +60 gives 710,
        // capped to 680.
        height = Math.min(height, totalHeight - minHeight);
        height = Math.max(height, minHeight);
        if (height != contentHeight) {
            params.height = height;
            contentRela.setLayoutParams(params);
        }
    }
}
