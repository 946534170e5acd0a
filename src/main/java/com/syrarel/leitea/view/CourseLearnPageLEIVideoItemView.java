/*
 * A lesson page item that shows one video: an optional direction line, a cover image with a play
 * icon over a video surface, an optional transcript button, and a fullscreen button beside the
 * frame. Tapping the cover calls startVideoPlaying, which opens the video file in a MediaPlayer;
 * when the player is prepared it hides the cover, shows the fullscreen button, seeks to any
 * pending position and starts. Tapping the surface, finishing the video, or calling
 * stopVideoPlaying fades the cover back in and releases the player. For fullscreen handoff,
 * mVideoPlayerSwitching skips those animations: the player is released at once and its position is
 * passed out through the callback, and resumeVideoPlaying later seeks a new player back to that
 * position. Tracking the position and the switching flag is shared by every playback method, and
 * onSectionItemLayout must run first because they all use the views it creates.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonLEIVideoItem;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The views are built in code, not from XML, in onSectionItemLayout; the item is read through
 * getLessonSectionItem and cast to LessonLEIVideoItem.
 */
public class CourseLearnPageLEIVideoItemView extends CourseLearnPageLEIItemView
{
    /**
     * Listener for the page that hosts this item; every method receives the view that fired it.
     */
    public interface CourseLearnPageLEIVideoItemViewCallback
    {
        /**
         * Fired from the transcript button, which exists only when the item has a non-empty
         * transcript.
         */
        public abstract void onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView view);

