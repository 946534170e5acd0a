/*
 * Shows a true/false practice question as two round toggle buttons in a horizontal row, and writes
 * the learner's pick back into the question model. The host sets the check flag, the show-answer
 * flag and the store course first. It then passes the question, which builds the views at once
 * from those values. While the learner answers, clicks flip the two buttons so at most one is
 * selected, and commit turns that state into a selection list holding "true", "false" or nothing.
 * When the question is checked, the saved selection is compared with the first expected answer and
 * the buttons are restored or restyled, with a right-answer marker added after a wrong pick.
 */
package com.syrarel.leitea.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.view.CourseLearnPageLEIPracticeItemContentView;

import java.util.ArrayList;

public class Judge extends LinearLayout implements IAnswerView, View.OnClickListener {

    private Context mContext;

    private LessonLEIPracticeQuestion mQuestion;

    /**
     * Button for the "true" choice; its selected state is the learner's current pick, read by
     * commit.
     */
    private RelativeLayout correctBgLayout;

    /**
     * Button for the "false" choice; onClick keeps it from being selected together with the true
     * button.
     */
    private  RelativeLayout wrongBgLayout;

    /**
     * May be null; createViews treats a null store course like one whose isShowAnswer returns
     * true.
     */
    private StoreCourse mStoreCourse;

    /**
     * When false, createViews only wires click listeners and restores no earlier selection.
     */
    private boolean mAnswerChecked;

    /**
     * Read only when mAnswerChecked is true: false keeps the buttons clickable and restores the
     * saved pick as a selection, true attaches no listeners and paints answered backgrounds
     * instead.
     */
    private boolean showAnswer;

    public Judge(Context context) {
        super(context);
        mContext=context;
        this.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves 10 dp below this row, converted to pixels by MetrisUtil.dip2Pixel.
        listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);

