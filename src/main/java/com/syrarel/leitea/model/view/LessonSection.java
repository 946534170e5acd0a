/*
 * Holds the data of one lesson section: a type and a page type, a title, an index, an audio
 * reference and a record count, progress tracking values, and the ordered list of section items
 * shown in it. All fields are plain values with getters and setters that do no checks. The items
 * list is stored by reference and stays null until setItems runs. The tracking accessors keep the
 * field's m prefix in their names (getmStudyTime, setmScore, isIsPracticeSection), so callers must
 * use these exact names.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * 每一节的数据
 * 
 */
public class LessonSection {
    /**
     * Section type and page type are two separate int codes; both default to 0, and no constants
     * here name their values.
     */
    private int mType;
    private int mPageType;

    private String mTitle;
    private int mIndex;

    private String mAudio;
    /**
     * Defaults to 0 and is stored without a range check.
     */
    private int mRecordCount;

    private long mStudyTime;// 学习的时间
    private int mActivityID;// 这一节学习的activityID
    /**
     * Stored as a float, so fractional scores are kept as given.
     */
    private float mScore;// 这一节的考试得分
    private int mProgress;// 这一节的学习进度
    private boolean mIsPracticeSection;// 判断是否是过关测试部分
    private boolean mSubmited;// 判断是否已提交保存
    /**
     * Holds items of any LessonSectionItem subclass; read each item's getType() to know which
     * subclass it is before casting.
     */
    private ArrayList<LessonSectionItem> mItems;

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public int getPageType() {
        return mPageType;
    }

    public void setPageType(int mPageType) {
        this.mPageType = mPageType;
    }

    public int getRecordCount() {
        return mRecordCount;
    }

    public void setRecordCount(int mRecordCount) {
        this.mRecordCount = mRecordCount;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        this.mAudio = audio;
    }

    public ArrayList<LessonSectionItem> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<LessonSectionItem> items) {
        this.mItems = items;
    }

    public long getmStudyTime() {
        return mStudyTime;
    }

    public void setmStudyTime(long mStudyTime) {
        this.mStudyTime = mStudyTime;
    }

    public int getmActivityID() {
        return mActivityID;
    }

    public void setmActivityID(int mActivityID) {
        this.mActivityID = mActivityID;
    }

    public float getmScore() {
        return mScore;
    }

    public void setmScore(float mScore) {
        this.mScore = mScore;
    }

    public int getmProgress() {
        return mProgress;
    }

    public void setmProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public boolean isIsPracticeSection() {
        return mIsPracticeSection;
    }

    public void setIsPracticeSection(boolean mIsPracticeSection) {
        this.mIsPracticeSection = mIsPracticeSection;
    }

    public boolean isSubmited() {
        return mSubmited;
    }

    public void setSubmited(boolean mSubmited) {
        this.mSubmited = mSubmited;
    }

}
