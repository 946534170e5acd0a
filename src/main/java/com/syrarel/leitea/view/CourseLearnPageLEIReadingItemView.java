/*
 * Shows a reading item as one highlightable text view inside a vertical layout, with the item's
 * text and the shared learn-page metrics from StyleUtil on a fixed light background. Glossary
 * terms that the text view reports as highlighted are passed on to the page item callback as
 * glossary clicks, if one is set.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.syrarel.leitea.model.view.LessonLEIReadingItem;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageLEIReadingItemView extends CourseLearnPageItemView {

    public CourseLearnPageLEIReadingItemView(Context context) {
        super(context);
    }

    public CourseLearnPageLEIReadingItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);

        // The cast assumes this view is bound only to reading items.
        LessonLEIReadingItem lessonLEIReadingItem = (LessonLEIReadingItem)getLessonSectionItem();

        HightlightTextView titleTextView = new HightlightTextView(mContext);
        titleTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {

            @Override
            public void onGlossaryHighlighted(HightlightTextView textView, String glossary) {
                if (mCourseLearnPageItemViewCallback != null) {
                    mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPageLEIReadingItemView.this, glossary);
                }
            }
        });
        titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
        titleTextView.setText(lessonLEIReadingItem.getText());
        // Gravity flags are bit masks, and these two share no bits, so adding them equals OR-ing
        // them.
        titleTextView.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        // LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Side margins equal the page margin, with spacing only below to separate this block from
        // the next.
        titleTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
        titleTextView.setLayoutParams(titleTextViewlayoutParam);
        titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        // ARGB literal with full alpha, so the background is opaque.
        titleTextView.setBackgroundColor(0xfffffddc);
        // Equal padding on all four sides keeps the text inset from the coloured background.
        titleTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
        addView(titleTextView);
    }
}
