/*
 * Dialog that shows a given view, or an inflated layout, in a given theme. Ids passed to the
 * second constructor name views in the content that cancel the dialog when clicked; ids that are
 * not found are skipped.
 */
package com.syrarel.leitea.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 自定义内容的对话框：用给定主题显示一个布局或一个View。
 */
public class MyDialog extends Dialog {

	/**
	 * @param theme  对话框主题
	 * @param layout 对话框内容的布局
	 */
	public MyDialog(Context context, int theme, int layout) {
		// Inflated without a parent, so the layout root's own layout parameters are not applied;
		// this constructor passes no close ids.
		this(context, theme, LayoutInflater.from(context).inflate(layout, null));
	}

	/**
	 * @param theme 对话框主题
	 * @param view  对话框内容
	 * @param ids   内容里点击后关闭对话框的控件id
	 */
	public MyDialog(Context context, int theme, View view, int... ids) {
		super(context, theme);
		setContentView(view);
		if (ids != null) {
			for (int id : ids) {
				View child = view.findViewById(id);
				if (child != null) {
					child.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancel();
						}
					});
				}
			}
		}
	}
}
