/*
 * Holds one image reference string for a section item tagged with the image type; the reference
 * stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * Image部分section item
 * 
 */
public class LessonImageItem extends LessonSectionItem {

    private String mImage;

    public LessonImageItem() {
        super(LESSON_SECTION_ITEM_TYPE_IMAGE);
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }
}
