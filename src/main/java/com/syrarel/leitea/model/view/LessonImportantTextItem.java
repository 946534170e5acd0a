/*
 * Holds one section item's text and is tagged with the important text type by its constructor; the
 * text stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * Important 文字部分的section item
 * 
 */
public class LessonImportantTextItem extends LessonSectionItem {

    private String mText;

    public LessonImportantTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
