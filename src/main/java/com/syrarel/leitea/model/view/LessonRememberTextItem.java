/*
 * Holds one section item's text and is tagged with the remember text type by its constructor; the
 * text stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * Remember部分文字的section item class
 *
 */
public class LessonRememberTextItem extends LessonSectionItem {

	private String mText;

	public LessonRememberTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT);
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}
}
