/*
 * Shows contact search results as a flat list in a SelectContactActivity, using the same row
 * layout as the user rows of the contact tree. Each row gets an avatar chosen from the user's role
 * and sex, plus the user's name. getCount casts the context to copy the activity's group id, so
 * the context must be that activity.
 */
package com.syrarel.leitea.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.message.activity.SelectContactActivity;
import com.syrarel.leitea.message.utils.UserUtils;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {

	private Context mContext;
	public List<ContactUser> searchList;
	private String groupId;
	private LayoutInflater inflater;
	public SearchListAdapter(Context mContext,List<ContactUser> list) {
		this.mContext = mContext;
		this.searchList = list;
		inflater = LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
			// Throws ClassCastException if the adapter was built with any other context type.
			groupId = ((SelectContactActivity)mContext).mGroupID;
		return searchList == null ? 0 : searchList.size();
	}

	@Override
	public Object getItem(int position) {
		// No null check here; AdapterView only asks for positions below getCount, which is zero
		// when the list is null.
		return searchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			convertView = inflater.inflate(R.layout.message_item_item, parent,false);
			// The background is applied only to newly inflated rows; recycled rows already carry
			// it.
			convertView.setBackground(mContext.getResources().getDrawable(R.drawable.tab_bg_preselector));
		}
		// The holder is built lazily from the tag, so each row does its findViewById lookups once.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder==null) {
			holder = new ViewHolder();
			holder.userIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.userName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.rightView = (ImageView) convertView.findViewById(R.id.rightview);
			convertView.setTag(holder);
		}
		UserUtils.setUserAvatar(searchList.get(position).getRole(), searchList.get(position).getSex(), holder.userIcon);
		holder.userName.setText(searchList.get(position).getName());
		return convertView;
	}
	class ViewHolder{
		ImageView userIcon;
		TextView userName;
		ImageView rightView;
	}

}
