/*
 * Base list item that holds an integer type fixed at construction, where 0 marks an option item.
 */
package com.syrarel.leitea.entity;

public class TestSectionItem {

	public static final int TEST_SECTION_ITEM_TYPE_OPTION = 0;

	private int type;

	public TestSectionItem(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
