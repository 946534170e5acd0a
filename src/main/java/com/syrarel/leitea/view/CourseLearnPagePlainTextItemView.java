/*
 * Lays out a plain-text lesson section: one HightlightTextView holding the item's main text, then
 * one further indented HightlightTextView for each string in the item's list. Every one of these
 * views forwards a highlighted glossary word to mCourseLearnPageItemViewCallback.onClickGlossary,
 * passing this view, so the page can react to taps in any line. All views share the text colour,
 * size and line spacing from StyleUtil.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.syrarel.leitea.model.view.LessonPlainTextItem;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;

public class CourseLearnPagePlainTextItemView extends CourseLearnPageItemView {
	
	public CourseLearnPagePlainTextItemView(Context context) {
		super(context);
	}

	public CourseLearnPagePlainTextItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		
		setOrientation(VERTICAL);
		
		LessonPlainTextItem lessonPlainTextItem = (LessonPlainTextItem) getLessonSectionItem ();
		
		// Holds the main text; its bottom margin uses the page spacing to separate it from the
		// list entries.
		HightlightTextView titleTextView = new HightlightTextView(mContext);
		
		titleTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
			@Override
			public void onGlossaryHighlighted (HightlightTextView hightlightTextView, String word) {
				// Checked at tap time, so the callback may be set after layout has run.
				if (mCourseLearnPageItemViewCallback != null) {
					mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPagePlainTextItemView.this, word);
				}
			}
		});
		titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
		titleTextView.setText(lessonPlainTextItem.getText ());
		titleTextView.setGravity (Gravity.CENTER_VERTICAL |  Gravity.LEFT);
		
		LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleTextViewlayoutParam.setMargins (StyleUtil.getLearnPageMargin (), 0, StyleUtil.getLearnPageMargin (), StyleUtil.getLearnPageSpacing ());
		titleTextView.setLayoutParams (titleTextViewlayoutParam);
		
		titleTextView.setTextColor (StyleUtil.getLearnPageTextColor ());
		titleTextView.setTextSize (TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize ());
		addView (titleTextView);
		
		ArrayList<String> textList = lessonPlainTextItem.getList ();
		
		// With a null or empty list only the main text view is shown.
		if (textList != null && textList.size () > 0) {
			
			for (String text : textList) {
				HightlightTextView listTextView = new HightlightTextView(mContext);
				
				listTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
					@Override
					public void onGlossaryHighlighted (HightlightTextView hightlightTextView, String word) {
						if (mCourseLearnPageItemViewCallback != null) {
							mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPagePlainTextItemView.this, word);
						}
					}
				});
				listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
				listTextView.setText(text);
				listTextView.setTextColor (StyleUtil.getLearnPageTextColor ());
				listTextView.setTextSize (TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize ());
				listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				
				LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams (
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// A doubled left margin indents the list entries under the main text; the entries
				// have no vertical spacing between them.
				listTextViewLayoutParam.setMargins (StyleUtil.getLearnPageMargin () * 2, 0,
						StyleUtil.getLearnPageMargin (), 0);
				listTextView.setLayoutParams (listTextViewLayoutParam);
				
				addView (listTextView);
				
			}
			
		}
		
	}
	
}
