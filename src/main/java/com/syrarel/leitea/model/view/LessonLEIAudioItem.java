/*
 * Holds one audio resource section item: a direction text, an audio reference, a cover and a
 * transcript. Each field is a string that stays null until its setter runs. The constructor fixes
 * the type to the LEI audio constant, and that type is all that sets it apart from the video item
 * of the same shape.
 */
package com.syrarel.leitea.model.view;

/**
 * LEI 音频学习资源的section item
 * 
 */
public class LessonLEIAudioItem extends LessonSectionItem {

    private String mDirection;
    private String mAudio;
    private String mCover;
    private String mTranscript;

    public LessonLEIAudioItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_AUDIO);
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String direction) {
        this.mDirection = direction;
    }

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        this.mAudio = audio;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }

    public String getTranscript() {
        return mTranscript;
    }

    public void setTranscript(String transcript) {
        this.mTranscript = transcript;
    }
}
