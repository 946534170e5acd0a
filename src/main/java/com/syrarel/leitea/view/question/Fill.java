/*
 * Fill-in-the-blank widget: one input per expected answer of the question, with saved answers
 * restored once checked. When answers are also to be shown, each input is locked and colored right
 * or wrong. A summary box then follows, listing the correct answer for every wrong blank unless
 * the course forbids showing answers. Flags and the store course must be set before
 * setLessonLEIPracticeQuestion, which builds the views at once. commit writes the typed answers
 * back to the question.
 */
package com.syrarel.leitea.view.question;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.CourseLearnPageLEIPracticeItemContentView;

import java.util.ArrayList;

public class Fill extends LinearLayout implements IAnswerView {

	private Context mContext;

	/**
	 * Indexes of blanks judged wrong, filled while createViews runs and read at its end to build
	 * the correct-answer list.
	 */
	private ArrayList<Integer> mWrongIndexs = new ArrayList<Integer>();

	private LessonLEIPracticeQuestion mQuestion;

	private StoreCourse mStoreCourse;

	private boolean mCheckAnswer;

	private boolean showAnswer;

	public Fill(Context context) {
		super(context);
		mContext = context;
		setOrientation(VERTICAL);
		LayoutParams listLayoutLayoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
		setLayoutParams(listLayoutLayoutParam);
	}

	/**
	 * Sets the same flag as setCheckAnswer.
	 */
	public void setChecked(boolean checked) {
		this.mCheckAnswer = checked;
	}

	public void commit() {
		ArrayList<String> mMyAnswers = new ArrayList<String>();

		// Collapses runs of spaces the same way as the free-text widget, one space per pass, so "x
		// y" ends as "x y". There is one entry per child, in child order.
		for (int i = 0; i < getChildCount(); i++) {
			EditText answerEditText = (EditText) getChildAt(i);
			String myAnswer = answerEditText.getText().toString().trim();

			while (myAnswer.contains("  ")) {
				String st1 = myAnswer.substring(0, myAnswer.indexOf("  "));
				String st2 = myAnswer.substring(myAnswer.indexOf("  ") + 1,
						myAnswer.length());
				myAnswer = st1 + st2;
			}

			mMyAnswers.add(myAnswer);
		}

		mQuestion.setNewSelections(mMyAnswers);
	}

