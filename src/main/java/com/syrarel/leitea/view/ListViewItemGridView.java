/*
 * GridView that measures itself tall enough for all its rows, so it can sit inside a scrolling
 * list without scrolling on its own.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在ListView条目里的GridView：不自己滚动，按全部行的高度测量，所有内容都显示出来。
 */
public class ListViewItemGridView extends GridView {

	public ListViewItemGridView(Context context) {
		super(context);
	}

	public ListViewItemGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewItemGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge limit lets GridView report its full content height. Shifting right
		// by 2 keeps the size within the bits a MeasureSpec can hold.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
