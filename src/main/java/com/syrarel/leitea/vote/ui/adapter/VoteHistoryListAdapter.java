/*
 * Binds each vote of the history list into one row: publisher avatar and name, title, start time
 * and, while the vote is still open or unpublished, its picture, choice type, turnout and a nested
 * list of options drawn by VoteList_itemAdapter. The context must be a VoteHistoryListActivity,
 * since the constructor casts it and Glide loads pictures against it. Rows are recycled through
 * ViewHolder, so both branches of the closed check set the visibility of the four views that check
 * hides.
 */
package com.syrarel.leitea.vote.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrarel.leitea.R;
import com.syrarel.leitea.message.utils.DateUtils;
import com.syrarel.leitea.message.utils.UserUtils;
import com.syrarel.leitea.vote.model.VoteBean;
import com.syrarel.leitea.vote.ui.activity.VoteHistoryListActivity;
import com.syrarel.leitea.vote.ui.view.Vote_item_ListView;

import java.util.Date;
import java.util.List;

public class VoteHistoryListAdapter extends YBaseAdapter<VoteBean.ListEntity> {
	VoteHistoryListActivity mActivity;

	public VoteHistoryListAdapter(Context context, List<VoteBean.ListEntity> voteAllList) {
		super(context, voteAllList);
		mActivity = (VoteHistoryListActivity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.activity_votehistorylist_item, null);
			holder.header = (ImageView) convertView
					.findViewById(R.id.vote_listitem_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.vote_listitem_name);
			holder.time = (TextView) convertView
					.findViewById(R.id.vote_listitem_time);
			holder.vote_title = (TextView) convertView
					.findViewById(R.id.vote_listitem_title);
			holder.linkpic = (ImageView) convertView
					.findViewById(R.id.vote_item_linkpic);
			holder.category = (TextView) convertView
					.findViewById(R.id.vote_listitem_categoty);
			holder.percentage = (TextView) convertView
					.findViewById(R.id.vote_listitem_percentage);
			holder.vote_item_listView = (Vote_item_ListView) convertView
					.findViewById(R.id.vote_cate_listview);
			holder.release = (TextView) convertView
					.findViewById(R.id.release_button);
			holder.release_rel = (RelativeLayout) convertView
					.findViewById(R.id.release_rel);
			holder.option_top_rel = (RelativeLayout) convertView
					.findViewById(R.id.option_top_rel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// mList and mInflater are inherited from YBaseAdapter, which receives the vote list in the
		// constructor.
		VoteBean.ListEntity vote = mList.get(position);
		VoteBean.ListEntity.PublisherEntity publisher = vote.getPublisher();
		String name = publisher.getName();
		String sex = publisher.getSex();
		// The sex field must be a numeric string, since Integer.parseInt throws
		// NumberFormatException otherwise.
		UserUtils.setUserAvatar(8, Integer.parseInt(sex), holder.header);
		holder.name.setText(name);
		VoteBean.ListEntity.VoteEntity voteEntity = vote.getVote();
		String title = voteEntity.getTitle();
		holder.vote_title.setText(title);
		long startDate = voteEntity.getStartDate();
		long endDate = voteEntity.getEndDate();
		// Only the start time is shown; endDate is used only in the closed check below.
		Date curDate = new Date(startDate);// 投票开始时间
		String timetest = DateUtils.dateToString(curDate, "yyyy-MM-dd HH:mm");
		holder.time.setText(timetest);
		int votedCount = vote.getVotedCount();
		int studentCount = vote.getStudentCount();

		int state = voteEntity.getState();
		Date date = new Date();
		long curTime = date.getTime();
		// A vote collapses to its header when it has ended and its state is not 1. Ended means the
		// current time is past endDate, or every student voted and there is at least one student.
		// State 1 always keeps the body open. For example, 30/30 votes with state 2 collapses, but
		// 0/0 does not, because studentCount must be above 0.
		if((curTime>endDate||(votedCount == studentCount&&studentCount>0))&& state != 1){
			holder.option_top_rel.setVisibility(View.GONE);
			holder.vote_item_listView.setVisibility(View.GONE);
			holder.linkpic.setVisibility(View.GONE);
			holder.release_rel.setVisibility(View.GONE);
		}else{
			holder.option_top_rel.setVisibility(View.VISIBLE);
			holder.vote_item_listView.setVisibility(View.VISIBLE);
			String picture = voteEntity.getPicture();
			if (picture != null) {
				picture = picture.trim();
			}
			// The picture is trimmed first, so one made only of spaces counts as absent and hides
			// the image.
			if (picture == null || picture.equals("")) {
				holder.linkpic.setVisibility(View.GONE);
			} else {
				holder.linkpic.setVisibility(View.VISIBLE);
				Glide.with(mActivity).load(picture).dontAnimate().centerCrop().placeholder(R.drawable.remind_imag_load).into(holder.linkpic);
			}
			int selectableCount = voteEntity.getSelectableCount();
			String cot = "";
			// For example, 3 gives "最多 3 个选项". A value of 1 or less, including 0, gives "单选".
			if (selectableCount > 1) {
				cot = "最多 " + selectableCount + " 个选项";
			} else {
				cot = "单选";
			}
			holder.category.setText(cot);
			holder.percentage.setText(votedCount + "/" + studentCount);
			// The release row appears only for state 1, the same state that keeps the body open
			// above.
			holder.release_rel.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
			List<VoteBean.ListEntity.OptionsEntity> list = vote.getOptions();
			if (holder.vote_item_listView != null) {
				// A new option adapter is built on every bind, so a recycled row never shows the
				// previous vote's options. studentCount and selectableCount feed its percentages
				// and the ID list it builds.
				VoteList_itemAdapter vl = new VoteList_itemAdapter(
						mContext, list, studentCount, selectableCount);
				holder.vote_item_listView.setAdapter(vl);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView header;
		TextView name;
		TextView time;
		TextView vote_title;
		ImageView linkpic;
		TextView release;
		TextView category;
		TextView percentage;
		Vote_item_ListView vote_item_listView;
		RelativeLayout release_rel;
		RelativeLayout option_top_rel;
	}

}
