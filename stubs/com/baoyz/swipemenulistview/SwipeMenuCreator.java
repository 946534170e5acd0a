/*
 * Stands in for com.baoyz.swipemenulistview.SwipeMenuCreator, written from the app's calls:
 * MessageActivity implements create(SwipeMenu) to add a delete item.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
