/*
 * Builds the answer area of a single-choice practice question as a vertical list of option rows,
 * one per entry in the question's options. Each row shows the option text, or failing that an
 * image decoded from a file path, or failing that an audio play button.
 * setLessonLEIPracticeQuestion stores the question and builds the rows at once, so setCheckAnswer,
 * setShowAnswer, setStoreCourse, setQuestionIndex, setCallback and setPracticeView must be called
 * before it to affect what is built. Before checking, tapping a row makes its 1-based number the
 * question's only selection through OnOptionClickListener. Once checked, rows are graded against
 * the question's answers, and with showAnswer a result box is appended.
 */
package com.syrarel.leitea.view.question;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;
import com.syrarel.leitea.view.CourseLearnPageLEIPracticeItemContentView;
import com.syrarel.leitea.view.CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback;

import java.util.ArrayList;

/**
 * The chosen option is kept in the shared question object's selection list, not in this view, so
 * whatever reads the question afterwards sees the tap directly.
 */
public class SingleSelection extends LinearLayout implements IAnswerView {
	private Context mContext;
	private LessonLEIPracticeQuestion mQuestion;
	/**
	 * When true, createViews keeps the existing selections and grades each row. When false, it
	 * clears them and builds plain tappable rows.
	 */
	private boolean mAnswerChecked;
	
	private CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
	private CourseLearnPageLEIPracticeItemContentView mPracticeView;
	private int mQuestionIndex;
    /**
     * Only used when mAnswerChecked is true. True shows right/wrong backgrounds and icons plus the
     * result box and leaves rows untappable. False keeps rows tappable and only marks chosen rows
     * as selected.
     */
    private boolean showAnswer;
    /**
     * May be null, and null is treated the same as isShowAnswer returning true, so the
     * correct-answer line is shown.
     */
    private StoreCourse mStoreCourse;
	
	public SingleSelection(Context context) {
		super(context);
		
		mContext = context;
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		// These params place this whole view inside its parent with a 10dp gap below it; each row
		// gets its own params in createViews.
		LayoutParams listLayoutLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
		this.setLayoutParams(listLayoutLayoutParam);
	}
	
	/**
	 * Left empty because a tap already writes the choice into the question, so there is nothing
	 * left to commit.
	 */
	@Override
	public void commit() {
		
	}

