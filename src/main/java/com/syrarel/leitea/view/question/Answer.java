/*
 * Free-text answer widget for a practice question: one input capped at 500 characters. Once the
 * answer is checked and answers are to be shown, a boxed reference answer for each expected answer
 * appears below the input. setCheckAnswer and setShowAnswer must be called before
 * setLessonLEIPracticeQuestion, because that call builds the views at once from those flags.
 * commit reads the typed text back and stores it on the question with setNewSelections.
 */
package com.syrarel.leitea.view.question;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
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

public class Answer extends LinearLayout implements IAnswerView {

	private EditText editText;

	private Context mContext;

	private LessonLEIPracticeQuestion mQuestion;

	private StoreCourse mStoreCourse;

	private boolean showAnswer;

	private boolean mAnswerChecked;

	public Answer(Context context) {
		super(context);
		mContext = context;
		setOrientation(VERTICAL);
		// Full width and content height, with a 10 dp gap below.
		LayoutParams listLayoutLayoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
		setLayoutParams(listLayoutLayoutParam);
	}

	/**
	 * Each child is read as an EditText and trimmed. Runs of spaces then collapse by one space per
	 * loop pass, so "a   b" becomes "a  b" and then "a b". The list, with one entry per child,
	 * replaces the question's selections.
	 */
	public void commit() {
		ArrayList<String> mMyAnswers = new ArrayList<String>();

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

		editText = new EditText(mContext);
		LayoutParams editTextLayoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				MetrisUtil.dip2Pixel(mContext, 50));
		editTextLayoutParam.gravity = Gravity.CENTER;
		editTextLayoutParam.leftMargin = MetrisUtil.dip2Pixel(mContext, 10);
		editTextLayoutParam.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
		editText.setLayoutParams(editTextLayoutParam);
		editText.setTextColor(getResources()
				.getColor(R.color.color_666666));
		editText.setHint("在此输入内容（不超过500字）");
		editText.setHintTextColor(Color.rgb(188, 188, 188));
		editText.setBackgroundResource(R.drawable.selector_question_edittext_bg);

		// Enforces a hard limit of 500 characters: when an edit makes the text longer, the excess
		// is cut from the end of the just-inserted range, so earlier text is kept.
		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().length() > 500) {
					String text = s.toString();
					int end = start + count;
					// Example: with 498 characters, pasting 5 at start 498 gives end 503 and cut
					// max(498, 503 - 3) = 500. That leaves 500 characters with the cursor at 500.
					// setText fires this watcher again, but at 500 characters nothing more is cut.
					int cut = Math.max(start, end - (text.length() - 500));
					editText.setText(text.substring(0, cut) + text.substring(end));
					editText.setSelection(cut);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		// When the answer is checked but answers are hidden, the saved text is restored, which
		// needs at least one saved selection.
		if (mAnswerChecked && !showAnswer) {
			editText.setText(newSelections.get(0));
		}
		addView(editText);

		// When the answer is checked and answers are shown, the input is locked. Each expected
		// answer then gets its own padded, framed box with a prefixed label.
		if (mAnswerChecked && showAnswer) {

			editText.setEnabled(false);
			ViewUtil.setViewFocus(editText, false);

			if (newAnswers != null && newAnswers.size() > 0) {
				for (int i = 0; i < newAnswers.size(); i++) {
					LinearLayout resultViewLayout = new LinearLayout(mContext);
					LayoutParams listLayoutLayoutParam = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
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
					// Padding of 5 dp on all sides inside each reference box.
					int padding = MetrisUtil.dip2Pixel(mContext, 5);
					resultViewLayout.setPadding(padding, padding, padding,
							padding);
					addView(resultViewLayout);

					TextView resultTextView = new TextView(mContext);
					resultTextView.setLineSpacing(
							StyleUtil.getLearnPageLineSpacing(), 1);

					resultTextView.setText("参考答案: " + newAnswers.get(i));
					LayoutParams resultTextViewLayoutParam = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					resultTextView.setLayoutParams(resultTextViewLayoutParam);
					resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							StyleUtil.getLearnPageTextSize());
					resultTextView.setTextColor(getResources().getColor(
							R.color.color_666666));
					resultViewLayout.addView(resultTextView);
				}
			}

		}

	}

	/**
	 * This flag is read only inside createViews, so it has to be set before the question.
	 */
	@Override
	public void setCheckAnswer(boolean answerChecked) {
		this.mAnswerChecked = answerChecked;
	}

	/**
	 * Callback, question index and practice view are accepted for the interface but not kept by
	 * this widget.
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
