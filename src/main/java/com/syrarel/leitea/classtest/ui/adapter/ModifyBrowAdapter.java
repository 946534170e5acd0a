/*
 * Lists the questions picked for a test so the teacher can review and remove them. Each row shows
 * the title and description as plain text, a label for the question type and the number of
 * sub-questions. Tapping a row's check area asks for confirmation, then removes the question,
 * subtracts its sub-questions from the running total and reports the new counts through BottomInFa
 * before redrawing. A listener must be registered with getCheckedCount before any deletion is
 * confirmed, since the confirm handler calls bottomInFa directly.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.vote.ui.adapter.YBaseAdapter;

import java.util.List;

public class ModifyBrowAdapter extends YBaseAdapter<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity> {

    /**
     * Running sub-question total, starting from the constructor value and lowered by each
     * deletion; it matches the list only if that starting value equals the sum of every question's
     * sub-question count.
     */
    private int mSubQuestions;
    private Context context;
    public BottomInFa bottomInFa;


    public ModifyBrowAdapter(Context context, List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity> list, int subquestion) {
        super(context, list);
        this.context = context;
        mSubQuestions = subquestion;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {          //选择试题中的列表信息提示
        BrowseViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.test_choice_browseup_item, null);
            viewHolder = new BrowseViewHolder();
            viewHolder.test_course_browse_title_ = (TextView) convertView.findViewById(R.id.test_course_browse_title_);
            viewHolder.test_course_browse_content_ = (TextView) convertView.findViewById(R.id.test_course_browse_content_);
            viewHolder.test_state = (TextView) convertView.findViewById(R.id.test_state);
            viewHolder.test_choiced_count = (TextView) convertView.findViewById(R.id.test_choiced_count);
            viewHolder.test_ischeck = (ImageView) convertView.findViewById(R.id.test_ischeck);
            viewHolder.test_isdelete = (ImageView) convertView.findViewById(R.id.test_isdelete);
            viewHolder.test_testbrowseUp_item_check = (RelativeLayout) convertView.findViewById(R.id.test_testbrowseUp_item_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BrowseViewHolder) convertView.getTag();
        }

        final TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity questionsEntity = mList.get(position);

        // Non-breaking space entities become spaces before Html.fromHtml strips the markup, and
        // the result is trimmed to plain text.
        viewHolder.test_course_browse_title_.setText(Html.fromHtml("" + questionsEntity.getTitle().toString().replace("&nbsp;", " ")).toString().trim());
        viewHolder.test_course_browse_content_.setText(Html.fromHtml("" + questionsEntity.getDesc().toString().replace("&nbsp;", " ")).toString().trim());
        // Only the seven listed type codes get a label; any other code leaves the label text
        // unchanged.
        switch (questionsEntity.getType()) {
            case 1:
                viewHolder.test_state.setText("单选题");
                break;
            case 2:
                viewHolder.test_state.setText("多选题");
                break;
            case 4:
                viewHolder.test_state.setText("判断题");
                break;
            case 7:
                viewHolder.test_state.setText("阅读题");
                break;
            case 8:
                viewHolder.test_state.setText("听力题");
                break;
            case 11:
                viewHolder.test_state.setText("完形填空题");
                break;
            case 19:
                viewHolder.test_state.setText("听力客观题");
                break;
        }
        final List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity> subQuestions = questionsEntity.getSubQuestions();
        // Captured for the delete dialog: a question with 3 sub-questions out of a total of 10
        // leaves 7 after deletion.
        final int count = subQuestions.size();
        viewHolder.test_choiced_count.setText(count + "小题");
        viewHolder.test_isdelete.setImageResource(R.drawable.dele_icon);
        // The check icon is hidden and the delete icon shown, so the row's check area serves as a
        // delete button.
        viewHolder.test_ischeck.setVisibility(View.GONE);
        //删除列表中的item项
        viewHolder.test_testbrowseUp_item_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("确认要删除这道题吗？");
                builder.setTitle("删除提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mSubQuestions -= count;
                        // Removal is by object rather than index, so the entity captured at bind
                        // time is the one removed even if positions have shifted.
                        mList.remove(questionsEntity);
                        // Reports the remaining question count, the remaining sub-question total
                        // and the removed question's id as a string.
                        bottomInFa.getCheckedCount(mList.size(), mSubQuestions, questionsEntity.getId() + "");
                        notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        return convertView;
    }


    /**
     * Registers the callback that deletions report to, despite the getter-like name.
     */
    public void getCheckedCount(BottomInFa bottomInFa) {
        this.bottomInFa = bottomInFa;
    }

    class BrowseViewHolder {
        private TextView test_course_browse_title_;
        private TextView test_course_browse_content_;
        private TextView test_state;
        private TextView test_choiced_count;
        private ImageView test_ischeck;
        private ImageView test_isdelete;
        private RelativeLayout test_testbrowseUp_item_check;
    }

    public interface BottomInFa {
        /**
         * Receives the remaining question count, the remaining sub-question total and the id of
         * the question just removed.
         */
        public void getCheckedCount(int checkedCount, int mSubQuestions, String id);
    }
}
