/*
 * Section item tagged with the LEI audio-response type that carries a list of
 * LessonLEIAudioResponse entries.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * LEI 朗读录音的section item
 * 
 */
public class LessonLEIAudioResponseItem extends LessonSectionItem {

    /**
     * The setter stores the caller's list by reference, not a copy; the field is null until
     * setResponses runs, so check it before iterating.
     */
    private ArrayList<LessonLEIAudioResponse> mResponses;

    public LessonLEIAudioResponseItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE);
    }

    public ArrayList<LessonLEIAudioResponse> getResponses() {
        return mResponses;
    }

    public void setResponses(ArrayList<LessonLEIAudioResponse> responses) {
        this.mResponses = responses;
    }

}
