/*
 * Builds a lesson audio item as a vertical stack: an optional direction text, an optional cover
 * image and transcript button, and a play/pause control with a progress bar and a remaining-time
 * label. It then plays the item's audio file with MediaPlayer. onSectionItemLayout creates the
 * widgets and keeps the play icon, bar and label in fields that the playback methods update later.
 * startAudioPlaying opens a new player, prepares it asynchronously and starts a one-second Timer
 * whose ticks are passed to a Handler that refreshes the bar and label. stopAudioPlaying cancels
 * both, remembers the position and releases the player, so the next start resumes there, and a
 * registered callback hears of start, finish and transcript taps.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonLEIAudioItem;
import com.syrarel.leitea.util.ImageUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CourseLearnPageLEIAudioItemView extends CourseLearnPageItemView
{
    /**
     * Listener for play start, play finish and transcript taps; it may be null, and every call
     * site checks it before calling.
     */
    private CourseLearnPageLEIAudioItemViewCallback mCallback;
    /**
     * Play/pause icon; onPrepared switches its image to pause and stopAudioPlaying switches it
     * back to play.
     */
    private ImageView                               mAudioPlayControlView;
    /**
     * Progress bar, set on each tick to the played fraction of its own max.
     */
    private ProgressBar                             mAudioPlayControlBar;
    /**
     * Remaining-time label in mm:ss form; completion resets it to 00:00.
     */
    private TextView                                mAudioPlayControlTextView;
    /**
     * Non-null only between a successful start and the next stop; a fresh player is built on each
     * start and released on each stop.
     */
    private MediaPlayer                             mAudioPlayer;
    /**
     * Millisecond offset saved by stopAudioPlaying when stopped mid-play and used by the next
     * onPrepared; -1 means start from the beginning.
     */
    private int                                     mAudioPlayerPosition;
    /**
     * Ticks every 1000 ms on its own background thread; it is created with a player and cancelled
     * with it.
     */
    private Timer                                    mAudioPlayerTimer;
    /**
     * Runs the once-a-second UI update on the thread that called startAudioPlaying; the timer
     * reaches the views only through it.
     */
    private Handler                                 mAudioPlayerHandler;

    public CourseLearnPageLEIAudioItemView(Context context)
    {
        super(context);
    }

    public CourseLearnPageLEIAudioItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Builds all child views from the current item's direction, cover, transcript and audio
     * fields; it must run before startAudioPlaying or stopAudioPlaying, which use the widget
     * fields set here.
     */
    @Override
    public void onSectionItemLayout()
    {
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param;
        LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem) this.getLessonSectionItem();
        // The header is added only when the direction is non-null and non-empty; otherwise the
        // audio panel becomes the first child.
        if ((lessonLEIAudioItem.getDirection() != null) && (lessonLEIAudioItem.getDirection().length() > 0))
        {
            TextView headTextView = new TextView(mContext);
            headTextView.setText(lessonLEIAudioItem.getDirection());
            headTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            headTextView.setPadding(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing() * 2);
            headTextView.setTextColor(StyleUtil.getLearnPageTextColor());
            headTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
            headTextView.setLayoutParams(param);
            this.addView(headTextView);
        }

        LinearLayout lessonLEIAudioViewLayout = new LinearLayout(mContext);
        lessonLEIAudioViewLayout.setOrientation(LinearLayout.VERTICAL);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        param.setMargins(0, 0, 0, 0);
        lessonLEIAudioViewLayout.setBackgroundResource(R.drawable.lei_video_view_background);
        lessonLEIAudioViewLayout.setLayoutParams(param);
        this.addView(lessonLEIAudioViewLayout);

        // coverBitmap stays null when there is no cover path or the bounds decode reports no
        // height; that null later drops the cover frame and gives the control row a top margin.
        Bitmap coverBitmap = null;
        if ((lessonLEIAudioItem.getCover() != null) && (lessonLEIAudioItem.getCover().length() > 0))
        {
            // The first pass decodes only the bounds, filling outHeight without allocating pixels,
            // so the sample size can be chosen before the real decode.
            BitmapFactory.Options preOption = new BitmapFactory.Options();
            preOption.inJustDecodeBounds = true;
            Bitmap bitmap1 = BitmapFactory.decodeFile(lessonLEIAudioItem.getCover(), preOption);
            if (preOption.outHeight > 0)
            {
                int heightExpected = MetrisUtil.dip2Pixel(mContext, 180);
                int heightActual = preOption.outHeight;
                int scale = 1;
                // Halves while the halved height still reaches the target, doubling the sample
                // size each time. For example, with a 270 px target and a 1200 px image: 600 ≥ 270
                // gives scale 2, 300 ≥ 270 gives scale 4, and 150 < 270 stops. The image then
                // decodes about 300 px tall, not below the target unless the source is already
                // smaller.
                while (heightActual / 2 >= heightExpected)
                {
                    heightActual /= 2;
                    scale *= 2;
                }
                BitmapFactory.Options postOption = new BitmapFactory.Options();
                postOption.inSampleSize = scale;
                bitmap1 = BitmapFactory.decodeFile(lessonLEIAudioItem.getCover(), postOption);
                // Only the outlined result is kept; bitmap1 is recycled on the next line, so the
                // returned bitmap must not depend on bitmap1's pixels.
                coverBitmap = ImageUtil.getOutlineBitmap(bitmap1.getWidth(), bitmap1.getHeight(), 1, 0xffcecece, bitmap1);
                bitmap1.recycle();
            }
        }

        // Row with weighted empty spacers on both sides, so the wrap-content middle column holding
        // the cover and transcript button is centred horizontally.
        LinearLayout videoViewLayout = new LinearLayout(mContext);
        videoViewLayout.setOrientation(LinearLayout.HORIZONTAL);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        videoViewLayout.setLayoutParams(param);
        lessonLEIAudioViewLayout.addView(videoViewLayout);

        TextView spacingLeftView = new TextView(mContext);
        param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        spacingLeftView.setLayoutParams(param);
        videoViewLayout.addView(spacingLeftView);

        LinearLayout middleAudioViewLayout = new LinearLayout(mContext);
        middleAudioViewLayout.setOrientation(LinearLayout.VERTICAL);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        middleAudioViewLayout.setLayoutParams(param);
        videoViewLayout.addView(middleAudioViewLayout);

        TextView spacingRightView = new TextView(mContext);
        param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        spacingRightView.setLayoutParams(param);
        videoViewLayout.addView(spacingRightView);

        if (coverBitmap != null)
        {
            // Cover frame: a fixed 200x160 dp box with a background image layered under the cover,
            // which is drawn inset by its margins.
            FrameLayout topAudioViewLayout = new FrameLayout(mContext);
            param = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 160));
            topAudioViewLayout.setLayoutParams(param);
            topAudioViewLayout.setPadding(0, MetrisUtil.dip2Pixel(mContext, 10), 0, MetrisUtil.dip2Pixel(mContext, 5));
            middleAudioViewLayout.addView(topAudioViewLayout);

            ImageView topAudioBackgroundImageView = new ImageView(mContext);
            FrameLayout.LayoutParams topAudioBackgroundImageViewParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            topAudioBackgroundImageView.setLayoutParams(topAudioBackgroundImageViewParam);
            topAudioBackgroundImageView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
            topAudioViewLayout.addView(topAudioBackgroundImageView);

            ImageView topAudioImageView = new ImageView(mContext);
            FrameLayout.LayoutParams videoImageButtonLayoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Mixed units: left, top, right and the extra 5 on the bottom are raw pixels, while
            // the rest of the bottom margin is 5 dp, matching the frame's 5 dp bottom padding.
            videoImageButtonLayoutParam.setMargins(3, 6, 3, MetrisUtil.dip2Pixel(mContext, 5) + 5);
            videoImageButtonLayoutParam.gravity = Gravity.CENTER;
            topAudioImageView.setLayoutParams(videoImageButtonLayoutParam);
            topAudioImageView.setBackgroundDrawable(new BitmapDrawable(coverBitmap));
            topAudioViewLayout.addView(topAudioImageView);
        }

        // The transcript button exists only for a non-empty transcript; a tap just notifies the
        // callback and this view shows nothing itself.
        if ((lessonLEIAudioItem.getTranscript() != null) && (lessonLEIAudioItem.getTranscript().length() > 0))
        {
            Button topAudioTranscriptButton = new Button(mContext);
            LinearLayout.LayoutParams topAudioTranscriptButtonParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 200),
                    MetrisUtil.dip2Pixel(mContext, 35));
            topAudioTranscriptButtonParam.gravity = Gravity.CENTER;
            topAudioTranscriptButtonParam.setMargins(0, 30, 0, MetrisUtil.dip2Pixel(mContext, 10));
            topAudioTranscriptButton.setLayoutParams(topAudioTranscriptButtonParam);
            topAudioTranscriptButton.setPadding(0, 0, 0, 0);
            topAudioTranscriptButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
            topAudioTranscriptButton.setText(R.string.course_learn_page_pronunciation_video_transcript);
            topAudioTranscriptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            topAudioTranscriptButton.setTextColor(Color.GRAY);
            middleAudioViewLayout.addView(topAudioTranscriptButton);

            topAudioTranscriptButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mCallback != null)
                    {
                        mCallback.onCourseLearnPageLEIAudioItemViewTranscriptClicked(CourseLearnPageLEIAudioItemView.this);
                    }
                }
            });
        }

        RelativeLayout lessonLEIAudioControlContainer = new RelativeLayout(mContext);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is zero when a cover was shown and the page margin otherwise; the bottom
        // margin is the page spacing.
        param.setMargins(StyleUtil.getLearnPageMargin(), (coverBitmap != null) ? 0 : StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
        lessonLEIAudioControlContainer.setLayoutParams(param);
        lessonLEIAudioViewLayout.addView(lessonLEIAudioControlContainer);

        ImageView lessonLEIAudioPlayControlView = new ImageView(mContext);
        RelativeLayout.LayoutParams lessonLEIAudioPlayControlViewParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 40), MetrisUtil.dip2Pixel(
                mContext, 40));
        lessonLEIAudioPlayControlView.setLayoutParams(lessonLEIAudioPlayControlViewParam);
        // The 40 dp icon sits at the left edge over the control strip, whose 40 dp left padding
        // keeps the bar clear of it.
        lessonLEIAudioPlayControlViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        lessonLEIAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_play);
        lessonLEIAudioControlContainer.addView(lessonLEIAudioPlayControlView);

        // Toggles playback. isAudioPlaying is false while a player is still preparing, so a second
        // tap then reaches startAudioPlaying, which does nothing because a player already exists.
        lessonLEIAudioPlayControlView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isAudioPlaying())
                {
                    startAudioPlaying();
                }
                else
                {
                    stopAudioPlaying();
                }
            }
        });
        mAudioPlayControlView = lessonLEIAudioPlayControlView;

        LinearLayout lessonLEIAudioControlLayout = new LinearLayout(mContext);
        lessonLEIAudioControlLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams lessonLEIAudioControlLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                MetrisUtil.dip2Pixel(mContext, 30));
        lessonLEIAudioControlLayoutParam.setMargins(0, 0, 0, 0);
        lessonLEIAudioControlLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        lessonLEIAudioControlLayout.setLayoutParams(lessonLEIAudioControlLayoutParam);
        lessonLEIAudioControlLayout.setBackgroundResource(R.drawable.course_learn_lei_audio_control_background);
        lessonLEIAudioControlLayout.setPadding(MetrisUtil.dip2Pixel(mContext, 40), 0, 0, 0);
        lessonLEIAudioControlContainer.addView(lessonLEIAudioControlLayout);

        // The bar is inflated from a layout resource; zero width with weight 1 lets it take the
        // space left beside the time label.
        ProgressBar lessonLEIAudioPlayControlBar = (ProgressBar) View.inflate(mContext, R.layout.course_learn_lei_audio_control_bar, null);
        LinearLayout.LayoutParams lessonLEIAudioPlayControlBarParam = new LinearLayout.LayoutParams(0, MetrisUtil.dip2Pixel(mContext, 10));
        lessonLEIAudioPlayControlBarParam.gravity = Gravity.CENTER_VERTICAL;
        lessonLEIAudioPlayControlBarParam.weight = 1;
        lessonLEIAudioPlayControlBarParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), 0);
        lessonLEIAudioPlayControlBar.setLayoutParams(lessonLEIAudioPlayControlBarParam);
        lessonLEIAudioControlLayout.addView(lessonLEIAudioPlayControlBar);
        mAudioPlayControlBar = lessonLEIAudioPlayControlBar;

        TextView lessonLEIAudioPlayControlTextView = new TextView(mContext);
        LinearLayout.LayoutParams lessonLEIAudioPlayControlTextViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lessonLEIAudioPlayControlTextViewParam.gravity = Gravity.CENTER;
        lessonLEIAudioPlayControlTextViewParam.setMargins(0, 0, StyleUtil.getLearnPageMargin(), 0);
        lessonLEIAudioPlayControlTextView.setLayoutParams(lessonLEIAudioPlayControlTextViewParam);
        lessonLEIAudioPlayControlTextView.setTextAppearance(mContext, R.style.GenericTinyDarkGrayTextView);
        lessonLEIAudioPlayControlTextView.setText("00:00");
        lessonLEIAudioControlLayout.addView(lessonLEIAudioPlayControlTextView);
        mAudioPlayControlTextView = lessonLEIAudioPlayControlTextView;

        // Moves the icon after the strip that was added later, so it draws on top of it and
        // receives touches first.
        lessonLEIAudioControlContainer.bringChildToFront(lessonLEIAudioPlayControlView);

        // No resume point yet, so the first start plays from the beginning.
        mAudioPlayerPosition = -1;
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    public void setCourseLearnPageLEIAudioItemViewCallback(CourseLearnPageLEIAudioItemViewCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Does nothing when a player already exists, so repeat calls during preparation or playback
     * are ignored. If opening the file or setting the data source throws, the new player is
     * dropped and no timer is started; a missing file also shows a long toast. Otherwise playback
     * begins later in onPrepared, not on return.
     */
    public void startAudioPlaying()
    {
        if (mAudioPlayer == null)
        {
            mAudioPlayer = new MediaPlayer();
            FileInputStream fis = null;
            try
            {
                LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem) this.getLessonSectionItem();
                // The path is read from the current item on each start, and MediaPlayer is given
                // the stream's file descriptor rather than the path.
                fis = new FileInputStream(lessonLEIAudioItem.getAudio());
                mAudioPlayer.setDataSource(fis.getFD());
            }
            catch (FileNotFoundException e)
            {
            	// Only a missing file is reported to the user; the other failures below just print
            	// their stack traces.
            	Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                // Clearing the field makes the check below skip preparation, listeners and the
                // timer.
                mAudioPlayer = null;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }

            if (mAudioPlayer != null)
            {
                // prepareAsync returns at once; seeking and starting happen in the prepared
                // listener.
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        // A resume point saved by an earlier stop is applied once and then
                        // cleared. For example, a stop at 42000 ms gives seekTo(42000), and a
                        // later fresh start begins at zero unless another stop saves a new point.
                        if (mAudioPlayerPosition >= 0)
                        {
                            mAudioPlayer.seekTo(mAudioPlayerPosition);
                            mAudioPlayerPosition = -1;
                        }
                        mAudioPlayer.start();
                        // The icon changes to pause only once playback has actually started.
                        mAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_pause);
                        if (mCallback != null)
                        {
                            mCallback.onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageLEIAudioItemView.this);
                        }
                    }
                });
                // At the natural end the player is released through stopAudioPlaying, which also
                // fires PlayFinished; the position and display are then reset so the next tap
                // restarts from 00:00.
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        stopAudioPlaying();
                        // Cleared after the stop because stopAudioPlaying may have stored a
                        // position.
                        mAudioPlayerPosition = -1;
                        mAudioPlayControlTextView.setText("00:00");
                        mAudioPlayControlBar.setProgress(0);
                    }
                });

                // 启动定时器
                mAudioPlayerTimer = new Timer();
                // The first tick runs at once and then every 1000 ms on the Timer's own thread,
                // which must not touch views, so each tick only sends message 0.
                mAudioPlayerTimer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        // UI变化需要在UI线程发送消息处理
                        // 注意mp只能用isPlaying()方法来确定当前状态，不能用其它的状态方法
                        Handler handler = mAudioPlayerHandler;
                        if (handler != null)
                        {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }, 0, 1000);

                // Created on the calling thread, whose looper receives the ticks. It updates the
                // bar and label only while the player reports playing, so a player that is still
                // preparing leaves the display unchanged.
                mAudioPlayerHandler = new Handler()
                {
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);
                        if ((mAudioPlayer != null) && mAudioPlayer.isPlaying())
                        {
                            int position = mAudioPlayer.getCurrentPosition();
                            int duration = mAudioPlayer.getDuration();
                            if (duration > 0)
                            {
                                // Scales position into the bar's range. For example, max 100,
                                // position 30000 and duration 120000 give 100*30000/120000 = 25.
                                long progress = mAudioPlayControlBar.getMax() * position / duration;
                                mAudioPlayControlBar.setProgress((int) progress);

                                // The label shows time left, truncated to whole seconds. For
                                // example, duration 125000 and position 30000 leave 95 s, shown as
                                // 01:35.
                                int left = (duration - position) / 1000;
                                int minutes = left / 60;
                                int seconds = left - minutes * 60;
                                mAudioPlayControlTextView.setText(String.format("%02d:%02d", minutes, seconds));
                            }
                        }
                    }
                };
            }
        }
    }

    /**
     * With no player it only resets the icon. Otherwise it stops the ticks, saves the position if
     * still playing, releases the player and fires PlayFinished. It leaves the bar and label as
     * they were, so a paused item still shows its progress.
     */
    public void stopAudioPlaying()
    {
        // 停止定时器
        if (mAudioPlayerTimer != null)
        {
            mAudioPlayerTimer.cancel();
            mAudioPlayerTimer.purge();
            mAudioPlayerTimer = null;
        }
        if (mAudioPlayerHandler != null)
        {
            mAudioPlayerHandler.removeMessages(0);
            mAudioPlayerHandler = null;
        }

        if (mAudioPlayer != null)
        {
            // The position is saved only when stopping mid-play; after natural completion
            // isPlaying is false, so nothing is saved here.
            if (mAudioPlayer.isPlaying())
            {
                mAudioPlayerPosition = mAudioPlayer.getCurrentPosition();
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
            // PlayFinished fires for a user pause, for natural completion and for outside calls
            // alike, but only when a player existed.
            if (mCallback != null)
            {
                mCallback.onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageLEIAudioItemView.this);
            }
        }
        // Needs onSectionItemLayout to have run, since the icon field is set there.
        mAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_play);
    }

    /**
     * False when there is no player and while a new player is still preparing.
     */
    public boolean isAudioPlaying()
    {
        return ((mAudioPlayer != null) ? mAudioPlayer.isPlaying() : false);
    }

    /**
     * Implemented by the host to react to this view; each method receives the view that raised the
     * event.
     */
    public interface CourseLearnPageLEIAudioItemViewCallback
    {
        /**
         * Called from onPrepared after start() and after the icon has switched to pause.
         */
        public void onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageLEIAudioItemView pageItemView);

        /**
         * Called when the transcript button is tapped; showing the transcript is left to the host.
         */
        public void onCourseLearnPageLEIAudioItemViewTranscriptClicked(CourseLearnPageLEIAudioItemView pageItemView);

        /**
         * Called from stopAudioPlaying after the player is released and the field cleared, before
         * the icon returns to play.
         */
        public void onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageLEIAudioItemView pageItemView);
    }
}
