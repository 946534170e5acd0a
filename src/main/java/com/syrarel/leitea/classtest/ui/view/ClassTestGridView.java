/*
 * Shows a sub-question's options as a grid whose selection rules follow the question type. setData
 * captures the entity and ids, then creatViews builds an OptionsGridViewAdapter. It also installs
 * a click handler that turns grid positions into letters and keeps the selected set, and passes
 * the parsed correct answer to the adapter. onMeasure lets the grid grow to full height inside a
 * scrolling parent.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity;
import com.syrarel.leitea.classtest.ui.adapter.OptionsGridViewAdapter;
import com.syrarel.leitea.classtest.ui.utils.RecordHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项
 */
public class ClassTestGridView extends GridView {

    private Context mContext;
    private List<OptionsEntity> optionsEntityList;
    /**
     * Selected option letters, "A" for position 0 and so on; empty until the first tap.
     */
    private List<String> count = new ArrayList<String>();
    private OptionsGridViewAdapter adapter;
    private int type;
    List<String> submitAnswerList = new ArrayList<String>();
    List<String> correctAnswerList = new ArrayList<String>();
    private SubQuestionsEntity subQuestionsEntity;
    private int questionId;
    private int subQuestionId;

    public ClassTestGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClassTestGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassTestGridView(Context context) {
        super(context);
    }

    public void setData(SubQuestionsEntity subQuestionsEntity, Context mContext, int questionId, int subQuestionId) {
        this.questionId = questionId;
        this.subQuestionId = subQuestionId;
        optionsEntityList = subQuestionsEntity.getOptions();
        this.subQuestionsEntity = subQuestionsEntity;
        type = subQuestionsEntity.getType();
        this.mContext = mContext;
        creatViews();
    }

    private void creatViews() {
        adapter = new OptionsGridViewAdapter(type, mContext, optionsEntityList, this);
        this.setAdapter(adapter);
        this.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap first asks the shared RecordHelper to move on for this sub-question,
                // before the selection changes.
                RecordHelper.getInstance().scrollToNextBySubId(subQuestionId);
                // Adding 65 maps position 0 to 'A', 1 to 'B' and 2 to 'C'.
                char c = (char) (position + 65);
                String pos = c + "";
                if (count.contains(pos)) {// 移除重复的答案
                    count.remove(pos);
                } else {
                    // Type 2 is multi-select: taps on 0 then 2 give ["A","C"], and a second tap on
                    // 0 leaves ["C"]. Other types keep one letter: taps on 0 then 2 leave ["C"],
                    // and tapping 2 again clears it.
                    if (type == 2) {
                        count.add(pos);
                    } else {
                        count.clear();
                        count.add(pos);
                    }
                }
                adapter.changeSelected(count);
            }
        });
        splitStr(correctAnswerList, subQuestionsEntity.getCorrectAnswer());
        adapter.showAnswer(submitAnswerList, correctAnswerList);
    }

    /**
     * Appends rather than replaces. Type 1 adds the whole string, type 2 splits on semicolons so
     * "A;C" adds "A" and "C", and any other type adds nothing.
     */
    public void splitStr(List<String> list, String selectStr) {
        if (type == 1) {
            list.add(selectStr);
        } else if (type == 2) {
            String[] strarray = selectStr.split("[;]");
            for (int i = 0; i < strarray.length; i++) {
                list.add(strarray[i]);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE shifted right by
        // two is the largest size it can carry. With AT_MOST, the grid measures every row instead
        // of scrolling itself.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }


}
