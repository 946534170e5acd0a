/*
 * Section item created with the think-text type constant; it holds a question text and its answer,
 * both null until set.
 */
package com.syrarel.leitea.model.view;

/**
 * Think about it部分section item (问题与答案)
 * 
 */
public class LessonThinkTextItem extends LessonSectionItem {

    private String mText;
    private String mAnswer;

    public LessonThinkTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_THINK_TEXT);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        this.mAnswer = answer;
    }
}
