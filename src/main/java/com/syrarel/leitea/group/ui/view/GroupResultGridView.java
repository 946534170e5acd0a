/*
 * Extends GridView only to change how its height is measured, so the whole grid shows inside a
 * scrolling parent.
 */
package com.syrarel.leitea.group.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 显示分组结果（学生、组员）的GridView：放在ScrollView或ListView条目里，
 * 自己不滚动，按全部行的高度测量，所有内容都显示出来。
 */
public class GroupResultGridView extends GridView {

	public GroupResultGridView(Context context) {
		super(context);
	}

	public GroupResultGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupResultGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size lets the grid report the full height of all its rows.
		// Shifting right by 2 keeps the value within the size bits of a MeasureSpec, whose top two
		// bits hold the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
