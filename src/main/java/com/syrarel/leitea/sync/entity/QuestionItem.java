/*
 * Small value object used either as an answer option, with an index and text, or as a report
 * entry, with a name in itemText and a count.
 */
package com.syrarel.leitea.sync.entity;

/**
 * 题目选项 (序号、文字)；答题报告中也用来表示某一题目类型 (名称、已答题数)
 */
public class QuestionItem {

	private int index;
	private String itemText;
	private int count;

	public QuestionItem() {
	}

	public QuestionItem(String title, int count) {
		this.itemText = title;
		this.count = count;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}
}