        /**
         * Fired from onPrepared, right after MediaPlayer.start, for both a fresh start and a
         * resumed one.
         */
        public abstract void onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView view);

        /**
         * Fired only after the 500 ms cover fade-in ends and the player has been released; a
         * fullscreen handoff does not fire it.
         */
        public abstract void onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView view);

        /**
         * Fired by the fullscreen button with the playback position in milliseconds, read before
         * the player is released; the host can later pass it back to resumeVideoPlaying.
         */
        public abstract void onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView view, int videoPosition);
    }

    /**
     * May be null; every call site checks for null before notifying.
     */
    private CourseLearnPageLEIVideoItemViewCallback mCallback;

    /**
     * Shown only while a prepared player is running, and hidden again when playback stops or
     * resumeVideoPlaying gets a negative position.
     */
    private ImageButton mFullscreenPlayButton;
    /**
     * Kept INVISIBLE when no player exists and made VISIBLE just before a new player is attached
     * to its holder.
     */
    private SurfaceView mVideoSurfaceView;
    /**
     * Non-null from startVideoPlaying until it is released; startVideoPlaying does nothing while
     * it is non-null, so there is at most one player at a time.
     */
    private MediaPlayer mVideoPlayer;
    /**
     * Stacked above the surface in the same frame, so while visible it covers the video area and
     * takes the play taps.
     */
    private ImageButton mVideoImageButton;

    /**
     * Position in milliseconds to seek to once the next player is prepared; -1 means start from
     * the beginning, and onPrepared resets it to -1 after seeking.
     */
    private int mVideoPlayerPosition;
    /**
     * True while playback is moving to or from fullscreen; it skips the cover and fullscreen
     * button animations and the PlayFinished callback, and it is cleared by onPrepared or by the
     * immediate-release branch of stopVideoPlaying.
     */
    private boolean mVideoPlayerSwitching;

    public CourseLearnPageLEIVideoItemView(Context context)
    {
        super(context);
    }

    public CourseLearnPageLEIVideoItemView(Context context, AttributeSet attrs)
    {

        super(context, attrs);
    }

    /**
     * Builds the whole view tree for the item and resets the playback state; the playback methods
     * dereference the views created here.
     */
    @Override
    public void onSectionItemLayout()
    {
        setOrientation(VERTICAL);

        // LEIVideo item.
        LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem) getLessonSectionItem();


        // Direction?
        if (lessonLEIVideoItem.getDirection() != null && lessonLEIVideoItem.getDirection().length() > 0)
        {
            // Added only when the direction text is non-empty, so items without it start directly
            // with the video row.
            TextView headTextView = new TextView(mContext);
            LinearLayout.LayoutParams headTextViewParam =
                new LinearLayout.LayoutParams(
                                              android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                              android.view.ViewGroup.LayoutParams.FILL_PARENT);
            headTextViewParam.setMargins(
                                         StyleUtil.getLearnPageMargin(),
                                         StyleUtil.getLearnPageSpacing(),
                                         StyleUtil.getLearnPageMargin(),
                                         StyleUtil.getLearnPageMargin());
            headTextView.setLayoutParams(headTextViewParam);
            headTextView.setText(lessonLEIVideoItem.getDirection());
            headTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            headTextView.setTextColor(StyleUtil.getLearnPageTextColor());
            headTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
            addView(headTextView);
        }

        // Video layout.
        LinearLayout lessonLEIVideoViewLayout = new LinearLayout(mContext);
        // Vertical column that holds the centred video row.
        lessonLEIVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lessonLEIVideoViewLayoutParam =
            new LinearLayout.LayoutParams(
                                          android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                          android.view.ViewGroup.LayoutParams.FILL_PARENT);
        lessonLEIVideoViewLayoutParam.setMargins(0, 0, 0, 0);
        lessonLEIVideoViewLayout.setLayoutParams(lessonLEIVideoViewLayoutParam);
        addView(lessonLEIVideoViewLayout);

        // Horizontal row: zero-width spacers with weight 1 on each side and a wrap-content middle
        // column between them.
        LinearLayout videoViewLayout = new LinearLayout(mContext);
        videoViewLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams videoViewLayoutParam =
            new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        videoViewLayout.setLayoutParams(videoViewLayoutParam);
        videoViewLayout.setBackgroundResource(R.drawable.lei_video_view_background);

        lessonLEIVideoViewLayout.addView(videoViewLayout);

        TextView spacingLeftView = new TextView(mContext);
        LinearLayout.LayoutParams spacingLeftViewLayoutParam =
            new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        // Both spacers have weight 1 and zero width, so they split the leftover width equally and
        // centre the middle column; for example, a 720 px row with a 400 px middle column gives
        // each spacer 160 px.
        spacingLeftViewLayoutParam.weight = 1.0f;
        spacingLeftView.setLayoutParams(spacingLeftViewLayoutParam);
        videoViewLayout.addView(spacingLeftView);

        LinearLayout middleVideoViewLayout = new LinearLayout(mContext);
        middleVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams middleVideoViewLayoutParam =
            new LinearLayout.LayoutParams(
                                          android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                          android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        middleVideoViewLayoutParam.setMargins(0, 0, 0, 0);
        middleVideoViewLayout.setLayoutParams(middleVideoViewLayoutParam);
        videoViewLayout.addView(middleVideoViewLayout);

        // The right spacer is a RelativeLayout, so the fullscreen button can be pinned to its
        // bottom edge, beside the video frame.
        RelativeLayout spacingRightView = new RelativeLayout(mContext);
        LinearLayout.LayoutParams spacingRightViewLayoutParam =
            new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        spacingRightViewLayoutParam.weight = 1.0f;
        spacingRightView.setLayoutParams(spacingRightViewLayoutParam);
        videoViewLayout.addView(spacingRightView);

        // The fullscreen button.
        mFullscreenPlayButton = new ImageButton(mContext);
        RelativeLayout.LayoutParams fullscreenButtonParam =
            new RelativeLayout.LayoutParams(
                                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spacer fills the row's height, so the button sits at the row's bottom unless the
        // margin below lifts it.
        fullscreenButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        // With a transcript, the 45 dp bottom margin equals the transcript button's 35 dp height
        // plus its 10 dp bottom margin, so the button lines up with the bottom of the video frame
        // instead of the transcript button.
        if (lessonLEIVideoItem.getTranscript() != null && lessonLEIVideoItem.getTranscript().length() > 0)
            fullscreenButtonParam.setMargins(0, 0, 0, MetrisUtil.dip2Pixel(mContext, 45));
        else
            fullscreenButtonParam.setMargins(0, 0, 0, MetrisUtil.dip2Pixel(mContext, 2));
        mFullscreenPlayButton.setLayoutParams(fullscreenButtonParam);
        mFullscreenPlayButton.setBackgroundColor(Color.TRANSPARENT);
        mFullscreenPlayButton.setImageResource(R.drawable.course_learn_video_fullscreen);
        // Stays hidden until onPrepared fades it in; before that there is no playing video to hand
        // off.
        mFullscreenPlayButton.setVisibility(View.GONE);
        spacingRightView.addView(mFullscreenPlayButton);

        mFullscreenPlayButton.setOnClickListener(
                                                 new View.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(View v)
                                                     {
                                                         // The position is read before stopVideoPlaying
                                                         // releases the player; setting the switching flag
                                                         // first makes stopVideoPlaying release at once,
                                                         // without the cover fade or a PlayFinished callback.
                                                         int videoPlayerPosition = mVideoPlayer.getCurrentPosition();
                                                         mVideoPlayerSwitching = true;
                                                         stopVideoPlaying();
                                                         if (mCallback != null)
                                                             mCallback.onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView.this, videoPlayerPosition);
                                                     }
                                                 });

        // Video cover.
        Bitmap bitmap = processVideoImage(lessonLEIVideoItem.getCover());

        // Video view, including background image,
        // video player and play icon.
        FrameLayout topVideoViewLayout = new FrameLayout(mContext);
        // Frame size comes from the superclass's getVideoImageViewParamsWidth and
        // getVideoImageViewParamsHeight; the background image, surface and cover all fill it.
        LinearLayout.LayoutParams topVideoViewLayoutParam =
            new LinearLayout.LayoutParams(getVideoImageViewParamsWidth(), getVideoImageViewParamsHeight());
        topVideoViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 8), 0, MetrisUtil.dip2Pixel(mContext, 3));
        topVideoViewLayout.setLayoutParams(topVideoViewLayoutParam);
        middleVideoViewLayout.addView(topVideoViewLayout);

        // Added first, so it is drawn beneath both the surface and the cover.
        ImageView topVideoBackgroundImageView = new ImageView(mContext);
        FrameLayout.LayoutParams topVideoBackgroundImageViewParam =
            new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        topVideoBackgroundImageView.setLayoutParams(topVideoBackgroundImageViewParam);
        topVideoBackgroundImageView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
        topVideoViewLayout.addView(topVideoBackgroundImageView);

        mVideoSurfaceView = new SurfaceView(mContext);
        FrameLayout.LayoutParams topVideoSurfaceViewParam =
            new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        // These raw pixel margins match the cover button's, so the video and the cover occupy the
        // same rectangle inside the background frame.
        topVideoSurfaceViewParam.setMargins(5, 8, 5, 14);
        topVideoSurfaceViewParam.gravity = Gravity.CENTER;
        mVideoSurfaceView.setLayoutParams(topVideoSurfaceViewParam);
        // Push-buffer surfaces are what older Android versions need for MediaPlayer to render
        // video into the holder.
        mVideoSurfaceView.getHolder()
                         .setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mVideoSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        mVideoSurfaceView.getHolder()
                         .addCallback(new SurfaceHolder.Callback()
                         {
                             @Override
                             public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                             {
                             }

                             @Override
                             public void surfaceCreated(SurfaceHolder holder)
                             {
                             }

                             @Override
                             public void surfaceDestroyed(SurfaceHolder holder)
                             {
                             }
                         });
        // Tapping the video while it plays stops it and brings back the cover; the tap is ignored
        // when nothing is playing.
        mVideoSurfaceView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isVideoPlaying())
                    stopVideoPlaying();
            }
        });
        topVideoViewLayout.addView(mVideoSurfaceView);

        // Added last, so it lies on top of the surface and hides it until onPrepared sets it to
        // GONE.
        mVideoImageButton = new ImageButton(mContext);
        FrameLayout.LayoutParams videoImageButtonLayoutParam =
            new FrameLayout.LayoutParams(
                                         android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                         android.view.ViewGroup.LayoutParams.FILL_PARENT);
        videoImageButtonLayoutParam.setMargins(5, 8, 5, 14);
        videoImageButtonLayoutParam.gravity = Gravity.CENTER;
        mVideoImageButton.setLayoutParams(videoImageButtonLayoutParam);
        mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
        // A null cover bitmap leaves only the play icon on a transparent background, with the
        // frame's background image showing through.
        if (bitmap != null)
            mVideoImageButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
        else
            mVideoImageButton.setBackgroundColor(Color.TRANSPARENT);
        topVideoViewLayout.addView(mVideoImageButton);

        // Only starts playback when nothing is playing; startVideoPlaying also does nothing while
        // an earlier player still exists.
        mVideoImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isVideoPlaying())
                    startVideoPlaying();
            }
        });

        // Video transcript?
        if (lessonLEIVideoItem.getTranscript() != null && lessonLEIVideoItem.getTranscript().length() > 0)
        {
            // Fixed 200x35 dp button centred under the video; its height and 10 dp bottom margin
            // set the 45 dp offset used for the fullscreen button.
            Button topVideoTranscriptButton = new Button(mContext);
            LinearLayout.LayoutParams topVideoTranscriptButtonParam =
                new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 35));
            topVideoTranscriptButtonParam.gravity = Gravity.CENTER;
            topVideoTranscriptButtonParam.setMargins(0, 0, 0, MetrisUtil.dip2Pixel(mContext, 10));
            topVideoTranscriptButton.setLayoutParams(topVideoTranscriptButtonParam);
            topVideoTranscriptButton.setPadding(0, 0, 0, 0);
            topVideoTranscriptButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
            topVideoTranscriptButton.setText(R.string.course_learn_page_pronunciation_video_transcript);
            topVideoTranscriptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            topVideoTranscriptButton.setTextColor(Color.GRAY);
            middleVideoViewLayout.addView(topVideoTranscriptButton);

            topVideoTranscriptButton.setOnClickListener(
                                                        new View.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(View v)
                                                            {
                                                                if (mCallback != null)
                                                                    mCallback.onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView.this);
                                                            }
                                                        });
        }

        // Others.
        mVideoPlayerPosition = -1;
        // Every layout pass clears any pending seek and any fullscreen handoff in progress.
        mVideoPlayerSwitching = false;
    }

    /**
     * With true, only the picture is detached so the player can continue without a display; with
     * false, the position is saved and playback is restarted through onResumeStopVideoPlaying.
     */
    public void playAudio(boolean flag)
    {
        if (flag)
        {
            // Detaching the display leaves the player itself running and keeps mVideoPlayer
            // non-null.
            if (mVideoPlayer != null)
                mVideoPlayer.setDisplay(null);
        }
        else
        {
            // Saved so the restart in onResumeStopVideoPlaying seeks back here; with no player
            // nothing is saved and the stop does nothing.
            if (mVideoPlayer != null)
                mVideoPlayerPosition = mVideoPlayer.getCurrentPosition();

            onResumeStopVideoPlaying();
        }
    }

    /**
     * Creates and prepares one MediaPlayer for the item's video; playback itself begins
     * asynchronously in onPrepared, not in this method.
     */
    private void startVideoPlaying()
    {
        // An existing player, including one still waiting for its stop fade to finish, blocks a
        // new start.
        if (mVideoPlayer == null)
        {
            mVideoPlayer = new MediaPlayer();
            // The surface must be visible before it is handed to the player as its display.
            mVideoSurfaceView.setVisibility(View.VISIBLE);
            mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // When the video finishes it goes through the same stop path as a tap, fading the
            // cover back and releasing the player.
            mVideoPlayer.setOnCompletionListener(new OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    stopVideoPlaying();
                }
            });
            mVideoPlayer.setDisplay(mVideoSurfaceView.getHolder());
            FileInputStream fileInputStream = null;
            try
            {
                LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem) getLessonSectionItem();
                // The video is read from a local file through a FileDescriptor rather than from a
                // URI.
                fileInputStream = new FileInputStream(lessonLEIVideoItem.getVideo());
                mVideoPlayer.setDataSource(fileInputStream.getFD());
                // prepareAsync returns immediately; the listener set next runs once preparation is
                // done.
                mVideoPlayer.prepareAsync();
                mVideoPlayer.setOnPreparedListener(new OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        // On a fresh start the cover fades out and the fullscreen button fades in
                        // over 300 ms; on a fullscreen return the flag is only cleared, because
                        // the handoff left the cover hidden and the fullscreen button visible.
                        if (!mVideoPlayerSwitching)
                        {
                            mVideoImageButton.setVisibility(View.GONE);
                            Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
                            fadeOutAnimation.setDuration(300);
                            fadeOutAnimation.setAnimationListener(
                                                                  new Animation.AnimationListener()
                                                                  {
                                                                      @Override
                                                                      public void onAnimationStart(Animation animation)
                                                                      {
                                                                      }

                                                                      @Override
                                                                      public void onAnimationEnd(Animation animation)
                                                                      {
                                                                      }

                                                                      @Override
                                                                      public void onAnimationRepeat(Animation animation)
                                                                      {
                                                                      }
                                                                  });
                            mVideoImageButton.startAnimation(fadeOutAnimation);

                            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
                            fadeInAnimation.setDuration(300);
                            mFullscreenPlayButton.setVisibility(View.VISIBLE);
                            mFullscreenPlayButton.startAnimation(fadeInAnimation);
                        }
                        else
                            mVideoPlayerSwitching = false;

                        // A pending position from resumeVideoPlaying or playAudio(false) is used
                        // once; for example, 12000 seeks to 12 s and then resets to -1, so the
                        // next start begins at 0.
                        if (mVideoPlayerPosition >= 0)
                        {
                            mVideoPlayer.seekTo(mVideoPlayerPosition);
                            mVideoPlayerPosition = -1;
                        }

                        // PlayStarted is sent only after start has been called on the prepared
                        // player.
                        mVideoPlayer.start();
                        if (mCallback != null)
                            mCallback.onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView.this);
                    }
                });
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                // An unreadable or missing video file shows a long toast in addition to the stack
                // trace.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            // The stream is closed after the try, whether setDataSource succeeded or one of the
            // caught exceptions occurred.
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports false when there is no player, including during the short window after a stop and
     * before the player is released.
     */
    public boolean isVideoPlaying()
    {
        return (mVideoPlayer != null ? mVideoPlayer.isPlaying() : false);
    }

    /**
     * Same stop path as stopVideoPlaying, except that once the cover fade ends it starts a new
     * player, which seeks to the position saved by playAudio(false).
     */
    private void onResumeStopVideoPlaying()
    {
        if (mVideoPlayer != null)
        {
            // Stopping is skipped if the player is already paused or completed; the release
            // happens later in the animation listener.
            if (mVideoPlayer.isPlaying())
                mVideoPlayer.stop();

            // While switching is in progress this method only stops the player and leaves it
            // unreleased, with no fade and no restart.
            if (!mVideoPlayerSwitching)
            {
                mVideoImageButton.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
                fadeInAnimation.setDuration(500);

                fadeInAnimation.setAnimationListener(
                                                     new Animation.AnimationListener()
                                                     {

                                                         @Override
                                                         public void onAnimationStart(Animation animation)
                                                         {

                                                         }

                                                         @Override
                                                         public void onAnimationEnd(Animation animation)
                                                         {

                                                             // Release, hiding the surface and PlayFinished
                                                             // happen only after the 500 ms fade, and then
                                                             // playback starts again on a fresh player.
                                                             mVideoPlayer.release();
                                                             mVideoPlayer = null;
                                                             mVideoSurfaceView.setVisibility(View.INVISIBLE);

                                                             if (mCallback != null)
                                                                 mCallback.onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);

                                                             // Play again;
                                                             startVideoPlaying();
                                                         }

                                                         @Override
                                                         public void onAnimationRepeat(Animation animation)
                                                         {
                                                         }
                                                     });

                mVideoImageButton.startAnimation(fadeInAnimation);
                mFullscreenPlayButton.setVisibility(View.GONE);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
                fadeOutAnimation.setDuration(500);
                mFullscreenPlayButton.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * Fades the cover back in over 500 ms and releases the player when the fade ends, or, during a
     * fullscreen handoff, releases it at once.
     */
    public void stopVideoPlaying()
    {
        if (mVideoPlayer != null)
        {
            if (mVideoPlayer.isPlaying())
                mVideoPlayer.stop();

            // On a normal stop, mVideoPlayer stays non-null until the fade ends, so taps on the
            // cover during those 500 ms do not start a second player.
            if (!mVideoPlayerSwitching)
            {
                mVideoImageButton.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
                fadeInAnimation.setDuration(500);

                fadeInAnimation.setAnimationListener(
                                                     new Animation.AnimationListener()
                                                     {

                                                         @Override
                                                         public void onAnimationStart(Animation animation)
                                                         {

                                                         }

                                                         @Override
                                                         public void onAnimationEnd(Animation animation)
                                                         {
                                                             // Null checks here cover the case where the player
                                                             // was already released before the fade ended.
                                                             if (mVideoPlayer != null)
                                                                 mVideoPlayer.release();
                                                             mVideoPlayer = null;
                                                             if (mVideoSurfaceView != null)
                                                                 mVideoSurfaceView.setVisibility(View.INVISIBLE);

                                                             if (mCallback != null)
                                                                 mCallback.onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);
                                                         }

                                                         @Override
                                                         public void onAnimationRepeat(Animation animation)
                                                         {
                                                         }
                                                     });
                mVideoImageButton.startAnimation(fadeInAnimation);
                mFullscreenPlayButton.setVisibility(View.GONE);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
                fadeOutAnimation.setDuration(500);
                mFullscreenPlayButton.startAnimation(fadeOutAnimation);
            }
            else
            {
                // Handoff branch: immediate release with no animation and no callback, and the
                // flag is cleared so the next normal stop animates again.
                mVideoPlayer.release();
                mVideoPlayer = null;

                mVideoSurfaceView.setVisibility(View.INVISIBLE);
                mVideoPlayerSwitching = false;

            }
        }
    }

    /**
     * Called with the position returned from fullscreen; a value of 0 or more restarts playback
     * there, and a negative value just restores the cover and hides the fullscreen button.
     */
    public void resumeVideoPlaying(int position)
    {
        mVideoPlayerPosition = position;
        if (mVideoPlayerPosition >= 0)
        {
            // The flag makes onPrepared skip the cover and button animations, because the handoff
            // left the cover hidden and the fullscreen button showing.
            mVideoPlayerSwitching = true;
            startVideoPlaying();
        }
        else
        {
            // No position means no playback, so the idle look is shown: cover fades in over 300 ms
            // and the fullscreen button fades out over 500 ms.
            mVideoImageButton.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            fadeInAnimation.setDuration(300);
            mVideoImageButton.startAnimation(fadeInAnimation);
            mFullscreenPlayButton.setVisibility(View.GONE);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
            fadeOutAnimation.setDuration(500);
            mFullscreenPlayButton.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off all notifications.
     */
    public void setCourseLearnPageLEIVideoItemViewCallback(CourseLearnPageLEIVideoItemViewCallback callback)
    {
        mCallback = callback;
    }
}
