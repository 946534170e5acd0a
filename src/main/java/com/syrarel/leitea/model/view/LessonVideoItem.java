/*
 * Holds a video reference and a cover for a section item tagged with the video type.
 */
package com.syrarel.leitea.model.view;

/**
 * Video部分section item
 * 
 */
public class LessonVideoItem extends LessonSectionItem {

    /**
     * Both strings stay null until their setters run.
     */
    private String mVideo;
    private String mCover;

    public LessonVideoItem() {
        super(LESSON_SECTION_ITEM_TYPE_VIDEO);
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
}
