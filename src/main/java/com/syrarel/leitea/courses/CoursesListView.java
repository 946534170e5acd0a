/*
 * A ListView of the user's courses. Its state lives in package-visible fields that
 * CoursesListViewAdapter reads directly. notifyChanged reloads the progress map from
 * StudyRecordDao and the course list from the course manager, keeping only courses whose status is
 * not 0. It then posts a message whose handler refreshes the adapter and calls
 * MyCoursesActivity.onLoaded, so the context must be a MyCoursesActivity.
 */
package com.syrarel.leitea.courses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.courseparse.LearnProgress;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.record.dao.StudyRecordDao;

import java.util.ArrayList;
import java.util.HashMap;

public class CoursesListView extends ListView {
    private CoursesListViewAdapter mAdapter;
    protected Context mContext;
    protected int mCurrentTab = 0;


    /**
     * Keyed by the course id the adapter parses from StoreCourse.getId.
     */
    protected HashMap<Integer, LearnProgress> mStudyRecordMap;
    protected ArrayList<StoreCourse> mCourses;
    /**
     * Overriding dispatchMessage makes every message, whatever its contents, trigger the adapter
     * refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                ((MyCoursesActivity)mContext).onLoaded();
            }
        }
    };

    public CoursesListView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public CoursesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Any exception thrown while drawing the children is caught and dropped, so drawing goes on.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {

        }
    }

    private void initView() {
        // mContext is assigned in both constructors before this runs, so the adapter gets a
        // non-null context.
        mAdapter = new CoursesListViewAdapter(this);
        setAdapter(mAdapter);
    }

    /**
     * 0, 1 and 2 select all, learning and limit; any other index is ignored.
     */
    public void show(int index) {
        switch (index) {
            case 0: {
                showAll();
                break;
            }
            case 1: {
                showLearning();
                break;
            }
            case 2: {
                showLimit();
                break;
            }

            default:
                break;
        }
    }

    public void showAll() {
        mCurrentTab = 0;
        notifyChanged();
    }

    public void showLearning() {
        mCurrentTab = 1;
        notifyChanged();
    }


    public void showLimit() {
        mCurrentTab = 2;
        notifyChanged();
    }

    @SuppressLint("Recycle")
    public void notifyChanged() {
        // A synthetic ACTION_CANCEL ends any touch or scroll in progress before the rows' data is
        // replaced.
        MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        dispatchTouchEvent(me);
        mStudyRecordMap = StudyRecordDao.getInstance(mContext).getCoursesProgress();
        ArrayList<StoreCourse> tempCourses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
        if (mCourses == null) {
            mCourses = new ArrayList<>();
        } else {
            // The list is cleared in place, so the adapter keeps reading the same list object.
            mCourses.clear();
        }
        for (StoreCourse storeCourse : tempCourses) {
            if (storeCourse.getStatus() != 0) {
                mCourses.add(storeCourse);
            }
        }

        // The refresh is posted, so notifyDataSetChanged and onLoaded run on the handler's thread
        // after this method returns.
        handler.sendEmptyMessage(0);
    }
}
