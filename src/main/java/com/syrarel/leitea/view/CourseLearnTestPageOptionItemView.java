/*
 * Builds a choice-question test view in code: onSectionItemLayout reads the TestSectionOptionItem
 * from the parent class and stacks a title, the question, the options and, when mAnswerDisplay is
 * set, a feedback box in one vertical column. Options are drawn as text rows, as a two-column
 * image grid or as audio rows, picked from the first entry of the item's lists. Each option view
 * goes into mCourseLearnTestPageOptionTextItemViews in option order. The inner
 * OnOptionClickListener writes 1-based option numbers into the item's selections and uses that
 * list to clear old highlights, so layout must run before any click.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.TestSectionOptionItem;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Relies on the parent view for mContext, mAnswerDisplay and getTestSectionItem(); the
 * constructors only pass through, and every child view is created in onSectionItemLayout.
 */
public class CourseLearnTestPageOptionItemView extends CourseLearnTestPageItemView {
    /**
     * Holds one view per option in option order, so entry k belongs to 1-based option k+1: the
     * TextView for text options, the cell layout for image options and the row layout for audio
     * options. The single-choice click path looks up old selections here by position.
     */
    private ArrayList<View> mCourseLearnTestPageOptionTextItemViews;
    /**
     * Indexed by 0-based option position, and by answer number minus one in the answer summary;
     * for example, option index 2 is labelled "C". Only positions 0 to 25 have a letter.
     */
    private final static String[] optionNumberCharacters = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};

    public CourseLearnTestPageOptionItemView(Context context) {
        super(context);
    }

    public CourseLearnTestPageOptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSectionItemLayout() {
        // Title, question, options and feedback appear top to bottom in the order they are added
        // below.
        setOrientation(LinearLayout.VERTICAL);

        // getAnswers() is dereferenced without a null check here and in the click listener, so the
        // item must carry an answer list.
        TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem)getTestSectionItem();

        // Option type title
        TextView titleTextView = new TextView(mContext);
        titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
        // One answer or none picks the single-choice title; two or more picks the multiple-choice
        // title. The click listener uses the same answer-count test to choose between replacing
        // and toggling selections.
        if (testSectionOptionItem.getAnswers().size() <= 1)
            titleTextView.setText(R.string.course_learn_page_single_option_title);
        else
            titleTextView.setText(R.string.course_learn_page_multiple_option_title);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        LinearLayout.LayoutParams titleTextViewlayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The doubled spacing as bottom margin separates the title from the boxed question below
        // it.
        titleTextViewlayoutParam.setMargins(0, 0, 0, StyleUtil.getLearnPageSpacing() * 2);
        titleTextView.setLayoutParams(titleTextViewlayoutParam);
        titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        addView(titleTextView);

        // Display question
        TextView questionTextView = new TextView(mContext);
        questionTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
        questionTextView.setText(testSectionOptionItem.getQuestion());
        questionTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        LinearLayout.LayoutParams questionTextViewlayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        questionTextViewlayoutParam.setMargins(0, 0, 0, StyleUtil.getLearnPageSpacing() * 2);
        questionTextView.setLayoutParams(questionTextViewlayoutParam);
        questionTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        // The question is boxed with its own background and equal padding on all four sides.
        questionTextView.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
        questionTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
        addView(questionTextView);

        // Display option
        if (mCourseLearnTestPageOptionTextItemViews == null)
            mCourseLearnTestPageOptionTextItemViews = new ArrayList<View>();
        else
            mCourseLearnTestPageOptionTextItemViews.clear();

        ArrayList<String> optionTextsList = testSectionOptionItem.getOptions();
        ArrayList<String> optionImagesList = testSectionOptionItem.getImages();
        ArrayList<String> optionAudiosList = testSectionOptionItem.getAudios();

        // Only the first entry of each list decides the option kind: a non-empty first text gives
        // text options, else a non-empty first image gives the image grid, else a non-empty first
        // audio gives audio rows. Missing image or audio lists become empty strings so the length
        // tests never see null. With no texts at all, no options are drawn.
        if (optionTextsList != null && optionTextsList.size() > 0){
            String optionText = optionTextsList.get(0);
            String optionImage = "";
            if (optionImagesList != null && optionImagesList.size() > 0)
                optionImage = optionImagesList.get(0);
            String optionAudio = "";
            if (optionAudiosList != null && optionAudiosList.size() > 0)
                optionAudio = optionAudiosList.get(0);

            // layout option as text option
            if (optionText.length() > 0){
                // One full-width row per option text; the row index i is the 0-based option
                // position.
                for (int i=0; i<optionTextsList.size(); i++) {
                    boolean selection = false;
                    // Selections are stored 1-based, so option i counts as chosen when some stored
                    // value equals i+1; for example, stored [2] marks i=1 ("B"). A null list means
                    // nothing is chosen yet.
                    ArrayList<Integer> selectionsList = testSectionOptionItem.getSelections();
                    if (selectionsList != null){
                        for (Integer selectionsIndex: selectionsList){
                            if (selectionsIndex-1 == i){
                                selection = true;
                                break;
                            }
                        }
                    }

                    // option text
                    String optionText1 = optionTextsList.get(i);
                    FrameLayout listLayout = new FrameLayout(mContext);
                    LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // Only rows after the first get a top gap of twice the page spacing, so the
                    // first option sits directly under the question's bottom margin.
                    if (i == 0){
                        listLayoutLayoutParam.setMargins(0, 0, 0, 0);
                    } else {
                        listLayoutLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing() * 2, 0, 0);
                    }
                    listLayout.setLayoutParams(listLayoutLayoutParam);
                    addView(listLayout);

                    TextView listTextView = new TextView(mContext);
                    listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                    // Prefixes the option letter, so index 1 with text "x" shows as "B.  x".
                    listTextView.setText(String.format("%s.  %s", optionNumberCharacters[i], optionText1));
                    // State sets are matched in order and the first match wins, so pressed,
                    // focused or selected shows the selected color. The last entry gives the
                    // normal text color for every other state.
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
                            }
                    );
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    listTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    listTextView.setLayoutParams(listTextViewLayoutParam);
                    listTextView.setBackgroundResource(R.drawable.course_learn_option_background);
                    listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());

                    // check answer and option display
                    if (mAnswerDisplay){
                        boolean answer = false;
                        for (Integer answerIndex: testSectionOptionItem.getAnswers()){
                            if (answerIndex-1 == i){
                                answer = true;
                                break;
                            }
                        }

                        // A plain color replaces the state list. Correct options always get the
                        // correct color, even if not chosen; chosen but wrong options get the
                        // wrong color. Other options keep the state list.
                        if (answer)
                            listTextView.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
                        else if (selection)
                            listTextView.setTextColor(StyleUtil.getLearnPageWrongTextColor());

                        // The selected state is still set so the option background can reflect the
                        // earlier choice.
                        if (selection)
                            listTextView.setSelected(true);
                    } else {
                        // In answer mode no listener is attached; otherwise the listener gets the
                        // 0-based position, and the selected state restores an earlier choice
                        // after a re-layout.
                        listTextView.setClickable(true);
                        listTextView.setOnClickListener(new OnOptionClickListener(i));
                        if (selection)
                            listTextView.setSelected(true);
                    }

                    listLayout.addView(listTextView);

                    // Added at position i, matching the selection number i+1 used by the click
                    // listener.
                    mCourseLearnTestPageOptionTextItemViews.add(listTextView);
                }
            }
            // layout option as image option
            else if (optionImage.length() > 0){
                // Images are placed two per row, so i steps by 2 and j (0 or 1) picks the cell;
                // option position is i+j.
                for (int i=0; i<optionImagesList.size(); i+=2) {
                    boolean isLast = false;
                    // With an odd number of images, the last row starts at the last index; for
                    // example, 3 images give rows i=0 (0,1) and i=2 (2 plus a blank cell).
                    if (i == optionImagesList.size() - 1)
                        isLast = true;

                    LinearLayout listLayout = new LinearLayout(mContext);
                    listLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    if (i == 0){
                        listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
                    } else {
                        // Rows keep side margins of one page margin; rows after the first also get
                        // a top gap of twice the spacing.
                        listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(), 0);
                    }
                    listLayout.setLayoutParams(listLayoutLayoutParam);
                    addView(listLayout);

                    for (int j=0; j<2; j++){

                        // The blank view takes weight 1 like a real cell, so the lone last image
                        // keeps half the row width instead of stretching across it.
                        if (j == 1 && isLast){
                            View placeHolderView = new View(mContext);
                            LinearLayout.LayoutParams placeHolderViewParam = new LinearLayout.LayoutParams(0, StyleUtil.getLearnPageSpacing());
                            placeHolderViewParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
                            placeHolderViewParam.weight = 1;
                            placeHolderView.setLayoutParams(placeHolderViewParam);
                            listLayout.addView(placeHolderView);
                        } else {
                            boolean selection = false;
                            ArrayList<Integer> selectionsList = testSectionOptionItem.getSelections();
                            if (selectionsList != null){
                                for (Integer selectionsIndex: selectionsList){
                                    if (selectionsIndex-1 == i + j){
                                        selection = true;
                                        break;
                                    }
                                }
                            }

                            // option image
                            String optionImage1 = optionImagesList.get(i + j);
                            LinearLayout optionImageLayout = new LinearLayout(mContext);
                            optionImageLayout.setOrientation(LinearLayout.HORIZONTAL);
                            // Zero width with weight 1 splits the row equally between the two
                            // cells, and the inner margins leave a gap of twice the spacing
                            // between them.
                            LinearLayout.LayoutParams optionImageLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                            if (j == 0)
                                optionImageLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
                            else
                                optionImageLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
                            optionImageLayoutParam.weight = 1;
                            optionImageLayout.setLayoutParams(optionImageLayoutParam);

                            TextView listTextView = new TextView(mContext);
                            LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0, 0);
                            listTextViewLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            listTextView.setLayoutParams(listTextViewLayoutParam);
                            // The label shows only the letter and a dot, for example "C." for
                            // position 2, since the image carries the option content.
                            listTextView.setText(String.format("%s.", optionNumberCharacters[i + j]));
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
                                    }
                            );
                            listTextView.setTextColor(colors);
                            listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                            listTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                            optionImageLayout.addView(listTextView);

                            RelativeLayout listImageViewLayout = new RelativeLayout(mContext);
                            LinearLayout.LayoutParams listImageViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            listImageViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                            listImageViewLayout.setLayoutParams(listImageViewLayoutParam);
                            optionImageLayout.addView(listImageViewLayout);

                            ImageView listImageView = new ImageView(mContext);
                            // The image is a fixed 65dp square centered in its RelativeLayout;
                            // decodeFile reads the path stored in the option list and returns null
                            // when it cannot decode, leaving the ImageView empty.
                            RelativeLayout.LayoutParams listImageViewParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 65), MetrisUtil.dip2Pixel(mContext, 65));
                            listImageViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                            listImageView.setLayoutParams(listImageViewParam);
                            listImageView.setImageBitmap(BitmapFactory.decodeFile(optionImage1));
                            listImageViewLayout.addView(listImageView);
                            optionImageLayout.setBackgroundResource(R.drawable.course_learn_option_background);

                            // check answer and option display
                            if (mAnswerDisplay){
                                boolean answer = false;
                                for (Integer answerIndex: testSectionOptionItem.getAnswers()){
                                    if (answerIndex-1 == i + j){
                                        answer = true;
                                        break;
                                    }
                                }

                                if (answer)
                                    listTextView.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
                                else if (selection)
                                    listTextView.setTextColor(StyleUtil.getLearnPageWrongTextColor());

                                if (selection)
                                    listTextView.setSelected(true);
                            } else {
                                listTextView.setClickable(true);
                                // The listener goes on the letter label, while the whole cell is
                                // what goes into the option view list.
                                listTextView.setOnClickListener(new OnOptionClickListener(i + j));
                                if (selection)
                                    listTextView.setSelected(true);
                            }

                            // The cell's selected state mirrors the stored selection in both
                            // modes, so its background can show the choice.
                            optionImageLayout.setSelected(selection);

                            // Added in position order (i, then i+1), so list positions still equal
                            // 0-based option numbers; the blank cell is never added.
                            mCourseLearnTestPageOptionTextItemViews.add(optionImageLayout);
                            listLayout.addView(optionImageLayout);
                        }
                    }
                }
            }
            // layout option as audio option
            else if (optionAudio.length() > 0){
                // The loop runs over the text list and reads audio paths by the same index, so the
                // audio list needs at least as many entries as there are texts.
                for (int i=0; i<optionTextsList.size(); i++) {
                    boolean selection = false;
                    ArrayList<Integer> selectionsList = testSectionOptionItem.getSelections();
                    if (selectionsList != null){
                        for (Integer selectionsIndex: selectionsList){
                            if (selectionsIndex-1 == i){
                                selection = true;
                                break;
                            }
                        }
                    }

                    // option audio
                    String audioPath = optionAudiosList.get(i);
                    LinearLayout listLayout = new LinearLayout(mContext);
                    listLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    if (i == 0){
                        listLayoutLayoutParam.setMargins(0, 0, 0, 0);
                    } else {
                        listLayoutLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing() * 2, 0, 0);
                    }
                    listLayout.setLayoutParams(listLayoutLayoutParam);
                    addView(listLayout);

                    TextView listTextView = new TextView(mContext);
                    // The label has a fixed 45dp height so each row has a set height next to the
                    // play area.
                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MetrisUtil.dip2Pixel(mContext, 45));
                    listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
                    listTextView.setLayoutParams(listTextViewLayoutParam);
                    listTextView.setText(String.format("%s.", optionNumberCharacters[i]));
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
                            }
                    );
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    listTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                    listLayout.addView(listTextView);

                    RelativeLayout listImageLayout = new RelativeLayout(mContext);
                    // The play area takes the remaining width by weight, with 30dp on the left and
                    // 90dp on the right, and is 35dp high.
                    LinearLayout.LayoutParams listImageLayoutParam = new LinearLayout.LayoutParams(0, MetrisUtil.dip2Pixel(mContext, 35));
                    listImageLayoutParam.setMargins(MetrisUtil.dip2Pixel(mContext, 30), 0, MetrisUtil.dip2Pixel(mContext, 90), 0);
                    listImageLayoutParam.gravity = Gravity.CENTER;
                    listImageLayoutParam.weight = 1;
                    listImageLayout.setLayoutParams(listImageLayoutParam);
                    listImageLayout.setClickable(true);
                    listImageLayout.setBackgroundResource(R.drawable.course_lei_practice_audio_background);
                    // The option position and the play icon view are attached as tags under
                    // separate ids, so code holding only the play area can recover both.
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_option, i);
                    listImageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    listLayout.addView(listImageLayout);

                    ImageView listImageView = new ImageView(mContext);
                    RelativeLayout.LayoutParams listImageViewLayoutParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 30), MetrisUtil.dip2Pixel(mContext, 30));
                    // The 30dp play icon is centered in the play area; padding shrinks the drawn
                    // icon inside that square.
                    listImageViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    listImageView.setLayoutParams(listImageViewLayoutParam);
                    listImageView.setImageResource(R.drawable.course_lei_practice_audio_play);
                    listImageView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    listImageLayout.addView(listImageView);
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_imageview, listImageView);

                    listLayout.setBackgroundResource(R.drawable.course_learn_option_background);

                    // check answer and option display
                    if (mAnswerDisplay){
                        boolean answer = false;
                        for (Integer answerIndex: testSectionOptionItem.getAnswers()){
                            if (answerIndex-1 == i){
                                answer = true;
                                break;
                            }
                        }

                        if (answer)
                            listTextView.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
                        else if (selection)
                            listTextView.setTextColor(StyleUtil.getLearnPageWrongTextColor());

                        if (selection)
                            listTextView.setSelected(true);
                    } else {
                        listTextView.setClickable(true);
                        listTextView.setOnClickListener(new OnOptionClickListener(i));
                        if (selection)
                            listTextView.setSelected(true);
                    }

                    // The whole row is stored at position i, so clearing a single-choice selection
                    // unselects the row.
                    mCourseLearnTestPageOptionTextItemViews.add(listLayout);
                }
            }
        }

        // The feedback box is built only in answer mode, below the last option.
        if (mAnswerDisplay){
            // Prepare answer feedback result
            ArrayList<Integer> answers = testSectionOptionItem.getAnswers();
            StringBuffer answerString = new StringBuffer();
            for (Integer answer: answers){
                if (answerString.length() > 0)
                    answerString.append(",");
                // Answer numbers are 1-based, so answers [1,3] give the summary "A,C".
                answerString.append(optionNumberCharacters[answer - 1]);
            }

            // calculate answer result
            boolean correct = false;
            ArrayList<Integer> selections = testSectionOptionItem.getSelections();
            // Null or empty selections or answers leave the result wrong.
            if (selections != null && selections.size() > 0 && answers != null && answers.size() > 0){
                // Lists must match in size and in value at each position; for example, selections
                // [1,3] against answers [1,3] is correct, while [3,1] is not. Multi-choice clicks
                // keep selections sorted ascending, so answers need the same order to match.
                if (selections.size() == answers.size()){
                    correct = true;

                    for (int i=0; i<selections.size(); i++){
                        Integer selection = selections.get(i);
                        Integer answer = answers.get(i);
                        if (selection.intValue() != answer.intValue()) {
                            correct = false;
                            break;
                        }
                    }
                }
            }

            // feedback check result, correct answer and explain
            LinearLayout feedbackViewLayout = new LinearLayout(mContext);
            feedbackViewLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams feedbackViewLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // One page margin above and below separates the feedback box from the options and from
            // content after this view.
            feedbackViewLayoutLayoutParam.setMargins(0, StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin());
            feedbackViewLayout.setLayoutParams(feedbackViewLayoutLayoutParam);
            feedbackViewLayout.setBackgroundResource(R.drawable.course_learn_question_background);
            feedbackViewLayout.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
            addView(feedbackViewLayout);

            if (correct){
                TextView resultTextView = new TextView(mContext);
                resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                resultTextView.setText(R.string.course_learn_test_result_answer_correct);
                LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                resultTextView.setLayoutParams(resultTextViewLayoutParam);
                resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
                feedbackViewLayout.addView(resultTextView);

                SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
                // Only characters 6 and 7 of the result text get the correct color; the resource
                // string must be at least 8 characters long or setSpan throws.
                style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageCorrectTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultTextView.setText(style);

                TextView feedbackTextView = new TextView(mContext);
                feedbackTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                feedbackTextView.setText(testSectionOptionItem.getFeedback());
                LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                feedbackTextViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
                feedbackTextView.setLayoutParams(feedbackTextViewLayoutParam);
                feedbackTextView.setTextColor(StyleUtil.getLearnPageTextColor());
                feedbackTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                feedbackViewLayout.addView(feedbackTextView);
            } else {
                TextView resultTextView = new TextView(mContext);
                resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                resultTextView.setText(R.string.course_learn_test_result_answer_wrong);
                LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                resultTextView.setLayoutParams(resultTextViewLayoutParam);
                resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
                feedbackViewLayout.addView(resultTextView);

                SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
                // Same character range as the correct case, colored with the wrong color instead.
                style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageWrongTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultTextView.setText(style);

                TextView answerTextView = new TextView(mContext);
                answerTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                // Only a wrong result shows the correct letters, joined after the title with one
                // space.
                answerTextView.setText(getResources().getString(R.string.course_learn_test_result_answer_title) + " " + answerString);
                LinearLayout.LayoutParams answerTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                answerTextView.setLayoutParams(answerTextViewLayoutParam);
                answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                answerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
                feedbackViewLayout.addView(answerTextView);

                TextView feedbackTextView = new TextView(mContext);
                feedbackTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                feedbackTextView.setText(testSectionOptionItem.getFeedback());
                LinearLayout.LayoutParams feedbackTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                feedbackTextViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
                feedbackTextView.setLayoutParams(feedbackTextViewLayoutParam);
                feedbackTextView.setTextColor(StyleUtil.getLearnPageTextColor());
                feedbackTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                feedbackViewLayout.addView(feedbackTextView);
            }
        }
    }

    /**
     * Created with a 0-based option position and stores it into the item's selections as a 1-based
     * number.
     */
    private class OnOptionClickListener implements View.OnClickListener {
        private int mOptionIndex;

        public OnOptionClickListener(int optionIndex){
            super();
            mOptionIndex = optionIndex;
        }

        public int getOptionIndex(){
            return mOptionIndex;
        }

        @Override
        public void onClick(View view) {
            TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem)getTestSectionItem();

            // more than one item could be selected
            if (testSectionOptionItem.getAnswers().size() > 1){
                // The first click creates the list, so a null list means no option is chosen yet.
                if (testSectionOptionItem.getSelections() == null){
                    ArrayList<Integer> selections = new ArrayList<Integer>();
                    selections.add(getOptionIndex() + 1);
                    testSectionOptionItem.setSelections(selections);
                    view.setSelected(true);
                } else {
                    ArrayList<Integer> selections = testSectionOptionItem.getSelections();
                    Integer indexObject = getOptionIndex() + 1;
                    // indexObject is an Integer, so remove takes the object overload and deletes
                    // the value, not the element at that position; with an int, option 3 would
                    // remove the fourth element.
                    if (selections.contains(indexObject)) {
                        selections.remove(indexObject);
                        view.setSelected(false);
                    } else {
                        selections.add(indexObject);
                        view.setSelected(true);
                    }
                    // Sorting ascending after each toggle keeps selections in the order the answer
                    // check compares position by position; for example, clicking 3 then 1 stores
                    // [1,3].
                    Collections.sort(selections, new Comparator<Integer>() {
                        public int compare(Integer selection1, Integer selection2)
                        {
                            return selection1.compareTo(selection2);
                        }
                    });
                }
            }
            // only one item could be selected
            else{
                ArrayList<Integer> selections = testSectionOptionItem.getSelections();
                // clear old selection and remove active item
                if (selections != null && selections.size() > 0){
                    for (Integer selection : selections) {
                        View selectedListTextView = mCourseLearnTestPageOptionTextItemViews.get(selection - 1);
                        selectedListTextView.setSelected(false);
                    }
                    // The existing list is emptied and reused, so the item keeps the same list
                    // object and holds only the new option.
                    selections.clear();
                    selections.add(getOptionIndex() + 1);
                } else {
                    // No previous choice: a new list with just this option is stored on the item.
                    ArrayList<Integer> selections1 = new ArrayList<Integer>();
                    selections1.add(getOptionIndex() + 1);
                    testSectionOptionItem.setSelections(selections1);
                }
                // Selects the clicked view itself, which for image options is the letter label
                // rather than the cell kept in the list.
                view.setSelected(true);
            }
        }
    }
}
