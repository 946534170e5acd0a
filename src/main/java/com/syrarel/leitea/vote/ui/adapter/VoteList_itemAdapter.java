/*
 * Binds the options of one vote into rows showing an index, the vote count, the option text and a
 * VoteItemProgress bar filled to the option's share of the student count.
 */
package com.syrarel.leitea.vote.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.vote.model.VoteBean;
import com.syrarel.leitea.vote.ui.view.VoteItemProgress;

import java.util.List;

public class VoteList_itemAdapter extends YBaseAdapter<VoteBean.ListEntity.OptionsEntity> {
	private Activity mActivity;// 非全局变量
	private int stuCount;
	private List<String> arrId;

	public VoteList_itemAdapter(Context context,
			List<VoteBean.ListEntity.OptionsEntity> list_item, int stuCount, int selectableCount) {
		super(context, list_item);
		this.mActivity = (Activity) context;
		this.stuCount = stuCount;
		// Computed once per adapter from all options. It holds option IDs as strings, and getView
		// checks each option against it to pick the second setProgress argument.
		arrId = CommonUtils.getListSort(true, selectableCount, list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.activity_votehistorylist_item_item, null);
			holder.vote_item_index = (TextView) convertView
					.findViewById(R.id.vote_item_index);
			holder.itemProg = (TextView) convertView
					.findViewById(R.id.item_prog_text);
			holder.itemCateg = (TextView) convertView
					.findViewById(R.id.item_categ_text);
			holder.rel_progress = (VoteItemProgress) convertView
					.findViewById(R.id.rel_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VoteBean.ListEntity.OptionsEntity options = mList.get(position);
		int votedCount = options.getVotedCount();
		String value = options.getValue();
		// The index is shown 1-based: position 0 shows 1.
		holder.vote_item_index.setText((position + 1) + "");
		holder.itemProg.setText(votedCount + " 票");
		holder.itemCateg.setText(value);
		holder.itemCateg.setSingleLine();
		// Float division, then truncation: 7 votes of 30 students is 23.33, which gives 23. A
		// stuCount of 0 raises no exception, since float division by zero yields NaN or Infinity.
		int baifen100 = (int) (((float) votedCount / stuCount) * 100);
		int id = options.getId();
		String voteitemid = id + "";
		// The int ID is turned into a string to match the string entries of arrId.
		if (arrId.contains(voteitemid)) {
			holder.rel_progress.setProgress(baifen100, true, 5);
		} else {
			holder.rel_progress.setProgress(baifen100, false, 5);
		}

		return convertView;
	}

	class ViewHolder {
		TextView vote_item_index;
		TextView itemProg;
		TextView itemCateg;
		VoteItemProgress rel_progress;
	}

}