	@Override
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion lessonLEIPracticeQuestion) {
		// Views are built immediately from the current flags, so later calls to the other setters
		// do not change rows that already exist.
		mQuestion = lessonLEIPracticeQuestion;
		createViews();
	}

	@Override
	public void createViews() {
		// In unanswered mode any earlier choice is discarded, so the view opens with no row
		// selected. A null list is left null and is created on the first tap.
		if (mAnswerChecked == false && mQuestion.getSelections() != null) {
			mQuestion.getSelections().clear();
		}
		
		ArrayList<Integer> answers = mQuestion.getAnswers();
		ArrayList<Integer> selections = mQuestion.getSelections();
		
		ArrayList<String> optionsList = mQuestion.getOptions();
		ArrayList<String> imagesList = mQuestion.getImages();
		ArrayList<String> audiosList = mQuestion.getAudios();
		
		// Starts as correct and is cleared by any graded row that disagrees. For example, with
		// answers [2] and selections [3], row 2 is an answer but was not chosen, so the result
		// becomes false.
		boolean answerResult = true;
		if (optionsList != null && optionsList.size() > 0) {
			for (int optionsIndex = 0; optionsIndex < optionsList.size(); ++optionsIndex) {
				LinearLayout listLayout = new LinearLayout(mContext);
				listLayout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams listLayoutLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The first row has no top margin and later rows get twice the page spacing above
				// them, so the gaps fall only between rows.
				if (0 == optionsIndex) {
					listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
				}else {
					listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(), 0);
				}
				
				listLayout.setLayoutParams(listLayoutLayoutParam);
				addView(listLayout);
				
				String optionText = optionsList.get(optionsIndex);
				// Images and audios are read at the option's position, so both lists must be at
				// least as long as options.
				String optionImage = imagesList.get(optionsIndex);
				String optionAudio = audiosList.get(optionsIndex);
				
				// Text takes precedence over image, and image over audio. A row with all three
				// empty keeps only its background and its click handling.
				if (optionText.length() > 0) {
					TextView listTextView = new TextView(mContext);//选项内容
					listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1f);									
					// Labels the row with the letter at the option's 0-based position, so the
					// second row uses element 1 of optionNumberCharacters.
					listTextView.setText(String.format("%s.  %s", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex], optionText));
					
					// The states are checked in order: pressed, focused or selected get the
					// selected text colour, and the final row supplies the normal colour.
					// ViewGroup.setSelected passes the flag to child views, so selecting a row
					// recolours this label.
					ColorStateList colors = new ColorStateList(
		                    new int[][] {    
		                            new int[]{ android.R.attr.state_pressed},   
		                            new int[]{android.R.attr.state_focused},  
		                            new int[]{android.R.attr.state_selected},   
		                            new int[]{ 0 }  
		                    },  
		                    new int[] {
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageTextColor()
		                    }  
		            );					
					listTextView.setTextColor(colors);
					listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
					listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					
					LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					listTextView.setLayoutParams(listTextViewLayoutParam);
					listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());					
					
					listLayout.addView(listTextView);
				} else if (optionImage.length() > 0) {			
					LinearLayout optionImageLayout = new LinearLayout(mContext);
					optionImageLayout.setOrientation(LinearLayout.HORIZONTAL);
					
					// Zero width with weight 1 lets this block take whatever width the row has
					// left.
					LayoutParams optionImageLayoutParam = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
					optionImageLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
					optionImageLayoutParam.weight = 1;
					optionImageLayout.setLayoutParams(optionImageLayoutParam);
					
					TextView listTextView = new TextView(mContext);//选项序号
					
					LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0, 0);
					listTextViewLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					listTextView.setLayoutParams(listTextViewLayoutParam);
					listTextView.setText(String.format("%s.", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex]));
					ColorStateList colors = new ColorStateList(
		                    new int[][] {    
		                            new int[]{ android.R.attr.state_pressed},   
		                            new int[]{android.R.attr.state_focused},  
		                            new int[]{android.R.attr.state_selected},   
		                            new int[]{ 0 }  
		                    },  
		                    new int[] {
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageTextColor()
		                    }  
		            );
					listTextView.setTextColor(colors);
					listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
					listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);					
					
					optionImageLayout.addView(listTextView);
					
					RelativeLayout listImageViewLayout = new RelativeLayout(mContext);//选择题图片
					LayoutParams listImageViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					listImageViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
					listImageViewLayout.setLayoutParams(listImageViewLayoutParam);
					
					optionImageLayout.addView(listImageViewLayout);
					
					ImageView listImageView = new ImageView(mContext);
					// A fixed 65dp square centred in its holder keeps option images the same size
					// whatever the source dimensions.
					RelativeLayout.LayoutParams listImageViewParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 65), MetrisUtil.dip2Pixel(mContext, 65));
					listImageViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
					listImageView.setLayoutParams(listImageViewParam);
					// BitmapFactory.decodeFile returns null when the file cannot be decoded, and
					// the image view then shows nothing.
					listImageView.setImageBitmap(BitmapFactory.decodeFile(optionImage));
					
					listImageViewLayout.addView(listImageView);
					
					listLayout.addView(optionImageLayout);
				}
				else if (optionAudio.length() > 0) {					
					TextView listTextView = new TextView(mContext);//选项序号
					
					LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, MetrisUtil.dip2Pixel(mContext, 45));
					listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
					listTextView.setLayoutParams(listTextViewLayoutParam);
					listTextView.setText(String.format("%s.", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex]));
					ColorStateList colors = new ColorStateList(
		                    new int[][] {    
		                            new int[]{ android.R.attr.state_pressed},   
		                            new int[]{android.R.attr.state_focused},  
		                            new int[]{android.R.attr.state_selected},   
		                            new int[]{ 0 }  
		                    },  
		                    new int[] {
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageSelectedTextColor(),
		                    		StyleUtil.getLearnPageTextColor()
		                    }  
		            );
					listTextView.setTextColor(colors);
					listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
					listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);					
					
					listLayout.addView(listTextView);
					
					RelativeLayout listImageLayout = new RelativeLayout(mContext);
					// Zero width with weight 1 stretches the play button between its 30dp left and
					// 90dp right margins.
					LayoutParams listImageLayoutParam = new LayoutParams(0, MetrisUtil.dip2Pixel(mContext, 35));
					
					listImageLayoutParam.setMargins(MetrisUtil.dip2Pixel(mContext, 30), 0, MetrisUtil.dip2Pixel(mContext, 90), 0);
					listImageLayoutParam.gravity = Gravity.CENTER;
					listImageLayoutParam.weight = 1;
					listImageLayout.setLayoutParams(listImageLayoutParam);		
					listImageLayout.setClickable(true);			
					
					listImageLayout.setBackgroundResource(R.drawable.course_lei_practice_audio_background);	
					// The tags carry the question index and the 0-based option index on the
					// clicked view that is handed to the callback. This differs from the 1-based
					// numbers stored in selections.
					listImageLayout.setTag(R.id.lei_practice_audio_tag_question, mQuestionIndex);
					listImageLayout.setTag(R.id.lei_practice_audio_tag_option, optionsIndex);
					
					// An audio tap goes only to the callback, passing the practice view and this
					// container. It never changes the selection, and it is ignored when no
					// callback is set.
					listImageLayout.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							if (null != mCourseLearnPageLEIPracticeItemContentViewCallback) {
								mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeAudioClicked(mPracticeView, v);
							}
						}
					});
					
					listLayout.addView(listImageLayout);
					
					ImageView listImageView = new ImageView(mContext);
					RelativeLayout.LayoutParams listImageViewLayoutParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 30), MetrisUtil.dip2Pixel(mContext, 30));
					listImageViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
					listImageView.setLayoutParams(listImageViewLayoutParam);
					listImageView.setImageResource(R.drawable.course_lei_practice_audio_play);					
					listImageView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

					listImageLayout.addView(listImageView);
					// Also tags the play icon onto the container, so anything receiving the
					// clicked view can reach that icon.
					listImageLayout.setTag(R.id.lei_practice_audio_tag_imageview, listImageView);
				}
				
				// Every row gets this default background whatever its content; the graded branches
				// below may replace it.
				listLayout.setBackgroundResource(R.drawable.course_learn_option_background);
				
				ImageView icon = new ImageView(mContext);//选中状态的icon
				LayoutParams iconLayoutParam = new LayoutParams(MetrisUtil.dip2Pixel(mContext, 36),
						LayoutParams.WRAP_CONTENT);
				iconLayoutParam.gravity = Gravity.CENTER;
				icon.setLayoutParams(iconLayoutParam);
				icon.setScaleType(ScaleType.CENTER);
				icon.setImageResource(R.drawable.selector_question_multi_checkbox);
			
				// Grading compares the 1-based row number against both selections and answers.
				if (mAnswerChecked == true) {
					// Without showAnswer the row stays tappable, so the choice can still be
					// changed after checking.
					if (!showAnswer) {
						listLayout.setClickable(true);//点击
						listLayout.setOnClickListener(new OnOptionClickListener(optionsIndex + 1, -1));
					}

					int tempIndex = optionsIndex + 1;
					// A null selection list means nothing was chosen, which counts as a wrong
					// result.
					if (selections == null){
						answerResult = false;
					} else if (selections.indexOf(tempIndex) != -1 && answers.indexOf(tempIndex) != -1) {
						if (showAnswer) {
							icon.setImageResource(R.drawable.question_answer_right);
							//正确----selections：选择   answers：  正确答案
							listLayout.setBackgroundResource(R.drawable.question_multi_answer_correct_bg);
						} else {
							listLayout.setSelected(true);
						}

					} else if (answers.indexOf(tempIndex) != -1 && selections.indexOf(tempIndex) == -1){
						//未选择
						icon.setImageResource(R.drawable.question_answer_unselected);
						answerResult = false;//不正确
					} else if (selections.indexOf(tempIndex) != -1 && answers.indexOf(tempIndex) == -1) {
						if (showAnswer) {
							listLayout.setBackgroundResource(R.drawable.question_multi_answer_wrong_bg);
							icon.setImageResource(R.drawable.question_answer_wrong);
						} else {
							listLayout.setSelected(true);
						}
						answerResult = false;//不正确
					} else {
						icon.setImageResource(R.color.black);
					}
				} else {
					// In unanswered mode every row is tappable, and the listener is given the
					// row's 1-based number.
					listLayout.setClickable(true);
					listLayout.setOnClickListener(new OnOptionClickListener(optionsIndex + 1, -1));
				}
			}
			
			// The result box is added after all the option rows, so it is always the last child of
			// this layout.
			if (mAnswerChecked == true && showAnswer) {
				LinearLayout resultViewLayout = new LinearLayout(mContext);
				LayoutParams listLayoutLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				listLayoutLayoutParam.leftMargin = MetrisUtil.dip2Pixel(mContext, 10);
				listLayoutLayoutParam.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
				listLayoutLayoutParam.topMargin = MetrisUtil.dip2Pixel(mContext, 10);
				resultViewLayout.setLayoutParams(listLayoutLayoutParam);
				resultViewLayout.setOrientation(LinearLayout.VERTICAL);
				resultViewLayout.setBackgroundResource(R.drawable.course_learn_question_background);
				int padding = MetrisUtil.dip2Pixel(mContext, 5);
				resultViewLayout.setPadding(padding, padding, padding, padding);
				
				addView(resultViewLayout);
				
				TextView resultTextView = new TextView(mContext);
				resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1f);
				// The verdict text comes from one of two string resources, chosen by answerResult.
				if (answerResult) {
					resultTextView.setText(R.string.course_learn_test_result_answer_correct);
				} else {
					resultTextView.setText(R.string.course_learn_test_result_answer_wrong);
				}
				
				LayoutParams resultTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				resultTextView.setLayoutParams(resultTextViewLayoutParam);				
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
				resultTextView.setTextColor(getResources().getColor(R.color.color_666666));
				
				resultViewLayout.addView(resultTextView);

				if (mStoreCourse == null || mStoreCourse.isShowAnswer()) {
					SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
					if (answerResult) {
                        // This colours the characters at offsets 6 and 7 of the verdict string
                        // (the end index 8 is exclusive). setSpan throws if the resource string is
                        // shorter than 8 characters.
                        style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageCorrectTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
                        style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageWrongTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    resultTextView.setText(style);

					// The fixed label is followed by one letter per answer, in stored order.
					// Answers are 1-based, so answer 3 appends element 2 of
					// optionNumberCharacters.
					StringBuffer ans = new StringBuffer("正确答案: ");
					for (int i = 0; i < answers.size(); i++){
						int option = answers.get(i);
						ans.append(CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[option - 1]);
					}

					TextView resultTextView1 = new TextView(mContext);
                    resultTextView1.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1f);
                    resultTextView1.setText(ans.toString());
                    // Reuses the verdict line's layout params, so both lines take the full width
                    // of the box.
                    resultTextView1.setLayoutParams(resultTextViewLayoutParam);
                    resultTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    resultTextView1.setTextColor(getResources().getColor(R.color.color_666666));
                    resultViewLayout.addView(resultTextView1);
				}
			}
		}
	}

	@Override
	public void setCheckAnswer(boolean isCheckAnswer) {
		// Only createViews reads this flag, so it must be set before setLessonLEIPracticeQuestion.
		mAnswerChecked = isCheckAnswer;
	}

	@Override
	public void setCallback(CourseLearnPageLEIPracticeItemContentViewCallback callback) {
		mCourseLearnPageLEIPracticeItemContentViewCallback = callback;
	}

	@Override
	public void setQuestionIndex(int questionIndex) {
		mQuestionIndex = questionIndex;
	}

	@Override
	public void setPracticeView(CourseLearnPageLEIPracticeItemContentView practiceView) {
		mPracticeView = practiceView;
	}
	
	/**
	 * Handles taps on option rows and keeps exactly one option chosen, both in the question's
	 * selection list and in the rows' selected state.
	 */
	private class OnOptionClickListener implements View.OnClickListener {
		private int mOptionIndex;
		private int mQuestionIndex;
		
		public OnOptionClickListener(int optionIndex, int questionIndex) {
			super();
			// This is a 1-based option number, matching the numbers used in answers.
			mOptionIndex = optionIndex;
			mQuestionIndex = questionIndex;
		}
		
		@Override
		public void onClick(View view) {		
			// Marks the tapped row as selected, and the row passes the selected state on to its
			// label.
			view.setSelected(true);
			
			// The list is created on first use, because createViews leaves a null list in place.
			if (mQuestion.getSelections() == null) {
				mQuestion.setSelections(new ArrayList<Integer>());
			}
			
			// Clearing before adding leaves a single entry, which is what makes the question
			// single-choice.
			mQuestion.getSelections().clear();
			mQuestion.getSelections().add(mOptionIndex);
			
			// Rows are added first and in option order, so child i belongs to option i+1. For
			// example, tapping the third row stores 3 and deselects children 0 and 1 and any later
			// children.
			for (int i = 0; i < getChildCount(); ++i) {
				if (i + 1 != mOptionIndex) {
					getChildAt(i).setSelected(false);
				}
			}
		}

	}

	@Override
	public void setStoreCourse(StoreCourse storeCourse) {
		mStoreCourse = storeCourse;
	}

    @Override
    public void setShowAnswer(boolean showAnswer) {
        // createViews reads this flag, so it has to be set before the question is.
        this.showAnswer = showAnswer;
    }

}
