/*
 * Holds one image reference string for a section item tagged with the LEI plain-image type; the
 * reference stays null until it is set.
 */
package com.syrarel.leitea.model.view;

/**
 * LEI图片部分section item
 * 
 */
public class LessonLEIPlainImageItem extends LessonSectionItem {

    private String mImage;

    public LessonLEIPlainImageItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE);
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }
}
