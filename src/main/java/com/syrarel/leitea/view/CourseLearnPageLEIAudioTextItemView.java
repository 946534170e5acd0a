/*
 * Builds one tappable row per audio-text entry of the lesson item, each row holding a speaker icon
 * and a highlightable text. Tapping the row, the icon or the text toggles that entry's audio. One
 * MediaPlayer is shared across all rows, and mAudioPlayerIndex records which row currently owns
 * it. While a row plays, its icon is swapped for a frame animation and restored when playback
 * stops. Glossary taps in the text are relayed to the page item callback, and start and finish of
 * playback go to the owner's callback.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonLEIAudioText;
import com.syrarel.leitea.model.view.LessonLEIAudioTextItem;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class CourseLearnPageLEIAudioTextItemView extends CourseLearnPageItemView {

    /**
     * Started fires only from the prepared listener after a fresh load, so resuming a paused row
     * does not fire it again. Finished fires from stopAudioPlaying, which also runs on natural
     * completion.
     */
    public interface CourseLearnPageLEIAudioTextItemViewCallback {

        void onCourseLearnPageLEIAudioTextItemViewPlayStarted(CourseLearnPageLEIAudioTextItemView itemView);

        void onCourseLearnPageLEIAudioTextItemViewPlayFinished(CourseLearnPageLEIAudioTextItemView itemView);
    }

    private CourseLearnPageLEIAudioTextItemViewCallback mCallback;
    /**
     * Indexed by row position, the same integer stored as the tag on each row, icon and text, so
     * any listener can reach its row's icon.
     */
    private ArrayList<ImageView> mIconImageViews;
    private int mIconImageViewItemWidth;
    private int mIconImageViewItemHeight;
    /**
     * Null whenever no audio is loaded, and released and set back to null by stopAudioPlaying.
     */
    private MediaPlayer mAudioPlayer;
    /**
     * Row that owns mAudioPlayer, or -1 when none.
     */
    private int mAudioPlayerIndex;

    public CourseLearnPageLEIAudioTextItemView(Context context) {
        super(context);
    }

    public CourseLearnPageLEIAudioTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets the icon list and the player index before building rows, so both match the rows
     * created here. Rows are added in list order, so a row's index equals its entry's position in
     * getAudioTexts().
     */
    public void onSectionItemLayout() {
        this.setOrientation(LinearLayout.VERTICAL);
        mIconImageViewItemWidth = MetrisUtil.dip2Pixel(mContext, 20);
        mIconImageViewItemHeight = MetrisUtil.dip2Pixel(mContext, 20);
        mIconImageViews = new ArrayList<ImageView>();
        mAudioPlayerIndex = -1;
        LessonLEIAudioTextItem lessonLEIAudioResponseItem = (LessonLEIAudioTextItem) getLessonSectionItem();
        ArrayList<LessonLEIAudioText> lessonLEIAudioResponses = lessonLEIAudioResponseItem.getAudioTexts();
        for (int index = 0; index < lessonLEIAudioResponses.size(); index++) {
            LessonLEIAudioText lessonLEIAudioResponse = lessonLEIAudioResponses.get(index);
            LinearLayout lessonLEIAudioResponseViewLayout = new LinearLayout(mContext);
            lessonLEIAudioResponseViewLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lessonLEIAudioResponseViewLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lessonLEIAudioResponseViewLayoutParam.setMargins(0, 0, 0, 0);
            lessonLEIAudioResponseViewLayout.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
            lessonLEIAudioResponseViewLayout.setLayoutParams(lessonLEIAudioResponseViewLayoutParam);
            // Boxed as an Integer. The click listeners unbox it to pick the entry to play.
            lessonLEIAudioResponseViewLayout.setTag(index);
            // Even rows (0, 2, 4…) get a light grey background to stripe the list, and odd rows
            // keep the default.
            if (index % 2 == 0) {
                lessonLEIAudioResponseViewLayout.setBackgroundColor(Color.rgb(0xf3, 0xf3, 0xf3));
            }
            lessonLEIAudioResponseViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer indexObject = (Integer) view.getTag();
                    toggleAudioPlaying(indexObject);
                }
            });
            addView(lessonLEIAudioResponseViewLayout);
            ImageView iconImageView = new ImageView(mContext);
            LinearLayout.LayoutParams iconImageViewlayoutParam = new LinearLayout.LayoutParams(mIconImageViewItemWidth, mIconImageViewItemHeight);
            iconImageViewlayoutParam.setMargins(0, 0, StyleUtil.getLearnPageMargin(), 0);
            iconImageView.setImageResource(R.drawable.course_learn_pronunciation_voice_off);
            iconImageView.setLayoutParams(iconImageViewlayoutParam);
            iconImageView.setTag(index);
            lessonLEIAudioResponseViewLayout.addView(iconImageView);
            iconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer indexObject = (Integer) view.getTag();
                    toggleAudioPlaying(indexObject);
                }
            });
            mIconImageViews.add(iconImageView);
            HightlightTextView titleTextView = new HightlightTextView(mContext);
            titleTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
                @Override
                public void onGlossaryHighlighted(HightlightTextView view, String glossary) {
                    if (mCourseLearnPageItemViewCallback != null) {
                        mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPageLEIAudioTextItemView.this, glossary);
                    }
                }
            });
            titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
            titleTextView.setText(lessonLEIAudioResponse.getText());
            titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Zero width with weight 1 lets the text take all the row width left after the fixed
            // 20dip icon and its right margin.
            LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleTextViewlayoutParam.weight = 1.0f;
            titleTextView.setLayoutParams(titleTextViewlayoutParam);
            titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
            titleTextView.setTag(index);
            lessonLEIAudioResponseViewLayout.addView(titleTextView);
            // Mirrors the pressed state onto the icon, so touching the text looks like pressing
            // the icon. DOWN must return true, or the view would not receive the matching UP that
            // triggers the toggle. CANCEL only clears the pressed look without playing.
            titleTextView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean response = false;
                    Integer indexObject = (Integer)v.getTag();
                    ImageView imageView = mIconImageViews.get(indexObject);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        imageView.setPressed(true);
                        response = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageView.setPressed(false);
                        response = true;
                        toggleAudioPlaying(indexObject);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        imageView.setPressed(false);
                        response = true;
                    }
                    return response;
                }
            });
        }
    }

    /**
     * There are three cases. If the same row is playing, it pauses. If the same row has a player
     * that is not playing, it resumes. Otherwise any current player is released and the tapped row
     * is loaded fresh. For example, while row 2 plays, tapping row 2 pauses it, tapping it again
     * resumes, and tapping row 0 stops row 2 and starts row 0.
     */
    private void toggleAudioPlaying(int index) {
        if (mAudioPlayerIndex == index && isAudioPlaying()) {
            mAudioPlayer.pause();
            renderAudioPlaying(mAudioPlayerIndex, false);
        } else if (mAudioPlayer != null && !mAudioPlayer.isPlaying() && mAudioPlayerIndex == index) {
            mAudioPlayer.start();
            renderAudioPlaying(mAudioPlayerIndex, true);
        } else {
            stopAudioPlaying();
            startAudioPlaying(index);
        }
    }

    /**
     * The playing state sets the animation list as the background and clears the foreground image
     * so the frames show through. The stopped state halts the animation, restores the static icon
     * and removes the background. The cast relies on R.anim.pronunciation_voice inflating to an
     * AnimationDrawable.
     */
    private void renderAudioPlaying(int index, boolean playing) {
        ImageView imageView = mIconImageViews.get(index);
        if (playing) {
            imageView.setBackgroundResource(R.anim.pronunciation_voice);
            imageView.setImageBitmap(null);
            AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
            animation.start();
        } else {
            AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
            if (animation != null) {
                animation.stop();
            }
            imageView.setImageResource(R.drawable.course_learn_pronunciation_voice_off);
            imageView.setBackgroundDrawable(null);
        }
    }

    /**
     * Does nothing when a player already exists, which is why toggleAudioPlaying calls
     * stopAudioPlaying first. The row is marked as playing before the file is opened, so the icon
     * animates during the asynchronous prepare.
     */
    private void startAudioPlaying(int index) {
        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
            mAudioPlayerIndex = index;
            renderAudioPlaying(mAudioPlayerIndex, true);
            FileInputStream fis = null;
            try {
                LessonLEIAudioTextItem lessonLEIAudioResponseItem = (LessonLEIAudioTextItem) getLessonSectionItem();
                LessonLEIAudioText lessonLEIAudioResponse = lessonLEIAudioResponseItem.getAudioTexts().get(index);
                // getAudio() is used as a file path. The player is given the stream's file
                // descriptor rather than the path.
                fis = new FileInputStream(lessonLEIAudioResponse.getAudio());
                mAudioPlayer.setDataSource(fis.getFD());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException inner) {
                        inner.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException inner) {
                        inner.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException inner) {
                        inner.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IOException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException inner) {
                        inner.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }
            // Only reached when the data source was set. Playback itself begins later in
            // onPrepared, which starts the player and notifies the owner.
            if (mAudioPlayer != null) {
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mAudioPlayer.start();
                        if (mCallback != null) {
                            mCallback.onCourseLearnPageLEIAudioTextItemViewPlayStarted(CourseLearnPageLEIAudioTextItemView.this);
                        }
                    }
                });
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Natural end of the audio goes through the same teardown as a manual
                        // stop, so the icon resets, the index returns to -1 and the finished
                        // callback fires.
                        stopAudioPlaying();
                    }
                });
            }
        }
    }

    /**
     * Public so the owner can stop playback, for example when another item starts. It does
     * nothing, and fires no callback, when no player exists. The icon is restored before
     * mAudioPlayerIndex is reset to -1, because renderAudioPlaying needs the old index to find it.
     */
    public void stopAudioPlaying() {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
            renderAudioPlaying(mAudioPlayerIndex, false);
            mAudioPlayerIndex = -1;
            if (mCallback != null) {
                mCallback.onCourseLearnPageLEIAudioTextItemViewPlayFinished(CourseLearnPageLEIAudioTextItemView.this);
            }
        }
    }

    /**
     * Also false while a loaded track is paused, which is how toggleAudioPlaying tells a paused
     * row from a playing one.
     */
    public boolean isAudioPlaying() {
        return (mAudioPlayer != null ? mAudioPlayer.isPlaying() : false);
    }

    public void setCourseLearnPageLEIAudioTextItemViewCallback(CourseLearnPageLEIAudioTextItemViewCallback callback) {
        mCallback = callback;
    }
}
