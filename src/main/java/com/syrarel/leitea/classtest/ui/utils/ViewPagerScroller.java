/*
 * Forces a fixed duration onto ViewPager page-change animations. Both startScroll overloads
 * discard the requested duration and use mScrollDuration instead. initViewPagerScroll installs
 * this scroller into a pager by reflection, and setScrollDuration affects scrolls started after it
 * is called.
 */
package com.syrarel.leitea.classtest.ui.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 固定 ViewPager 翻页动画时长的 Scroller
 */
public class ViewPagerScroller extends Scroller {

    private int mScrollDuration = 250;

    public ViewPagerScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    /**
     * 设置翻页动画时长(毫秒)
     */
    public void setScrollDuration(int duration) {
        this.mScrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is ignored, so every scroll runs for mScrollDuration ms (250
        // unless changed).
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    /**
     * 用本 Scroller 替换 ViewPager 自带的 mScroller
     */
    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            // The field is found by name through reflection. If it cannot be found or set, the
            // exception is only printed and the pager keeps its own scroller and timing.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
