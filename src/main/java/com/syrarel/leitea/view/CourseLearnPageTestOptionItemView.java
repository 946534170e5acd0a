/*
 * Builds a multiple-choice test block for the learn page from a LessonOptionTestItem. It shows a
 * title chosen by how many answers the item has, the question in a framed box, one tappable
 * lettered row per option and, for multi-answer items, a submit button. Selections are kept on the
 * item as 1-based option indices, and each tap updates both that list and the row's selected
 * state. A single-answer item reports to the callback as soon as a row is tapped. A multi-answer
 * item toggles rows and reports only on submit, after sorting its selections ascending.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonOptionTestItem;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CourseLearnPageTestOptionItemView extends CourseLearnPageItemView
{
	/**
	 * Option labels, indexed by the 0-based option position, so option 0 reads A and option 25
	 * reads Z.
	 */
	private static final String[] optionNumberCharacters = new String[] {"A", "B", "C", "D", "E", "F", 
		"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
		"Y", "Z"};
	/**
	 * Submit button size in dp; converted to pixels with MetrisUtil.dip2Pixel before use.
	 */
	private static final int BUTTON_WIDTH_DIP = 120;
	private static final int BUTTON_HEIGHT_DIP = 40;

	/**
	 * Fired right after a tap on a single-answer item, or on the submit button of a multi-answer
	 * item; the receiver can read the selections from the sender's item.
	 */
	public interface CourseLearnPageTestOptionItemViewCallback
	{
		public void onCourseLearnPageTestSubmited(CourseLearnPageTestOptionItemView sender);
	}	

	/**
	 * Plain ascending order, used to sort the selections before submit, so [3, 1] becomes [1, 3].
	 */
	private class SelectionComparator implements Comparator<Integer>
	{
		@Override
		public int compare(Integer selection1, Integer selection2)
		{
			return Integer.compare(selection1, selection2);
		}
		
	}

	/**
	 * Click listener that remembers the 0-based position of the option row it was built for;
	 * handlers add one to match the 1-based selections.
	 */
	private abstract class OnOptionClickListener implements OnClickListener
	{
		private int mIndex;

		public OnOptionClickListener(int index)
		{
			mIndex = index;
		}

		public int getIndex()
		{
			return mIndex;
		}

		public abstract void onClick(View v);
	}

	/**
	 * Option text views in display order, so the view at position i shows option i + 1; the
	 * single-answer handler finds a previously selected row with selection - 1.
	 */
	private ArrayList<View> mCourseLearnPageTestOptionTextItemViews;
	/**
	 * Rows that were already selected at layout time and were recoloured as correct or wrong.
	 */
	private ArrayList<View> mCourseLearnPageTestOptionMarkItemViews;
	/**
	 * Stays null until the setter is called; taps still change selections without it, but nothing
	 * is reported.
	 */
	private CourseLearnPageTestOptionItemViewCallback mCourseLearnPageTestOptionItemViewCallback;

	public CourseLearnPageTestOptionItemView(Context context)
	{
		super(context);
	}
	
	public CourseLearnPageTestOptionItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout()
	{
		setOrientation(LinearLayout.VERTICAL);
		// The cast requires the section item to be a LessonOptionTestItem.
		LessonOptionTestItem lessonOptionTestItem = (LessonOptionTestItem)getLessonSectionItem();

		TextView titleTextView = new TextView(mContext);
		titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);

		// More than one answer marks a multi-answer item; the same test chooses the click
		// behaviour and whether a submit button is added.
		if (lessonOptionTestItem.getAnswers().size() > 1)
		{
			titleTextView.setText(R.string.course_learn_page_multiple_option_title);
		}
		else
		{
			titleTextView.setText(R.string.course_learn_page_single_option_title);
		}

		titleTextView.setGravity(Gravity.LEFT|Gravity.CENTER);

		LayoutParams titleTextViewlayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT);
		// Bottom margin is twice the spacing, separating the title from the question box.
		titleTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, 
			StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
		titleTextView.setLayoutParams(titleTextViewlayoutParam);
		titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		addView(titleTextView);

		TextView questionTextView = new TextView(mContext);
		questionTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
		questionTextView.setText(lessonOptionTestItem.getQuestion());
		questionTextView.setGravity(Gravity.LEFT|Gravity.CENTER);

		LayoutParams questionTextViewlayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT);
		questionTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, 
			StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
		questionTextView.setLayoutParams(questionTextViewlayoutParam);
		questionTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		questionTextView.setBackgroundResource(R.drawable.course_learn_question_background);
		questionTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(),
			StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
		addView(questionTextView);

		// The lists are reset on each layout so they describe only the rows added by this call.
		if (mCourseLearnPageTestOptionTextItemViews == null)
		{
			mCourseLearnPageTestOptionTextItemViews = new ArrayList<View>();
		}
		else
		{
			mCourseLearnPageTestOptionTextItemViews.clear();
		}

		if (mCourseLearnPageTestOptionMarkItemViews == null)
		{
			mCourseLearnPageTestOptionMarkItemViews = new ArrayList<View>();
		}
		else
		{
			mCourseLearnPageTestOptionMarkItemViews.clear();
		}

		// Selections and answers hold 1-based option indices
		ArrayList<Integer> selections = lessonOptionTestItem.getSelections();
		ArrayList<Integer> answers = lessonOptionTestItem.getAnswers();
		ArrayList<String> optionsList = lessonOptionTestItem.getOptions();

		if (optionsList != null && optionsList.size() > 0)
		{
			int optionsIndex = 0;
			for (String text : optionsList)
			{
				FrameLayout listLayout = new FrameLayout(mContext);

				LayoutParams listLayoutLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

				// The first row sits directly under the question; each later row gets the page
				// margin as a top gap.
				if (optionsIndex == 0)
				{
					listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, 
						StyleUtil.getLearnPageMargin(), 0);
				}
				else
				{
					listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(),
						StyleUtil.getLearnPageMargin(), 0);
				}

				listLayout.setLayoutParams(listLayoutLayoutParam);
				addView(listLayout);

				TextView listTextView = new TextView(mContext);
				listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
				// For example, position 2 with text "Tea" shows "C.  Tea".
				listTextView.setText(String.format("%s.  %s", optionNumberCharacters[optionsIndex], text));

				// The first matching state wins, so pressed, focused or selected rows use the
				// selected colour; the final entry is the fallback for all other states.
				ColorStateList colors = new ColorStateList(
					new int[][]{
							new int[]{android.R.attr.state_pressed},
							new int[]{android.R.attr.state_focused},
							new int[]{android.R.attr.state_selected},
							new int[]{0}
					},
					new int[]{
							StyleUtil.getLearnPageSelectedTextColor(),
							StyleUtil.getLearnPageSelectedTextColor(),
							StyleUtil.getLearnPageSelectedTextColor(),
							StyleUtil.getLearnPageTextColor()
					});

				listTextView.setTextColor(colors);
				listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
				listTextView.setGravity(Gravity.LEFT|Gravity.CENTER);
				LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, 
					LayoutParams.WRAP_CONTENT);
				listTextView.setLayoutParams(listTextViewLayoutParam);
				listTextView.setBackgroundResource(R.drawable.course_learn_option_background);
				listTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 
					StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

				listTextView.setClickable(true);
				listTextView.setOnClickListener(new OnOptionClickListener(optionsIndex)
				{

					@Override
					public void onClick(View arg0)
					{
						LessonOptionTestItem lessonOptionTestItem = 
							(LessonOptionTestItem)getLessonSectionItem();

						// Multi-answer rows toggle: a tap adds the index if absent or removes it
						// if present, and nothing is reported until submit.
						if (lessonOptionTestItem.getAnswers().size() > 1)
						{
							if (lessonOptionTestItem.getSelections() == null)
							{
								ArrayList<Integer> selections = new ArrayList<Integer>();
								selections.add(getIndex() + 1);
								lessonOptionTestItem.setSelections(selections);
								arg0.setSelected(true);
							}
							else
							{
								ArrayList<Integer> selections = lessonOptionTestItem.getSelections();
								// Kept as an Integer so remove() deletes by value rather than by
								// list position.
								Integer indexObject = getIndex() + 1;

								if (selections.contains(indexObject))
								{
									selections.remove(indexObject);
									arg0.setSelected(false);
								}
								else
								{
									selections.add(indexObject);
									arg0.setSelected(true);
								}
							}
						}
						else
						{
							// Single-answer taps first clear the selected state of every
							// previously chosen row, found through its 1-based index.
							ArrayList<Integer> selections = lessonOptionTestItem.getSelections();

							if (selections != null && selections.size() > 0)
							{
								for (Integer selection : selections)
								{
									TextView selectedListTextView = 
										(TextView)mCourseLearnPageTestOptionTextItemViews.get(selection - 1);
									selectedListTextView.setSelected(false);
								}

								// Clearing and refilling keeps the same list object stored on the
								// item, leaving exactly one selection.
								selections.clear();
								selections.add(getIndex() + 1);
							}
							else
							{
								ArrayList<Integer> selections1 = new ArrayList<Integer>();
								selections1.add(getIndex() + 1);
								lessonOptionTestItem.setSelections(selections1);
							}
							
							arg0.setSelected(true);

							// A single-answer item submits immediately on tap.
							if (mCourseLearnPageTestOptionItemViewCallback != null)
							{
								mCourseLearnPageTestOptionItemViewCallback.onCourseLearnPageTestSubmited(
									CourseLearnPageTestOptionItemView.this);
							}
						}
					}

				});

				listLayout.addView(listTextView);
				mCourseLearnPageTestOptionTextItemViews.add(listTextView);

				// Restores state from the item: each preselected row is marked selected and
				// recoloured by whether its index is an answer. For example, answers [2] with
				// selections [1] colour row A as wrong and leave row B in its normal colours.
				if (selections != null && selections.size() > 0)
				{
					if (selections.contains(optionsIndex + 1))
					{
						listTextView.setSelected(true);

						if (answers.contains(optionsIndex + 1))
						{
							// A fixed colour replaces the state list, so this row no longer
							// changes colour when pressed.
							listTextView.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
						}
						else
						{
							listTextView.setTextColor(StyleUtil.getLearnPageWrongTextColor());
						}

						mCourseLearnPageTestOptionMarkItemViews.add(listTextView);
					}
				}

				optionsIndex ++;
			}
		}

		// Only multi-answer items need an explicit submit, since single-answer taps submit at
		// once.
		if (lessonOptionTestItem.getAnswers().size() > 1)
		{
			int buttonWidth = MetrisUtil.dip2Pixel(mContext, BUTTON_WIDTH_DIP);
			int buttonHeight = MetrisUtil.dip2Pixel(mContext, BUTTON_HEIGHT_DIP);
	
			Button submitButton = new Button(mContext);
			LinearLayout.LayoutParams submitButtonLayoutParam = new LinearLayout.LayoutParams(buttonWidth, 
				buttonHeight);
			submitButtonLayoutParam.gravity = Gravity.CENTER;
			submitButtonLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin() * 2, 
				StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin() * 2);
			submitButton.setLayoutParams(submitButtonLayoutParam);
			submitButton.setBackgroundResource(R.drawable.generic_button_background);
			submitButton.setText(R.string.course_learn_page_option_submit);
			submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageButtonTextSize());
			submitButton.setTextColor(Color.WHITE);

			submitButton.setOnClickListener(new View.OnClickListener()
			{
	
				@Override
				public void onClick(View arg0)
				{
					// Without a callback the press does nothing, and the selections are not sorted
					// either.
					if (mCourseLearnPageTestOptionItemViewCallback != null)
					{
						LessonOptionTestItem lessonOptionTestItem = 
							(LessonOptionTestItem)getLessonSectionItem();
		
						ArrayList<Integer> selections = lessonOptionTestItem.getSelections();
						// Sorts the item's own list in place, so [4, 2] becomes [2, 4] before the
						// callback reads it.
						if (selections != null && selections.size() > 1)
						{
							Collections.sort(selections, new SelectionComparator());
						}
						
						mCourseLearnPageTestOptionItemViewCallback.onCourseLearnPageTestSubmited(
							CourseLearnPageTestOptionItemView.this);
					}
				}
	
			});
	
			addView(submitButton);
		}
	}

	/**
	 * The listeners read this field at click time, so it can be set before or after layout.
	 */
	public void setCourseLearnPageTestOptionItemViewCallback(
		CourseLearnPageTestOptionItemViewCallback callback)
	{
		mCourseLearnPageTestOptionItemViewCallback = callback;
	}

}
