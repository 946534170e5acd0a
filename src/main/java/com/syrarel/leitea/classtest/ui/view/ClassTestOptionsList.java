/*
 * Lists a sub-question's options and lets the user select them only when the entity has no correct
 * answer. setData fills in true/false options when the option list is empty. creatViews then
 * parses the correct answer into letters and builds an OptionsListViewAdapter with the option,
 * user and answer lists. It installs the selection handler only in the unanswered case.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.SubmitUsersEntity;
import com.syrarel.leitea.classtest.ui.adapter.OptionsListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项
 */
public class ClassTestOptionsList extends ListView {

    private Context mContext;
    private List<String> count = new ArrayList<String>();
    private OptionsListViewAdapter adapter;
    private int type;
    List<String> submitAnswerList = new ArrayList<String>();
    List<String> correctAnswerList = new ArrayList<String>();
    private SubQuestionsEntity subQuestionsEntity;
    private int questionId;
    private int subQuestionId;
    private List<SubmitUsersEntity> submitUsersEntity;

    private String str = null;

    public ClassTestOptionsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassTestOptionsList(Context context) {
        super(context);
    }

    public void setData(SubQuestionsEntity subQuestionsEntity, Context mContext, int questionId, int subQuestionId, List<SubmitUsersEntity> submitUsersEntity) {
        this.questionId = questionId;
        this.subQuestionId = subQuestionId;
        // Options are added to the entity's own list, so a second setData on the same entity sees
        // two options and adds none. "true" lands at position 0 ("A") and "false" at 1 ("B"),
        // which is what splitStr's type 4 branch relies on.
        if (subQuestionsEntity.getOptions().size() == 0) {
            OptionsEntity opt1 = new OptionsEntity();
            opt1.setTitle("true");
            OptionsEntity opt2 = new OptionsEntity();
            opt2.setTitle("false");
            subQuestionsEntity.getOptions().add(opt1);
            subQuestionsEntity.getOptions().add(opt2);
        }
        this.subQuestionsEntity = subQuestionsEntity;
        this.submitUsersEntity = submitUsersEntity;
        type = subQuestionsEntity.getType();
        this.mContext = mContext;
        creatViews();
    }

    private void creatViews() {

        // Parsed before the adapter is built, because the adapter receives correctAnswerList.
        splitStr(correctAnswerList, subQuestionsEntity.getCorrectAnswer());
        adapter = new OptionsListViewAdapter(type, mContext, subQuestionsEntity.getOptions(), subQuestionsEntity.getSubmitUsers(), submitUsersEntity, correctAnswerList, submitAnswerList);
        this.setAdapter(adapter);
        // With a non-empty correct answer no click handler is set, so taps never change the
        // selection.
        if (subQuestionsEntity.getCorrectAnswer().equals("")) {
            this.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Adding 65 maps row 0 to "A" and row 1 to "B".
                    String pos = ((char) (position + 65)) + "";
                    if (count.contains(pos)) {// 移除重复的答案
                        count.remove(pos);
                    } else {
                        // Type 2 keeps several letters; any other type keeps at most one, and
                        // tapping the chosen row again clears it.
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
        }
    }

    /**
     * Type 2 splits "A;C" into "A" and "C". Type 4 maps "true" to "A" and "false" to "B" and adds
     * nothing for other text. Every other type adds the string unchanged.
     */
    public void splitStr(List<String> list, String selectStr) {
        if (type == 2) {
            String[] strarray = selectStr.split("[;]");
            for (int i = 0; i < strarray.length; i++) {
                list.add(strarray[i]);
            }
        } else if (type == 4) {
            if (selectStr.equals("true")) {
                list.add("A");
            } else if (selectStr.equals("false")) {
                list.add("B");
            }

        } else {
            list.add(selectStr);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec's size field is 30 bits, so this is the largest size it can hold. AT_MOST
        // makes the list report the height of all its rows instead of scrolling inside a scrolling
        // parent.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
