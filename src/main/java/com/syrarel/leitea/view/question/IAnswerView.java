/*
 * Contract for the answer widgets of a practice question, implemented by the free-text and fill-in
 * widgets. Callers set the check and show flags and the store course, then pass the question. In
 * Answer and Fill, setLessonLEIPracticeQuestion builds the views at once. commit writes the user's
 * answers back to the question.
 */
package com.syrarel.leitea.view.question;

import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.leitea.view.CourseLearnPageLEIPracticeItemContentView;

public interface IAnswerView {
	
	public void commit();
	
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question);
	
	public void createViews();
	
	public void setCheckAnswer(boolean answerChecked);
	
	public void setShowAnswer(boolean showAnswer);
	
	public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback);
	
	public void setQuestionIndex(int questionIndex);
	
	public void setPracticeView(CourseLearnPageLEIPracticeItemContentView practiceView);
	
	public void setStoreCourse(StoreCourse storeCourse);
}
