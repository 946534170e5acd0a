/*
 * Shows the classes of one year in a ListView. loadClasses refills the shared mClasses list from
 * the hosting MainActivity when the view is created, on resume and through notifyDataChanged. Each
 * row shows the name, code, student count, an attendance marker and the current course, looked up
 * through the CourseManager map. One listener per row is attached to seven action views and hands
 * the tapped view and its class to onClassAction, which picks the target screen by view id.
 */
package com.syrarel.leitea.myclass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.SelectCourseActivity;
import com.syrarel.leitea.attendance.ui.AttendanceActivity;
import com.syrarel.leitea.attendance.util.AttendanceUtil;
import com.syrarel.leitea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.activity.ShakeGroupActivity;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.vote.ui.activity.VoteHistoryListActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Package: com.syrarel.leitea.myclass
 * Description: 首页某一年（参数"year"）的班级列表，每个班级可进入群聊、测验、投票、点名、分组、班级详情和选课
 */
public class ClassListFragment extends Fragment {

	/**
	 * Stays -1 when no "year" argument is given.
	 */
	private int mYear = -1;
	private ArrayList<Classes> mClasses = new ArrayList<Classes>();
	private ClassListAdapter mAdapter;
	private TextView mEmptyView;

	public static ClassListFragment newInstance() {
		// Creates the fragment with no arguments, so the year stays -1 unless the caller sets
		// arguments.
		return new ClassListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.class_list_fragment, container, false);
		if (getArguments() != null) {
			mYear = getArguments().getInt("year", -1);
		}
		ListView listView = (ListView) view.findViewById(R.id.class_list_listview);
		mEmptyView = (TextView) view.findViewById(R.id.class_list_empty);
		mAdapter = new ClassListAdapter();
		listView.setAdapter(mAdapter);
		listView.setEmptyView(mEmptyView);
		loadClasses();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从选课等页面回来时刷新当前课程
		loadClasses();
	}

	/**
	 * 重新读取本年份的班级并刷新（如点名开始或结束时）
	 */
	public void notifyDataChanged() {
		loadClasses();
	}

	private void loadClasses() {
		// Does nothing before the view exists (adapter still null) or under a host other than
		// MainActivity.
		if (mAdapter == null || !(getActivity() instanceof MainActivity)) {
			return;
		}
		// Refills the same list object the adapter reads, then redraws.
		mClasses.clear();
		mClasses.addAll(((MainActivity) getActivity()).getList(mYear));
		mAdapter.notifyDataSetChanged();
	}

	/** 班级当前学习的课程名，没有设置时返回null */
	private String getCourseTitle(Classes clazz) {
		CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
		HashMap<String, HashMap<String, Integer>> map = courseManager.getYearClassCourseMap();
		// The map key combines the year and class id through YEAR_CLASS_COURSE_FORMAT; a missing
		// map, key or courseID gives null.
		String key = String.format(CourseManager.YEAR_CLASS_COURSE_FORMAT, mYear + "", clazz.getClassID());
		if (map == null || !map.containsKey(key) || map.get(key).get("courseID") == null) {
			return null;
		}
		// The integer course id is turned into a string for the store lookup.
		StoreCourse storeCourse = courseManager.getStoreCourse("" + map.get(key).get("courseID"));
		return storeCourse == null ? null : storeCourse.getTitle();
	}

	private void onClassAction(View v, Classes clazz) {
		Intent intent;
		switch (v.getId()) {
		case R.id.class_item_info: // 班级详情
			// Class details gets its class through a static field, not the intent.
			ClassDetailsActivity.mClass = clazz;
			intent = new Intent(getActivity(), ClassDetailsActivity.class);
			break;
		case R.id.class_item_course: // 选课
			intent = new Intent(getActivity(), SelectCourseActivity.class);
			intent.putExtra("classid", clazz.getClassID());
			intent.putExtra("year", mYear);
			intent.putExtra("clazz", clazz);
			break;
		case R.id.class_item_chat: // 班级群聊
			intent = new Intent(getActivity(), ChatActivity.class);
			// 2 is ChatActivity's group type; passing the class makes ChatActivity use the class's
			// group id and title.
			intent.putExtra("chatType", 2);
			intent.putExtra("class", clazz);
			break;
		case R.id.class_item_test: // 测验
			intent = new Intent(getActivity(), TestSubmitedActivity.class);
			intent.putExtra("myClass", clazz);
			break;
		case R.id.class_item_vote: // 投票
			intent = new Intent(getActivity(), VoteHistoryListActivity.class);
			intent.putExtra("myClass", clazz);
			break;
		case R.id.class_item_attendance: // 点名
			intent = new Intent(getActivity(), AttendanceActivity.class);
			intent.putExtra("class", clazz);
			break;
		case R.id.class_item_group: // 分组
			intent = new Intent(getActivity(), ShakeGroupActivity.class);
			intent.putExtra("myClass", clazz);
			break;
		default:
			// Unknown view ids start nothing.
			return;
		}
		startActivity(intent);
	}

	class ClassListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mClasses.size();
		}

		@Override
		public Object getItem(int position) {
			return mClasses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_list_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.class_item_name);
				holder.code = (TextView) convertView.findViewById(R.id.class_item_code);
				holder.students = (TextView) convertView.findViewById(R.id.class_item_students);
				holder.attendanceState = (TextView) convertView.findViewById(R.id.class_item_attendance_state);
				holder.course = (TextView) convertView.findViewById(R.id.class_item_course);
				// The course TextView is both a display and an action, so tapping it opens course
				// selection.
				holder.actions = new View[] { convertView.findViewById(R.id.class_item_info), holder.course,
						convertView.findViewById(R.id.class_item_chat), convertView.findViewById(R.id.class_item_test),
						convertView.findViewById(R.id.class_item_vote), convertView.findViewById(R.id.class_item_attendance),
						convertView.findViewById(R.id.class_item_group) };
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Classes clazz = mClasses.get(position);
			holder.name.setText(clazz.getClassname());
			holder.code.setText("班级码：" + clazz.getCode());
			holder.students.setText(clazz.getStudents() + "名学生");
			// The marker shows whenever AttendanceUtil returns a value for this class id.
			holder.attendanceState.setVisibility(
					AttendanceUtil.getAttendanceNotsendBroadcast(clazz.getClassID()) != null ? View.VISIBLE : View.GONE);
			String courseTitle = getCourseTitle(clazz);
			holder.course.setText(courseTitle != null ? "当前课程：" + courseTitle : "未设置学习课程");

			// A new listener is created on each bind so that recycled rows act on the class now
			// shown, not the one shown before.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClassAction(v, clazz);
				}
			};
			for (View action : holder.actions) {
				action.setOnClickListener(listener);
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView name, code, students, attendanceState, course;
		View[] actions;
	}
}
