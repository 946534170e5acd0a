/*
 * Holds the text of a note section item, tagged with the note text type.
 */
package com.syrarel.leitea.model.view;

/**
 * Note文字部分的section item，文字为空时返回空字符串
 * 
 */
public class LessonNoteTextItem extends LessonSectionItem {

    private String mText;

    public LessonNoteTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_NOTE_TEXT);
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getText() {
        // A null text comes back as the empty string, so callers can display it without a null
        // check.
        return mText == null ? "" : mText;
    }

}
