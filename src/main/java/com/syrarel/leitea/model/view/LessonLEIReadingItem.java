/*
 * Holds one section item's text and is tagged with the LEI reading type by its constructor; the
 * text stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * 阅读文字部分的section item
 * 
 */
public class LessonLEIReadingItem extends LessonSectionItem {

    private String mText;

    public LessonLEIReadingItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_READING);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
