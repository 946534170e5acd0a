/*
 * PagerAdapter over a fixed list of pre-built views. instantiateItem adds the view at a position
 * to the container and returns it as the page key. isViewFromObject matches that key by identity,
 * and destroyItem detaches it, so views are reused, never recreated.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 试题/子试题 ViewPager 的页面适配器，页面为事先创建好的 View
 */
public class ClassTestPagerAdapter extends PagerAdapter {

    private List<View> list;

    public ClassTestPagerAdapter(List<View> list) {
        // The list is kept by reference. If its size changes, notifyDataSetChanged must be called
        // before ViewPager sees the new count.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = list.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
