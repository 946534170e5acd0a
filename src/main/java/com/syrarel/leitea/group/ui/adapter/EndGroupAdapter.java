/*
 * Supplies a list in which each row is one GroupUsers entry, showing its group number, member
 * count and a grid of members. Each inflated row owns one MemberAdapter attached to its
 * GroupResultGridView. When a row view is recycled, that same adapter is just given the new row's
 * members. Leaders are shown with a prefix and their own colour.
 */
package com.syrarel.leitea.group.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.group.model.GroupUser;
import com.syrarel.leitea.group.model.GroupUsers;
import com.syrarel.leitea.group.ui.view.GroupResultGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组结果：每行一个小组，显示第几组、人数和组员（组长标出）
 */
public class EndGroupAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<GroupUsers> mGroupUserses;

	public EndGroupAdapter(Context context, ArrayList<GroupUsers> groupUserses) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount returns 0 instead of throwing. A given
		// list is kept by reference, so its later changes appear once the adapter is notified.
		mGroupUserses = groupUserses == null ? new ArrayList<GroupUsers>() : groupUserses;
	}

	@Override
	public int getCount() {
		return mGroupUserses.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupUserses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.end_group_list_item, parent, false);
			holder = new ViewHolder();
			holder.index = (TextView) convertView.findViewById(R.id.end_group_item_index);
			holder.count = (TextView) convertView.findViewById(R.id.end_group_item_count);
			holder.gridView = (GroupResultGridView) convertView.findViewById(R.id.end_group_item_gridview);
			// Created once per inflated row and kept in the holder, so binding a recycled row
			// reuses this adapter instead of making a new one.
			holder.memberAdapter = new MemberAdapter();
			holder.gridView.setAdapter(holder.memberAdapter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupUsers groupUsers = mGroupUserses.get(position);
		List<GroupUser> members = groupUsers.getGroupMember();
		// A group without a member list is shown as 0 people with an empty grid.
		if (members == null) {
			members = new ArrayList<GroupUser>();
		}
		// Group index 3 with 5 members, for example, shows 第3组 here and 5人 on the next line.
		holder.index.setText(String.format("第%d组", groupUsers.getGroupIndex()));
		holder.count.setText(String.format("%d人", members.size()));
		holder.memberAdapter.setMembers(members);
		return convertView;
	}

	class ViewHolder {
		TextView index;
		TextView count;
		GroupResultGridView gridView;
		MemberAdapter memberAdapter;
	}

	/**
	 * 一个小组的组员网格
	 */
	class MemberAdapter extends BaseAdapter {

		private List<GroupUser> mMembers = new ArrayList<GroupUser>();

		void setMembers(List<GroupUser> members) {
			// Keeps the caller's list by reference and redraws the grid straight away.
			mMembers = members;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mMembers.size();
		}

		@Override
		public Object getItem(int position) {
			return mMembers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				// The item layout's root view must be a TextView, because the inflated view is
				// cast directly.
				textView = (TextView) mInflater.inflate(R.layout.testgridview_item, parent, false);
				textView.setSingleLine(true);
			} else {
				textView = (TextView) convertView;
			}
			GroupUser member = mMembers.get(position);
			// A null name is shown as empty text rather than the word "null".
			String name = member.getName() == null ? "" : member.getName();
			if (member.isLeader()) {
				textView.setText("组长 " + name);
				// The colour is set in both branches because a recycled cell keeps the colour of
				// the member it showed before.
				textView.setTextColor(mContext.getResources().getColor(R.color.color_ff8e20));
			} else {
				textView.setText(name);
				textView.setTextColor(mContext.getResources().getColor(R.color.color_38c6f7));
			}
			return textView;
		}
	}
}
