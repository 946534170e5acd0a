/*
 * Builds one row of a lesson section that shows plain text. It takes the plain-text item from the
 * base item view, shows its text in a highlight-capable text view styled from StyleUtil, and
 * passes glossary highlights on to the item view callback.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.syrarel.leitea.model.view.LessonLEIPlainTextItem;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageLEIPlainTextItemView extends
		CourseLearnPageItemView {

	public CourseLearnPageLEIPlainTextItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIPlainTextItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		setOrientation(VERTICAL);

		// The section item must be a LessonLEIPlainTextItem; any other type makes this cast throw
		// ClassCastException.
		LessonLEIPlainTextItem lessonLEIPlainTextItem = (LessonLEIPlainTextItem)getLessonSectionItem();

		HightlightTextView titleTextView = new HightlightTextView(mContext);
		titleTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
			@Override
			public void onGlossaryHighlighted(HightlightTextView hightlightTextView, String glossaryEn) {
				// The callback is optional; with none set, the highlighted term is dropped.
				if (mCourseLearnPageItemViewCallback != null) {
					mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPageLEIPlainTextItemView.this, glossaryEn);
				}
			}
		});
		// The first argument adds extra space to each line; the multiplier of 1 keeps the font's
		// own spacing.
		titleTextView.setLineSpacing((StyleUtil.getLearnPageLineSpacing()), 1);
		titleTextView.setText(lessonLEIPlainTextItem.getText());
		titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin keeps this text apart from the next item, and the top margin stays 0.
		titleTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());

		titleTextView.setLayoutParams(titleTextViewlayoutParam);
		titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

		addView(titleTextView);
	}
}
