/*
 * Lists a question's options as rows, each labelled A, B, C and so on, showing the option's HTML
 * title and, for ".mp3" links, an audio play control. At construction it can tally which students
 * chose each of A to D from their submitted answers. Each row can then show the names who picked
 * that option and the share of all submitters as a truncated percentage. Label colors follow the
 * same two modes as the grid adapter: review colors from the submitted and correct answer lists
 * while no option is selected, and highlight colors once changeSelected supplies selected letters.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.SubmitUsersEntity;
import com.syrarel.leitea.classtest.ui.audio.PlayAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsListViewAdapter extends BaseAdapter {

	private Context context;
	private List<OptionsEntity> list;

	private List<SubmitUsersEntity> submitUsersEntityList;

	private boolean submitAnswer;
	private boolean correctAnswer;

	private int selectableCount;
	private List<String> more = new ArrayList<>();
	private List<String> submitAnswerList;
	private List<String> correctAnswerList;
	/**
	 * Type 4 marks a true/false question. splitStr checks it to map "true" and "false" answers to
	 * A and B.
	 */
	private int selectTF = 4;

	/**
	 * These names and counts build up across splitStr calls. Each name string gets one student
	 * name plus two spaces per student who chose that letter. Only A to D are tracked.
	 */
	Map<String, String> map = new HashMap<String, String>();
	String answerANames = "";
	String answerBNames = "";
	String answerCNames = "";
	String answerDNames = "";
	double answerACount = 0;
	double answerBCount = 0;
	double answerCCount = 0;
	double answerDCount = 0;
	/**
	 * Used as the divisor for each option's percentage. The percentage is skipped while it is 0.
	 */
	private double StuNubers;

	public OptionsListViewAdapter(int type, Context context, List<OptionsEntity> optionsEntityList,
			List<SubmitUsersEntity> submitUsersEntityList, List<TestDetailBean.DetailEntity.SubmitUsersEntity> submitUsersEntity,
			List<String> correctAnswerList, List<String> submitAnswerList) {
		this.list = optionsEntityList;
		this.submitUsersEntityList = submitUsersEntityList;
		this.submitAnswerList = submitAnswerList;
		this.correctAnswerList = correctAnswerList;
		this.selectTF = type;
		// A true/false question behaves as single-choice for styling, so its selectableCount
		// becomes 1. Other types are used directly as the count.
		if (type == 4) {
			selectableCount = 1;
		} else {
			selectableCount = type;
		}
		this.context = context;

		// Tallies only when the overall submitter list is given. submitUsersEntityList must then
		// be non-null too, since it is iterated.
		if (submitUsersEntity != null) {

			// 学生答题人数
			StuNubers = submitUsersEntity.size();

			for (int w = 0; w < submitUsersEntityList.size(); w++) {

				splitStr(submitUsersEntityList.get(w));

				// Rewritten after each student, so after the loop the map holds the fully
				// accumulated name strings for A to D.
				map.put("A", answerANames);
				map.put("B", answerBNames);
				map.put("C", answerCNames);
				map.put("D", answerDNames);

			}

		}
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
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final OptionsEntity optionsEntity = list.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.class_test_options_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.checkValueText = (TextView) convertView.findViewById(R.id.checkValueText);
			viewHolder.imageView = (TextView) convertView.findViewById(R.id.checkText);
			viewHolder.test_audio_play = (ImageView) convertView.findViewById(R.id.test_audio_play);
			
			// 正确率
			viewHolder.test_accuracy_choice = (TextView)convertView.findViewById(R.id.test_accuracy_choice);
			viewHolder.test_StuNames = (TextView)convertView.findViewById(R.id.test_StuNames);
			
			viewHolder.StusSubmitNumber = (LinearLayout)convertView.findViewById(R.id.StusSubmitNumber);
			

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		boolean haveAudio = false;
		// Only a non-empty link ending in ".mp3" shows the play control. Other links leave it
		// hidden.
		if (optionsEntity.getLink() != null && !optionsEntity.getLink().equals("")) {
			haveAudio = optionsEntity.getLink().endsWith(".mp3") ? true : false;
		}
		if (haveAudio) {
			viewHolder.test_audio_play.setVisibility(View.VISIBLE);
			new PlayAudio(viewHolder.test_audio_play, optionsEntity.getLink());
		} else {
			viewHolder.test_audio_play.setVisibility(View.GONE);
		}

		viewHolder.imageView.setText("" + ((char) (position + 65)));
		if (optionsEntity.getTitle() != null) {
			// Removes "&nbsp;" entities and trims before rendering the title as HTML.
			viewHolder.checkValueText.setText(Html.fromHtml(optionsEntity.getTitle().replace("&nbsp;", "").trim()));
		}

		if (submitAnswerList != null && submitAnswerList.contains("" + ((char) (position + 65)))) {
			submitAnswer = true;
		} else {
			submitAnswer = false;
		}

		if (correctAnswerList != null && correctAnswerList.contains("" + ((char) (position + 65)))) {
			correctAnswer = true;
		} else {
			correctAnswer = false;
		}

		// Options past D have no map entry, so their name text is set from a null lookup.
		viewHolder.test_StuNames.setText(map.get("" + ((char) (position + 65))));

		
		if (submitUsersEntityList != null) {
			
			// Divides the letter's count by the number of submitters and truncates. For example, 3
			// of 8 students choosing B gives 37.5, shown as "37%". Options past D get no
			// percentage.
			if(StuNubers != 0){
				String choice = ((char) (position + 65)) + "";
				if (choice.equals("A")) {
					viewHolder.test_accuracy_choice.setText(((int) ((answerACount / StuNubers) * 100)) + "%");
				} else if (choice.equals("B")) {
					viewHolder.test_accuracy_choice.setText(((int) ((answerBCount / StuNubers) * 100)) + "%");
				} else if (choice.equals("C")) {
					viewHolder.test_accuracy_choice.setText(((int) ((answerCCount / StuNubers) * 100)) + "%");
				} else if (choice.equals("D")) {
					viewHolder.test_accuracy_choice.setText(((int) ((answerDCount / StuNubers) * 100)) + "%");
				}
			}
			
			
		} else {
			// Without per-question submissions, the whole row of count, names and percentage is
			// hidden.
			viewHolder.StusSubmitNumber.setVisibility(View.GONE);
		}

		// Review mode applies the neutral style, then the submitted style, then the correct style,
		// so the correct style wins when both apply. Unlike the grid, the option text is recolored
		// along with the label.
		if (more.size() == 0) {// 学生没有选择选项
			if (selectableCount == 1) { // 单选
				viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_outofdate);
				viewHolder.imageView.setTextColor(Color.parseColor("#666666"));
				if (submitAnswer) {
					viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_bad);
					viewHolder.imageView.setTextColor(Color.parseColor("#ff3939"));
					viewHolder.checkValueText.setTextColor(Color.parseColor("#ff3939"));
				}
				if (correctAnswer) {
					viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_good);
					viewHolder.imageView.setTextColor(Color.parseColor("#9ddc6a"));
					viewHolder.checkValueText.setTextColor(Color.parseColor("#9ddc6a"));
				}
			} else {
				viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_white_square);
				viewHolder.imageView.setTextColor(Color.parseColor("#666666"));
				viewHolder.checkValueText.setTextColor(Color.parseColor("#666666"));
				if (submitAnswer) {
					viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_bad);
					viewHolder.imageView.setTextColor(Color.parseColor("#ff3939"));
					viewHolder.checkValueText.setTextColor(Color.parseColor("#ff3939"));
				}

				if (correctAnswer) {
					viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_green_square);
					viewHolder.imageView.setTextColor(Color.parseColor("#9ddc6a"));
					viewHolder.checkValueText.setTextColor(Color.parseColor("#9ddc6a"));
				}
			}
		} else {
			// Selected letters get the blue drawable and text color. Others get the neutral style.
			// Only the label is restyled in this mode.
			for (int i = 0; i < more.size(); i++) {
				if (more.contains("" + ((char) (position + 65)))) { // 学生选择了，已经答过的选项
					if (selectableCount == 1) { // 单选
						viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_blue);
					} else { // 多选
						viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_blue_square);
					}
					viewHolder.imageView.setTextColor(Color.parseColor("#38c6f7"));
				} else {
					if (selectableCount == 1) { // 单选
						viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_outofdate);
					} else {
						viewHolder.imageView.setBackgroundResource(R.drawable.class_test_list_state_white_square);
					}
					viewHolder.imageView.setTextColor(Color.parseColor("#666666"));
				}
			}
		}

		return convertView;
	}

	/**
	 * Converts one student's answer into a list of letters, then appends the student's name and
	 * increments the count for each of A to D in that list. It must run before rows are bound,
	 * since getView only reads the totals.
	 */
	public void splitStr(SubmitUsersEntity submitUsersEntity) {

		// 学生答题选项
		String answer = submitUsersEntity.getAnswer();

		// 学生姓名
		String name = submitUsersEntity.getName();

		List<String> list = new ArrayList<String>();

		// For true/false questions, "true" counts as A and "false" as B. Any other answer adds no
		// letter.
		if (selectTF == 4) {// 判断是判断题还是单选
			// 真假题
			if (answer.equals("true")) {
				list.add("A");
			} else if (answer.equals("false")) {
				list.add("B");
			}
		} else if (selectableCount == 1) {// 单选
			list.add(answer);

		} else if (selectableCount == 2) {// 多选
			// Multi-choice answers are separated by semicolons, so "A;C" counts the student under
			// both A and C. A selectableCount other than 1 or 2 adds no letters.
			String[] answers = answer.split("[;]");
			for (int i = 0; i < answers.length; i++) {
				list.add(answers[i]);
			}
		}

		// Each letter is counted at most once per student because it is checked with contains,
		// even if the answer repeats it.
		if (list.contains("A")) { // 选择了A答案
			answerANames = answerANames + name + "  ";
			answerACount++;
		}

		if (list.contains("B")) { // 选择了B答案
			answerBNames = answerBNames + name + "  ";
			answerBCount++;
		}

		if (list.contains("C")) { // 选择了C答案
			answerCNames = answerCNames + name + "  ";
			answerCCount++;
		}

		if (list.contains("D")) { // 选择了D答案
			answerDNames = answerDNames + name + "  ";
			answerDCount++;
		}

	}

	/**
	 * Replaces the selected letters and rebinds every row. An empty list returns rows to review
	 * colors.
	 */
	public void changeSelected(List<String> more) {
		this.more = more;
		notifyDataSetChanged();
	}

	class ViewHolder {

		TextView imageView;
		TextView checkValueText;
		ImageView test_audio_play;

		TextView checkNum;

		// 人数、姓名、正确率
		TextView test_accuracy_choice;
		TextView test_StuNames;
		LinearLayout StusSubmitNumber;

	}
}
