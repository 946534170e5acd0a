/*
 * Holds one dialog line of a role play: its speaker number, a duration, a video reference, a list
 * of help scripts, a transcript and a record string. The class is a plain holder with no checks.
 * The int fields default to 0 and the reference fields to null until they are set.
 */
package com.syrarel.leitea.model.view;

import java.util.ArrayList;

/**
 * LEI RolePlay中使用的对象
 * 
 */
public class LessonLEIRolePlayDialog {

    /**
     * Speaker is a plain int with no range check, so any value that a caller sets is stored as
     * given.
     */
    private int mSpeaker;
    private int mDuration;
    private String mVideo;
    /**
     * The setter stores the caller's list by reference, not a copy.
     */
    private ArrayList<String> mHelpscripts;
    private String mTranscript;
    private String mRecord;

    public int getSpeaker() {
        return mSpeaker;
    }

    public void setSpeaker(int speaker) {
        this.mSpeaker = speaker;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String video) {
        this.mVideo = video;
    }

    public ArrayList<String> getHelpscripts() {
        return mHelpscripts;
    }

    public void setHelpscripts(ArrayList<String> helpscripts) {
        this.mHelpscripts = helpscripts;
    }

    public String getTranscript() {
        return mTranscript;
    }

    public void setTranscript(String transcript) {
        this.mTranscript = transcript;
    }

    public String getRecord() {
        return mRecord;
    }

    public void setRecord(String record) {
        this.mRecord = record;
    }

}
