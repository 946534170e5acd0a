/*
 * Stands in for com.baoyz.swipemenulistview.SwipeMenu, written from the app's calls: the
 * SwipeMenuCreator adds items with addMenuItem; the menu is handed back to the item listener.
 * SwipeMenuListView makes one menu per row.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
