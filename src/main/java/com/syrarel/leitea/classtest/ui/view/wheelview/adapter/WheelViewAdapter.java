/*
 * Supplies a wheel with its item count, an item view per index, and an empty-item view, each of
 * which may reuse the passed convert view, and lets observers register and unregister for data
 * changes.
 */
package com.syrarel.leitea.classtest.ui.view.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();
    View getItem(int index,View convertView, ViewGroup parent);
    View getEmptyItem(View convertView, ViewGroup parent);
    void registerDataSetObserver(DataSetObserver observer);
    void unregisterDataSetObserver(DataSetObserver observer);

}
