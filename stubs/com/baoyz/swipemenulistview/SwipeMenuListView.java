/*
 * Stands in for com.baoyz.swipemenulistview.SwipeMenuListView (library not served here), written
 * from the app's calls: MessageActivity inflates it, sets its adapter, setMenuCreator(creator) and
 * setOnMenuItemClickListener(OnMenuItemClickListener.onMenuItemClick(position, menu, index)).
 * Each row the adapter gives is wrapped in a SwipeMenuLayout holding the creator's menu to the right
 * of the content; swiping a row left shows the menu, tapping a menu item calls the listener (the
 * menu then closes unless the listener returns true), and touching elsewhere closes an open menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private long mDownTime = -1;
    private float mDownX;
    private float mDownY;
    private float mStartOpen;
    private SwipeMenuLayout mTouchRow;
    private SwipeMenuLayout mOpenRow;
    private boolean mSwiping;
    private boolean mSwallow;

    private final SwipeMenuLayout.OnItemClick mItemClick = new SwipeMenuLayout.OnItemClick() {
        @Override
        public void onItemClick(SwipeMenuLayout row, int index) {
            boolean keepOpen = mOnMenuItemClickListener != null
                    && mOnMenuItemClickListener.onMenuItemClick(row.position, row.getMenu(), index);
            if (!keepOpen) {
                row.setOpen(0);
                if (mOpenRow == row) {
                    mOpenRow = null;
                }
            }
        }
    };

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            down(ev);
            if (mSwallow) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && ev.getDownTime() != mDownTime) {
            down(ev);
        }
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (mSwallow) {
            if (end) {
                mSwallow = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            startSwipe(ev);
        }
        if (mSwiping) {
            if (action == MotionEvent.ACTION_MOVE) {
                mTouchRow.setOpen(mStartOpen - (ev.getX() - mDownX));
            } else if (end) {
                // On release the row snaps straight to fully open or fully closed, depending on
                // whether it is past half the menu width. The library animates this with a
                // scroller and also opens or closes on a fling, which this stub does not detect.
                boolean open = mTouchRow.getOpen() > mTouchRow.getMenuWidth() / 2f;
                mTouchRow.setOpen(open ? mTouchRow.getMenuWidth() : 0);
                mOpenRow = open ? mTouchRow : null;
                mSwiping = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** A new gesture: note the row under the finger; a touch off an open menu closes it and is used up. */
    private void down(MotionEvent ev) {
        mDownTime = ev.getDownTime();
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        mSwallow = false;
        mTouchRow = rowAt(mDownX, mDownY);
        if (mOpenRow != null && (mOpenRow != mTouchRow || !mOpenRow.onMenu(mDownX - mOpenRow.getLeft()))) {
            // The open menu closes at once here, while the library closes it with an animation.
            mOpenRow.setOpen(0);
            mOpenRow = null;
            mSwallow = true;
        }
        mStartOpen = mTouchRow != null ? mTouchRow.getOpen() : 0;
    }

    /** Whether the gesture is (now) a horizontal swipe of a row that has a menu. */
    private boolean startSwipe(MotionEvent ev) {
        if (mSwiping || mSwallow || mTouchRow == null || mTouchRow.getMenuWidth() == 0) {
            return mSwiping;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Only a leftward drag opens a row; a rightward one can only close a menu that is already
        // open. There is no setSwipeDirection, which the library offers for right-side menus.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && (dx < 0 || mStartOpen > 0)) {
            mSwiping = true;
            mDownX = ev.getX();
            mStartOpen = mTouchRow.getOpen();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return mSwiping;
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        return row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
    }

    /** Wraps the app's adapter: every row view becomes a SwipeMenuLayout with its menu. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
            View content = mAdapter.getView(position, row != null ? row.getContent() : null, parent);
            if (row == null) {
                row = new SwipeMenuLayout(getContext(), content);
            } else if (row.getContent() != content) {
                row.setContent(content);
            }
            if (row.getMenu() == null && mMenuCreator != null) {
                SwipeMenu menu = new SwipeMenu();
                mMenuCreator.create(menu);
                row.setMenu(menu, mItemClick);
            }
            if (row == mOpenRow) {
                mOpenRow = null;
            }
            if (row.getMenu() != null) {
                row.setOpen(0);
            }
            row.position = position;
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
