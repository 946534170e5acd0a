/*
 * Lists students who submitted a test, showing each student's name, student id, first class and a
 * percentage score. The score is the correct count over the test's question count, taken from the
 * hosting TestDatailsClassActivity, times 100, with the fraction dropped.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.SubmitUsersEntity;
import com.syrarel.leitea.classtest.ui.activity.TestDatailsClassActivity;
import com.syrarel.leitea.vote.ui.adapter.YBaseAdapter;

import java.util.List;

public class Test_itemFra_adapter_ok extends YBaseAdapter<SubmitUsersEntity> {
    protected TestDatailsClassActivity mActivity;

    public Test_itemFra_adapter_ok(Context context, List<SubmitUsersEntity> list) {
        super(context, list);
        // The cast requires a TestDatailsClassActivity context, because getView reads its
        // testDetailBean for the question count.
        mActivity = (TestDatailsClassActivity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.test_students_orfinish_item, parent, false);
            viewHolder.stu_name = (TextView) convertView
                    .findViewById(R.id.stu_name);
            viewHolder.stu_code = (TextView) convertView
                    .findViewById(R.id.stu_code);
            viewHolder.stu_class = (TextView) convertView
                    .findViewById(R.id.stu_class);
            viewHolder.stu_per = (TextView) convertView
                    .findViewById(R.id.stu_per);
            // The layout is shared with the not-submitted list, so the remind button is hidden
            // here.
            convertView.findViewById(R.id.stu_remind).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SubmitUsersEntity stu = mList.get(position);

        viewHolder.stu_name.setText(stu.getName());
        viewHolder.stu_code.setText(stu.getStudentId());
        viewHolder.stu_class.setText("" + stu.getClasses().get(0).getName());
        int all = mActivity.testDetailBean.getDetail().getQuestionCount();
        // For a test with zero questions, the division is skipped and the percentage text is not
        // set on this bind.
        if (all != 0) {
            int cor = stu.getCorrectCount();
            // Example: 7 correct of 9 gives 77.77…, and the int cast truncates it to "77%".
            float pe = ((float) cor / (float) all) * 100;
            viewHolder.stu_per.setText((int) pe + "%");
        }
        return convertView;
    }

    class ViewHolder {
        private TextView stu_name;
        private TextView stu_code;
        private TextView stu_class;
        private TextView stu_remind;
        private TextView stu_per;
    }

}
