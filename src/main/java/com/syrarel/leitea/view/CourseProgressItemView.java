/*
 * A collapsible row for one class year: tapping the year header shows or hides a nested list of
 * that year's classes, and each class row shows its name, code, student count and the title of its
 * assigned course. setYear and setClasses supply the data, and each class row finds its course
 * through a "year;classID" key built from mYear. The callback from setOnItemClickCallback is
 * called without a null check on expand and on a class tap, so it must be set first.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseProgressItemView extends LinearLayout {

	/**
	 * Reads mYearClasses directly, so the list is empty until setClasses is called.
	 */
	class ClassesListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (mYearClasses != null) ? mYearClasses.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Classes object, so callers cannot get a class through
			// getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassItemView itemView;
			// Recycled rows are reused as is, which works because setClass overwrites all four
			// text fields.
			if (convertView == null) {
				itemView = new ClassItemView(mContext);
			} else {
				itemView = (ClassItemView) convertView;
			}
			itemView.setClass(mYearClasses.get(position));

			return itemView;
		}

	}

	class ClassItemView extends LinearLayout {

		private TextView mClassNameTextView;
		private TextView mClassCodeTextView;
		private TextView mClassStudentSizeTextView;

		private TextView mCurrentCourseTextView;

		public ClassItemView(Context context) {
			super(context);
			createView();
		}

		private void createView() {
			ViewUtil.inflate(mContext, this, R.layout.class_item_layout);
			mClassNameTextView = (TextView) findViewById(R.id.classname_textview);
			mClassCodeTextView = (TextView) findViewById(R.id.classcode_textview);
			mClassStudentSizeTextView = (TextView) findViewById(R.id.classstudentsize_textview);
			mCurrentCourseTextView = (TextView) findViewById(R.id.currentcourse_textview);
		}

		public void setClass(Classes clazz) {
			mClassNameTextView.setText(clazz.getClassname());
			mClassCodeTextView.setText(clazz.getCode());
			mClassStudentSizeTextView.setText(clazz.getStudents() + "同学");
			// The key joins year and class id with a semicolon, e.g. year "2015" and classID 3
			// give "2015;3", and must match the keys of the course manager's map.
			String courseID = getCourseID(String.format("%s;%d", mYear,
					clazz.getClassID()));
			// The same not-set text appears when the key has no entry and when the course id has
			// no stored course.
			if (courseID == null) {
				mCurrentCourseTextView.setText("未设置学习课程");
			} else {
				StoreCourse storecourse = ManagerFactory.managerFactory()
						.courseManager().getStoreCourse(courseID);
				if (storecourse != null) {
					mCurrentCourseTextView.setText(storecourse.getTitle());
				} else {
					mCurrentCourseTextView.setText("未设置学习课程");
				}
			}
		}
	}

	/**
	 * Position of this row among its siblings, passed to the callback's onClick when the row
	 * expands.
	 */
	private int mIndex;

	private String mYear;

	private Context mContext;

	private View mBottomLineView;

	private TextView mClassYearTextView;

	private ListView mClassesListView;

	private ArrayList<Classes> mYearClasses;

	private ClassesListAdapter mClassesListAdapter;

	private CourseManager mCourseManager;

	private MainActivity.OnItemClickCallback mCallback;

	public CourseProgressItemView(Context context) {
		super(context);
		mContext = context;
		mCourseManager = ManagerFactory.managerFactory().courseManager();
		createView();
	}

	public void setOnItemClickCallback(MainActivity.OnItemClickCallback cb) {
		mCallback = cb;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	private void createView() {
		ViewUtil.inflate(mContext, this,
				R.layout.main_course_progress_item_layout);
		mClassYearTextView = (TextView) findViewById(R.id.classyear_textview);
		// The header's selected state doubles as the expanded flag read by isExpand, so the row
		// starts collapsed.
		mClassYearTextView.setSelected(false);
		mBottomLineView = (View) findViewById(R.id.bottom_line);
		mClassesListView = (ListView) findViewById(R.id.classes_listview);
		mClassesListAdapter = new ClassesListAdapter();
		mClassesListView.setAdapter(mClassesListAdapter);
		mClassesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position is within this year's class list only.
						mCallback.onSelectCourse(position);
					}

				});
		mClassYearTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapsing clears the selected flag but does not notify the callback, unlike
				// expand.
				if (isExpand()) {
					mClassesListView.setVisibility(View.GONE);
					mBottomLineView.setVisibility(View.GONE);
					mClassYearTextView.setSelected(false);
				} else {
					expand();
				}
			}

		});
		mClassesListView.setVisibility(View.GONE);
	}

	public void expand() {
		mClassesListView.setVisibility(View.VISIBLE);
		mBottomLineView.setVisibility(View.VISIBLE);
		mClassYearTextView.setSelected(true);
		// The callback is notified before the list is measured.
		mCallback.onClick(mIndex);

		// Size the list to the full height of all its items
		ListAdapter adapter = mClassesListView.getAdapter();
		if (adapter != null) {
			int height = 0;

			View tempListItemView;
			for (int i = 0; i < adapter.getCount(); i++) {
				tempListItemView = adapter.getView(i, null, mClassesListView);
				// A zero measure spec is UNSPECIFIED, so each row reports its natural height.
				tempListItemView.measure(0, 0);
				height += tempListItemView.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = mClassesListView.getLayoutParams();
			// Rows plus the dividers between them, e.g. three rows of 60 px with 1 px dividers
			// give 180 + 2 = 182.
			params.height = height
					+ (mClassesListView.getDividerHeight() * (adapter
							.getCount() - 1));
			mClassesListView.setLayoutParams(params);
			mClassesListAdapter.notifyDataSetChanged();
		}
	}

	public void setYear(String year) {
		mYear = year;
		mClassYearTextView.setText(year);
	}

	public void setClasses(ArrayList<Classes> classes) {
		mYearClasses = classes;
		// An already expanded list keeps its old height, because only expand() recomputes it.
		mClassesListAdapter.notifyDataSetChanged();
	}

	private boolean isExpand() {
		return mClassYearTextView.isSelected();
	}

	private String getCourseID(String key) {
		// Each map value is a HashMap holding an Integer under "courseID", turned into its decimal
		// string; an absent key yields null.
		return mCourseManager.getYearClassCourseMap().containsKey(key) ? ""
				+ ((Integer) ((HashMap) mCourseManager.getYearClassCourseMap().get(key)).get("courseID")).intValue()
				: null;
	}
}
