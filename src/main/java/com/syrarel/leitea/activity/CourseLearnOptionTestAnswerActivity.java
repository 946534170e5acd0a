/*
 * Shows the result of one option test item by comparing the chosen option numbers with the correct
 * ones, marking the item passed or not, colouring the verdict, and listing the correct letters and
 * the feedback. The course, lesson, section and item come from the same four position extras the
 * practice screen uses. Every touch first goes through a gesture detector. A horizontal swipe
 * finishes the screen: right to left returns RESULT_OK with a forward flag, and left to right
 * finishes without setting a result.
 */
package com.syrarel.leitea.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.model.view.LessonOptionTestItem;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;

public class CourseLearnOptionTestAnswerActivity extends BaseActivity {

	/**
	 * In pixels: a swipe needs more than 50 horizontally and is ignored if it drifts more than 250
	 * vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 250;

	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		/**
		 * Checked on every scroll event, so the screen closes as soon as the finger passes 50 px.
		 * Any exception is printed, and the default handling is returned.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return super.onScroll(e1, e2, distanceX, distanceY);
				}

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
					Intent data = new Intent();
					// The flag tells the caller to advance to the next item.
					data.putExtra("CourseLearnOptionTestAnswerActivityFowwardBool", true);
					setResult(RESULT_OK, data);
					finish();
					return true;

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
					// No result is set, so the caller receives the default RESULT_CANCELED.
					finish();
					return true;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	private ArrayList<LessonSection> mLessonSections;

	private StoreCourse mStoreCourse;

	private LessonSection mLessonSection;

	private LessonOptionTestItem mLessonOptionTestItem;

	/**
	 * Option numbers are 1-based: 1 maps to "A" and 26 to "Z".
	 */
	private static final String[] answerNumberCharacters = { "A", "B", "C", "D", "E",
		"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
		"V", "W", "X", "Y", "Z" };

	private int mLessonPosition;

	private int mStoreCoursePosition;

	private int mItemPosition;

	private int mSectionPostion;

	private TextView mTitleTextView;

	private TextView mCourseLearnOptionTestResultTextView;

	private TextView mCourseLearnOptionTestAnswerTextView;

	private TextView mCourseLearnOptionTestDescriptionTextView;

	private TextView mHeadTextView;

	private GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearnoptiontestansweractivity);

		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra(
				"GenericActivityCoursePositionInt",
				-1);
		mLessonPosition = intent
				.getIntExtra(
						"GenericActivityCourseLessonPositionInt",
						-1);
		mSectionPostion = intent
				.getIntExtra(
						"GenericActivityCourseLessonSectionPositionInt",
						-1);
		mItemPosition = intent
				.getIntExtra(
						"GenericActivityCourseLessonSectionItemPositionInt",
						-1);

		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);
		Lesson lesson = (Lesson) mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		mLessonSections = lesson.getSections();

		mLessonSection = mLessonSections.get(mSectionPostion);
		mLessonOptionTestItem = (LessonOptionTestItem) mLessonSection
				.getItems().get(mItemPosition);

		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);
		mCourseLearnOptionTestResultTextView = (TextView) findViewById(R.id.course_option_test_result_textview);
		mCourseLearnOptionTestAnswerTextView = (TextView) findViewById(R.id.course_option_test_answer_textview);
		mCourseLearnOptionTestDescriptionTextView = (TextView) findViewById(R.id.course_option_test_description_textview);

		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(mLessonSection.getTitle());

		ArrayList<Integer> selections = mLessonOptionTestItem.getSelections();
		ArrayList<Integer> answers = mLessonOptionTestItem.getAnswers();
		// The answer is right only with the same size and the same number at each position, in
		// order: [1,3] against [1,3] is right, [3,1] against [1,3] is wrong, and extra or missing
		// picks are wrong.
		boolean right = true;
		if (selections.size() == answers.size()) {
			int selectionCount = selections.size();
			for (int i = 0; i < selectionCount; i++) {
				Integer selection = selections.get(i);
				Integer answer = answers.get(i);
				if (selection.intValue() != answer.intValue()) {
					right = false;
					break;
				}
			}
		} else {
			right = false;
		}

		if (right) {
			// The pass state is stored on the item itself, so it remains after this screen closes.
			mLessonOptionTestItem.setPassed(true);
			mCourseLearnOptionTestResultTextView.setText(R.string.course_learn_test_result_answer_correct);
			SpannableStringBuilder builder = new SpannableStringBuilder(mCourseLearnOptionTestResultTextView
					.getText());
			// Colours the characters at indexes 6 and 7 of the verdict string, so that string
			// resource must be at least 8 characters long.
			builder.setSpan(new ForegroundColorSpan(StyleUtil
					.getLearnPageCorrectTextColor()), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mCourseLearnOptionTestResultTextView.setText(builder);
		} else {
			mLessonOptionTestItem.setPassed(false);
			mCourseLearnOptionTestResultTextView.setText(R.string.course_learn_test_result_answer_wrong);
			SpannableStringBuilder builder = new SpannableStringBuilder(mCourseLearnOptionTestResultTextView
					.getText());
			builder.setSpan(new ForegroundColorSpan(StyleUtil
					.getLearnPageWrongTextColor()), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mCourseLearnOptionTestResultTextView.setText(builder);
		}

		StringBuffer answerString = new StringBuffer();
		int answersCount = answers.size();
		for (int i = 0; i < answersCount; i++) {
			Integer answer = answers.get(i);
			if (answerString.length() > 0) {
				answerString.append(",");
			}
			// Answers are joined as letters, so [1,3] is shown as "A,C".
			answerString.append(answerNumberCharacters[answer - 1]);
		}
		mCourseLearnOptionTestAnswerTextView.setText(getResources()
				.getString(R.string.course_learn_option_test_answer)
				+ answerString);
		mCourseLearnOptionTestDescriptionTextView
				.setText(mLessonOptionTestItem.getFeedback());

		// Fed from dispatchTouchEvent, so swipes are seen even over child views.
		mGestureDetector = new GestureDetector(new FlingGestureDetector());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void findView() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Events the detector consumes, which include a swipe and the tap-up of a single tap
		// because onSingleTapUp returns true, never reach the child views.
		if (mGestureDetector.onTouchEvent(ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

}
