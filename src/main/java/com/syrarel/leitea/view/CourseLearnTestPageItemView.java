/*
 * Base layout for test page items, which holds a TestSectionItem and an answer display flag for
 * subclasses to draw.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrarel.leitea.entity.TestSectionItem;

public abstract class CourseLearnTestPageItemView extends LinearLayout {

	protected boolean mAnswerDisplay;
	protected Context mContext;
	protected TestSectionItem mTestSectionItem;

	public CourseLearnTestPageItemView(Context context) {
		super(context);

		mContext = context;
	}

	public CourseLearnTestPageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	public abstract void onSectionItemLayout();

	/**
	 * Stores the item and flag, then lays out straight away, so subclasses can read both fields
	 * inside onSectionItemLayout.
	 */
	public void setTestSectionItem(TestSectionItem testSectionItem, boolean answerDisplay) {
		mTestSectionItem = testSectionItem;
		mAnswerDisplay = answerDisplay;
		onSectionItemLayout();
	}

	public TestSectionItem getTestSectionItem() {
		return mTestSectionItem;
	}
}
