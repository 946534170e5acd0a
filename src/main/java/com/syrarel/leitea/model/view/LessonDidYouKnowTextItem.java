/*
 * Holds one section item's text and is tagged with the did-you-know text type by its constructor;
 * the text stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * YouKnow部分文字section item
 * 
 */
public class LessonDidYouKnowTextItem extends LessonSectionItem {

    private String mText;

    public LessonDidYouKnowTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
