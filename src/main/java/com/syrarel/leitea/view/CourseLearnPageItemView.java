/*
 * Base for lesson page rows: a LinearLayout holding the section item it renders plus the lesson,
 * section and store course it belongs to. Setting the item triggers the subclass's
 * onSectionItemLayout, which reads the item back through getLessonSectionItem to build its
 * children.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.model.view.LessonSectionItem;

public abstract class CourseLearnPageItemView extends LinearLayout {
	/**
	 * Kept for subclasses, which create their child views with it.
	 */
	protected Context mContext;
	
	protected Lesson mLesson;
	protected LessonSection mLessonSection;
	
	protected LessonSectionItem mLessonSectionItem;
	
	protected StoreCourse mStoreCourse;

	public void setCourseLearnPageItemViewCallback(CourseLearnPageItemViewCallback courseLearnPageItemViewCallback) {
		mCourseLearnPageItemViewCallback = courseLearnPageItemViewCallback;
	}

	/**
	 * Listener for glossary taps, reported with the glossary mark id; null until set.
	 */
	protected CourseLearnPageItemViewCallback mCourseLearnPageItemViewCallback;

	public CourseLearnPageItemView(Context context) {
		super(context);
		
		mContext = context;
	}

	public CourseLearnPageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
	}
	
	/**
	 * Stores the item before calling onSectionItemLayout, since the subclasses read it back during
	 * layout. Each call builds again, and the subclasses shown append children without removing
	 * earlier ones.
	 */
	public void setLessonSectionItem(LessonSectionItem lessonSectionItem) {
		mLessonSectionItem = lessonSectionItem;
		
		onSectionItemLayout();
	}
	
	public LessonSectionItem getLessonSectionItem() {
		return mLessonSectionItem;
	}
	
	protected abstract void onSectionItemLayout();

	/**
	 * The store course, section and lesson are only stored and returned through these accessors.
	 */
	public StoreCourse getmStoreCourse() {
		return mStoreCourse;
	}

	public void setmStoreCourse(StoreCourse mStoreCourse) {
		this.mStoreCourse = mStoreCourse;
	}

	public LessonSection getmLessonSection() {
		return mLessonSection;
	}

	public void setmLessonSection(LessonSection mLessonSection) {
		this.mLessonSection = mLessonSection;
	}
	
	public Lesson getLesson() {
		return mLesson;
	}

	public void setLesson(Lesson mLesson) {
		this.mLesson = mLesson;
	}

	/**
	 * Lets an owner be told which glossary mark id was chosen and from which row view.
	 */
	public interface CourseLearnPageItemViewCallback {
		public void onClickGlossary(CourseLearnPageItemView view, String glossaryMarkId);
	}
}
