/*
 * Lists the members of a chat group inside a GroupDetailsActivity, one row per ContactUser with
 * avatar and name. When the signed-in user (the activity's mUser) owns the group, one extra
 * trailing row shows an add-member image with an empty name. A null contact, or one whose name
 * equals the fixed placeholder literal, is drawn with the signed-in user's own role, sex and name
 * instead. Several methods cast the context, so it must be a GroupDetailsActivity.
 */
package com.syrarel.leitea.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.syrarel.leitea.R;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.message.activity.GroupDetailsActivity;
import com.syrarel.leitea.message.utils.UserUtils;

import java.util.List;

public class GroupDetailsAdapter extends BaseAdapter {
	private Context mContext;
	public List<ContactUser> contacts;
	private EMGroup group;
	private LayoutInflater inflater;
	public GroupDetailsAdapter(Context mContext, List<ContactUser> contacts,
			EMGroup group) {
		this.mContext = mContext;
		this.group = group;
		this.contacts = contacts;
		inflater = LayoutInflater.from(mContext);
	}
	/**
	 * Clears the old list before swapping, so any other holder of that same list object sees it
	 * emptied; it does not call notifyDataSetChanged.
	 */
	public void setContacts(List<ContactUser> contacts) {
		if (this.contacts!=null) {
			this.contacts.clear();
		}
		this.contacts = contacts;
	}
	@Override
	public int getCount() {
		// For an owner the count is one past the list size, e.g. 5 members give 6 rows; a null
		// list gives 0 whoever owns the group.
		return contacts == null ? 0 : group.getOwner().equals(
				((GroupDetailsActivity) mContext).mUser.getUserID()) ? contacts
				.size() + 1 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// The position equal to the list size is the add-member row and yields null; with 5
		// members, position 5 returns null.
		return contacts != null && position != contacts.size() ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			convertView = inflater.inflate(R.layout.message_groupdetails_item, parent, false);
		}
		// The holder is created only when the tag is empty, so a recycled row keeps the one it
		// already has.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder==null) {
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}
		
		// Repeats the ownership test from getCount so that the last position maps to the
		// add-member row only for the owner.
		if (group.getOwner().equals(((GroupDetailsActivity)mContext).mUser.getUserID())) {
			if (position!=contacts.size()) {
				setPerinfo(position, holder);
			}else {
				holder.icon.setImageResource(R.drawable.message_addper_selector);
				// Cleared because a recycled row may still show a member's name.
				holder.name.setText("");
			}
		}else {
			setPerinfo(position, holder);
		}
		return convertView;
	}
	/**
	 * Picks role, sex and name from the contact or, for the fallback cases, from the signed-in
	 * user, then lets UserUtils choose the avatar.
	 */
	private void setPerinfo(int position, ViewHolder holder) {
		ContactUser contactUser  = contacts.get(position);
		int role;
		int sex;
		String name;
		if (contactUser == null) {
			UserInfo userInfo = ((GroupDetailsActivity)mContext).mUser;
			role  = userInfo.getRole();
			sex = userInfo.getSex();
			name = userInfo.getName();
		}else if ("未知用户".equals(contactUser.getName())) {
			UserInfo userInfo = ((GroupDetailsActivity)mContext).mUser;
			role  = userInfo.getRole();
			sex = userInfo.getSex();
			name = userInfo.getName();
		} else {
			role = contactUser.getRole();
			sex = contactUser.getSex();
			name = contactUser.getName();
		}
		
		UserUtils.setUserAvatar(role , sex, holder.icon);
		holder.name.setText(name);

	}
	class ViewHolder {
		
		ImageView icon;
		TextView name;

	}
}
