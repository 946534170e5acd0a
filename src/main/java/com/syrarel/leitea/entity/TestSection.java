/*
 * Holds one test question: its title, an index that is set but never read here, and its
 * TestSectionItem list, which is stored by reference and stays null until setItems is called.
 */
package com.syrarel.leitea.entity;

import java.util.ArrayList;

/**
 * 课程测试 (test.xml 中的一题)
 */
public class TestSection {

	private String title;
	private int index;
	private ArrayList<TestSectionItem> items;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public ArrayList<TestSectionItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<TestSectionItem> items) {
		this.items = items;
	}
}
