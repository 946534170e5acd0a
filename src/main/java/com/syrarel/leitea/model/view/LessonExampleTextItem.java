/*
 * Holds one section item's text and is tagged with the example text type by its constructor; the
 * text stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * 例子文字部分的section item
 * 
 */
public class LessonExampleTextItem extends LessonSectionItem {

    private String mText;

    public LessonExampleTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
