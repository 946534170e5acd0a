/*
 * Lays out a "remember" lesson section as a block with its own background: a full-width banner
 * image above the item's text in a padded HightlightTextView. No glossary callback is set here,
 * unlike the plain-text view.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonRememberTextItem;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageRememberItemView extends CourseLearnPageItemView {

	public CourseLearnPageRememberItemView(Context context) {
		super(context);
		
	}
	
	public CourseLearnPageRememberItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		setOrientation (VERTICAL);
		
		LessonRememberTextItem lessonRememberTextItem = (LessonRememberTextItem) getLessonSectionItem ();
		// Applies to the whole item, including the margin strips beside its children.
		setBackgroundColor (-1973791);
		
		ImageView titleImageView = new ImageView (mContext);
		// FIT_XY stretches the banner to the full width without keeping its aspect ratio.
		titleImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		titleImageView.setImageResource (R.drawable.course_learn_remember);
		
		LinearLayout.LayoutParams titleImageViewlayoutParam = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleImageViewlayoutParam.setMargins (StyleUtil.getLearnPageMargin (), 0, StyleUtil.getLearnPageMargin (), 0);
		titleImageView.setLayoutParams (titleImageViewlayoutParam);
		
		addView (titleImageView);
		
		HightlightTextView textTextView = new HightlightTextView(mContext);
		
		textTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
		
		textTextView.setText(lessonRememberTextItem.getText ());
		textTextView.setTextColor (StyleUtil.getLearnPageTextColor ());
		textTextView.setTextSize (TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize ());
		textTextView.setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		LinearLayout.LayoutParams textTextViewLayoutParam = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textTextViewLayoutParam.setMargins (StyleUtil.getLearnPageMargin (), 0, StyleUtil.getLearnPageMargin (), 0);
		textTextView.setLayoutParams (textTextViewLayoutParam);
		// Padding on all sides, added to the outer margins, keeps the text clear of the block's
		// edges.
		textTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
		addView (textTextView);
		
	}

}
