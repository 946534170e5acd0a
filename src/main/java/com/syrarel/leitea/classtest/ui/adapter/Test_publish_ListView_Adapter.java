/*
 * Renders published tests, one row each: title, total question count, start time, a state badge
 * and the class names. The state badge falls into one of three cases. It is "finished" when the
 * test has started and every expected submission is in, or when the test has expired. It is "not
 * started" when it has not started. Otherwise it is "in progress" and shows submitted over
 * expected. Each case sets its own badge text, color and background, so recycled rows never keep a
 * previous row's state.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestListBean.ListEntity;
import com.syrarel.leitea.vote.ui.adapter.YBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Test_publish_ListView_Adapter extends
        YBaseAdapter<ListEntity> {

    public Test_publish_ListView_Adapter(Context mContext,
                                         List<ListEntity> mList) {
        super(mContext, mList);
    }

    /**
     * The suppression covers the SimpleDateFormat built below without an explicit locale, which
     * formats in the device's default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.test_publish_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.test_title_item = (TextView) convertView
                    .findViewById(R.id.test_title_item);
            viewHolder.test_count = (TextView) convertView
                    .findViewById(R.id.test_count);
            viewHolder.test_starttime_this = (TextView) convertView
                    .findViewById(R.id.test_starttime_this);
            viewHolder.test_item_state = (TextView) convertView
                    .findViewById(R.id.test_item_state);
            viewHolder.test_state_item_background = (LinearLayout) convertView
                    .findViewById(R.id.test_state_item_background);
            viewHolder.test_classes = (TextView) convertView
                    .findViewById(R.id.test_classes);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.test_title_item.setText(mList.get(position).getTitle());

        // Produces "共N小题", that is, N questions in total.
        viewHolder.test_count.setText("共" + mList.get(position).getQuestionCount()
                + "小题");

        // Expiry wins over the start flag. An expired test that never started, or a started one
        // with 12 of 30 submissions, still lands here and shows "已完成" (finished). A started one
        // with 30 of 30 also lands here.
        if ((mList.get(position).isStarted() && mList.get(position)
                .getSubmitCount() == mList.get(position).getShouldSubmitCount())
                || mList.get(position).isExpired()) {

            // Date(long) treats startDate as epoch milliseconds. The pattern gives year, month and
            // day with 24-hour time, prefixed by "发布于" (published at).
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            String date = sdf
                    .format(new Date(mList.get(position).getStartDate()));

            viewHolder.test_starttime_this.setText("发布于" + date);
            viewHolder.test_item_state.setText("已完成");
            viewHolder.test_item_state.setTextColor(Color.parseColor("#9ddc6a"));
            viewHolder.test_item_state
                    .setBackgroundResource(R.drawable.test_state_finish);

        } else if (!mList.get(position).isStarted()) {

            // Reached only when the test is neither started nor expired. The start time reads
            // "将于…发布", meaning it will be published at that time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            String date = sdf
                    .format(new Date(mList.get(position).getStartDate()));

            viewHolder.test_starttime_this.setText("将于" + date + "发布");
            viewHolder.test_item_state.setText("未开始");
            viewHolder.test_item_state.setTextColor(Color.parseColor("#d1d1d1"));
            viewHolder.test_item_state
                    .setBackgroundResource(R.drawable.test_state_unstart);

        } else {

            // Started, not expired and still short of expected submissions. The badge shows
            // progress, for example "12/30".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            String date = sdf
                    .format(new Date(mList.get(position).getStartDate()));

            viewHolder.test_starttime_this.setText("发布于" + date);
            viewHolder.test_item_state.setText(mList.get(position)
                    .getSubmitCount()
                    + "/"
                    + mList.get(position).getShouldSubmitCount());
            viewHolder.test_item_state.setTextColor(Color.parseColor("#ffcc7c"));
            viewHolder.test_item_state
                    .setBackgroundResource(R.drawable.test_state_starting);

        }

        // Each class name is followed by one space, so two classes "A" and "B" give "A B " with a
        // trailing space, and no classes give an empty string.
        StringBuffer classNames = new StringBuffer();
        for (int i = 0; i < mList.get(position).getClasses().size(); i++) {
            classNames.append(mList.get(position).getClasses().get(i).getName() + " ");
        }
        viewHolder.test_classes.setText(classNames.toString());

        return convertView;
    }

    static class ViewHolder {
        TextView test_title_item;
        TextView test_count;
        TextView test_starttime_this;
        TextView test_item_state;
        TextView test_classes;
        LinearLayout test_state_item_background;
    }

}
