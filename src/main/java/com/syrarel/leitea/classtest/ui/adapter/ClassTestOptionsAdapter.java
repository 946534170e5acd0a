/*
 * Binds a list of option texts to list rows and marks the options currently selected. The caller
 * builds it with the texts and a selectable count, then calls changeSelected with the chosen texts
 * to repaint. getView matches each row's text against that selection, showing the cho drawable and
 * colour #38c6f7 for matches and uncho with #666666 otherwise. Rows are recycled through a
 * ViewHolder kept in each view's tag.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.ui.view.VideoSeekbar;

import java.util.ArrayList;
import java.util.List;

/**
 * 测验选项适配器
 */
public class ClassTestOptionsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Option texts, one per row, held by reference to the caller's list.
     */
    private List<String> list;
    int selectableCount = 1;
    /**
     * Texts of the selected options; starts empty so every row draws unselected until
     * changeSelected is called.
     */
    private List<String> more = new ArrayList<>();

    public ClassTestOptionsAdapter(int selectableCount, Context context,
                                   List<String> list) {
        this.selectableCount = selectableCount;
        this.context = context;
        this.list = list;
    }

    /**
     * Swaps in the caller's selection list by reference and asks the list view to rebind its rows,
     * which runs getView again.
     */
    public void changeSelected(List<String> more) { // 刷新方法
        this.more = more;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches the same option only while the list
        // order stays fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflate and look up child views only for a fresh row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.class_test_options_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.checkImage);
            viewHolder.checkValueText = (TextView) convertView.findViewById(R.id.checkValueText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.checkValueText.setText(list.get(position));


        // An empty selection paints every row unselected.
        if (this.more.size() == 0) {
            if (this.selectableCount == 1) {
                viewHolder.imageView.setBackgroundResource(R.drawable.uncho);
            } else {
                viewHolder.imageView.setBackgroundResource(R.drawable.uncho);
            }
            viewHolder.checkValueText.setTextColor(Color.parseColor("#666666"));
        } else {
            for (int i = 0; i < this.more.size(); i++) {
                // Matches by equal text, so a selection of ["B"] marks only rows whose text is B,
                // and several rows sharing that text would all be marked.
                if (more.contains("" + list.get(position))) {
                    if (this.selectableCount == 1) {
                        viewHolder.imageView.setBackgroundResource(R.drawable.cho);
                    } else {
                        viewHolder.imageView.setBackgroundResource(R.drawable.cho);
                    }
                    viewHolder.checkValueText.setTextColor(Color.parseColor("#38c6f7"));
                } else {
                    if (this.selectableCount == 1) {
                        viewHolder.imageView.setBackgroundResource(R.drawable.uncho);
                    } else {
                        viewHolder.imageView.setBackgroundResource(R.drawable.uncho);
                    }
                    viewHolder.checkValueText.setTextColor(Color.parseColor("#666666"));
                }
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views; getView assigns only imageView and checkValueText.
     */
    class ViewHolder {
        ImageView imageView;
        TextView checkNum;
        TextView number;
        VideoSeekbar progressView;
        TextView checkValueText;
    }
}
