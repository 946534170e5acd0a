/*
 * Builds, in code, the view for one choice-based test item: a heading chosen by how many answers
 * exist, the question text, one tappable row per option lettered A, B, C and so on, and, when
 * answers are displayed, a result panel. onSectionItemLayout reads the TestSectionOptionItem from
 * the base class and branches on mAnswerDisplay. In answering mode, click listeners write 1-based
 * option numbers into the item's own selections list and use
 * mCourseLearnTestPageOptionTextItemViews to clear old highlights. In display mode, rows are
 * colored as correct or wrongly chosen, and the selections are compared with the answers to pick
 * the result text. Because the selections live in the entity, a rebuilt view shows the earlier
 * picks again.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.TestSectionOptionItem;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CourseLearnTestPageOptionTextItemView extends CourseLearnTestPageItemView {

	/**
	 * Letters label options by 0-based row index and answers by 1-based number minus one; both
	 * lookups work only while there are at most 26 options.
	 */
	private static final String[] optionNumberCharacters = { "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * Option TextViews in option order, so option number n maps to element n-1; the single-choice
	 * click handler relies on this to unhighlight earlier picks.
	 */
	private ArrayList<View> mCourseLearnTestPageOptionTextItemViews;

	public CourseLearnTestPageOptionTextItemView(Context context) {
		super(context);
	}

	public CourseLearnTestPageOptionTextItemView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		// Title, question, option rows and, in display mode, the feedback panel stack top to
		// bottom in the order they are added below.
		this.setOrientation(LinearLayout.VERTICAL);
		TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) getTestSectionItem();

		TextView titleTextView = new TextView(mContext);
		titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		// One answer or none counts as single choice; more than one selects the multiple-choice
		// heading, and the click handler uses the same count to choose toggle or replace behavior.
		if (testSectionOptionItem.getAnswers().size() <= 1) {
			titleTextView.setText(R.string.course_learn_page_single_option_title);
		} else {
			titleTextView.setText(R.string.course_learn_page_multiple_option_title);
		}
		titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleTextViewlayoutParam.setMargins(0, 0, 0,
				StyleUtil.getLearnPageSpacing() * 2);
		titleTextView.setLayoutParams(titleTextViewlayoutParam);
		titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				StyleUtil.getLearnPageTextSize());
		addView(titleTextView);

		TextView questionTextView = new TextView(mContext);
		questionTextView
				.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		questionTextView.setText(testSectionOptionItem.getQuestion());
		questionTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		LinearLayout.LayoutParams questionTextViewlayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		questionTextViewlayoutParam.setMargins(0, 0, 0,
				StyleUtil.getLearnPageSpacing() * 2);
		questionTextView.setLayoutParams(questionTextViewlayoutParam);
		questionTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				StyleUtil.getLearnPageTextSize());
		questionTextView
				.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
		questionTextView.setPadding(StyleUtil.getLearnPageMargin(),
				StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(),
				StyleUtil.getLearnPageMargin());
		addView(questionTextView);

		// Reset on each layout so the list lines up with the rows built below; stale views from an
		// earlier build would otherwise shift the n-1 mapping.
		if (mCourseLearnTestPageOptionTextItemViews == null) {
			mCourseLearnTestPageOptionTextItemViews = new ArrayList<View>();
		} else {
			mCourseLearnTestPageOptionTextItemViews.clear();
		}

		ArrayList<String> optionsList = testSectionOptionItem.getOptions();
		testSectionOptionItem.getImages();
		testSectionOptionItem.getAudios();
		ArrayList<Integer> selectionsList = testSectionOptionItem
				.getSelections();
		ArrayList<Integer> answersList = testSectionOptionItem.getAnswers();
		if (optionsList != null && optionsList.size() > 0) {
			int optionsIndex = 0;
			for (String text : optionsList) {
				FrameLayout listLayout = new FrameLayout(mContext);
				LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The first row has no top margin; each later row gets twice the page spacing
				// above it.
				if (optionsIndex == 0) {
					listLayoutLayoutParam.setMargins(0, 0, 0, 0);
				} else {
					listLayoutLayoutParam.setMargins(0,
							StyleUtil.getLearnPageSpacing() * 2, 0, 0);
				}
				listLayout.setLayoutParams(listLayoutLayoutParam);
				addView(listLayout);

				TextView listTextView = new TextView(mContext);
				listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(),
						1.0f);
				// Example: index 2 with text "Tea" gives "C.  Tea".
				listTextView.setText(String.format("%s.  %s",
						optionNumberCharacters[optionsIndex], text));
				// Pressed, focused and selected rows show the selected color; the first matching
				// state spec wins, so the last entry applies only to an idle, unselected row.
				ColorStateList colors = new ColorStateList(
						new int[][] { new int[] { android.R.attr.state_pressed },
								new int[] { android.R.attr.state_focused },
								new int[] { android.R.attr.state_selected },
								new int[] { 0 } }, // 默认状态
						new int[] { StyleUtil.getLearnPageSelectedTextColor(),
								StyleUtil.getLearnPageSelectedTextColor(),
								StyleUtil.getLearnPageSelectedTextColor(),
								StyleUtil.getLearnPageTextColor() });
				listTextView.setTextColor(colors);
				listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				listTextView.setLayoutParams(listTextViewLayoutParam);
				listTextView
						.setBackgroundResource(R.drawable.course_learn_option_background);
				listTextView.setPadding(StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageSpacing(),
						StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageSpacing());

				// 只显示结果
				if (mAnswerDisplay) {
					// Answer and selection numbers are 1-based, hence the minus one when matching
					// the 0-based row index. A correct row takes the correct color even if it was
					// also chosen; only a chosen row that is not an answer gets the wrong color,
					// and any other row keeps the state-list colors.
					boolean answerMatch = false;
					boolean selectionMatch = false;
					for (Integer answer : answersList) {
						if (answer - 1 == optionsIndex) {
							answerMatch = true;
							break;
						}
					}
					if (!answerMatch) {
						// Selections may be null when nothing was chosen, so the loop is guarded.
						if (selectionsList != null) {
							for (Integer selection : selectionsList) {
								if (selection - 1 == optionsIndex) {
									selectionMatch = true;
									break;
								}
							}
						}
					}
					if (answerMatch) {
						listTextView
								.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
					} else if (selectionMatch) {
						listTextView
								.setTextColor(StyleUtil.getLearnPageWrongTextColor());
					}

				} else {
					listTextView.setClickable(true);
					// Passes the 1-based number because optionsIndex keeps changing in the loop
					// and so cannot be captured by the anonymous class.
					listTextView.setOnClickListener(new OnOptionClickListener(
							optionsIndex + 1) {
						@Override
						public void onClick(View view) {
							TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) getTestSectionItem();
							// Multiple choice toggles this option in or out of the selection list;
							// the first tap creates the list and highlights the row.
							if (testSectionOptionItem.getAnswers().size() > 1) {
								if (testSectionOptionItem.getSelections() == null) {
									ArrayList<Integer> selections = new ArrayList<Integer>();
									selections.add(getIndex());
									testSectionOptionItem
											.setSelections(selections);
									view.setSelected(true);
								} else {
									ArrayList<Integer> selections = testSectionOptionItem
											.getSelections();
									Integer indexObject = getIndex();
									if (selections.contains(indexObject)) {
										selections.remove(indexObject);
										view.setSelected(false);
									} else {
										selections.add(indexObject);
										view.setSelected(true);
									}
									// Keeps selections ascending so the later comparison with
									// answers does not depend on tap order; for example, taps on C
									// then A store [1, 3].
									Collections.sort(selections,
											new Comparator<Integer>() {
												@Override
												public int compare(
														Integer selection1,
														Integer selection2) {
													return selection1
															.compareTo(selection2);
												}
											});
								}
							} else {
								// Single choice: every previously selected row is unhighlighted
								// through the view list, then this option becomes the only
								// selection, reusing the existing list when there is one.
								ArrayList<Integer> selections = testSectionOptionItem
										.getSelections();
								if (selections != null && selections.size() > 0) {
									for (Integer selection : selections) {
										TextView selectedListTextView = (TextView) mCourseLearnTestPageOptionTextItemViews
												.get(selection - 1);
										selectedListTextView.setSelected(false);
									}
									selections.clear();
									selections.add(getIndex());
								} else {
									ArrayList<Integer> newSelections = new ArrayList<Integer>();
									newSelections.add(getIndex());
									testSectionOptionItem
											.setSelections(newSelections);
								}
								view.setSelected(true);
							}
						}
					});

					// Restores the highlight for options already stored in the item, so rebuilding
					// the view does not lose earlier picks.
					boolean selectionMatch = false;
					if (selectionsList != null) {
						for (Integer selection : selectionsList) {
							if (selection - 1 == optionsIndex) {
								selectionMatch = true;
								break;
							}
						}
					}

					if (selectionMatch) {
						listTextView.setSelected(true);
					}
				}

				listLayout.addView(listTextView);
				// Added in the same order as the options, keeping element n-1 for option n.
				mCourseLearnTestPageOptionTextItemViews.add(listTextView);
				optionsIndex++;
			}
		}

		if (mAnswerDisplay) {
			ArrayList<Integer> answers = testSectionOptionItem.getAnswers();
			StringBuffer answerString = new StringBuffer();
			for (Integer answer : answers) {
				if (answerString.length() > 0) {
					answerString.append(",");
				}
				// Builds the answer letters; for example, answers [1, 3] give "A,C".
				answerString.append(optionNumberCharacters[answer - 1]);
			}

			boolean correct = false;
			ArrayList<Integer> selections = testSectionOptionItem
					.getSelections();
			// Correct only when both lists are non-empty, equal in size and equal element by
			// element in order. For example, selections [1, 3] against answers [1, 3] pass, [1]
			// against [1, 3] fails on size, and a null or empty selection is always judged wrong.
			if (selections != null && selections.size() > 0 && answers != null
					&& answers.size() > 0
					&& selections.size() == answers.size()) {
				correct = true;
				for (int index = 0; index < selections.size(); index++) {
					Integer selection = selections.get(index);
					Integer answer = answers.get(index);
					if (selection.intValue() != answer.intValue()) {
						correct = false;
						break;
					}
				}
			}

			LinearLayout feedbackViewLayout = new LinearLayout(mContext);
			feedbackViewLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams feedbackViewLayoutLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			feedbackViewLayoutLayoutParam.setMargins(0,
					StyleUtil.getLearnPageMargin(), 0,
					StyleUtil.getLearnPageMargin());
			feedbackViewLayout.setLayoutParams(feedbackViewLayoutLayoutParam);
			feedbackViewLayout
					.setBackgroundResource(R.drawable.course_learn_question_background);
			feedbackViewLayout.setPadding(StyleUtil.getLearnPageSpacing(),
					StyleUtil.getLearnPageSpacing() * 2,
					StyleUtil.getLearnPageSpacing(),
					StyleUtil.getLearnPageSpacing());
			addView(feedbackViewLayout);

			// Both branches show the result line and the feedback text; only the wrong branch adds
			// the answer letters between them.
			if (correct) {
				TextView resultTextView = new TextView(mContext);
				resultTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				resultTextView
						.setText(R.string.course_learn_test_result_answer_correct);
				LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				resultTextView.setLayoutParams(resultTextViewLayoutParam);
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackViewLayout.addView(resultTextView);
				SpannableStringBuilder style = new SpannableStringBuilder(
						resultTextView.getText());
				// Recolors the characters at positions 6 and 7 of the resource text; the string
				// needs at least 8 characters or setSpan throws.
				style.setSpan(
						new ForegroundColorSpan(StyleUtil
								.getLearnPageCorrectTextColor()), 6, 8,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				resultTextView.setText(style);

				TextView feedbackTextView = new TextView(mContext);
				feedbackTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				// 答案反馈
				feedbackTextView.setText(testSectionOptionItem.getFeedback());
				LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				feedbackTextViewLayoutParam.setMargins(0,
						StyleUtil.getLearnPageSpacing(), 0,
						StyleUtil.getLearnPageSpacing());
				feedbackTextView.setLayoutParams(feedbackTextViewLayoutParam);
				feedbackTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				feedbackViewLayout.addView(feedbackTextView);
			} else {
				TextView resultTextView = new TextView(mContext);
				resultTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				resultTextView
						.setText(R.string.course_learn_test_result_answer_wrong);
				LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				resultTextView.setLayoutParams(resultTextViewLayoutParam);
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackViewLayout.addView(resultTextView);
				SpannableStringBuilder style = new SpannableStringBuilder(
						resultTextView.getText());
				// Same two-character recoloring as the correct branch, using the wrong color
				// instead.
				style.setSpan(
						new ForegroundColorSpan(StyleUtil
								.getLearnPageWrongTextColor()), 6, 8,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				resultTextView.setText(style);

				TextView answerTextView = new TextView(mContext);
				answerTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				// 答案
				answerTextView
						.setText(getResources()
								.getString(
										R.string.course_learn_test_result_answer_title)
								+ " " + answerString);
				LinearLayout.LayoutParams answerTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				answerTextView.setLayoutParams(answerTextViewLayoutParam);
				answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				answerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackViewLayout.addView(answerTextView);

				TextView feedbackTextView = new TextView(mContext);
				feedbackTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				// 答案反馈
				feedbackTextView.setText(testSectionOptionItem.getFeedback());
				LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				feedbackTextViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), 0,
						StyleUtil.getLearnPageSpacing());
				feedbackTextView.setLayoutParams(feedbackTextViewLayoutParam);
				feedbackTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				feedbackViewLayout.addView(feedbackTextView);
			}
		}
	}

	/**
	 * Carries the 1-based option number into the click handler; subclasses supply onClick and read
	 * the number through getIndex.
	 */
	private abstract class OnOptionClickListener implements OnClickListener {
		private int mIndex;

		public OnOptionClickListener(int index) {
			this.mIndex = index;
		}

		public int getIndex() {
			return mIndex;
		}

		@Override
		public abstract void onClick(View view);
	}
}
