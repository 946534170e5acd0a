/*
 * Base class for every section item. Each subclass passes one of the type constants below to this
 * constructor. No setter exists for the type, so it cannot change after construction. The index is
 * kept separately and set through setIndex.
 */
package com.syrarel.leitea.model.view;

/**
 * 每一节中各个section item的基类
 * 
 */
public abstract class LessonSectionItem {

    /**
     * Codes run from 0 to 11 and then from 16 to 24, and no constant here uses 12 to 15. A new
     * type needs a value that no other constant uses, or the items become indistinguishable by
     * getType().
     */
    public static final int LESSON_SECTION_ITEM_TYPE_NOTE_TEXT = 0;
    public static final int LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT = 1;
    public static final int LESSON_SECTION_ITEM_TYPE_THINK_TEXT = 2;
    public static final int LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT = 3;
    public static final int LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT = 4;
    public static final int LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT = 5;
    public static final int LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT = 6;
    public static final int LESSON_SECTION_ITEM_TYPE_IMAGE = 7;
    public static final int LESSON_SECTION_ITEM_TYPE_VIDEO = 8;
    public static final int LESSON_SECTION_ITEM_TYPE_PPT = 9;
    public static final int LESSON_SECTION_ITEM_TYPE_TEST_OPTION = 10;
    public static final int LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT = 11;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT = 16;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE = 17;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO = 18;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_VIDEO = 19;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE = 20;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY = 21;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT = 22;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_READING = 23;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE = 24;

    /**
     * Protected, so subclasses and classes in this package can read the fields directly.
     */
    protected int mType;
    /**
     * Defaults to 0 until setIndex runs, so an item whose index was never set reads the same as
     * the first one.
     */
    protected int mIndex;

    public LessonSectionItem(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

}
