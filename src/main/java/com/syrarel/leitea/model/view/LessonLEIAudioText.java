/*
 * Plain holder pairing an audio string with its text, both null until set through the setters.
 */
package com.syrarel.leitea.model.view;

/**
 * LEI AudioText中使用的对象 (一段音频及其文字)
 * 
 */
public class LessonLEIAudioText {

    private String mAudio;
    private String mText;

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        this.mAudio = audio;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

}
