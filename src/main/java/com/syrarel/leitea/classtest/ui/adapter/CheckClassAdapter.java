/*
 * Binds each class entry of a test detail to a row that shows only its name, reusing row views
 * through a ViewHolder stored in the view's tag.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.vote.ui.adapter.YBaseAdapter;

import java.util.List;

public class CheckClassAdapter extends YBaseAdapter<TestDetailBean.DetailEntity.ClassesEntity> {

    public CheckClassAdapter(Context context, List<TestDetailBean.DetailEntity.ClassesEntity> list) {
        super(context, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with parent but without attaching gives the row the parent's layout params
            // while leaving attachment to the list view.
            convertView = mInflater.inflate(R.layout.check_class_dialogxml_item, parent, false);
            viewHolder.className = (TextView) convertView.findViewById(R.id.class_name_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TestDetailBean.DetailEntity.ClassesEntity classesEntity = mList.get(position);
        String className = classesEntity.getName();
        // Concatenating with "" turns a null name into the text "null" instead of throwing.
        viewHolder.className.setText("" + className);


        return convertView;
    }

    class ViewHolder {
        TextView className;

    }
}
