/*
 * An adapter that shows the parent CoursesListView's mCourses by index. It reuses or creates a
 * CoursesListItemView for each row, binds the course, then looks up its learn progress in
 * mStudyRecordMap by integer course id. getItem and getItemId both just return the position.
 */
package com.syrarel.leitea.courses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CoursesListViewAdapter extends BaseAdapter {

    private CoursesListView mCoursesListView;
    private Context mContext;

    public CoursesListViewAdapter(CoursesListView coursesListView) {
        mCoursesListView = coursesListView;
        mContext = mCoursesListView.mContext;
    }

    @Override
    public boolean isEnabled(int position) {
        if (mCoursesListView.mCourses == null
                || position > mCoursesListView.mCourses.size()) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        // A list not yet loaded shows zero rows.
        return mCoursesListView.mCourses == null ? 0
                : mCoursesListView.mCourses.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        View returnView = convertView;
        if (mCoursesListView.mCourses == null
                || position > mCoursesListView.mCourses.size()) {
            return returnView;
        }
        CoursesListItemView itemView;
        // A recycled view is reused only if it is a CoursesListItemView; otherwise a new row is
        // built.
        if (returnView != null && returnView instanceof CoursesListItemView) {
            itemView = (CoursesListItemView) returnView;
        } else {
            itemView = new CoursesListItemView(mContext);
            returnView = itemView;
        }
        // The row is bound only when the index lies within the list; otherwise it is returned as
        // it is.
        if (mCoursesListView.mCourses.size() >= (position + 1)){
            itemView.setStoreCourse(mCoursesListView.mCourses.get(position), position);
            // The id is trimmed and parsed, e.g. " 12 " becomes 12; a non-numeric id throws
            // NumberFormatException.
            int coursesId = Integer.valueOf(mCoursesListView.mCourses.get(position).getId().trim());
            // A missing map or a course with no record binds null, which shows the zero defaults.
            if (mCoursesListView.mStudyRecordMap == null || !mCoursesListView.mStudyRecordMap.containsKey(coursesId)) {
                itemView.setLearnProgress(null);
            } else {
                itemView.setLearnProgress(mCoursesListView.mStudyRecordMap.get(coursesId));
            }
        }
        return returnView;
    }

}
