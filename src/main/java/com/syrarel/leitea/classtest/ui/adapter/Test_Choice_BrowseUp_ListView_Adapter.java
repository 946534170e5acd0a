/*
 * Adapter listing questions with an HTML-stripped title and description, a type label and a count
 * of sub-questions. The type field picks the row behaviour. In mode 1, tapping a row toggles its
 * ID in the caller's questionsID list, updates a running sub-question total and reports both
 * through the BottomInFa callback. In mode 0, tapping a row opens a confirmation dialog on
 * mActivity that removes the question from the list. Callers must set bottomInFa and mActivity
 * before rows are tapped in the matching mode.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.QuestionListBean;

import java.util.ArrayList;
import java.util.List;

public class Test_Choice_BrowseUp_ListView_Adapter extends BaseAdapter {
	/**
	 * IDs of the selected questions as strings; it is the caller's list, changed in place and
	 * passed back through the callback.
	 */
	private ArrayList<String> questionsID;
	private LayoutInflater mInflater;
	private List<QuestionListBean.QuestionsEntity> questionListBeanQuestionsEntity;
	private Context context;
	private int type;

	/**
	 * Running total of sub-questions across the selected questions, starting from the constructor
	 * value. For example, starting at 3, selecting a question with 4 sub-questions gives 7 and
	 * deselecting it returns to 3.
	 */
	private int minCheckeds;

	/**
	 * Called directly from mode-1 clicks, so it must be set through getCheckedCount(BottomInFa)
	 * before any tap.
	 */
	public BottomInFa bottomInFa;

	/**
	 * Context for the delete dialog in mode 0; the caller assigns it.
	 */
	public Activity mActivity;

	public Test_Choice_BrowseUp_ListView_Adapter(
			List<QuestionListBean.QuestionsEntity> questionListBeanQuestionsEntity,
			Context context, int type, ArrayList<String> questionsID,
			int minCheckeds) {
		this.questionListBeanQuestionsEntity = questionListBeanQuestionsEntity;
		this.context = context;
		this.type = type;
		this.minCheckeds = minCheckeds;
		this.questionsID = questionsID;

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return questionListBeanQuestionsEntity.size();
	}

	@Override
	public Object getItem(int position) {
		return questionListBeanQuestionsEntity.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BrowseViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.test_choice_browseup_item,
					null);
			viewHolder = new BrowseViewHolder();
			viewHolder.test_course_browse_title_ = (TextView) convertView
					.findViewById(R.id.test_course_browse_title_);
			viewHolder.test_course_browse_content_ = (TextView) convertView
					.findViewById(R.id.test_course_browse_content_);
			viewHolder.test_state = (TextView) convertView
					.findViewById(R.id.test_state);
			viewHolder.test_choiced_count = (TextView) convertView
					.findViewById(R.id.test_choiced_count);
			viewHolder.test_ischeck = (ImageView) convertView
					.findViewById(R.id.test_ischeck);
			viewHolder.test_isdelete = (ImageView) convertView
					.findViewById(R.id.test_isdelete);
			viewHolder.test_testbrowseUp_item_check = (RelativeLayout) convertView
					.findViewById(R.id.test_testbrowseUp_item_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (BrowseViewHolder) convertView.getTag();
		}
		// Each "&nbsp;" becomes a space before main strips the tags; getTitle and getDesc must
		// return non-null.
		String test_title = main(questionListBeanQuestionsEntity.get(position)
				.getTitle().toString().replace("&nbsp;", " "));
		viewHolder.test_course_browse_title_.setText(test_title);
		String test_content = main(questionListBeanQuestionsEntity
				.get(position).getDesc().toString().replace("&nbsp;", " "));
		viewHolder.test_course_browse_content_.setText(
				test_content.toString());
		Log.i("html", test_content.replaceAll(" ", ""));
		Log.i("htmlssss", questionListBeanQuestionsEntity.get(position)
				.getDesc().toString());
		// Maps the question type code to its label; codes not listed here set no text.
		switch (questionListBeanQuestionsEntity.get(position).getType()) {
		case 1:// 单选
			viewHolder.test_state.setText("单选题");
			break;
		case 2:// 多选
			viewHolder.test_state.setText("多选题");
			break;
		case 4:// 判断
			viewHolder.test_state.setText("判断题");
			break;
		case 7:// 阅读理解
			viewHolder.test_state.setText("阅读题");
			break;
		case 8:// 听力选择
			viewHolder.test_state.setText("听力题");
			break;
		case 11:// 完形填空
			viewHolder.test_state.setText("完形填空题");
			break;
		case 19:// 客观题
			viewHolder.test_state.setText("听力客观题");
			break;
		}
		final List<QuestionListBean.QuestionsEntity.SubQuestionsEntity> subQuestions = questionListBeanQuestionsEntity
				.get(position).getSubQuestions();
		// The sub-question count is both shown on the row and added to or subtracted from
		// minCheckeds on a toggle.
		final int finalCount = subQuestions.size();
		if (type == 1) {
			viewHolder.test_choiced_count.setText(finalCount + "小题");
			viewHolder.test_ischeck.setImageResource(R.drawable.icon_choose_n);
			viewHolder.test_isdelete.setVisibility(View.GONE);
			// The numeric ID is turned into a string so it can match the entries of questionsID.
			final String id = questionListBeanQuestionsEntity.get(position)
					.getId() + "";
			if (!questionsID.contains(id)) {
				viewHolder.test_ischeck
						.setImageResource(R.drawable.icon_choose_n);
			} else {
				viewHolder.test_ischeck
						.setImageResource(R.drawable.icon_choose_p);
			}
			// A final copy of the holder lets the click listener update the icon of the row it was
			// bound to.
			final BrowseViewHolder holder = viewHolder;

			viewHolder.test_testbrowseUp_item_check
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Toggle: a selected ID is removed and its sub-questions subtracted;
							// an unselected one is added and its count added. The callback fires
							// after either change.
							if (questionsID.contains(id)) {
								holder.test_ischeck
										.setImageResource(R.drawable.icon_choose_n);
								questionsID.remove(id);
								minCheckeds = minCheckeds - finalCount;
								bottomInFa.getCheckedCount(questionsID,
										minCheckeds);
							} else {
								questionsID.add(id);
								holder.test_ischeck
										.setImageResource(R.drawable.icon_choose_p);
								minCheckeds = minCheckeds + finalCount;
								bottomInFa.getCheckedCount(questionsID,
										minCheckeds);
							}
						}
					});

		} else if (type == 0) {
			// Delete mode hides the selection icon and shows a delete icon instead.
			viewHolder.test_choiced_count.setText(finalCount + "小题");
			viewHolder.test_isdelete.setImageResource(R.drawable.dele_icon);
			viewHolder.test_ischeck.setVisibility(View.GONE);
			viewHolder.test_testbrowseUp_item_check
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mActivity);
							builder.setMessage("确认要删除这道题吗？").setTitle("删除提示");
							builder.setPositiveButton(
									"确认",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// Removes the question at the position captured when
											// the row was bound, then rebinds so the list shrinks.
											questionListBeanQuestionsEntity
													.remove(questionListBeanQuestionsEntity
															.get(position));
											dialog.dismiss();
											notifyDataSetChanged();
										}
									});
							builder.setNegativeButton(
									"取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}

					});

		}
		return convertView;
	}

	/**
	 * Receives the current ID list and the running sub-question total after each toggle.
	 */
	public interface BottomInFa {

		public void getCheckedCount(ArrayList<String> questionsID,
				int countChecked);
	}

	/**
	 * Registers the callback used by mode-1 clicks.
	 */
	public void getCheckedCount(BottomInFa bottomInFa) {
		this.bottomInFa = bottomInFa;
	}

	static class BrowseViewHolder {
		private TextView test_course_browse_title_;
		private TextView test_course_browse_content_;
		private TextView test_state;
		private TextView test_choiced_count;
		private ImageView test_ischeck;
		private ImageView test_isdelete;
		private RelativeLayout test_testbrowseUp_item_check;
	}

	// turns <br ...> tags into line breaks and strips all other tags
	public static String main(String html) {
		// The <br> pattern needs whitespace after "br", so "a<br />b<p>c</p>" gives "a\nbc", while
		// "a<br>b" only matches the general tag pattern and becomes "ab".
		String regxpForBrTag = "<\\s*br\\s+([^>]*)\\s*>";
		String regxpForHtml = "<([^>]*)>";

		return html.replaceAll(regxpForBrTag, "\n").replaceAll(regxpForHtml, "");
	}
}
