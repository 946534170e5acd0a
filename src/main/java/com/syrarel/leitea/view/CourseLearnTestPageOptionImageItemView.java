/*
 * Builds, in code, a vertical page for one choice-type test item: a title picked by the number of
 * answers, the question, one lettered option row per option, and, when mAnswerDisplay is set,
 * colored options plus a result and feedback panel. Answers and selections are 1-based option
 * numbers held on the TestSectionOptionItem returned by getTestSectionItem(). Click listeners
 * write selections back into that same item and toggle each row's selected state, which the row's
 * ColorStateList turns into the selected text color. The single-choice listener finds earlier rows
 * through mCourseLearnTestPageOptionTextItemViews, so rows must be added to it in option order.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

/**
 * Lays out a TestSectionOptionItem either as an answerable question or as a marked result,
 * depending on the inherited mAnswerDisplay flag read in onSectionItemLayout.
 */
public class CourseLearnTestPageOptionImageItemView extends
		CourseLearnTestPageItemView {

	/**
	 * Option TextViews in option order, so position i holds option number i + 1; filled by
	 * onSectionItemLayout and read by the single-choice click handler to deselect earlier picks.
	 */
	private ArrayList<View> mCourseLearnTestPageOptionTextItemViews;

	private ArrayList<View> mCourseLearnTestPageOptionMarkItemViews;

	/**
	 * Click listener that remembers which 1-based option number its row stands for, so the shared
	 * onClick logic knows what to add to or remove from the selections.
	 */
	private abstract class OnOptionClickListener implements OnClickListener {

		private int mIndex;

		public OnOptionClickListener(int index) {
			mIndex = index;
		}

		public int getIndex() {
			return mIndex;
		}

		@Override
		public abstract void onClick(View v);

	}

	public CourseLearnTestPageOptionImageItemView(Context context) {
		super(context);
	}

	public CourseLearnTestPageOptionImageItemView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Letters used to label options and to spell out answers; with 26 entries, only options 1 to
	 * 26 can be labelled.
	 */
	private static final String[] optionNumberCharacters = { "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Adds child views in this order: title, question, option rows, then the feedback panel when
	 * answers are shown; the lists below are reset first so a repeated layout does not keep rows
	 * from an earlier pass.
	 */
	@Override
	public void onSectionItemLayout() {
		this.setOrientation(VERTICAL);

		TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) this
				.getTestSectionItem();

		/* show title textview */
		TextView mTextView;
		mTextView = new TextView(mContext);
		mTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		// One answer or none counts as single choice; the click handler uses the same rule in
		// reverse (more than one answer means multiple choice), so both stay in step.
		if (testSectionOptionItem.getAnswers().size() <= 1) {
			// 单选
			mTextView.setText(R.string.course_learn_page_single_option_title);
		} else {
			// 多选
			mTextView.setText(R.string.course_learn_page_multiple_option_title);
		}
		mTextView.setGravity(Gravity.LEFT | Gravity.CENTER);
		LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleTextViewlayoutParam.setMargins(0, 0, 0,
				StyleUtil.getLearnPageSpacing() * 2);
		mTextView.setLayoutParams(titleTextViewlayoutParam);
		mTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				StyleUtil.getLearnPageTextSize());
		this.addView(mTextView);

		/* show question textview */
		mTextView = new TextView(mContext);
		mTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		mTextView.setText(testSectionOptionItem.getQuestion());
		mTextView.setGravity(Gravity.LEFT | Gravity.CENTER);
		LinearLayout.LayoutParams questionTextViewlayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		questionTextViewlayoutParam.setMargins(0, 0, 0,
				StyleUtil.getLearnPageSpacing() * 2);
		mTextView.setLayoutParams(questionTextViewlayoutParam);
		mTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				StyleUtil.getLearnPageTextSize());
		mTextView.setBackgroundResource(R.drawable.course_learn_question_background);
		mTextView.setPadding(StyleUtil.getLearnPageSpacing(),
				StyleUtil.getLearnPageSpacing(),
				StyleUtil.getLearnPageSpacing(),
				StyleUtil.getLearnPageSpacing());
		this.addView(mTextView);

		if (mCourseLearnTestPageOptionTextItemViews == null) {
			mCourseLearnTestPageOptionTextItemViews = new ArrayList<View>();
		} else {
			mCourseLearnTestPageOptionTextItemViews.clear();
		}

		if (mCourseLearnTestPageOptionMarkItemViews == null) {
			mCourseLearnTestPageOptionMarkItemViews = new ArrayList<View>();
		} else {
			mCourseLearnTestPageOptionMarkItemViews.clear();
		}

		int optionsIndex = 0;

		ArrayList<String> optionsList = testSectionOptionItem.getOptions();
		ArrayList<Integer> selectionsList = testSectionOptionItem
				.getSelections();
		ArrayList<Integer> answersList = testSectionOptionItem.getAnswers();
		// A null or empty option list adds no rows, but the title, question and, in answer mode,
		// the feedback panel are still built.
		if (optionsList != null && optionsList.size() > 0) {
			for (String text : optionsList) {
				FrameLayout listLayout = new FrameLayout(mContext);
				LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Only rows after the first get a top margin, so the gap below the question comes
				// from the question's own bottom margin alone.
				if (optionsIndex == 0) {
					listLayoutLayoutParam.setMargins(0, 0, 0, 0);
				} else {
					listLayoutLayoutParam.setMargins(0,
							StyleUtil.getLearnPageSpacing() * 2, 0, 0);
				}
				listLayout.setLayoutParams(listLayoutLayoutParam);
				this.addView(listLayout);

				TextView listTextView = new TextView(mContext);

				listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
				listTextView.setText(String.format("%s.  %s",
						optionNumberCharacters[optionsIndex], text));

				// The first matching state wins: pressed, focused or selected rows use the
				// selected color, and the state set holding 0 is the fallback that gives every
				// other state the normal text color.
				ColorStateList colors = new ColorStateList(new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_focused },
						new int[] { android.R.attr.state_selected },
						new int[] { 0 } }, new int[] {
						StyleUtil.getLearnPageSelectedTextColor(),
						StyleUtil.getLearnPageSelectedTextColor(),
						StyleUtil.getLearnPageSelectedTextColor(),
						StyleUtil.getLearnPageTextColor() });

				listTextView.setTextColor(colors);
				listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				listTextView.setGravity(Gravity.LEFT | Gravity.CENTER);
				LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				listTextView.setLayoutParams(listTextViewLayoutParam);
				listTextView.setBackgroundResource(R.drawable.course_learn_option_background);
				listTextView.setPadding(StyleUtil.getLearnPageSpacing(),
						StyleUtil.getLearnPageSpacing(),
						StyleUtil.getLearnPageSpacing(),
						StyleUtil.getLearnPageSpacing());

				// In answer mode rows are not clickable and show fixed colors; otherwise they get
				// a listener and reflect the stored selections.
				if (mAnswerDisplay) {
					boolean isAnswerItem = false;
					boolean isSelectItem = false;

					// Stored numbers are 1-based while optionsIndex is 0-based, so option B
					// (optionsIndex 1) matches answer 2.
					for (Integer answerIndex : answersList) {
						if (answerIndex - 1 == optionsIndex) {
							isAnswerItem = true;
							break;
						}
					}

					// A row that is an answer is never checked as a selection, so a correctly
					// picked option shows the correct color rather than the wrong one.
					if (!isAnswerItem && selectionsList != null) {
						for (Integer selectionIndex : selectionsList) {
							if (selectionIndex - 1 == optionsIndex) {
								isSelectItem = true;
								break;
							}
						}
					}

					// Only the text color is replaced here; unmarked rows keep the state-based
					// colors set above.
					if (isAnswerItem) {
						listTextView
								.setTextColor(StyleUtil
										.getLearnPageCorrectTextColor());
					} else if (isSelectItem) {
						listTextView
								.setTextColor(StyleUtil
										.getLearnPageWrongTextColor());
					}

				} else {
					/* set option click event listener */
					listTextView.setClickable(true);
					// The listener is given optionsIndex + 1 so it works in the same 1-based
					// numbering as answers and selections.
					listTextView
							.setOnClickListener(new OnOptionClickListener(
									optionsIndex + 1) {

								@Override
								public void onClick(View v) {
									TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) CourseLearnTestPageOptionImageItemView.this
											.getTestSectionItem();
									// The item is read again at click time instead of captured,
									// and single versus multiple choice is decided from its answer
									// count.
									boolean isMuiltipleAnswers = testSectionOptionItem
											.getAnswers().size() > 1;
									if (isMuiltipleAnswers) {
										/* 多选 */
										if (testSectionOptionItem
												.getSelections() == null) {
											// First pick in multiple choice: a new list is created
											// and stored on the item, since there were no
											// selections yet.
											ArrayList<Integer> selections = new ArrayList<Integer>();
											selections.add(this.getIndex());
											testSectionOptionItem
													.setSelections(selections);
											v.setSelected(true);
										} else {
											ArrayList<Integer> selections = testSectionOptionItem
													.getSelections();
											Integer index = this.getIndex();
											// Multiple-choice click toggles: an option already in
											// the list is removed and its row deselected,
											// otherwise it is added and selected. The Integer
											// object form of remove is used, so it removes by
											// value, not by position.
											if (selections.contains(index)) {
												selections.remove(index);
												v.setSelected(false);
											} else {
												selections.add(index);
												v.setSelected(true);
											}

											// Keeps selections ascending, e.g. clicking 3 then 1
											// stores [1, 3], which lets the result check compare
											// them position by position with the answers.
											Collections
													.sort(selections,
															new Comparator<Integer>() {
																@Override
																public int compare(
																		Integer lhs,
																		Integer rhs) {
																	return lhs
																			.compareTo(rhs);
																}

															});
										}

									} else {
										/* 单选 */
										/* clear selected previous selections */
										ArrayList<Integer> selections = testSectionOptionItem
												.getSelections();
										// Single choice keeps at most one selection: each stored
										// number is mapped back to its row (number minus 1) and
										// deselected, then the list is reused with only the new
										// number.
										if (selections != null
												&& selections.size() > 0) {
											for (Integer selection : selections) {
												TextView selectedListTextView = (TextView) mCourseLearnTestPageOptionTextItemViews
														.get(selection - 1);
												selectedListTextView
														.setSelected(false);
											}
											selections.clear();
											selections.add(this.getIndex());
										} else {
											// No earlier selection list, or an empty one, leads
											// here; a new list is stored on the item, so the first
											// pick is saved even when the item had none.
											selections = new ArrayList<Integer>();
											selections.add(this.getIndex());
											testSectionOptionItem
													.setSelections(selections);
										}
										/* set current selection */
										v.setSelected(true);
									}
								}
							});

					// Restores the selected look for options already chosen, e.g. when the page is
					// laid out again after the user has answered.
					boolean isCurrentSelection = false;
					if (selectionsList != null) {
						for (Integer selectionIndex : selectionsList) {
							if (selectionIndex - 1 == optionsIndex) {
								isCurrentSelection = true;
								break;
							}
						}
					}

					if (isCurrentSelection) {
						listTextView.setSelected(true);
					}
				}

				listLayout.addView(listTextView);
				// Appended after its row is added, so list order matches option order as the
				// single-choice handler expects.
				mCourseLearnTestPageOptionTextItemViews.add(listTextView);

				optionsIndex++;
			}
		}

		// Builds the answer text from the 1-based answers, e.g. answers [1, 3] give "A,C".
		if (mAnswerDisplay) {
			ArrayList<Integer> answers = testSectionOptionItem.getAnswers();

			StringBuffer answerString = new StringBuffer();
			for (Integer answer : answers) {
				if (answerString.length() > 0) {
					answerString.append(",");
				}

				answerString.append(optionNumberCharacters[answer - 1]);
			}

			// Correct only when selections and answers have the same size and equal values at each
			// position, e.g. answers [1, 3] with selections [1, 3]; no selections, or no answers,
			// leaves the result wrong.
			boolean correct = false;
			ArrayList<Integer> selections = testSectionOptionItem
					.getSelections();
			if (selections != null && selections.size() > 0) {
				if (answers != null && answers.size() > 0) {
					if (selections.size() == answers.size()) {
						correct = true;
						for (int i = 0; i < selections.size(); i++) {
							Integer selection = selections.get(i);
							Integer answer = answers.get(i);
							if (selection.intValue() != answer.intValue()) {
								correct = false;
								break;
							}
						}
					}
				}
			}

			// Panel holding the result line, the correct answers when the result is wrong, and the
			// item's feedback text.
			LinearLayout feedbackViewLayout = new LinearLayout(mContext);
			feedbackViewLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams feedbackViewLayoutLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			feedbackViewLayoutLayoutParam.setMargins(0,
					StyleUtil.getLearnPageMargin(), 0,
					StyleUtil.getLearnPageMargin());
			feedbackViewLayout.setLayoutParams(feedbackViewLayoutLayoutParam);
			feedbackViewLayout.setBackgroundResource(R.drawable.course_learn_question_background);
			feedbackViewLayout.setPadding(StyleUtil.getLearnPageSpacing(),
					StyleUtil.getLearnPageSpacing() * 2,
					StyleUtil.getLearnPageSpacing(),
					StyleUtil.getLearnPageSpacing());
			this.addView(feedbackViewLayout);

			if (correct) {
				TextView resultTextView = new TextView(mContext);
				resultTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				resultTextView
						.setText(R.string.course_learn_test_result_answer_correct);
				LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				resultTextView.setLayoutParams(resultTextViewLayoutParam);
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackViewLayout.addView(resultTextView);
				Spannable span = new SpannableStringBuilder(
						resultTextView.getText());
				// Colors the characters at offsets 6 and 7 of the loaded result string in the
				// correct color; the offsets are fixed, so they depend on the text of that string
				// resource.
				span.setSpan(
						new ForegroundColorSpan(StyleUtil
								.getLearnPageCorrectTextColor()),
						6,
						8,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE // 设置指定位置颜色

				);
				resultTextView.setText(span); // 将内容写在TextView中

				TextView feedbackTextView = new TextView(mContext);
				feedbackTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				feedbackTextView.setText(testSectionOptionItem.getFeedback());
				LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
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
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				resultTextView.setLayoutParams(resultTextViewLayoutParam);
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackViewLayout.addView(resultTextView);
				Spannable span = new SpannableStringBuilder(
						resultTextView.getText());
				// Same fixed offsets as the correct case, here in the wrong color.
				span.setSpan(
						new ForegroundColorSpan(StyleUtil
								.getLearnPageWrongTextColor()),
						6,
						8,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE // 设置指定位置颜色

				);
				resultTextView.setText(span); // 将内容写在TextView中

				// Only a wrong result lists the correct answers, as the answer title resource, a
				// space, and the letters built above.
				TextView answerTextView = new TextView(mContext);
				answerTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				answerTextView.setText(getResources().getString(
						R.string.course_learn_test_result_answer_title)
						+ " " + answerString);
				LinearLayout.LayoutParams answerTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				answerTextView.setLayoutParams(answerTextViewLayoutParam);
				answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				answerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackViewLayout.addView(answerTextView);

				// Feedback text follows the answer line and is shown for both outcomes.
				TextView feedbackTextView = new TextView(mContext);
				feedbackTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1.0f);
				feedbackTextView.setText(testSectionOptionItem.getFeedback());
				LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				feedbackTextViewLayoutParam.setMargins(0,
						StyleUtil.getLearnPageSpacing(), 0,
						StyleUtil.getLearnPageSpacing());
				feedbackTextView.setLayoutParams(feedbackTextViewLayoutParam);
				feedbackTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				feedbackTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				feedbackViewLayout.addView(feedbackTextView);
			}
		}
	}

}
