/*
 * Binds the options of one vote on a detail screen, like the history list's option rows but with
 * taller bars and a click action per option. Student count, selectable count, state and class ID
 * are read from the hosting VoteitemDetailActivity, so the context must be that activity. Clicking
 * a published option with votes opens Vote_options_detailActivity for it when the network is up;
 * otherwise a toast says why not.
 */
package com.syrarel.leitea.vote.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.vote.model.VoteDetailBean;
import com.syrarel.leitea.vote.ui.activity.Vote_options_detailActivity;
import com.syrarel.leitea.vote.ui.activity.VoteitemDetailActivity;
import com.syrarel.leitea.vote.ui.view.VoteItemProgress;

import java.util.List;

public class Vote_item_itemAdapter extends YBaseAdapter<VoteDetailBean.OptionsEntity> {
	private int stuCount;
	private VoteitemDetailActivity mActivity;// 非全局变量
	private List<String> arrId;

	public Vote_item_itemAdapter(Context context,
			List<VoteDetailBean.OptionsEntity> list_options) {
		super(context, list_options);
		mActivity = (VoteitemDetailActivity) context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Read on every bind rather than stored at construction, so values the activity sets after
		// building the adapter still apply. arrId is also rebuilt from the whole list on each
		// call.
		stuCount = mActivity.studentCount;
		arrId = CommonUtils.getDetailListSort(true, mActivity.selectableCount,
				mList);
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
		VoteDetailBean.OptionsEntity options = mList.get(position);
		String vote_item_name = options.getValue();
		final int vote_item_count = options.getVotedCount();
		holder.vote_item_index.setText((position + 1) + "");//开始行数默认为1
		holder.itemCateg.setText(vote_item_name);
		holder.itemProg.setText(vote_item_count + " 票");
		// Both calls take pixels, not dp.
		holder.rel_progress.setMinimumHeight(110);
		holder.rel_progress.setPadding(0, 20, 0, 20);
		// The same truncated share as the history rows: 5 votes of 20 students gives 25.
		int baifen100 = (int) (((float) vote_item_count / stuCount) * 100);
		int id = options.getId();
		final String vote_item_id = id + "";
		if (arrId.contains(vote_item_id)) {
			holder.rel_progress.setProgress(baifen100, true, 5);
		} else {
			holder.rel_progress.setProgress(baifen100, false, 5);
		}

		// Set on every bind because the row may be recycled; the final locals captured here tie
		// the click to the option now shown.
		convertView.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				// The checks run in order: unpublished state 1, then zero votes, then network.
				// Only when all pass does the detail screen open, with optionId passed as a
				// string.
				if(mActivity.state==1){
					ToastUtil.showToast(mActivity, "当前投票尚未发布!");
				}else{
					if(vote_item_count==0){
						ToastUtil.showToast(mActivity, "当前项暂无人投票!");
					}else{
						if(CommonUtils.isNetWorkConnected(mActivity)){
							Intent intent = new Intent();
							intent.setClass(mActivity, Vote_options_detailActivity.class);
							intent.putExtra("classId", mActivity.classId);
							intent.putExtra("optionId", vote_item_id);
							mActivity.startActivity(intent);
						}else{
							ToastUtil.showToast(mActivity, mActivity.getString(R.string.networkerror));
						}
					}
				}
			}
		});
		return convertView;

	}

	class ViewHolder {
		TextView vote_item_index;//项索引
		TextView itemProg;//几票
		TextView itemCateg;//选项名称
		VoteItemProgress rel_progress;//进度条
	}
}
