/*
 * Builds a practice block for a lesson inside a vertical LinearLayout. For each question it adds
 * the question text, numbered if needed, then an answer widget chosen from the question type and
 * its answer count, with dividers only between questions. With checkAnswer false, it reads the
 * activity's study record and restores saved answers from JSON into the question models. It also
 * adds a submit button that commits every answer widget and then tells the callback. With
 * checkAnswer true, it leaves out the background, the leading divider and the button, and the
 * widgets show the answers.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.CourseLearnActivity;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.model.view.LessonLEIPracticeItem;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.leitea.record.table.StudyRecord;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;
import com.syrarel.leitea.view.question.Answer;
import com.syrarel.leitea.view.question.Fill;
import com.syrarel.leitea.view.question.IAnswerView;
import com.syrarel.leitea.view.question.Judge;
import com.syrarel.leitea.view.question.MultiSelect;
import com.syrarel.leitea.view.question.SingleSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLearnPageLEIPracticeItemContentView extends LinearLayout {

	/**
	 * Option labels indexed by 0-based option position, so they cover at most 26 options (indexes
	 * 0 to 25).
	 */
	public static final String[] optionNumberCharacters = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
		"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
	};

	public interface CourseLearnPageLEIPracticeItemContentViewCallback {
		public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView courseLearnPageLEIPracticeItemContentView);
		void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView courseLearnPageLEIPracticeItemContentView, View audioBtn);
	}

	private LessonLEIPracticeItem mLessonLEIPracticeItem;
	/**
	 * Outer index is the question position and inner index is the 0-based option position; the
	 * list is emptied at the start of each setLessonLEIPracticeItem call.
	 */
	private ArrayList<ArrayList<View>> mCourseLearnPageLEIPracticeOptionItemViews;
	private CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
	private StoreCourse mStoreCourse;
	/**
	 * Keeps a question's selections as 1-based option numbers, so a click on option index 0 stores
	 * 1. With more than one correct answer a click toggles the option; otherwise it replaces the
	 * previous choice.
	 */
	private class OnOptionClickListener implements OnClickListener {

		private int mOptionIndex;
		private int mQuestionIndex;

		public OnOptionClickListener(int optionIndex, int questionIndex) {
			mOptionIndex = optionIndex;
			mQuestionIndex = questionIndex;
		}

		public int getOptionIndex() {
			return mOptionIndex;
		}

		public int getQuestionIndex() {
			return mQuestionIndex;
		}

		@Override
		public void onClick(View v) {
			ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = mLessonLEIPracticeItem.getQuestions();
			LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(getQuestionIndex());

			if (lessonLEIPracticeQuestion.getAnswers().size() > 1) {
				if (lessonLEIPracticeQuestion.getSelections() == null) {
					ArrayList<Integer> selections = new ArrayList<Integer>();
					// The first pick on a multi-answer question creates the list with just this
					// option.
					selections.add(getOptionIndex() + 1);
					lessonLEIPracticeQuestion.setSelections(selections);

					v.setSelected(true);
				} else {
					ArrayList<Integer> selections = lessonLEIPracticeQuestion.getSelections();
					Integer indexObject = getOptionIndex() + 1;
					if (selections.contains(indexObject)) {
						// indexObject is an Integer, so this calls remove(Object) and deletes the
						// value; remove(int) would delete by position instead.
						selections.remove(indexObject);
						v.setSelected(false);
					} else {
						selections.add(indexObject);
						v.setSelected(true);
					}

					// Keeps selections in ascending order. For example, with [3], clicking option
					// index 0 adds 1 and gives [1, 3]; clicking option index 2 then removes 3 and
					// leaves [1].
					Collections.sort(selections, new Comparator<Integer>() {
						@Override
						public int compare(Integer selection1, Integer selection2) {
							return selection1.compareTo(selection2);
						}
					});
				}
			} else {
				ArrayList<Integer> selections = lessonLEIPracticeQuestion.getSelections();
				if (selections != null && selections.size() > 0) {
					ArrayList<View> courseLearnPageLEIPracticeOptionItemViews = mCourseLearnPageLEIPracticeOptionItemViews.get(getQuestionIndex());
					for (Integer selection : selections) {
						// Stored numbers are 1-based, so subtracting 1 gives the view's position;
						// each earlier choice is deselected before the new one is stored.
						View selectedListTextView = courseLearnPageLEIPracticeOptionItemViews.get(selection - 1);
						selectedListTextView.setSelected(false);
					}

					selections.clear();
					selections.add(getOptionIndex() + 1);
				} else {
					ArrayList<Integer> selections1 = new ArrayList<Integer>();
					selections1.add(getOptionIndex() + 1);
					lessonLEIPracticeQuestion.setSelections(selections1);
				}

				v.setSelected(true);
			}
		}
	}

	/**
	 * Used to create the child views and, when checkAnswer is false, cast to CourseLearnActivity
	 * to read the study record.
	 */
	private Context mContext;



	public CourseLearnPageLEIPracticeItemContentView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mContext = context;
	}

	public CourseLearnPageLEIPracticeItemContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mContext = context;
	}

	public void setCourseLearnPageLEIPracticeItemContentViewCallback(
			CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback) {
		this.mCourseLearnPageLEIPracticeItemContentViewCallback = courseLearnPageLEIPracticeItemContentViewCallback;
	}

	public LessonLEIPracticeItem getLessonLEIPracticeItem() {
		return mLessonLEIPracticeItem;
	}

	/**
	 * When checkAnswer is false, the context must be a CourseLearnActivity, and this view must
	 * already have a CourseLearnPageLEIPracticeItemView as its parent; otherwise the casts throw.
	 * Only the first storeCourse argument is used.
	 */
	public void setLessonLEIPracticeItem(LessonLEIPracticeItem lessonLEIPracticeItem, boolean checkAnswer, StoreCourse... storeCourse) {
		StudyRecord studyRecord = null;
		if (checkAnswer == false) {
			// 获取答题记录
			studyRecord = ((CourseLearnActivity)mContext).studyRecord();
			// getParent() is only set once the view is attached, so this call must come after the
			// view is added to its parent.
			mStoreCourse = ((CourseLearnPageLEIPracticeItemView)this.getParent()).getmStoreCourse();
		}

		mLessonLEIPracticeItem = lessonLEIPracticeItem;

		if (checkAnswer == false){
			// 设置背景色
			this.setBackgroundColor(Color.rgb(240, 240, 240));
		}

		if (mCourseLearnPageLEIPracticeOptionItemViews == null) {
			mCourseLearnPageLEIPracticeOptionItemViews = new ArrayList<ArrayList<View>>();
		} else {
			mCourseLearnPageLEIPracticeOptionItemViews.clear();
		}

		ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem.getQuestions();
		if (checkAnswer == false){
			//在每一个练习前面添加横线隔开操作
			TextView dividerView = new TextView(mContext);
			// The height of 2 is in raw pixels, not dip.
			LinearLayout.LayoutParams dividerViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
			dividerView.setLayoutParams(dividerViewParam);
			dividerView.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);
			addView(dividerView);
		}

		//添加题与上面横线的边距
		TextView spacingTextView = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageMargin());
		spacingTextView.setLayoutParams(spacingTextViewParam);
		addView(spacingTextView);

		for (int questionIndex = 0; questionIndex < lessonLEIPracticeQuestions.size(); ++questionIndex) {
			ArrayList<View> courseLearnPageLEIPracticeOptionItemViews = new ArrayList<View>();

			LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(questionIndex);

			//通过textview产生题目
			TextView questionTextView = new TextView(mContext);

			LinearLayout.LayoutParams questionTextViewlayoutParam = null;

			//设置题目TextView的间距
			questionTextView.setLineSpacing((StyleUtil.getLearnPageLineSpacing()), 1);

			//判断题目类型
			int questionType = lessonLEIPracticeQuestion.getType();
			String questionText = lessonLEIPracticeQuestion.getQuestion();

			if (questionText == null) {
				questionText = "";
			}
			// Finds a leading number, then any one character (the dot is not escaped), then
			// spaces, tabs or '|'. For example, at index 1, "2. Name it" stays as it is, "Name it"
			// becomes "2. Name it", and "3) Foo" counts as already numbered.
			Pattern pattern = Pattern.compile("^([0-9]+.[ |\t]+)");
			Matcher matcher= pattern.matcher(questionText);
			if (!matcher.find()) {
				questionText = String.format("%d. ", questionIndex + 1) + questionText;
			}

			questionTextView.setText(questionText);
			questionTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);     //定义TEXT的排列方式（垂直居中,水平居左）

			questionTextViewlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			//设置题的所占位置
			//题目之间的间距
			questionTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
			questionTextView.setLayoutParams(questionTextViewlayoutParam);
			questionTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

			questionTextView.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
			questionTextView.setPadding(StyleUtil.getLearnPageMargin(),StyleUtil.getLearnPageMargin(),StyleUtil.getLearnPageMargin(),StyleUtil.getLearnPageMargin());
			addView(questionTextView);

			IAnswerView answerView = null;
			StoreCourse _storeCourse = null;
			// A missing or empty varargs array leaves the widgets with no StoreCourse.
			if (storeCourse != null && storeCourse.length != 0){
				_storeCourse = storeCourse[0];
			}

			// The checks run in order, so the first match wins. Type 3 gives Fill even with
			// several answers. Type 4 with two answers becomes MultiSelect before the Judge check
			// is reached. Type 0 with no answers matches nothing, so no widget is added and only
			// the question text shows.
			if (questionType == 3) { // 填空
				answerView = new Fill(mContext);
			} else if (questionType == 5) { // 问答
				answerView = new Answer(mContext);
			} else if (questionType == 2 || (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion.getAnswers().size() > 1)) { // 多选
				answerView = new MultiSelect(mContext);
			} else if (questionType == 1 || (questionType != 4 && lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion.getAnswers().size() == 1)) { // 单选
				answerView = new SingleSelection(mContext);
			} else if (questionType == 4) { // 判断
				answerView = new Judge(mContext);
			}

			if (answerView != null) {

				answerView.setStoreCourse(_storeCourse);
				answerView.setCallback(mCourseLearnPageLEIPracticeItemContentViewCallback);
				//这里是检查答案
				if (checkAnswer == true){ //检查答案
					answerView.setCheckAnswer(checkAnswer);
					answerView.setShowAnswer(true);
				}
				else if (studyRecord.getAnswerRecord() != null){  // 已经做过题目，显示答案记录

					answerView.setCheckAnswer(true); //检查答案，已答过的题目
					answerView.setShowAnswer(false);

					// 把保存的答题记录信息存入到当前的实体类中
					HashMap histMap =  new HashMap();
					try {
						JSONObject jsonObject = new JSONObject(studyRecord.getAnswerRecord());
						jsonObject.keys();
						histMap = toMap(jsonObject);
						jsonObject.toString();

					} catch (JSONException e) {
						e.printStackTrace();
					}


					// These branch tests repeat the widget choice above for multi- and
					// single-select. The generic cast is unchecked, so the list elements are
					// whatever the JSON array held.
					if (questionType == 2 || (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion.getAnswers().size() > 1)) { // 多选
						ArrayList<Integer> test = (ArrayList<Integer>)histMap.get(questionIndex+"");
						if (test != null) {
							lessonLEIPracticeQuestion.setSelections(test);
						}
					} else if (questionType == 1 || (questionType != 4 && lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion.getAnswers().size() == 1)) { // 单选
						ArrayList<Integer> test = (ArrayList<Integer>)histMap.get(questionIndex+"");
						if (test != null) {
							lessonLEIPracticeQuestion.setSelections(test);
						}
					} else { // 问答 填空 判断

						// Any question not matched above gets its saved values through
						// setNewSelections.
						ArrayList<String> test = (ArrayList<String>)histMap.get(questionIndex+"");
						if (test != null) {
							lessonLEIPracticeQuestion.setNewSelections(test);
						}
					}
				}

				// The flags and restored selections are already on the question before the widget
				// receives it.
				answerView.setLessonLEIPracticeQuestion(lessonLEIPracticeQuestion);
				addView((View)answerView);
			}
			// No divider or spacer follows the last question.
			if (questionIndex < (lessonLEIPracticeQuestions.size() - 1)) {


				TextView dividerView = new TextView(mContext);
				LinearLayout.LayoutParams dividerViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
				dividerView.setLayoutParams(dividerViewParam);
				dividerView.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);
				addView(dividerView);

				TextView spacingTextView1 = new TextView(mContext);
				LinearLayout.LayoutParams spacingTextViewParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
				spacingTextView1.setLayoutParams(spacingTextViewParam1);
				addView(spacingTextView1);
			}
		}

		if (checkAnswer == false) {
			Button submitButton = new Button(mContext);
			// Converts 200 by 35 dip into pixels for the current screen density.
			LinearLayout.LayoutParams submitButtonLayoutParam = new LinearLayout.LayoutParams(
					MetrisUtil.dip2Pixel(mContext, 200),
					MetrisUtil.dip2Pixel(mContext, 35)
			);

			submitButtonLayoutParam.gravity = Gravity.CENTER;
			submitButton.setLayoutParams(submitButtonLayoutParam);
			submitButton.setBackgroundResource(R.drawable.generic_button_background);
			submitButton.setText(R.string.course_learn_page_option_submit);
			submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			submitButton.setTextColor(Color.WHITE);
			submitButton.setPadding(0,0,0,0);


			submitButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Every child that is an IAnswerView commits its input before the
							// callback runs, so the callback sees the committed answers; dividers
							// and text views are skipped.
							for (int i = 0; i < getChildCount(); ++i) {
								if (getChildAt(i) instanceof IAnswerView) {
									((IAnswerView) getChildAt(i)).commit();
								}
							}
							if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
								mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView.this);
							}

						}
					}
			);
			addView(submitButton);
			TextView spacingTextView1 = new TextView(mContext);
			LinearLayout.LayoutParams spacingTextViewParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
			spacingTextView1.setLayoutParams(spacingTextViewParam1);
			addView(spacingTextView1);
		}
	}

	//将jsonobject 转换为hashmap
	private static HashMap toMap(JSONObject jsonObject) {
		// Each key whose value is a JSON array maps to an ArrayList of that array's elements. Any
		// other value makes getJSONArray throw, and the key is left out. For example,
		// {"0":[1,3],"1":5} gives "0" mapped to [1, 3] and no entry for "1".
		HashMap data = new HashMap();
		Iterator it = jsonObject.keys();
		//遍历jsonObject数据，添加到Map对象

		while (it.hasNext())
		{
			String key = String.valueOf(it.next());

			List arrayList = new ArrayList();
			Object Object = null;

			try {
				Object = jsonObject.get(key);
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				if (jsonArray != null) {
					int len = jsonArray.length();
					for (int i=0;i<len;i++){
						arrayList.add(jsonArray.get(i));
					}
				}
				data.put(key, arrayList);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return data;
	}
}
