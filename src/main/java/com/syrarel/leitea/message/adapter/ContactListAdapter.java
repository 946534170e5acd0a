/*
 * Backs an expandable list of contact groups and their users for a contact-picking screen, reading
 * everything straight from the ContactModel last passed to myNotify. The adapter must be created
 * with a SelectContactActivity as its context: getGroupCount casts to it and copies its
 * checked-user set and group id, and getChildView uses that copied set to draw each user's check
 * mark. Group rows show an avatar, the group name and an expand indicator; child rows show the
 * user's name, an avatar chosen from role and sex, and a checked or unchecked image. Until a model
 * is supplied, every count is zero.
 */
package com.syrarel.leitea.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.contact.model.ContactGroup;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.message.activity.SelectContactActivity;
import com.syrarel.leitea.message.utils.UserUtils;

import java.util.List;
import java.util.Set;

public class ContactListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	public List<String> groupList;
	public List<List<String>> childList;
	private ContactModel mContact;
	/**
	 * User IDs as strings, copied from the activity on each getGroupCount call; getChildView reads
	 * it without a null check, so it must be set before any child row is drawn.
	 */
	private Set<String> checkedUsers;
	private String groupId;
	private int role;
	private int sex;
	private LayoutInflater inflater;

	/**
	 * Replaces the model wholesale and asks the list to redraw; passing null empties the list
	 * because both count methods then return zero.
	 */
	public void myNotify(ContactModel contact) {
		mContact = contact;
		notifyDataSetChanged();
	}

	public ContactListAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);

	}

	@Override
	public int getGroupCount() {
		// Re-read on every count query so selections changed in the activity appear at the next
		// redraw; the cast throws ClassCastException if the context is any other type.
		checkedUsers = ((SelectContactActivity) mContext).checkedUsers;
		groupId = ((SelectContactActivity) mContext).mGroupID;
		return mContact == null ? 0 : mContact.getGroups().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// A null model and a null group at this position both give zero children.
		return mContact == null
				|| mContact.getGroups().get(groupPosition) == null ? 0
				: mContact.getGroups().get(groupPosition).getUsers().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mContact.getGroups().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mContact.getGroups().get(groupPosition).getUsers()
				.get(childPosition);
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
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Holder pattern: views are looked up once when a row is inflated and kept in the row's
		// tag, so recycled rows skip findViewById.
		GroupHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_contact_group_item,
					null);
			holder = new GroupHolder();
			holder.group_icon = (ImageView) convertView
					.findViewById(R.id.contact_group_icon);
			holder.group_name = (TextView) convertView
					.findViewById(R.id.tv_role);
			holder.foldview = (ImageView) convertView
					.findViewById(R.id.ib_unfold_per);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		// The group avatar is chosen from the group name alone.
		UserUtils.setGroupAvatar(mContact.getGroups().get(groupPosition).getName(),
				holder.group_icon);

		holder.group_name.setText(mContact.getGroups().get(groupPosition)
				.getName());

		// Both branches set an image because a recycled row still shows the indicator from its
		// previous group.
		if (isExpanded) {
			holder.foldview.setImageResource(R.drawable.icon_listview_expand_on);
		} else {
			holder.foldview
					.setImageResource(R.drawable.icon_listview_expand_off);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_item_item, null);
			holder = new ChildHolder();
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.rightview = (ImageView) convertView
					.findViewById(R.id.rightview);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		ContactUser user = mContact.getGroups().get(groupPosition).getUsers()
				.get(childPosition);
		holder.tv_name.setText(user.getName());
		// The set holds IDs as text, so the numeric ID is turned into a string by concatenation;
		// for example user ID 42 matches the entry "42".
		boolean checked = checkedUsers.contains("" + user.getUserID());
		holder.rightview.setImageResource(checked ? R.drawable.cho
				: R.drawable.uncho);

		role = user.getRole();
		sex = user.getSex();
		UserUtils.setUserAvatar(role, sex, holder.iv_icon);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches the icon, name and indicator views of one inflated group row.
	 */
	class GroupHolder {
		ImageView group_icon;
		TextView group_name;
		ImageView foldview;
	}

	/**
	 * Caches the avatar, name and check-mark views of one inflated user row.
	 */
	class ChildHolder {

		ImageView iv_icon;
		TextView tv_name;
		ImageView rightview;

	}

}
