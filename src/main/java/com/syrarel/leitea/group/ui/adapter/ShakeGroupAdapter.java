/*
 * Supplies a list of GroupModel rows, replaced all at once through setNotify. Each row shows the
 * session's name and creation date, plus a summary of how many groups there are and how many
 * people they hold in total.
 */
package com.syrarel.leitea.group.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.group.model.GroupModel;
import com.syrarel.leitea.group.model.GroupUsers;
import com.syrarel.leitea.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组列表：每行显示一次分组的名称、创建时间、组数和人数
 */
public class ShakeGroupAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<GroupModel> mGroupModels = new ArrayList<GroupModel>();

	public ShakeGroupAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * 设置新的数据并刷新列表
	 */
	public void setNotify(List<GroupModel> groupModels) {
		// Null is replaced with an empty list so the view shows nothing instead of throwing; a
		// non-null list is kept by reference.
		mGroupModels = groupModels == null ? new ArrayList<GroupModel>() : groupModels;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mGroupModels.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.shake_group_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.shake_group_item_name);
			holder.date = (TextView) convertView.findViewById(R.id.shake_group_item_date);
			holder.count = (TextView) convertView.findViewById(R.id.shake_group_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupModel groupModel = mGroupModels.get(position);
		holder.name.setText(groupModel.getGroupName() == null ? "" : groupModel.getGroupName());
		// A createDate of 0 or less shows an empty date; positive values are formatted with
		// DateUtil.format.
		holder.date.setText(groupModel.getCreateDate() > 0 ? DateUtil.format(groupModel.getCreateDate()) : "");
		ArrayList<GroupUsers> groupUserses = groupModel.getGroupUserses();
		if (groupUserses == null) {
			// The count is hidden, not just cleared, when group details are missing. For that
			// reason the other branch must set it VISIBLE again, since the row may be a recycled
			// view that was hidden.
			holder.count.setVisibility(View.GONE);
		} else {
			// Counts a group without a member list as 0 people: groups of 4, 5 and none give
			// 共3组，9人.
			int persons = 0;
			for (GroupUsers groupUsers : groupUserses) {
				if (groupUsers.getGroupMember() != null) {
					persons += groupUsers.getGroupMember().size();
				}
			}
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setText(String.format("共%d组，%d人", groupUserses.size(), persons));
		}
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView date;
		TextView count;
	}
}
