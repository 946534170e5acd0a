/*
 * Makes the option rows of a question act as toggles, so several options can be chosen at once.
 * createViews lets the superclass build its views first. It then gives each option row that
 * already has a click listener a new listener. That listener adds or removes the row's 1-based
 * number in the question's selection list and marks the row selected, and the list is kept in
 * ascending order.
 */
package com.syrarel.leitea.view.question;

import android.content.Context;
import android.view.View;

import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 多选题：选项的显示、答案检查与单选题相同，点击选项时切换该选项的选中状态，
 * 可以选中多个选项（选中项按序号升序保存，便于与正确答案比较）。
 */
public class MultiSelect extends SingleSelection {
	private LessonLEIPracticeQuestion mQuestion;

	public MultiSelect(Context context) {
		super(context);
	}

	@Override
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion lessonLEIPracticeQuestion) {
		// Kept here because the click listeners read and write this question's selections.
		mQuestion = lessonLEIPracticeQuestion;
		super.setLessonLEIPracticeQuestion(lessonLEIPracticeQuestion);
	}

	@Override
	public void createViews() {
		super.createViews();
		if (mQuestion == null || mQuestion.getOptions() == null) {
			return;
		}
		// 前面的子View依次是各个选项，可以作答的选项换成多选的点击处理
		int optionCount = Math.min(mQuestion.getOptions().size(), getChildCount());
		for (int i = 0; i < optionCount; ++i) {
			View optionView = getChildAt(i);
			// Only rows that already react to clicks are treated as answerable; rows without a
			// listener stay as they are.
			if (optionView.hasOnClickListeners()) {
				optionView.setOnClickListener(new OnOptionClickListener(i + 1));
			}
		}
	}

	private class OnOptionClickListener implements View.OnClickListener {
		private int mOptionIndex;

		public OnOptionClickListener(int optionIndex) {
			mOptionIndex = optionIndex;
		}

		@Override
		public void onClick(View view) {
			if (mQuestion.getSelections() == null) {
				mQuestion.setSelections(new ArrayList<Integer>());
			}
			ArrayList<Integer> selections = mQuestion.getSelections();
			// Boxing to Integer makes the remove call below use remove(Object), which drops the
			// value rather than the element at that index.
			Integer option = Integer.valueOf(mOptionIndex);
			if (selections.contains(option)) {
				selections.remove(option);
				view.setSelected(false);
			} else {
				selections.add(option);
				// Sorting after each add keeps the list ascending whatever the click order:
				// choosing 3 and then 1 gives [1, 3].
				Collections.sort(selections);
				view.setSelected(true);
			}
		}
	}
}
