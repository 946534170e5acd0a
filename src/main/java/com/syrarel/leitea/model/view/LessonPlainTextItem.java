/*
 * Section item created with the plain-text type constant; it holds a text and an optional string
 * list, both null until set.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * 普通文字section item (para_text，para_li 的列表附在其后)
 * 
 */
public class LessonPlainTextItem extends LessonSectionItem {

    private String mText;
    private ArrayList<String> mList;

    public LessonPlainTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public ArrayList<String> getList() {
        return mList;
    }

    public void setList(ArrayList<String> list) {
        this.mList = list;
    }
}
