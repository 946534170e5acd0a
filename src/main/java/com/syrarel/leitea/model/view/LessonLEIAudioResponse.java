/*
 * Plain holder for one entry in the list of an audio-response item, and not itself a section item.
 * It has six string fields and an integer type, with getters and setters that do no checks. Any
 * field that is never set keeps its default, null for the strings and 0 for the type.
 */
package com.syrarel.leitea.model.view;

/**
 * LEI 朗读录音中使用的对象
 * 
 */
public class LessonLEIAudioResponse {

    private String mAudio;
    private String mPlayback;
    private String mModel;
    private String mText;
    private String mRecord;
    private String mPrototype;
    /**
     * Stays 0 until setType runs; no constants in this class name its values.
     */
    private int mType;

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        this.mAudio = audio;
    }

    public String getPlayback() {
        return mPlayback;
    }

    public void setPlayback(String playback) {
        this.mPlayback = playback;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getRecord() {
        return mRecord;
    }

    public void setRecord(String record) {
        this.mRecord = record;
    }

    public String getPrototype() {
        return mPrototype;
    }

    /**
     * The parameter has the same name as the field, so the this. prefix is what makes the value
     * reach the field.
     */
    public void setPrototype(String mPrototype) {
        this.mPrototype = mPrototype;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

}
