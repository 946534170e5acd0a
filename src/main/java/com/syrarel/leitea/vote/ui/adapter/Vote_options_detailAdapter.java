/*
 * Shows the names of the users who chose a vote option, one row per user, from the list held by
 * YBaseAdapter.
 */
package com.syrarel.leitea.vote.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.vote.model.Vote_Item_nameBean;

import java.util.List;

/**
 * 投票选项详情：投了该选项的学生
 */
public class Vote_options_detailAdapter extends YBaseAdapter<Vote_Item_nameBean.UsersEntity> {

	public Vote_options_detailAdapter(Context context, List<Vote_Item_nameBean.UsersEntity> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout's root view must be a TextView, since the row is cast to one below; a
			// recycled row is reused and only its text replaced.
			convertView = mInflater.inflate(R.layout.vote_option_user_item, parent, false);
		}
		((TextView) convertView).setText(mList.get(position).getName());
		return convertView;
	}
}