	@Override
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
		this.mQuestion = question;
		createViews();
	}

	@Override
	public void createViews() {
		ArrayList<String> newAnswers = mQuestion.getNewAnswers();
		ArrayList<String> newSelections = mQuestion.getNewSelections();

		// With no expected answers there are no inputs and no result box.
		if (newAnswers != null) {
			for (int i = 0; i < newAnswers.size(); i++) {
				EditText editText = new EditText(mContext);
				LayoutParams editTextLayoutParam = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				editTextLayoutParam.gravity = Gravity.CENTER;
				editTextLayoutParam.leftMargin = MetrisUtil
						.dip2Pixel(mContext, 10);
				editTextLayoutParam.rightMargin = MetrisUtil.dip2Pixel(
						mContext, 10);
				// Only inputs after the first get a 10 dp top gap.
				if (i != 0) {
					editTextLayoutParam.topMargin = MetrisUtil.dip2Pixel(
							mContext, 10);
				}
				editText.setLayoutParams(editTextLayoutParam);
				editText.setBackgroundResource(R.drawable.selector_question_edittext_bg);
				addView(editText);

				if (mCheckAnswer) {
					// Blanks without a saved selection stay empty and are neither locked nor
					// judged.
					if (i < newSelections.size()) {
						String myAnswer = mQuestion.getNewSelections().get(i);
						if (myAnswer != null) {
							editText.setText(myAnswer);

						}
						if (showAnswer) {
							editText.setEnabled(false);
							if (checkFillAnswer(newAnswers.get(i), myAnswer)) {
								editText.setBackgroundResource(R.drawable.edittext_answer_right_bg);
							} else {
								editText.setBackgroundResource(R.drawable.edittext_answer_wrong_bg);
								// Records the blank so its correct answer is listed in the result
								// box.
								mWrongIndexs.add(i);
							}

							ViewUtil.setViewFocus(editText, false);
						}

					}
				}
			}

			// The result box appears only when at least one blank was judged wrong.
			if (mCheckAnswer && mWrongIndexs.size() > 0 && showAnswer) {

				LinearLayout resultViewLayout = new LinearLayout(mContext);
				LayoutParams listLayoutLayoutParam = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				listLayoutLayoutParam.leftMargin = MetrisUtil.dip2Pixel(
						mContext, 10);
				listLayoutLayoutParam.rightMargin = MetrisUtil.dip2Pixel(
						mContext, 10);
				listLayoutLayoutParam.topMargin = MetrisUtil.dip2Pixel(
						mContext, 10);
				resultViewLayout.setLayoutParams(listLayoutLayoutParam);
				resultViewLayout.setOrientation(LinearLayout.VERTICAL);
				resultViewLayout
						.setBackgroundResource(R.drawable.course_learn_question_background);
				int padding = MetrisUtil.dip2Pixel(mContext, 5);
				resultViewLayout.setPadding(padding, padding, padding, padding);
				addView(resultViewLayout);

				TextView resultTextView = new TextView(mContext);
				resultTextView.setLineSpacing(
						StyleUtil.getLearnPageLineSpacing(), 1);

				resultTextView
						.setText(R.string.course_learn_test_result_answer_wrong);
				LayoutParams resultTextViewLayoutParam = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				resultTextView.setLayoutParams(resultTextViewLayoutParam);
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						StyleUtil.getLearnPageTextSize());
				resultTextView.setTextColor(getResources().getColor(
						R.color.color_666666));
				resultViewLayout.addView(resultTextView);

				// A null store course counts as permission to show the correct answers.
				if (mStoreCourse == null || mStoreCourse.isShowAnswer()) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							resultTextView.getText());
					// Characters at positions 6 and 7 of the result string are tinted with the
					// wrong-answer color.
					style.setSpan(
							new ForegroundColorSpan(StyleUtil
									.getLearnPageWrongTextColor()), 6, 8,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					resultTextView.setText(style);

					for (int i = 0; i < mWrongIndexs.size(); i++) {
						int index = mWrongIndexs.get(i);
						// Adds each wrong blank's expected answer text, in the order the blanks
						// were judged.
						String content = "正确答案: " + newAnswers.get(index);

						TextView resultTextView1 = new TextView(mContext);
						resultTextView1.setLineSpacing(
								StyleUtil.getLearnPageLineSpacing(), 1);
						resultTextView1.setText(content);
						// One layout params object is shared by all these text views.
						resultTextView1
								.setLayoutParams(resultTextViewLayoutParam);
						resultTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								StyleUtil.getLearnPageTextSize());
						resultTextView1.setTextColor(getResources().getColor(
								R.color.color_666666));
						resultViewLayout.addView(resultTextView1);
					}
				}

			}

		}
	}

	/**
	 * An expected answer may hold alternatives separated by "|". Each alternative is trimmed and
	 * compared with the trimmed input, ignoring case. For example, "Paris | paris city" accepts "
	 * PARIS " because the first alternative, "Paris", matches "PARIS". A null expected answer
	 * never matches.
	 */
	private boolean checkFillAnswer(String answer, String myAnswer) {
		if (answer != null) {
			String[] answers = answer.split("\\|");
			for (int i = 0; i < answers.length; i++) {
				String _answer = answers[i].trim();
				if (_answer.equalsIgnoreCase(myAnswer.trim())) {
					return true;
				}
			}

		}

		return false;
	}

	@Override
	public void setCheckAnswer(boolean answerChecked) {
		this.mCheckAnswer = answerChecked;
	}

	/**
	 * Callback, question index and practice view are accepted for the interface but ignored here.
	 */
	@Override
	public void setCallback(
			CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback) {

	}

	@Override
	public void setQuestionIndex(int questionIndex) {

	}

	@Override
	public void setPracticeView(
			CourseLearnPageLEIPracticeItemContentView practiceView) {

	}

	@Override
	public void setStoreCourse(StoreCourse storeCourse) {
		this.mStoreCourse = storeCourse;
	}

	@Override
	public void setShowAnswer(boolean showAnswer) {
		this.showAnswer = showAnswer;
	}
}
