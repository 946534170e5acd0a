/*
 * Holds one section item's text and is tagged with the LEI plain-text type by its constructor; the
 * text stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * LEI文字section item
 * 
 */
public class LessonLEIPlainTextItem extends LessonSectionItem {

    private String mText;

    public LessonLEIPlainTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
