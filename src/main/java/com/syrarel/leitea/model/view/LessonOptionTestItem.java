/*
 * Holds one option test: a question, its option strings, correct answers and the user's selections
 * as integer lists, feedback text, and submitted and passed flags. All fields are set through
 * plain setters with no checks. Lists are stored by reference and stay null until set.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * option测试的section 的item
 */
public class LessonOptionTestItem extends LessonSectionItem {

    private String mQuestion;
    private ArrayList<String> mOptions;
    private ArrayList<Integer> mAnswers;
    private ArrayList<Integer> mSelections;
    /**
     * This field has no private modifier, so other classes in this package can read and write it
     * directly as well as through the accessors.
     */
    String mFeedback;
    /**
     * Both flags start false and change only through their setters; nothing here derives the
     * passed flag from the answers and selections.
     */
    private boolean mSubmited;
    private boolean mPassed;

    public LessonOptionTestItem() {
        super(LESSON_SECTION_ITEM_TYPE_TEST_OPTION);
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        this.mQuestion = question;
    }

    public ArrayList<String> getOptions() {
        return mOptions;
    }

    public void setOptions(ArrayList<String> options) {
        this.mOptions = options;
    }

    public ArrayList<Integer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(ArrayList<Integer> answers) {
        this.mAnswers = answers;
    }

    public String getFeedback() {
        return mFeedback;
    }

    public void setFeedback(String feedback) {
        this.mFeedback = feedback;
    }

    public ArrayList<Integer> getSelections() {
        return mSelections;
    }

    public void setSelections(ArrayList<Integer> selections) {
        this.mSelections = selections;
    }

    public boolean isSubmited() {
        return mSubmited;
    }

    public void setSubmited(boolean submited) {
        this.mSubmited = submited;
    }

    public boolean isPassed() {
        return mPassed;
    }

    public void setPassed(boolean passed) {
        this.mPassed = passed;
    }
}
