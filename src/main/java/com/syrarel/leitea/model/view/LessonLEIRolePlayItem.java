/*
 * Section item tagged with the LEI role-play type. It holds a video and a cover, three lists for
 * speaker names, speaker images and dialogs, and the current speaker and selection as ints. Each
 * list is stored by reference and is null until it is set. Nothing here keeps the three lists the
 * same length.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * LEI  RolePlay的class
 * 
 */
public class LessonLEIRolePlayItem extends LessonSectionItem {

    private String mVideo;
    private String mCover;
    private ArrayList<String> mSpeakerNames;
    private ArrayList<String> mSpeakerImages;
    private ArrayList<LessonLEIRolePlayDialog> mSpeakerDialogs;
    /**
     * Starts at -1 rather than 0, so a caller can tell an item whose speaker was never set apart
     * from one set to 0.
     */
    private int mSpeaker = -1;
    /**
     * Defaults to 0 until setSelection runs; nothing here checks it against any list size.
     */
    private int mSelection;

    public LessonLEIRolePlayItem() {
        super(LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY);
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

    public ArrayList<String> getSpeakerNames() {
        return mSpeakerNames;
    }

    public void setSpeakerNames(ArrayList<String> speakerNames) {
        this.mSpeakerNames = speakerNames;
    }

    public ArrayList<String> getSpeakerImages() {
        return mSpeakerImages;
    }

    public void setSpeakerImages(ArrayList<String> speakerImages) {
        this.mSpeakerImages = speakerImages;
    }

    public ArrayList<LessonLEIRolePlayDialog> getSpeakerDialogs() {
        return mSpeakerDialogs;
    }

    public void setSpeakerDialogs(ArrayList<LessonLEIRolePlayDialog> speakerDialogs) {
        this.mSpeakerDialogs = speakerDialogs;
    }

    public void setSpeaker(int speaker) {
        this.mSpeaker = speaker;
    }

    public int getSpeaker() {
        return mSpeaker;
    }

    public int getSelection() {
        return mSelection;
    }

    public void setSelection(int selection) {
        this.mSelection = selection;
    }
}
