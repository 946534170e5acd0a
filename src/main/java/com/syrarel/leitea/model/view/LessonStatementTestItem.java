/*
 * Holds one statement matching test: the statement strings, the correct answers and the user's
 * selections as integer lists, and a note. It is tagged with the statement test type by its
 * constructor.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * statement props 匹配测试的section item
 * 
 */
public class LessonStatementTestItem extends LessonSectionItem {

    private ArrayList<String> mStatements;
    /**
     * Answers and selections are both integer lists stored by reference; nothing here compares
     * them or checks that their lengths match the statements.
     */
    private ArrayList<Integer> mAnswers;
    private ArrayList<Integer> mSelections;
    private String mNote;

    public LessonStatementTestItem() {
        super(LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT);
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    public ArrayList<String> getStatements() {
        return mStatements;
    }

    public void setStatements(ArrayList<String> statements) {
        this.mStatements = statements;
    }

    public ArrayList<Integer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(ArrayList<Integer> answers) {
        this.mAnswers = answers;
    }

    public ArrayList<Integer> getSelections() {
        return mSelections;
    }

    public void setSelections(ArrayList<Integer> selections) {
        this.mSelections = selections;
    }
}
