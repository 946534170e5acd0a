/*
 * Hosts a practice content view for a lesson item and owns one MediaPlayer that plays the audio
 * file tied to an answer option. Audio clicks from the content view act as a toggle: clicking the
 * icon already playing stops it, and clicking another icon stops the current clip and starts the
 * new one. Playback state lives in mAudioPlayer and mAudioPlayingView, which startAudioPlaying
 * sets and stopAudioPlaying clears, including when a clip ends on its own. On submit, each
 * question's selection list with more than one entry is sorted ascending before the outer callback
 * is told.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonLEIPracticeItem;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CourseLearnPageLEIPracticeItemView extends CourseLearnPageItemView {

    /**
     * Optional listener; each notification is skipped while it is null.
     */
    private CourseLearnPageLEIPracticeItemViewCallback mCallback;
    /**
     * Non-null from startAudioPlaying until stopAudioPlaying releases it; while set, it blocks a
     * new start.
     */
    private MediaPlayer mAudioPlayer;
    /**
     * Icon of the option being played; onPrepared swaps it to the stop drawable and
     * stopAudioPlaying sets it back to the play drawable.
     */
    private ImageView mAudioPlayingView;

    /**
     * Notifications for playback start, playback end and submission, each passing this view.
     */
    public interface CourseLearnPageLEIPracticeItemViewCallback {
        public void onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView practiceItemView);
        public void onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView practiceItemView);
        public void onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView practiceItemView);
    }

    public CourseLearnPageLEIPracticeItemView(Context context) {
        super(context);
    }

    public CourseLearnPageLEIPracticeItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onSectionItemLayout() {
        // LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        CourseLearnPageLEIPracticeItemContentView practiceView = new CourseLearnPageLEIPracticeItemContentView(mContext);
        LinearLayout.LayoutParams practiceViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        practiceView.setLayoutParams(practiceViewParam);
        addView(practiceView);
        // The section item is cast to LessonLEIPracticeItem, so this view must be bound to
        // practice items or the cast throws ClassCastException.
        practiceView.setLessonLEIPracticeItem((LessonLEIPracticeItem) getLessonSectionItem(), false);
        practiceView.setCourseLearnPageLEIPracticeItemContentViewCallback(new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback() {
            @Override
            public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView practiceItemView, View audioView) {
                if (isAudioPlaying()) {
                    // Compares by reference the icon tagged on the clicked view with the icon now
                    // playing; a different icon means another option was clicked.
                    if (mAudioPlayingView != audioView.getTag(R.id.lei_practice_audio_tag_imageview)) {
                        stopAudioPlaying();
                        startAudioPlaying(audioView);
                    } else {
                        // Same option clicked again acts as a stop.
                        stopAudioPlaying();
                    }
                } else {
                    // While a clip is still preparing, isAudioPlaying is false but mAudioPlayer is
                    // non-null, so this call returns without starting anything.
                    startAudioPlaying(audioView);
                }
            }

            @Override
            public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView practiceItemView) {
                // With no listener set, submit does nothing, not even the sort.
                if (mCallback != null) {
                    LessonLEIPracticeItem lessonLEIPracticeItem = (LessonLEIPracticeItem)getLessonSectionItem();
                    ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem.getQuestions();
                    for (LessonLEIPracticeQuestion lessonLEIPracticeQuestion : lessonLEIPracticeQuestions) {
                        ArrayList<Integer> selections = lessonLEIPracticeQuestion.getSelections();
                        // Null lists and lists of zero or one entry are skipped. For example, a
                        // list of [2, 0] is sorted in place to [0, 2] in the list returned by
                        // getSelections.
                        if (selections != null && selections.size() > 1) {
                            Collections.sort(selections, new SelectionComparator());
                        }
                    }

                    mCallback.onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView.this);
                }
            }
        });
    }

    /**
     * Natural ascending Integer order; a null entry would throw on compareTo.
     */
    private class SelectionComparator implements Comparator<Integer> {

        @Override
        public int compare(Integer s1, Integer s2)
        {
            return s1.compareTo(s2);
        }
    }

    public void setCourseLearnPageLEIPracticeItemViewCallback (CourseLearnPageLEIPracticeItemViewCallback callback) {
        mCallback = callback;
    }

    /**
     * Does nothing if a player already exists. The question index, option index and icon come from
     * tags on audioView, and both index tags must be set or the unboxing casts throw.
     */
    public void startAudioPlaying(View audioView) {
        if (mAudioPlayer == null) {
            final int questionIndex = (Integer)audioView.getTag(R.id.lei_practice_audio_tag_question);
            final int optionIndex = (Integer)audioView.getTag(R.id.lei_practice_audio_tag_option);
            mAudioPlayingView = (ImageView)audioView.getTag(R.id.lei_practice_audio_tag_imageview);
            mAudioPlayer = new MediaPlayer();
            FileInputStream fis = null;
            try {
                LessonLEIPracticeItem lessonLEIPracticeItem = (LessonLEIPracticeItem)getLessonSectionItem();
                ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem.getQuestions();
                // Looks up the path at audios[optionIndex] of questions[questionIndex]; an
                // out-of-range index throws IndexOutOfBoundsException, which the catch blocks
                // below do not handle.
                LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(questionIndex);
                ArrayList<String> lessonLEIPracticeAudios = lessonLEIPracticeQuestion.getAudios();
                String audio = lessonLEIPracticeAudios.get(optionIndex);
                fis = new FileInputStream(audio);
                // The player reads from the stream's file descriptor rather than from a path.
                mAudioPlayer.setDataSource(fis.getFD());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Clearing the player on any caught failure skips the prepare step below, while
                // mAudioPlayingView keeps the tagged icon until the next stopAudioPlaying.
                mAudioPlayer = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IOException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }
            if (mAudioPlayer != null) {
                // Preparation runs asynchronously, so starting playback, the icon swap and the
                // PlayStarted callback all happen only in onPrepared.
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mAudioPlayer.start();
                        mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_stop);

                        if (mCallback != null) {
                            mCallback.onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView.this);
                        }
                    }
                });
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // A clip that ends on its own goes through the same path as a manual stop,
                        // so the player is released and the icon reset.
                        stopAudioPlaying();
                    }
                });
            }
        }
    }

    /**
     * PlayFinished is sent only when a player existed, while the icon is reset whenever one is
     * recorded, even with no player.
     */
    public void stopAudioPlaying() {
        if (mAudioPlayer != null) {
            // stop is called only while playing; release alone handles a player that is prepared
            // or still preparing.
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;

            if (mCallback != null) {
                mCallback.onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView.this);
            }
        }
        if (mAudioPlayingView != null) {
            mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_play);
            mAudioPlayingView = null;
        }
    }

    public boolean isAudioPlaying() {
        // False both when no player exists and while it is still preparing.
        return mAudioPlayer != null ? mAudioPlayer.isPlaying() : false;
    }
}