        this.setLayoutParams(listLayoutLayoutParam);
    }

    @Override
    public void commit() {
        // Reuses the question's list when present so it holds only the latest pick; the list ends
        // up empty when neither button is selected.
        if (mQuestion.getNewSelections() == null) {
            mQuestion.setNewSelections(new ArrayList<>());
        } else {
            mQuestion.getNewSelections().clear();
        }

        // The two buttons are never both selected, so at most one value is added.
        if (correctBgLayout.isSelected()) {
            mQuestion.getNewSelections().add("true");
        } else if (wrongBgLayout.isSelected()) {
            mQuestion.getNewSelections().add("false");
        }
    }

    /**
     * Builds the views immediately, so setCheckAnswer, setShowAnswer and setStoreCourse must be
     * called before this for their values to take effect.
     */
    @Override
    public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
        mQuestion = question;
        createViews();
    }

    @Override
    public void createViews() {
        ArrayList<String> answer = mQuestion.getNewAnswers();


        // Both buttons share these params, so each gets a 20 dp left margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = MetrisUtil.dip2Pixel(mContext, 20);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers each icon inside its round background.
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        correctBgLayout = new RelativeLayout(mContext);
        correctBgLayout.setLayoutParams(params);
        addView(correctBgLayout);

        ImageView correctIconImageView = new ImageView(mContext);
        correctIconImageView.setLayoutParams(iconParams);
        correctIconImageView.setScaleType(ImageView.ScaleType.CENTER);
        correctBgLayout.addView(correctIconImageView);

        wrongBgLayout = new RelativeLayout(mContext);
        wrongBgLayout.setLayoutParams(params);
        addView(wrongBgLayout);

        ImageView wrongIconImageView = new ImageView(mContext);
        wrongIconImageView.setLayoutParams(iconParams);
        wrongIconImageView.setScaleType(ImageView.ScaleType.CENTER);
        wrongBgLayout.addView(wrongIconImageView);

        // Starts both buttons with the neutral selector background and normal icon; the branches
        // below replace these only for restored or graded states.
        correctBgLayout.setBackgroundResource(R.drawable.selector_oval_question);
        wrongBgLayout.setBackgroundResource(R.drawable.selector_oval_question);
        correctIconImageView.setImageResource(R.drawable.icon_question_correct_normal);
        wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_normal);

        ArrayList<String> newSelections = mQuestion.getNewSelections();


        // Only a checked question has a stored selection to show; otherwise the else branch just
        // makes both buttons clickable.
        if (mAnswerChecked) {
            // With answers shown, no listeners are attached, so clicks cannot change the graded
            // state.
            if (!showAnswer) {
                correctBgLayout.setOnClickListener(this);
                wrongBgLayout.setOnClickListener(this);
            }

            String selection = null;
            if (newSelections != null) {
                // Only the first entry is used, matching commit, which writes at most one.
                if (mQuestion.getNewSelections().size() > 0) {
                    selection = mQuestion.getNewSelections().get(0);
                }

                if (selection != null) {
                    // Compared with the first expected answer, so the answer list must hold at
                    // least one entry whenever a selection exists. For example, selection "false"
                    // with answer "false" paints the false button as answered correctly, or only
                    // selects it when answers are hidden.
                    if (selection.equals(answer.get(0))) {
                        if (selection.equals("true")) {
                            if (showAnswer) {
                                correctBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
                                correctIconImageView.setImageResource(R.drawable.icon_question_correct_answered);
                            } else {
                                correctBgLayout.setSelected(true);
                            }
                        } else {
                            if (showAnswer) {
                                wrongBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
                                wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_answerd);
                            } else {
                                wrongBgLayout.setSelected(true);
                            }
                        }
                    } else {
                        // Wrong pick with answers shown: the label and marker are added only if
                        // the store course is null or allows showing answers; otherwise neither
                        // button is restyled.
                        if (showAnswer) {
                            if (mStoreCourse == null || mStoreCourse.isShowAnswer()) {
                                // Weight 1 lets the label take the rest of the row width, and
                                // right gravity pushes its text against the marker that follows.
                                LinearLayout.LayoutParams labelTextParam = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        1.0f);
                                labelTextParam.gravity = Gravity.CENTER_VERTICAL;
                                labelTextParam.rightMargin = MetrisUtil.dip2Pixel(mContext, 5);

                                TextView labelText = new TextView(mContext);
                                labelText.setLayoutParams(labelTextParam);
                                labelText.setText("正确答案：");
                                labelText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                labelText.setTextColor(getResources().getColor(R.color.color_666666));
                                labelText.setTextSize(14.0f);
                                addView(labelText);

                                LinearLayout.LayoutParams rightAnswerLayoutParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                rightAnswerLayoutParams.rightMargin = MetrisUtil.dip2Pixel(mContext, 30);

                                // Third round view that shows the right choice; it gets no click
                                // listener.
                                RelativeLayout rightAnswerLayout = new RelativeLayout(mContext);
                                rightAnswerLayout.setLayoutParams(rightAnswerLayoutParams);
                                addView(rightAnswerLayout);

                                RelativeLayout.LayoutParams ringIconImageParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                ringIconImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                                ImageView ringIconImageView = new ImageView(mContext);
                                ringIconImageView.setLayoutParams(ringIconImageParams);
                                ringIconImageView.setScaleType(ImageView.ScaleType.CENTER);

                                rightAnswerLayout.addView(ringIconImageView);

                                rightAnswerLayout.setBackgroundResource(R.drawable.selector_oval_question);

                                // Example: picking "true" when "false" is expected paints the true
                                // button with the wrong background and puts the wrong icon in the
                                // marker, the icon opposite to the pick.
                                if (selection.equals("true")) {
                                    correctBgLayout.setBackgroundResource(R.drawable.oval_question_answered_wrong);
                                    correctIconImageView.setImageResource(R.drawable.icon_question_correct_answered);
                                    ringIconImageView.setImageResource(R.drawable.icon_question_wrong_normal);
                                } else {
                                    wrongBgLayout.setBackgroundResource(R.drawable.oval_question_answered_wrong);
                                    wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_answerd);
                                    ringIconImageView.setImageResource(R.drawable.icon_question_correct_normal);
                                }
                            }
                        } else {
                            // Wrong pick with answers hidden: the pick is restored as a plain
                            // selection, so the learner can still change it.
                            if (selection.equals("true")) {
                                if (showAnswer) {
                                    correctBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
                                    correctIconImageView.setImageResource(R.drawable.icon_question_correct_answered);
                                } else {
                                    correctBgLayout.setSelected(true);
                                }
                            } else {
                                if (showAnswer) {
                                    wrongBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
                                    wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_answerd);
                                } else {
                                    wrongBgLayout.setSelected(true);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Unchecked question: both buttons take clicks and no earlier selection is restored.
            correctBgLayout.setOnClickListener(this);
            wrongBgLayout.setOnClickListener(this);
        }
    }

    /**
     * Takes effect only at the next createViews call.
     */
    @Override
    public void setCheckAnswer(boolean answerChecked) {
        mAnswerChecked = answerChecked;
    }

    @Override
    public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback) {
    }

    @Override
    public void setQuestionIndex(int questionIndex) {
    }

    @Override
    public void setPracticeView(CourseLearnPageLEIPracticeItemContentView practiceView) {
    }

    /**
     * Must be set before the question so that createViews can use its isShowAnswer value.
     */
    @Override
    public void setStoreCourse(StoreCourse storeCourse) {
        mStoreCourse = storeCourse;
    }

    /**
     * Clicking a selected button clears it and leaves nothing selected; clicking an unselected one
     * selects it and clears the other. Any view other than the true button is handled as the false
     * button, since only these two get this listener.
     */
    @Override
    public void onClick(View v) {
        if (v == correctBgLayout) {
            if (correctBgLayout.isSelected()) {
                correctBgLayout.setSelected(false);
            } else {
                correctBgLayout.setSelected(true);
                wrongBgLayout.setSelected(false);
            }
        } else {
            if (wrongBgLayout.isSelected()) {
                wrongBgLayout.setSelected(false);
            } else {
                wrongBgLayout.setSelected(true);
                correctBgLayout.setSelected(false);
            }
        }
    }

    /**
     * Read only by createViews, so it must be set before the question.
     */
    @Override
    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }
}
