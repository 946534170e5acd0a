/*
 * Builds a true/false quiz in which each statement of a LessonStatementTestItem gets a text line
 * and a pair of answer buttons, all added to this vertical layout. Answers are stored in the
 * item's selections list, where -1 means unanswered, 1 means the first button and 0 means the
 * second. The item's answers list uses the same 1/0 codes. Each button carries its statement index
 * as its tag, and the click handlers use that tag to find both buttons of the pair in
 * mRightButtons and mWrongButtons. When no statement is left at -1, the registered callback is
 * told the test is submitted.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonStatementTestItem;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CourseLearnPageTestStatementItemView extends CourseLearnPageItemView {

	private static final int BUTTON_WIDTH_DIP = 120;
	private static final int BUTTON_HEIGHT_DIP = 40;

	/**
	 * Buttons are stored in statement order, so position i in each list belongs to statement i.
	 * The click handlers depend on this to look up the partner button from a tag.
	 */
	private ArrayList<Button> mRightButtons;
	private ArrayList<Button> mWrongButtons;
	/**
	 * Receives onCourseLearnPageTestSubmited whenever a click changes an answer and no selection
	 * is left at -1. Because of this, later changes after completion fire it again.
	 */
	private CourseLearnPageTestStatementItemViewCallback mCourseLearnPageTestStatementItemViewCallback;

	public CourseLearnPageTestStatementItemView(Context context) {
		super(context);
	}

	public CourseLearnPageTestStatementItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		this.setOrientation(LinearLayout.VERTICAL);

		TextView titleTextView = new TextView(mContext);
		titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		titleTextView.setText(R.string.course_learn_page_statement_title);
		titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
		titleTextView.setLayoutParams(titleTextViewlayoutParam);

		titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		this.addView(titleTextView);

		// The fixed 120x40 dip button size is converted once to pixels. It is then reused for
		// every frame and button in the loop.
		int buttonWidth = MetrisUtil.dip2Pixel(mContext, BUTTON_WIDTH_DIP);
		int buttonHeight = MetrisUtil.dip2Pixel(mContext, BUTTON_HEIGHT_DIP);

		// The lists are reused and emptied rather than replaced, so each layout pass starts from
		// index 0. This keeps them aligned with the statement indices used as tags.
		if (mRightButtons == null) {

			mRightButtons = new ArrayList<Button>();
		} else {

			mRightButtons.clear();
		}

		if (mWrongButtons == null) {

			mWrongButtons = new ArrayList<Button>();
		} else {

			mWrongButtons.clear();
		}

		int statementIndex = 0;

		final LessonStatementTestItem lessonStatementTestItem = (LessonStatementTestItem) this.getLessonSectionItem();
		ArrayList<String> statements = lessonStatementTestItem.getStatements();
		ArrayList<Integer> answers = lessonStatementTestItem.getAnswers();
		ArrayList<Integer> selections = lessonStatementTestItem.getSelections();

		// With no saved selections, one -1 per statement is created and written back into the
		// item. The click handlers can then read and update it through getSelections. Saved
		// selections are kept, so an earlier layout's answers are restored below.
		if (selections == null || selections.size() == 0) {

			selections = new ArrayList<Integer>();
			for (int index = 0; index < statements.size(); index++) {

				selections.add(-1);
			}

			lessonStatementTestItem.setSelections(selections);
		}

		for (String statement : statements) {

			TextView statementTextView = new TextView(mContext);
			statementTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);

			// A statement that already starts with digits, any one character and at least one
			// space, tab or '|' is shown unchanged. Otherwise it gets a 1-based number. For
			// example, "Sky is blue" at index 0 becomes "1. Sky is blue", while "2. Grass" stays
			// as it is.
			Pattern pattern = Pattern.compile("^([0-9]+.[ |\t]+)");
			if (!pattern.matcher(statement).find()) {

				statementTextView.setText(String.format("%d. %s", statementIndex + 1, statement));
			} else {

				statementTextView.setText(statement);
			}

			statementTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			LinearLayout.LayoutParams questionTextViewlayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			questionTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin() * 2, StyleUtil.getLearnPageMargin(), 0);
			statementTextView.setLayoutParams(questionTextViewlayoutParam);

			statementTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			statementTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			this.addView(statementTextView);

			LinearLayout answerButtonsLayout = new LinearLayout(mContext);
			answerButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams answerButtonsLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			answerButtonsLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin() * 2);
			answerButtonsLayout.setLayoutParams(answerButtonsLayoutLayoutParam);

			this.addView(answerButtonsLayout);

			// Each button sits in a fixed-size FrameLayout, so further views can be stacked over
			// it in the same cell.
			FrameLayout rightButtonLayout = new FrameLayout(mContext);

			LinearLayout.LayoutParams rightButtonLayoutLayoutParam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			rightButtonLayoutLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing() * 2, 0);
			rightButtonLayout.setLayoutParams(rightButtonLayoutLayoutParam);

			answerButtonsLayout.addView(rightButtonLayout);

			Button rightButton = new Button(mContext);
			rightButton.setBackgroundResource(R.drawable.generic_button_background);

			rightButton.setText(R.string.course_learn_page_statement_right);
			rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			rightButton.setTextColor(Color.WHITE);

			LinearLayout.LayoutParams rightButtonLayoutParam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			rightButtonLayoutParam.setMargins(0, 0, 0, 0);
			rightButtonLayoutParam.weight = 1;
			rightButton.setLayoutParams(rightButtonLayoutParam);
			// The tag holds the boxed statement index, which the shared click logic reads back to
			// address this statement's entries.
			rightButton.setTag(statementIndex);

			rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					LessonStatementTestItem lessonStatementTestItem = (LessonStatementTestItem) getLessonSectionItem();
					ArrayList<Integer> selections = lessonStatementTestItem.getSelections();

					Integer markInteger = (Integer) v.getTag();

					Button rightButton = mRightButtons.get(markInteger);
					Button wrongButton = mWrongButtons.get(markInteger);

					Integer selection = selections.get(markInteger);
					// Clicking the button that is already chosen does nothing. Otherwise the
					// selection becomes 1, this button's text is coloured correct or wrong against
					// the answer, and the other button's text goes back to white.
					if (selection != 1) {

						v.setSelected(true);

						selections.set(markInteger, 1);

						ArrayList<Integer> answers = lessonStatementTestItem.getAnswers();
						Integer answer = answers.get(markInteger);

						if (answer == 1) {

							rightButton.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
						} else {

							rightButton.setTextColor(StyleUtil.getLearnPageWrongTextColor());
						}

						wrongButton.setTextColor(Color.WHITE);

						// The test counts as done only when every entry is 0 or 1. A single -1
						// stops the scan and holds back the callback.
						boolean selectionDone = true;
						for (int index = 0; index < selections.size(); index++) {

							if (selections.get(index) == -1) {

								selectionDone = false;
								break;
							}
						}

						if (selectionDone && mCourseLearnPageTestStatementItemViewCallback != null) {

							mCourseLearnPageTestStatementItemViewCallback.onCourseLearnPageTestSubmited(CourseLearnPageTestStatementItemView.this);
						}
					}
				}
			});

			rightButtonLayout.addView(rightButton);
			mRightButtons.add(rightButton);

			// An empty layout filling the frame is added after the button, so it is stacked on top
			// of it.
			LinearLayout rightStatementImageViewLayout = new LinearLayout(mContext);

			LinearLayout.LayoutParams rightStatementImageViewLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rightStatementImageViewLayoutLayoutParam.setMargins(0, 0, 0, 0);
			rightStatementImageViewLayoutLayoutParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			rightStatementImageViewLayout.setLayoutParams(rightStatementImageViewLayoutLayoutParam);

			rightButtonLayout.addView(rightStatementImageViewLayout);

			// Restores the colour of a saved answer of 1 on a re-layout. Correct or wrong depends
			// on whether the stored answer matches. The same saved value is checked against 0
			// further down for the other button.
			Integer selection = selections.get(statementIndex);
			if (selection == 1) {

				if (answers.get(statementIndex).intValue() == selection.intValue()) {

					rightButton.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
				} else {

					rightButton.setTextColor(StyleUtil.getLearnPageWrongTextColor());
				}
			}

			FrameLayout wrongButtonLayout = new FrameLayout(mContext);

			LinearLayout.LayoutParams wrongButtonLayoutLayoutParam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			wrongButtonLayoutLayoutParam.setMargins(StyleUtil.getLearnPageSpacing() * 2, 0, 0, 0);
			wrongButtonLayout.setLayoutParams(wrongButtonLayoutLayoutParam);

			answerButtonsLayout.addView(wrongButtonLayout);

			Button wrongButton = new Button(mContext);
			wrongButton.setBackgroundResource(R.drawable.generic_button_background);

			wrongButton.setText(R.string.course_learn_page_statement_wrong);
			wrongButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			wrongButton.setTextColor(Color.WHITE);

			LinearLayout.LayoutParams wrongButtonLayoutParam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			wrongButtonLayoutParam.setMargins(0, 0, 0, 0);
			wrongButtonLayoutParam.weight = 1;
			wrongButton.setLayoutParams(wrongButtonLayoutParam);
			wrongButton.setTag(statementIndex);

			wrongButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					LessonStatementTestItem lessonStatementTestItem = (LessonStatementTestItem) getLessonSectionItem();
					ArrayList<Integer> selections = lessonStatementTestItem.getSelections();

					Integer markInteger = (Integer) v.getTag();

					Button rightButton = mRightButtons.get(markInteger);
					Button wrongButton = mWrongButtons.get(markInteger);

					Integer selection = selections.get(markInteger);
					// Mirrors the first button's handler with the value 0: it stores 0, colours
					// this button against an answer of 0, and resets the first button's text to
					// white.
					if (selection != 0) {

						v.setSelected(true);

						selections.set(markInteger, 0);

						ArrayList<Integer> answers = lessonStatementTestItem.getAnswers();
						Integer answer = answers.get(markInteger);

						if (answer == 0) {

							wrongButton.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
						} else {

							wrongButton.setTextColor(StyleUtil.getLearnPageWrongTextColor());
						}

						rightButton.setTextColor(Color.WHITE);

						boolean selectionDone = true;
						for (int index = 0; index < selections.size(); index++) {

							if (selections.get(index) == -1) {

								selectionDone = false;
								break;
							}
						}

						if (selectionDone && mCourseLearnPageTestStatementItemViewCallback != null) {

							mCourseLearnPageTestStatementItemViewCallback.onCourseLearnPageTestSubmited(CourseLearnPageTestStatementItemView.this);
						}
					}
				}
			});

			wrongButtonLayout.addView(wrongButton);
			mWrongButtons.add(wrongButton);

			// Uses the selection read before the first button was built. A saved 0 colours the
			// second button and leaves the first white.
			if (selection == 0) {

				if (answers.get(statementIndex).intValue() == selection.intValue()) {

					wrongButton.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
				} else {

					wrongButton.setTextColor(StyleUtil.getLearnPageWrongTextColor());
				}
			}

			// The index advances once per statement, after both buttons were tagged and added, so
			// tags, list positions and selection entries stay equal.
			statementIndex++;
		}
	}

	/**
	 * Can be set before or after layout. The handlers read the field at click time and skip the
	 * call while it is null.
	 */
	public void setCourseLearnPageTestStatementItemViewCallback(CourseLearnPageTestStatementItemViewCallback courseLearnPageTestStatementItemViewCallback) {

		mCourseLearnPageTestStatementItemViewCallback = courseLearnPageTestStatementItemViewCallback;
	}

	public interface CourseLearnPageTestStatementItemViewCallback {

		public void onCourseLearnPageTestSubmited(CourseLearnPageTestStatementItemView courseLearnPageTestStatementItemView);
	}
}
