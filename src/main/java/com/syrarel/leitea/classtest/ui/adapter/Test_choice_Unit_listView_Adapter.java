/*
 * Adapter listing course units, each with its title and a note of how many questions are chosen
 * from it. The counts are read from the ReleaseModifyTestBean in releaseTest, which is looked up
 * on every bind. setRefere swaps that bean and rebinds all rows, so the counts follow the caller's
 * latest selection.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.Course;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;

import java.util.List;

public class Test_choice_Unit_listView_Adapter extends BaseAdapter {
	private List<Course.UnitsEntity> list;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Must be non-null whenever rows are drawn, because getView calls getQuestionFrom on it.
	 */
	private ReleaseModifyTestBean releaseTest;

	public Test_choice_Unit_listView_Adapter(Context context,
			List<Course.UnitsEntity> list, ReleaseModifyTestBean releaseTest) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		this.releaseTest = releaseTest;
	}

	/**
	 * Replaces the bean the counts are read from and rebinds all rows.
	 */
	public void setRefere(ReleaseModifyTestBean releaseTest) {
		this.releaseTest = releaseTest;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChoiceUnitViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.test_choice_unit_item,
					null);
			viewHolder = new ChoiceUnitViewHolder();
			viewHolder.test_course_unit_ = (TextView) convertView
					.findViewById(R.id.test_course_unit_);
			viewHolder.test_course_unit_hasChoosed = (TextView) convertView
					.findViewById(R.id.test_course_unit_hasChoosed);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChoiceUnitViewHolder) convertView.getTag();
		}
		
		// Cleared first so a recycled row never shows another unit's count.
		viewHolder.test_course_unit_hasChoosed.setText("");
		Course.UnitsEntity courseUnitsEntity = list.get(position);
		viewHolder.test_course_unit_.setText(courseUnitsEntity.getTitle());
		List<ReleaseModifyTestBean.QuestionFromEntity> questionFrom = releaseTest.getQuestionFrom();
		
		if (questionFrom != null) { // unit的选中状态
			// Only the first question source is consulted; a non-null questionFrom must have at
			// least one entry or get(0) throws.
			ReleaseModifyTestBean.QuestionFromEntity questionFromEntity = questionFrom.get(0);
			List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIds = questionFromEntity.getSubIds();
			if (subIds != null) {
				for(int j = 0; j < subIds.size(); j++) {
					// Example: a unit with id 5 matching a sub-ID entry with 3 question IDs shows
					// "(已选择3道题)"; an entry with zero question IDs leaves the note blank. If
					// several entries match, the last one with a count wins.
					if(list.get(position).getId() == subIds.get(j).getId()) {
						if(subIds.get(j).getQuestionIds().size() != 0)
							viewHolder.test_course_unit_hasChoosed
							.setText("(已选择" + subIds.get(j).getQuestionIds().size() + "道题)");
					} 
				}
			}
		}

		return convertView;
	}

	static class ChoiceUnitViewHolder {
		private TextView test_course_unit_;
		private TextView test_course_unit_hasChoosed;
	}

}
