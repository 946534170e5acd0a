/*
 * Adapter that draws the answer options of one sub-question, labelling each row with a letter from
 * its position (A, B, C, ...) and showing a play button when the option links to an mp3 file. Rows
 * are drawn in one of two modes. While the selection list `more` is empty, rows are coloured from
 * the submitted and correct answer lists supplied by showAnswer. Otherwise only the letters in the
 * selection are highlighted. showAnswer and changeSelected both swap state and call
 * notifyDataSetChanged, so every visible row is rebound through getView.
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
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.audio.PlayAudio;

import java.util.ArrayList;
import java.util.List;

public class OptionsListViewBrowsAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Options in display order; a row's position is also the source of its letter, so reordering
	 * this list relabels the options.
	 */
	private List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> list;

	/**
	 * Taken from the constructor's type argument: 1 selects the round background drawables and any
	 * other value selects the square ones.
	 */
	private int selectableCount;

	/**
	 * Letters currently selected; starts empty, which puts getView in answer-review mode. Must not
	 * be null, because getView calls size() on it.
	 */
	private List<String> more = new ArrayList<String>();

	/**
	 * Letters the user submitted, set by showAnswer; while null no option counts as submitted.
	 */
	private List<String> submitAnswerList;

	/**
	 * Correct letters, set by showAnswer; while null no option counts as correct.
	 */
	private List<String> correctAnswerList;

	/**
	 * Per-row scratch flag that each getView call rewrites before reading, so it carries no
	 * meaning between calls.
	 */
	private boolean submitAnswer;

	private boolean correctAnswer;

	public OptionsListViewBrowsAdapter(int type, Context context,
	                                   List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> list) {
		this.list = list;
		this.selectableCount = type;
		this.context = context;
	}

	/**
	 * Stores both letter lists and rebinds all rows. The colouring only appears while the
	 * selection list is empty.
	 */
	public void showAnswer(List<String> submitAnswer, List<String> correctAnswer) {
		this.submitAnswerList = submitAnswer;
		this.correctAnswerList = correctAnswer;

		notifyDataSetChanged();
	}

	/**
	 * Replaces the selection and rebinds all rows; passing an empty list switches back to
	 * answer-review colouring.
	 */
	public void changeSelected(List<String> new_) {
		this.more = new_;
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity optionsEntity = list
				.get(position);
		if (convertView == null) {
			// First use of a row inflates the layout and caches its child views in a ViewHolder
			// tag, so recycled rows skip findViewById.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.class_test_options_list_item, null);
			viewHolder = new ViewHolder();

			viewHolder.checkValueText = (TextView) convertView
					.findViewById(R.id.checkValueText);

			viewHolder.imageView = (TextView) convertView
					.findViewById(R.id.checkText);

			viewHolder.test_audio_play = (ImageView) convertView
					.findViewById(R.id.test_audio_play);
			viewHolder.test_accuracy_choice = (TextView) convertView
					.findViewById(R.id.test_accuracy_choice);
			viewHolder.test_StuNames = (TextView) convertView.findViewById(R.id.test_StuNames);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		boolean haveAudio = false;
		// An audio button is shown only for a non-empty link ending in ".mp3"; endsWith is
		// case-sensitive, so "a.MP3" gets no button.
		if (optionsEntity.getLink() != null
				&& !optionsEntity.getLink().equals("")
				&& optionsEntity.getLink().endsWith(".mp3")) {
			haveAudio = true;
		}
		if (haveAudio) {
			viewHolder.test_audio_play.setVisibility(View.VISIBLE);

			// A new PlayAudio receives the button and link on every bind, including when a
			// recycled row is rebound.
			new PlayAudio(viewHolder.test_audio_play, optionsEntity.getLink());
		} else {
			viewHolder.test_audio_play.setVisibility(View.GONE);
		}

		// option letter: A, B, C, ...
		viewHolder.imageView.setText((char) (65 + position) + "");

		// Each "&nbsp;" is removed and the title trimmed before it is parsed as HTML; getTitle
		// must return non-null.
		viewHolder.checkValueText.setText(Html.fromHtml(optionsEntity.getTitle().replace("&nbsp;", "").trim()));

		// The letter is 65 + position cast to char: position 0 gives "A" and position 2 gives "C".
		// Answer lists must hold the same single uppercase letters.
		if (submitAnswerList != null
				&& submitAnswerList.contains((char) (65 + position) + "")) {
			submitAnswer = true;
		} else {
			submitAnswer = false;
		}

		if (correctAnswerList != null
				&& correctAnswerList.contains((char) (65 + position) + "")) {
			correctAnswer = true;
		} else {
			correctAnswer = false;
		}
		// Review mode: each branch first resets the neutral background and text colours so a
		// recycled row keeps no earlier state. It then applies the submitted style and finally the
		// correct style, so an option that was both submitted and correct ends with the correct
		// styling.
		if (more.size() == 0) {

			if (selectableCount == 1) {

				viewHolder.imageView
						.setBackgroundResource(R.drawable.class_test_list_state_blue);

				viewHolder.imageView.setTextColor(Color.parseColor("#666666"));

				viewHolder.checkValueText.setTextColor(Color
						.parseColor("#666666"));
				if (submitAnswer) {
					viewHolder.imageView
							.setBackgroundResource(R.drawable.class_manager_menu);
					viewHolder.imageView.setTextColor(Color
							.parseColor("#ff3939"));

					viewHolder.checkValueText.setTextColor(Color
							.parseColor("#ff3939"));
				}
				if (correctAnswer) {
					viewHolder.imageView
							.setBackgroundResource(R.drawable.class_test_audio_seekbar_progress);
					viewHolder.imageView.setTextColor(Color
							.parseColor("#9ddc6a"));

					viewHolder.checkValueText.setTextColor(Color
							.parseColor("#9ddc6a"));
				}

			} else {

				viewHolder.imageView
						.setBackgroundResource(R.drawable.class_test_list_state_blue_square);

				viewHolder.imageView.setTextColor(Color.parseColor("#666666"));

				viewHolder.checkValueText.setTextColor(Color
						.parseColor("#666666"));

				if (submitAnswer) {
					viewHolder.imageView
							.setBackgroundResource(R.drawable.class_manager_menu);
					viewHolder.imageView.setTextColor(Color
							.parseColor("#ff3939"));

					viewHolder.checkValueText.setTextColor(Color
							.parseColor("#ff3939"));
				}
				if (correctAnswer) {
					viewHolder.imageView
							.setBackgroundResource(R.drawable.class_test_list_state_bad);

					viewHolder.imageView.setTextColor(Color
							.parseColor("#9ddc6a"));

					viewHolder.checkValueText.setTextColor(Color
							.parseColor("#9ddc6a"));
				}

			}

		} else {

			// Every pass repeats the same whole-list contains check, so the row ends as after one
			// pass. For example, more = ["A","C"] highlights rows 0 and 2 and resets all others to
			// neutral.
			for (int i = 0; i < more.size(); i++) {
				if (more.contains((char) (65 + position) + "")) {
					if (selectableCount == 1) {
						viewHolder.imageView
								.setBackgroundResource(R.drawable.class_modify_textselector);
					} else {
						viewHolder.imageView
								.setBackgroundResource(R.drawable.class_schedule);

					}

					viewHolder.imageView.setTextColor(Color
							.parseColor("#38c6f7"));

					viewHolder.checkValueText.setTextColor(Color
							.parseColor("#38c6f7"));
				} else {

					if (selectableCount == 1) {
						viewHolder.imageView
								.setBackgroundResource(R.drawable.class_test_list_state_blue);
					} else {
						viewHolder.imageView
								.setBackgroundResource(R.drawable.class_test_list_state_blue_square);

					}

					viewHolder.imageView
							.setTextColor(Color.parseColor("#666666"));

					viewHolder.checkValueText.setTextColor(Color
							.parseColor("#666666"));
				}
			}
		}
		return convertView;
	}

	/**
	 * Caches a row's child views; the field named imageView holds the TextView that shows the
	 * option letter.
	 */
	class ViewHolder {
		TextView checkValueText;
		TextView imageView;
		ImageView test_audio_play;
		TextView checkNum;
		TextView test_accuracy_choice;
		TextView test_StuNames;
	}
}
