/*
 * Feeds an ExpandableListView for choosing classes, with one group per year and one child row per
 * class of that year. Group rows show the year and a fold arrow. Child rows show the class name
 * plus either a "this class" label or a check icon. The checked state is not kept here: each
 * getGroupCount call re-reads the checked ID and name lists from the hosting VoteGradeActivity, so
 * the selection lives in the activity and the adapter reflects it on the next redraw.
 */
package com.syrarel.leitea.vote.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.vote.ui.activity.VoteGradeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyExpandbleAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mLayoutInflater;// 布局装载器对象
	/**
	 * Parallel to allYears: the map at index i is looked up with the key allYears.get(i). Both
	 * lists must have the same length and order, or the child lookups fail.
	 */
	private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses;
	private ArrayList<Integer> allYears;
	private Activity activity;
	/**
	 * Class ID of the current class; its row gets the label instead of a check icon.
	 */
	private int This_ClassID;
	ArrayList<Classes> classes = new ArrayList<Classes>();
	private List<Integer> checkedUsers;
	private List<String> cherkedUsersName;
	private List<String> mGroupId;
	/**
	 * The activity must be a VoteGradeActivity, since getGroupCount casts it. The checkedUsers
	 * passed here is replaced by the activity's list on the first getGroupCount call.
	 */
	public MyExpandbleAdapter(ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses,ArrayList<Integer> allYears,Activity activity,int classid,List<Integer> checkedUsers) {
		this.allYears =allYears;
		mYearClasses = yearClasses;
		this.activity = activity;
		this.This_ClassID =classid;
		this.checkedUsers=checkedUsers;
		mLayoutInflater = LayoutInflater.from(activity);
	}

	/**
	 * 获取组的个数
	 */
	@Override
	public int getGroupCount() {
		// The list view asks for the group count before it draws rows, so re-reading the
		// activity's lists here keeps child views in step with selections made since the last
		// refresh.
		checkedUsers=((VoteGradeActivity) activity).checkedUsers;
		cherkedUsersName=((VoteGradeActivity) activity).checkedUsersName;
		mGroupId = ((VoteGradeActivity) activity).mGroupId;
		return allYears.size();
	}

	/**
	 * 获取一级标签内容
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return allYears.get(groupPosition);
	}

	/**
	 * 获取二级标签的个数
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// Two-step lookup: the map at the group position, then the class list under that year's
		// key. For example, group 0 with allYears [2016, 2017] reads
		// mYearClasses.get(0).get(2016).
		return mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).size();
	}

	/**
	 * 获取二级标签基础里面的数对象
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).get(childPosition);
	}

	/**
	 * 获取一级标签的id
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * 获取二级标签的id
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	/**
	 * 是否拥有一个稳定的identifier（id）
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * 获取一级标签条目基础视图
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.message_contact_group_item, null);
			holder = new GroupHolder();
			holder.group_icon = (ImageView) convertView.findViewById(R.id.contact_group_icon);
			holder.group_name = (TextView) convertView.findViewById(R.id.tv_role);
			holder.foldview = (ImageView) convertView.findViewById(R.id.ib_unfold_per);
			convertView.setTag(holder);
		}
		// Read back from the tag on both paths, so a recycled row reuses its holder without
		// calling findViewById again.
		holder= (GroupHolder) convertView.getTag();
		holder.group_icon.setVisibility(View.GONE);
		// For example, 2016 becomes "2016年".
		holder.group_name.setText(String.valueOf(allYears.get(groupPosition)) + "年");

		if (isExpanded) {
			
			holder.foldview.setImageResource(R.drawable.icon_listview_expand_on);
		} else {
			holder.foldview.setImageResource(R.drawable.icon_listview_expand_off);
		}

		return convertView;
	}

	/**
	 * 获取二级标签条目基础视图
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.vote_classes, null);
			holder = new ChildHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.vote_choose_classname);
			holder.rightview = (ImageView) convertView.findViewById(R.id.rightview_this);
			holder.classThis = (TextView) convertView.findViewById(R.id.vote_class_this);
			convertView.setTag(holder);
		}
		holder = (ChildHolder) convertView.getTag();
		Classes classes = mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).get(childPosition);
		holder.tv_name.setText(classes.getClassname());
		int classID = classes.getClassID();
		// Both views are set on every bind because rows are recycled; without the else branch, a
		// reused row could keep the previous row's label.
		if (classID == This_ClassID) {
			holder.rightview.setVisibility(View.GONE);
			holder.classThis.setVisibility(View.VISIBLE);
		} else {
			holder.classThis.setVisibility(View.GONE);
			holder.rightview.setVisibility(View.VISIBLE);
		}
		boolean isChecked = false;
		if(checkedUsers.contains(classes.getClassID())&&cherkedUsersName.contains(classes.getClassname())){
			isChecked =true;
		}
		// Any class whose ID is in checkedUsers shows as checked, whether or not its name is also
		// in the name list.
		if(checkedUsers.contains(classID)){
			isChecked =true;
		}
		
		holder.rightview.setImageResource(!isChecked ? R.drawable.uncho : R.drawable.cho);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class GroupHolder {
		TextView group_name;
		ImageView group_icon;
		ImageView foldview;
	}

	class ChildHolder {
		TextView tv_name;
		ImageView rightview;
		TextView classThis;
	}

}
