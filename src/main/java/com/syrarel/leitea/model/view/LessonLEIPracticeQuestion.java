/*
 * Holds one practice question: the question text, lists of images, audios and options, answer and
 * selection data, and an integer type. Every list is stored by reference by its setter and stays
 * null until it is set. The type stays 0 until setType runs. The class does no checking, so the
 * relation between options, answers and selections rests entirely with the code that fills and
 * reads them.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * LEI 练习包含的对象
 * 
 */
public class LessonLEIPracticeQuestion {

    private String mQuestion;
    private ArrayList<String> mImages;
    private ArrayList<String> mAudios;
    private ArrayList<String> mOptions;
    /**
     * Integer-valued answers, while the new answers below are strings; the two forms are separate
     * fields and nothing here converts one into the other.
     */
    private ArrayList<Integer> mAnswers;
    /**
     * String-valued selections that pair with the new answers, just as the integer selections pair
     * with the integer answers.
     */
    private ArrayList<String> mNewSelections;
    private ArrayList<String> mNewAnswers;
    /**
     * Holds selections as integers, so they can be compared with the integer answers list if the
     * caller chooses to do so.
     */
    private ArrayList<Integer> mSelections;
    private int mType;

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

    public ArrayList<String> getImages() {
        return mImages;
    }

    public void setImages(ArrayList<String> images) {
        this.mImages = images;
    }

    public ArrayList<String> getAudios() {
        return mAudios;
    }

    public void setAudios(ArrayList<String> audios) {
        this.mAudios = audios;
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

    public void setType(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public ArrayList<String> getNewAnswers() {
        return mNewAnswers;
    }

    public void setNewAnswers(ArrayList<String> answers) {
        this.mNewAnswers = answers;
    }

    public ArrayList<String> getNewSelections() {
        return mNewSelections;
    }

    public void setNewSelections(ArrayList<String> selections) {
        this.mNewSelections = selections;
    }
}
