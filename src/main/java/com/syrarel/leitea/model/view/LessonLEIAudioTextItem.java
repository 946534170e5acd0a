/*
 * Section item tagged with the LEI audio-text type that carries a list of LessonLEIAudioText
 * entries.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * 音频的文字部分section item
 * 
 */
public class LessonLEIAudioTextItem extends LessonSectionItem {

    /**
     * The setter stores the caller's list by reference; the field is null until it is set, so
     * check it before iterating.
     */
    private ArrayList<LessonLEIAudioText> mAudioTexts;

    public LessonLEIAudioTextItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT);
    }

    public ArrayList<LessonLEIAudioText> getAudioTexts() {
        return mAudioTexts;
    }

    public void setAudioTexts(ArrayList<LessonLEIAudioText> audioTexts) {
        this.mAudioTexts = audioTexts;
    }

}
