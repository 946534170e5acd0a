/*
 * A ListView that measures to the total height of all its rows and ignores touches unless an item
 * click listener is set, so the enclosing scroll view or list row receives them.
 */
package com.syrarel.leitea.vote.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 放在 ScrollView / 列表项里的 ListView：按全部行的高度展开，自身不滚动。
 * 不抢焦点、没有 OnItemClickListener 时不吃触摸，外层列表项仍可点击。
 */
public class Vote_item_ListView extends ListView {

    public Vote_item_ListView(Context context) {
        super(context);
        setFocusable(false);
    }

    public Vote_item_ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    public Vote_item_ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under AT_MOST with a very large size, ListView measures every row and reports their
        // total height; the value is shifted right by two because a MeasureSpec keeps its size in
        // the low 30 bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getOnItemClickListener() == null) {
            // Returning false hands the touch back to the parent.
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
