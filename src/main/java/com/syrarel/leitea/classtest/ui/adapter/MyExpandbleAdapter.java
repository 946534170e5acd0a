/*
 * Backs a two-level expandable list in which each group is a year and each child is a class from
 * that year. Children are looked up in two steps: index into mYearClasses, then read that entry's
 * map with the same index's year from allYears. Each child shows its class name and either a label
 * marking it as the current class or a checked or unchecked icon. Which classes count as checked
 * is read from the hosting TestGradeActivity whenever the group count is queried, so the list
 * reflects the activity's latest selection after each refresh.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.ui.activity.TestGradeActivity;
import com.syrarel.leitea.entity.Classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyExpandbleAdapter extends BaseExpandableListAdapter {

	/**
	 * Runs in parallel with allYears: entry i must be a map that has allYears.get(i) as a key, or
	 * the child lookups below fail.
	 */
	private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses;
	private LayoutInflater mLayoutInflater;
	private Activity activity;
	private ArrayList<Integer> allYears;
	/**
	 * Starts as the constructor argument but is replaced by the activity's own list on every
	 * getGroupCount call.
	 */
	private List<Integer> checkedUsers;
	private int This_ClassID;
	private List<String> cherkedUsersName;
	private List<String> mGroupId;

	ArrayList<Classes> classes = new ArrayList<Classes>();

	public MyExpandbleAdapter(ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses, ArrayList<Integer> allYears,
							  Activity activity, int This_ClassID, List<Integer> checkedUsers) {
		this.allYears = allYears;
		this.mYearClasses = mYearClasses;
		this.activity = activity;
		this.This_ClassID = This_ClassID;
		this.checkedUsers = checkedUsers;
		mLayoutInflater = LayoutInflater.from(activity);
	}


	/**
	 * The list asks for the group count before it builds rows, so re-reading the selection lists
	 * here lets getChildView use the activity's current state. The cast requires the adapter's
	 * activity to be a TestGradeActivity.
	 */
	@Override
	public int getGroupCount() {

		// 用于显示历史被选择的元素
		checkedUsers = ((TestGradeActivity)activity).checkedUsers;
		cherkedUsersName = ((TestGradeActivity)activity).checkedUsersName;
		mGroupId = ((TestGradeActivity)activity).mGroupId;
		return allYears.size();

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Finds the group's map by position, then reads that map with the group's year. For
		// example, group 1 with year 2015 reads mYearClasses.get(1).get(2015).
		return mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return allYears.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// 获得某个父项的视图
		GroupHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.message_contact_group_item, null);
			holder = new GroupHolder();
			holder.group_icon = (ImageView) convertView.findViewById(R.id.contact_group_icon);
			holder.group_name = (TextView) convertView.findViewById(R.id.tv_role);
			holder.foldview = (ImageView) convertView.findViewById(R.id.ib_unfold_per);

			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		// The group icon is hidden on every bind, so recycled views never show it either.
		holder.group_icon.setVisibility(View.GONE);

		Integer year = allYears.get(groupPosition);

		// The year is followed by the character 年, so 2016 is shown as "2016年".
		holder.group_name.setText(year+"年");

		// 设置分组图标
		if (isExpanded) {
			holder.foldview.setImageResource(R.drawable.icon_listview_expand_on);
		} else {
			holder.foldview.setImageResource(R.drawable.icon_listview_expand_off);
		}

		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {

		// 获取分组下子项的视图
		ChildHolder childholder;

		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.vote_classes, null);
			childholder = new ChildHolder();
			childholder.tv_name = (TextView) convertView.findViewById(R.id.vote_choose_classname);
			childholder.rightview = (ImageView) convertView.findViewById(R.id.rightview_this);
			childholder.classThis = (TextView) convertView.findViewById(R.id.vote_class_this);
			convertView.setTag(childholder);

		} else {
			childholder = (ChildHolder) convertView.getTag();
		}

		Classes classes = mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).get(childPosition);

		childholder.tv_name.setText(classes.getClassname());
		int mClassId = classes.getClassID();
		// The class matching This_ClassID gets the label view instead of a selection icon. All
		// other classes get the icon, and both views are set in each branch so a recycled row
		// shows the right one.
		if (mClassId == This_ClassID) {
			childholder.rightview.setVisibility(View.GONE);
			childholder.classThis.setVisibility(View.VISIBLE);
		} else {
			childholder.classThis.setVisibility(View.GONE);
			childholder.rightview.setVisibility(View.VISIBLE);
		}

		boolean isChecked = false;

		// A child is marked checked whenever its class ID is in checkedUsers. The name list is
		// consulted only in this first test.
		if (checkedUsers.contains(classes.getClassID()) && cherkedUsersName.contains(classes.getClassname())) {
			isChecked = true;
		}

		if(checkedUsers.contains(mClassId)){
			isChecked = true;
		}

		// Sets the icon even for the current class, whose icon stays hidden.
		childholder.rightview.setImageResource(isChecked ? R.drawable.cho : R.drawable.uncho);

		return convertView;
	}

	class ChildHolder {
		TextView tv_name;
		ImageView rightview;
		TextView classThis;
	}

	class GroupHolder {
		ImageView group_icon, foldview;
		TextView group_name;
	}

}
