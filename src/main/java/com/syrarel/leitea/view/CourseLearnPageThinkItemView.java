/*
 * Shows a "think" section on a grey background: a header image, the question text, a row with a
 * divider image and an answer toggle button, and the answer text hidden below. The toggle button
 * does not show the answer by itself. It forwards the click, with this whole view as the source,
 * to a listener set through setOnAnswerClickListener. The listener, or other code, then calls
 * setAnswerDisplay to show or hide the answer text and swap the button icon. isAnswerDisplayed
 * reports the current state.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonThinkTextItem;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageThinkItemView extends CourseLearnPageItemView {

	private ImageButton mAnswerImageButton;
	private TextView mAnswerTextView;
	/**
	 * Tracks whether mAnswerTextView is visible. It is reset to false in each layout pass to match
	 * the text view being created with visibility GONE.
	 */
	private boolean mAnswerDisplay;
	private View.OnClickListener mAnswerImageButtonListener;

	public CourseLearnPageThinkItemView(Context context) {
		super(context);
	}

	public CourseLearnPageThinkItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		this.setOrientation(LinearLayout.VERTICAL);

		LessonThinkTextItem lessonThinkTextItem = (LessonThinkTextItem) this.getLessonSectionItem();

		this.setBackgroundColor(0xffe1e1e1);

		ImageView titleImageView = new ImageView(mContext);

		titleImageView.setScaleType(ScaleType.FIT_XY);
		titleImageView.setImageResource(R.drawable.course_learn_think);

		LinearLayout.LayoutParams titleImageViewlayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		titleImageViewlayoutParam.gravity = Gravity.TOP;
		titleImageView.setLayoutParams(titleImageViewlayoutParam);

		this.addView(titleImageView);

		// Question and answer text use HightlightTextView with the same spacing, colour and size.
		// The question has side and top padding, and the answer has side and bottom padding, so
		// the two read as one padded block.
		HightlightTextView textTextView = new HightlightTextView(mContext);
		textTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		textTextView.setText(lessonThinkTextItem.getText());
		textTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		textTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		LinearLayout.LayoutParams textTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		textTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0);
		textTextView.setLayoutParams(textTextViewLayoutParam);

		this.addView(textTextView);

		mAnswerDisplay = false;

		LinearLayout controlsLayout = new LinearLayout(mContext);
		controlsLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams controlsLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		controlsLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		controlsLayout.setPadding(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), 0);
		controlsLayout.setLayoutParams(controlsLayoutLayoutParam);

		this.addView(controlsLayout);

		ImageView answerImageView = new ImageView(mContext);
		answerImageView.setImageResource(R.drawable.course_learn_answer_line);

		LinearLayout.LayoutParams answerImageViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A weight of 1 lets the divider image take all the row width left after the toggle
		// button.
		answerImageViewLayoutParam.weight = 1;
		answerImageViewLayoutParam.gravity = Gravity.CENTER_VERTICAL;
		answerImageView.setLayoutParams(answerImageViewLayoutParam);

		controlsLayout.addView(answerImageView);

		mAnswerImageButton = new ImageButton(mContext);

		mAnswerImageButton.setImageResource(R.drawable.course_learn_answer);
		mAnswerImageButton.setBackgroundColor(Color.TRANSPARENT);

		LinearLayout.LayoutParams answerImageButtonlayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		answerImageButtonlayoutParam.gravity = Gravity.CENTER_VERTICAL;

		mAnswerImageButton.setLayoutParams(answerImageButtonlayoutParam);

		controlsLayout.addView(mAnswerImageButton);

		// The click is passed on with this item view as the argument rather than the button. A
		// receiver can then call setAnswerDisplay or isAnswerDisplayed on it directly.
		mAnswerImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mAnswerImageButtonListener != null) {

					mAnswerImageButtonListener.onClick(CourseLearnPageThinkItemView.this);
				}
			}
		});

		mAnswerTextView = new HightlightTextView(mContext);
		mAnswerTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		mAnswerTextView.setText(lessonThinkTextItem.getAnswer());
		mAnswerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mAnswerTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		LinearLayout.LayoutParams answerTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		answerTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), 0);

		mAnswerTextView.setLayoutParams(answerTextViewLayoutParam);
		mAnswerTextView.setVisibility(View.GONE);
		mAnswerTextView.setPadding(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

		this.addView(mAnswerTextView);
	}

	/**
	 * Works only after onSectionItemLayout has created the answer views. Calling it with the
	 * current state changes nothing. Showing the answer swaps the button to the extended icon, and
	 * hiding it restores the plain one.
	 */
	public void setAnswerDisplay(boolean answerDisplay) {

		if (mAnswerDisplay != answerDisplay) {

			mAnswerDisplay = answerDisplay;
			if (mAnswerDisplay) {

				mAnswerTextView.setVisibility(View.VISIBLE);
				mAnswerImageButton.setImageResource(R.drawable.course_learn_answer_extended);
			} else {

				mAnswerTextView.setVisibility(View.GONE);
				mAnswerImageButton.setImageResource(R.drawable.course_learn_answer);
			}
		}
	}

	public boolean isAnswerDisplayed() {

		return mAnswerDisplay;
	}

	/**
	 * Package-private, so only classes in this package can register the handler for the answer
	 * button.
	 */
	void setOnAnswerClickListener(View.OnClickListener listener) {

		mAnswerImageButtonListener = listener;
	}
}
