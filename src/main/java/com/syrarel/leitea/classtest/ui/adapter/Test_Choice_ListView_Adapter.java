/*
 * Adapter that shows the title of each course entry from the list handed to YBaseAdapter, using
 * the inherited mInflater and mList.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.CourseList;
import com.syrarel.leitea.vote.ui.adapter.YBaseAdapter;

import java.util.List;

public class Test_Choice_ListView_Adapter extends
        YBaseAdapter<CourseList.CourseAndTagsEntity> {


    public Test_Choice_ListView_Adapter(Context context,
                                        List<CourseList.CourseAndTagsEntity> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CourseViewHolder viewHolder;
        // The layout is inflated only once per row; recycled rows reuse the TextView cached in the
        // tag.
        if (convertView == null) {
            convertView = mInflater
                    .inflate(R.layout.test_choise_course_item, null);
            viewHolder = new CourseViewHolder();
            viewHolder.test_course = (TextView) convertView
                    .findViewById(R.id.test_course);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CourseViewHolder) convertView.getTag();

        }

        CourseList.CourseAndTagsEntity list = mList.get(position);

        viewHolder.test_course.setText(list.getTitle());

        return convertView;
    }

    static class CourseViewHolder {
        TextView test_course;
    }

}
