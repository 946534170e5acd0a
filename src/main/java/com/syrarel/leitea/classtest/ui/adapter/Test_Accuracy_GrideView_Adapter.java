/*
 * Grid adapter that shows one cell per question, holding its accuracy percentage and its 1-based
 * number. The accuracy strings come from the list handed to YBaseAdapter, which getView reads back
 * through the inherited mList and mInflater. The background is chosen by a 60-point threshold,
 * unless there are no submitting users, in which case every cell shows "0%" on a separate
 * background.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.vote.ui.adapter.YBaseAdapter;

import java.util.List;

public class Test_Accuracy_GrideView_Adapter extends
		YBaseAdapter<String> {

	/**
	 * Only the size of this list is read: an empty list forces every cell into the "0%" state.
	 */
	private List<TestDetailBean.DetailEntity.SubmitUsersEntity> submitUsers;

	public Test_Accuracy_GrideView_Adapter(Context context,
			List<String> list,
			List<TestDetailBean.DetailEntity.SubmitUsersEntity> submitUsers) {
		super(context, list);
		this.submitUsers = submitUsers;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccuracyViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new AccuracyViewHolder();
			convertView = mInflater
					.inflate(R.layout.test_accuracy_grideview_item, null);
			viewHolder.test_accuracy_grid_item = (TextView) convertView
					.findViewById(R.id.test_accuracy_grid_item);
			viewHolder.test_number_grid_item = (TextView) convertView
					.findViewById(R.id.test_number_grid_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AccuracyViewHolder) convertView.getTag();
		}

		// A "--" entry is treated as 0. Every other entry must parse as a whole number, or
		// Integer.parseInt throws NumberFormatException; for example, "75.5" throws.
		String accuracy = mList.get(position);

		if ("--".equals(accuracy)) {
			accuracy = "0";
		}

		int accuracyint = Integer.parseInt(accuracy);

		// With no submitters the parsed value is ignored and each cell shows "0%" in black text.
		if (submitUsers.size() == 0) {
			viewHolder.test_accuracy_grid_item.setText("0%");
			viewHolder.test_accuracy_grid_item
					.setBackgroundResource(R.drawable.test_accuracy_null);
			viewHolder.test_accuracy_grid_item.setTextColor(Color
					.parseColor("#000000"));
		} else {
			// Threshold example: 60 gets the high-accuracy background and 59 the low one; both use
			// white text.
			if (accuracyint >= 60) {

				viewHolder.test_accuracy_grid_item
						.setBackgroundResource(R.drawable.test_accuracy_high);
				viewHolder.test_accuracy_grid_item.setTextColor(Color
						.parseColor("#ffffff"));
				viewHolder.test_accuracy_grid_item.setText(accuracyint + "%");
			} else {

				viewHolder.test_accuracy_grid_item
						.setBackgroundResource(R.drawable.test_accuracy_low);
				viewHolder.test_accuracy_grid_item.setTextColor(Color
						.parseColor("#ffffff"));
				viewHolder.test_accuracy_grid_item.setText(accuracyint + "%");

			}
		}

		// Numbers are 1-based: position 0 shows "1".
		viewHolder.test_number_grid_item.setText((position + 1) + "");
		return convertView;
	}

	class AccuracyViewHolder {

		private TextView test_accuracy_grid_item;
		private TextView test_number_grid_item;
	}
}
