/*
 * Part of the stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), written
 * from the app's calls: the row SwipeMenuListView wraps around each adapter view. The content
 * fills the row; the menu (one view per SwipeMenuItem, side by side) sits just right of it and
 * slides in as the row is swiped left.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

class SwipeMenuLayout extends ViewGroup {

    interface OnItemClick {
        void onItemClick(SwipeMenuLayout row, int index);
    }

    private View mContent;
    private LinearLayout mMenuView;
    private SwipeMenu mMenu;
    private int mMenuWidth;
    private float mOpen;
    int position;

    SwipeMenuLayout(Context context, View content) {
        super(context);
        setContent(content);
    }

    View getContent() {
        return mContent;
    }

    void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content, 0);
        content.setTranslationX(-mOpen);
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    void setMenu(SwipeMenu menu, final OnItemClick onItemClick) {
        mMenu = menu;
        mMenuView = new LinearLayout(getContext());
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        mMenuWidth = 0;
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            // Each menu item here is a single ImageView with only the item's background and icon;
            // the library's menu view also shows an item's title text beside the icon.
            ImageView itemView = new ImageView(getContext());
            itemView.setBackground(item.getBackground());
            itemView.setImageDrawable(item.getIcon());
            itemView.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick.onItemClick(SwipeMenuLayout.this, index);
                }
            });
            mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                    LinearLayout.LayoutParams.MATCH_PARENT));
            mMenuWidth += item.getWidth();
        }
        addView(mMenuView);
        setOpen(0);
    }

    int getMenuWidth() {
        return mMenuWidth;
    }

    float getOpen() {
        return mOpen;
    }

    /** Slides content and menu left by amount (0 = closed, menu width = open). */
    void setOpen(float amount) {
        mOpen = Math.max(0, Math.min(mMenuWidth, amount));
        mContent.setTranslationX(-mOpen);
        if (mMenuView != null) {
            mMenuView.setTranslationX(-mOpen);
        }
    }

    boolean isOpen() {
        return mMenuWidth > 0 && mOpen >= mMenuWidth;
    }

    /** Whether x (in this row) falls on the visible part of the menu. */
    boolean onMenu(float x) {
        return mOpen > 0 && x >= getWidth() - mOpen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams lp = mContent.getLayoutParams();
        int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
        mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, height));
        int h = mContent.getMeasuredHeight();
        if (mMenuView != null) {
            mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        mContent.layout(0, 0, w, h);
        if (mMenuView != null) {
            mMenuView.layout(w, 0, w + mMenuWidth, h);
        }
    }
}
