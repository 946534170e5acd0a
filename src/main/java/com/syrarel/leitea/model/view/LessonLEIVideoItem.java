/*
 * Holds one video resource section item: a direction text, a video reference, a cover and a
 * transcript. Each field is a string that stays null until its setter runs. The constructor fixes
 * the type to the LEI video constant.
 */
package com.syrarel.leitea.model.view;

/**
 * LEI 视频学习资源的section item
 * 
 */
public class LessonLEIVideoItem extends LessonSectionItem {

    private String mDirection;
    private String mVideo;
    private String mCover;
    private String mTranscript;

    public LessonLEIVideoItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_VIDEO);
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String direction) {
        this.mDirection = direction;
    }

    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String video) {
        this.mVideo = video;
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
