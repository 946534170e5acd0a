/*
 * Builds a vertical multiple-choice test item: a title picked by how many answers there are, the
 * question text, one lettered row per option string, and, in review mode, a feedback block. The
 * flag mAnswerDisplay picks the mode. In interactive mode, taps write 1-based option numbers
 * straight into the item's selection list. In review mode, rows are colored against the answers,
 * and a verdict compares the stored selections with the answers position by position. The option
 * row views are kept in a list field so that a single-answer tap can clear the highlight on rows
 * chosen earlier.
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
 * Only onSectionItemLayout is overridden here; it rebuilds every child view from the current
 * TestSectionOptionItem each time it runs.
 */
public class CourseLearnTestPageOptionAudioItemView extends
		CourseLearnTestPageItemView {

	/**
	 * Holds each option's TextView in option order, so entry i belongs to option number i + 1; the
	 * single-answer click handler depends on this mapping.
	 */
	private ArrayList<View> mCourseLearnTestPageOptionTextItemViews;

	public CourseLearnTestPageOptionAudioItemView(Context context) {
		super(context);
	}

	public CourseLearnTestPageOptionAudioItemView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		// The sections are added in call order, so they stack top to bottom as title, question,
		// options, then feedback.
		setOrientation(VERTICAL);
		// The cast requires the bound item to be a TestSectionOptionItem; any other type throws
		// ClassCastException here.
		TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) getTestSectionItem();

		//
		// Question title.
		//
		{
			TextView titleTextView = new TextView(mContext);
			titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(),
					1);
			// Zero or one answer selects the single-option title, and more selects the multiple
			// one; for example, answers [2] gives the single title and [1, 3] the multiple title.
			if (testSectionOptionItem.getAnswers().size() <= 1) {
				titleTextView
						.setText(R.string.course_learn_page_single_option_title);
			} else {
				titleTextView
						.setText(R.string.course_learn_page_multiple_option_title);
			}
			titleTextView.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A bottom margin of twice the page spacing separates the title from the question box
			// below it.
			titleTextViewlayoutParam.setMargins(0, 0, 0,
					StyleUtil.getLearnPageSpacing() * 2);
			titleTextView.setLayoutParams(titleTextViewlayoutParam);
			titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			titleTextView.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					StyleUtil.getLearnPageTextSize());

			addView(titleTextView);
		}

		//
		// Question content.
		//
		{
			TextView questionTextView = new TextView(mContext);
			questionTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(),
					1);
			questionTextView.setText(testSectionOptionItem.getQuestion());
			questionTextView.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams questionTextViewlayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			questionTextViewlayoutParam.setMargins(0, 0, 0,
					StyleUtil.getLearnPageSpacing() * 2);
			questionTextView.setLayoutParams(questionTextViewlayoutParam);
			questionTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			questionTextView.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					StyleUtil.getLearnPageTextSize());
			questionTextView
					.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
			// Equal padding on all four sides keeps the question text clear of the edges of its
			// background drawable.
			questionTextView.setPadding(StyleUtil.getLearnPageMargin(),
					StyleUtil.getLearnPageMargin(),
					StyleUtil.getLearnPageMargin(),
					StyleUtil.getLearnPageMargin());
			addView(questionTextView);
		}

		//
		// Options.
		//
		{
			// The list is emptied rather than replaced, so it holds only the rows created by this
			// layout pass and its indices line up with them.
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
			// With a null or empty option list no rows are built, but in review mode the feedback
			// block below is still added.
			if (optionsList != null && optionsList.size() > 0) {

				int optionsIndex = 0;
				for (String text : optionsList) {

					FrameLayout listLayout = new FrameLayout(mContext);
					LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Only the first row has no top margin; each later row sits twice the page
					// spacing below the one before.
					if (optionsIndex == 0) {
						listLayoutLayoutParam.setMargins(0, 0, 0, 0);
					} else {
						listLayoutLayoutParam.setMargins(0,
								StyleUtil.getLearnPageSpacing() * 2, 0, 0);
					}
					listLayout.setLayoutParams(listLayoutLayoutParam);
					addView(listLayout);

					//
					// Option text.
					//
					{
						TextView listTextView = new TextView(mContext);
						listTextView.setLineSpacing(
								StyleUtil.getLearnPageLineSpacing(), 1);
						// The label letter comes from optionsIndex, so index 2 with text "Paris"
						// reads "C.  Paris"; optionsIndex must stay below 26, the size of the
						// letter table.
						listTextView.setText(String.format("%s.  %s",
								optionNumberCharacters[optionsIndex], text));

						// State lists are matched in order and the first match wins, so pressed,
						// focused or selected rows use the selected color, while the final entry
						// is the fallback for every other state.
						ColorStateList colors = new ColorStateList(
								new int[][] {
										new int[] { android.R.attr.state_pressed },
										new int[] { android.R.attr.state_focused },
										new int[] { android.R.attr.state_selected },
										new int[] { 0 } },
								new int[] {
										StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageTextColor() });
						listTextView.setTextColor(colors);

						listTextView.setTextSize(
								TypedValue.COMPLEX_UNIT_SP,
								StyleUtil.getLearnPageTextSize());
						listTextView.setGravity(Gravity.LEFT
								| Gravity.CENTER_VERTICAL);
						LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						listTextView.setLayoutParams(listTextViewLayoutParam);
						listTextView
								.setBackgroundResource(R.drawable.course_learn_option_background);
						listTextView.setPadding(
								StyleUtil.getLearnPageMargin(),
								StyleUtil.getLearnPageSpacing(),
								StyleUtil.getLearnPageMargin(),
								StyleUtil.getLearnPageSpacing());

						// Review mode: an answer row turns the correct color, and a selected row
						// that is not an answer turns the wrong color. Any other row keeps the
						// state list from above, because only setTextColor(int) replaces it.
						boolean found;
						if (mAnswerDisplay) {
							found = false;
							boolean selectionMatch = false;
							for (Integer answer : answersList) {
								// Answers are 1-based, so answer 3 matches optionsIndex 2, the row
								// labelled C.
								if (answer - 1 == optionsIndex) {
									found = true;
									break;
								}
							}
							// Selections are checked only when the row is not an answer, so a
							// correctly chosen option shows as correct rather than wrong.
							if (!found && selectionsList != null) {
								for (Integer selection : selectionsList) {
									if (selection - 1 == optionsIndex) {
										selectionMatch = true;
										break;
									}
								}
							}
							// Correct answers are highlighted, wrongly selected options marked as wrong.
							if (found) {
								listTextView.setTextColor(StyleUtil
										.getLearnPageCorrectTextColor());
							} else if (selectionMatch) {
								listTextView.setTextColor(StyleUtil
										.getLearnPageWrongTextColor());
							}
						} else {
							// Interactive mode: the row takes taps, and its selected state drives
							// the colors in the state list.
							listTextView.setClickable(true);
							listTextView
									.setOnClickListener(new OnOptionClickListener(
											optionsIndex + 1) {

										@Override
										public void onClick(View view) {

											// The item is read again when the tap happens, so the
											// handler acts on whatever item is bound at that
											// moment.
											TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) getTestSectionItem();
											// More than one answer means multi-select: each tap
											// toggles this option in the selection list.
											if (testSectionOptionItem
													.getAnswers().size() > 1) {

												// The first tap creates the list and stores it on
												// the item, so later taps find it there.
												if (testSectionOptionItem
														.getSelections() == null) {
													ArrayList<Integer> selections = new ArrayList<Integer>();
													selections.add(getIndex());
													testSectionOptionItem
															.setSelections(selections);

													view.setSelected(true);
												} else {
													ArrayList<Integer> selections = testSectionOptionItem
															.getSelections();
													// Boxing to Integer makes remove(Object) remove by
													// value. With selections [1, 3], tapping C removes
													// the value 3 and leaves [1], whereas remove(int 3)
													// would treat 3 as a position and throw.
													Integer index = getIndex();
													if (selections
															.contains(index)) {
														selections
																.remove(index);
														view.setSelected(false);
													} else {
														selections.add(index);
														view.setSelected(true);
													}

													// Sorting keeps the selections ascending; tapping C
													// and then A stores [3, 1], which becomes [1, 3].
													// The feedback check compares selections with
													// answers position by position.
													Collections
															.sort(selections,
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

												// Single-answer mode: each earlier selection clears
												// the selected state of its row, found at position
												// selection - 1 in the row list, before the list is
												// reduced to this option.
												ArrayList<Integer> selections = testSectionOptionItem
														.getSelections();
												if (selections != null
														&& selections.size() > 0) {

													for (Integer selection : selections) {

														TextView selectedListTextView = (TextView) mCourseLearnTestPageOptionTextItemViews
																.get(selection - 1);
														selectedListTextView
																.setSelected(false);
													}
													// The existing list object is reused, so the item
													// keeps the same reference and only its contents
													// change.
													selections.clear();
													selections.add(getIndex());

												} else {
													ArrayList<Integer> selections1 = new ArrayList<Integer>();
													selections1
															.add(getIndex());
													testSectionOptionItem
															.setSelections(selections1);
												}

												// The tapped row is selected in both branches, which
												// switches it to the selected color.
												view.setSelected(true);
											}
										}
									});

							// When the view is rebuilt, rows whose numbers are already in the
							// stored selections start out selected, so earlier choices stay
							// visible.
							found = false;
							if (selectionsList != null) {
								for (Integer selection : selectionsList) {
									if (selection - 1 == optionsIndex) {
										found = true;
										break;
									}
								}
							}
							if (found) {
								listTextView.setSelected(true);
							}
						}

						// Adding to the frame and to the list in the same step keeps list position
						// equal to option position.
						listLayout.addView(listTextView);
						mCourseLearnTestPageOptionTextItemViews
								.add(listTextView);
					}

					++optionsIndex;
				}
			}
		}

		//
		// Feedback.
		//
		{
			// Only review mode gets a feedback block; interactive mode ends after the option rows.
			if (mAnswerDisplay) {
				ArrayList<Integer> answers = testSectionOptionItem.getAnswers();
				StringBuffer answerString = new StringBuffer();
				// The answer numbers become letters joined by commas; answers [1, 3] produce
				// "A,C".
				for (Integer answer : answers) {
					if (answerString.length() > 0) {
						answerString.append(",");
					}
					answerString
							.append(optionNumberCharacters[answer.intValue() - 1]);
				}

				boolean correct = false;
				ArrayList<Integer> selections = testSectionOptionItem
						.getSelections();
				// The result is correct only when both lists are non-empty, of equal size and
				// equal at each position. For example, selections [1, 3] against answers [1, 3] is
				// correct, [1] against [1, 3] is wrong, and no selection at all is wrong.
				if (selections != null
						&& selections.size() > 0
						&& answers != null
						&& answers.size() > 0
						&& selections.size() == answers.size()) {
					correct = true;

					for (int i = 0; i < selections.size(); ++i) {
						Integer selection = selections.get(i);
						Integer answer = answers.get(i);
						if (selection.intValue() != answer.intValue()) {
							correct = false;
							break;
						}
					}
				}

				LinearLayout feedbackViewLayout = new LinearLayout(mContext);
				feedbackViewLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams feedbackViewLayoutLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The margins above and below set the feedback box apart from the last option row
				// and from anything that follows.
				feedbackViewLayoutLayoutParam.setMargins(0,
						StyleUtil.getLearnPageMargin(), 0,
						StyleUtil.getLearnPageMargin());
				feedbackViewLayout.setLayoutParams(feedbackViewLayoutLayoutParam);
				feedbackViewLayout
						.setBackgroundResource(R.drawable.course_learn_question_background);
				feedbackViewLayout.setPadding(
						StyleUtil.getLearnPageSpacing(),
						StyleUtil.getLearnPageSpacing() * 2,
						StyleUtil.getLearnPageSpacing(),
						StyleUtil.getLearnPageSpacing());
				addView(feedbackViewLayout);

				if (correct) {

					TextView resultTextView = new TextView(mContext);
					resultTextView.setLineSpacing(
							StyleUtil.getLearnPageLineSpacing(), 1);
					resultTextView
							.setText(R.string.course_learn_test_result_answer_correct);
					LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					resultTextView.setLayoutParams(resultTextViewLayoutParam);
					resultTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							StyleUtil.getLearnPageTextSize());
					resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
					feedbackViewLayout.addView(resultTextView);
					SpannableStringBuilder style = new SpannableStringBuilder(
							resultTextView.getText());
					// The span covers characters 6 and 7 of the localized result string (the end
					// index is exclusive); that string needs at least 8 characters or setSpan
					// throws.
					style.setSpan(
							new ForegroundColorSpan(StyleUtil
									.getLearnPageCorrectTextColor()), 6, 8,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					resultTextView.setText(style);

					TextView feedbackTextView = new TextView(mContext);
					feedbackTextView.setLineSpacing(
							StyleUtil.getLearnPageLineSpacing(), 1);
					// When the answer is correct, the block shows only the verdict and the
					// feedback text, with no answer line.
					feedbackTextView.setText(testSectionOptionItem.getFeedback());
					LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					feedbackTextViewLayoutParam.setMargins(0,
							StyleUtil.getLearnPageSpacing(), 0,
							StyleUtil.getLearnPageSpacing());
					feedbackTextView.setLayoutParams(feedbackTextViewLayoutParam);
					feedbackTextView.setTextColor(StyleUtil.getLearnPageTextColor());
					feedbackTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							StyleUtil.getLearnPageTextSize());

					feedbackViewLayout.addView(feedbackTextView);
				} else {

					TextView resultTextView = new TextView(mContext);
					resultTextView.setLineSpacing(
							StyleUtil.getLearnPageLineSpacing(), 1);
					resultTextView
							.setText(R.string.course_learn_test_result_answer_wrong);
					LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					resultTextView.setLayoutParams(resultTextViewLayoutParam);
					resultTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							StyleUtil.getLearnPageTextSize());
					resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
					feedbackViewLayout.addView(resultTextView);
					SpannableStringBuilder style = new SpannableStringBuilder(
							resultTextView.getText());
					// This uses the same character range as the correct branch but the wrong
					// color.
					style.setSpan(
							new ForegroundColorSpan(StyleUtil
									.getLearnPageWrongTextColor()), 6, 8,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					resultTextView.setText(style);

					TextView answerTextView = new TextView(mContext);
					answerTextView.setLineSpacing(
							StyleUtil.getLearnPageLineSpacing(), 1);
					// A wrong result adds a line with the answer title, a space and the lettered
					// answers, such as the title followed by "A,C".
					answerTextView.setText(getResources().getString(
							R.string.course_learn_test_result_answer_title)
							+ " " + answerString);
					LinearLayout.LayoutParams answerTextViewLayoutParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					answerTextView.setLayoutParams(answerTextViewLayoutParam);
					answerTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							StyleUtil.getLearnPageTextSize());
					answerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
					feedbackViewLayout.addView(answerTextView);

					TextView feedbackTextView = new TextView(mContext);
					feedbackTextView.setLineSpacing(
							StyleUtil.getLearnPageLineSpacing(), 1);
					// The item's feedback text is shown after the answer line in this branch, as
					// it is in the correct branch.
					feedbackTextView.setText(testSectionOptionItem.getFeedback());
					LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					feedbackTextViewLayoutParam.setMargins(0,
							StyleUtil.getLearnPageSpacing(), 0,
							StyleUtil.getLearnPageSpacing());
					feedbackTextView.setLayoutParams(feedbackTextViewLayoutParam);
					feedbackTextView.setTextColor(StyleUtil.getLearnPageTextColor());
					feedbackTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							StyleUtil.getLearnPageTextSize());

					feedbackViewLayout.addView(feedbackTextView);
				}
			}
		}
	}

	/**
	 * This listener carries the 1-based option number for one row; each row's anonymous subclass
	 * reads that number through getIndex.
	 */
	private abstract class OnOptionClickListener implements View.OnClickListener {

		private int mIndex;

		public OnOptionClickListener(int index) {
			mIndex = index;
		}

		public int getIndex() {
			return mIndex;
		}

		@Override
		public abstract void onClick(View view);
	}

	/**
	 * The option labels: entry n - 1 is the letter for option number n, so at most 26 options can
	 * be labelled.
	 */
	private static final String[] optionNumberCharacters = {
			"A",
			"B",
			"C",
			"D",
			"E",
			"F",
			"G",
			"H",
			"I",
			"J",
			"K",
			"L",
			"M",
			"N",
			"O",
			"P",
			"Q",
			"R",
			"S",
			"T",
			"U",
			"V",
			"W",
			"X",
			"Y",
			"Z"
	};
}
