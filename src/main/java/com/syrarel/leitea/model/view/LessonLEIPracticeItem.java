/*
 * Section item tagged with the LEI practice type that carries a list of LessonLEIPracticeQuestion
 * objects.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * LEI 练习的section item
 * 
 */
public class LessonLEIPracticeItem extends LessonSectionItem {

    /**
     * The setter stores the caller's list by reference; the field is null until it is set, so
     * check it before iterating.
     */
    private ArrayList<LessonLEIPracticeQuestion> mQuestions;

    public LessonLEIPracticeItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE);
    }

    public ArrayList<LessonLEIPracticeQuestion> getQuestions() {
        return mQuestions;
    }

    public void setQuestions(ArrayList<LessonLEIPracticeQuestion> questions) {
        this.mQuestions = questions;
    }

}
