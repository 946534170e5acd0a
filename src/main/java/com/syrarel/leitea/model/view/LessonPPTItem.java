/*
 * PPT section item holding a video reference, an image reference and a next flag.
 */
package com.syrarel.leitea.model.view;

/**
 * PPT部分section item
 * 
 */
public class LessonPPTItem extends LessonSectionItem {

    private String mVideo;
    private String mImage;
    /**
     * Defaults to false until setNext runs.
     */
    private boolean mNext;

    public LessonPPTItem() {
        super(LESSON_SECTION_ITEM_TYPE_PPT);
    }

    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String video) {
        this.mVideo = video;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public boolean isNext() {
        return mNext;
    }

    public void setNext(boolean next) {
        this.mNext = next;
    }
}
