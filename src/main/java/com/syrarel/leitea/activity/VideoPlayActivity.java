/*
 * Plays one video file, whose path arrives as an intent extra, on a SurfaceView with a tap-driven
 * overlay holding a seek bar and a remaining-time label. onCreate binds the views and the seek
 * listener, then calls initView, which builds the MediaPlayer once and starts loading only when
 * the surface is created; onPrepared sizes the surface, applies any saved position and starts
 * playback. A one-second Timer posts to mVideoPlayerHandler, which moves the seek bar and label on
 * the main thread while the user is not dragging. stopVideoPlaying releases the player and stores
 * its position for a later onPrepared to seek to.
 */
package com.syrarel.leitea.activity;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leitea.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayActivity extends AppCompatActivity {
    /**
     * Intent extra key under which callers pass the path given to MediaPlayer.setDataSource.
     */
    public static final String VIDEO_FILE_PATH_KEY = "filePath";

    private String mVideoPath;

    private MediaPlayer mPlayer;

    private RelativeLayout mLoadingLayout;
    private SurfaceView mVideoSurfaceView;
    private ImageButton mCourseVideoControlButton;

    private RelativeLayout mProgressLayout;
    private SeekBar mCourseVideoControlProgressBar;
    private TextView mCourseVideoControlProgressTextView;

    private Timer mVideoPlayerTimer;
    private Handler mVideoPlayerHandler;
    /**
     * True while the user drags the seek bar, so the one-second refresh does not move the thumb
     * under their finger.
     */
    private boolean mVideoPlayerSeeking;
    /**
     * Position in milliseconds saved by stopVideoPlaying and applied once in onPrepared; -1 means
     * nothing to apply. It starts at 0, so the first prepare seeks to 0.
     */
    private int mVideoPlayerLastPosition;

    /**
     * Hides the progress overlay when its delayed message arrives, five seconds after playback
     * starts or after a tap reveals the overlay.
     */
    private Handler mHideProgressHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplay);

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mVideoPath = getIntent().getStringExtra(VIDEO_FILE_PATH_KEY);

        mProgressLayout = (RelativeLayout) findViewById(R.id
                .course_learn_page_video_view_layout);

        mLoadingLayout = (RelativeLayout) findViewById(R.id
                .video_loading_layout);

        mCourseVideoControlProgressBar = (SeekBar) findViewById(R.id
                .course_learn_page_video_control_seekbar);
        mCourseVideoControlProgressTextView = (TextView) findViewById(R.id
                .course_learn_page_video_control_textview);
        mCourseVideoControlProgressBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mVideoPlayerSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    int progress = seekBar.getProgress();
                    int duration = mPlayer.getDuration();
                    // Maps the thumb back to milliseconds in int arithmetic: with a max of 100,
                    // progress 25 and a 200000 ms video, 25 * 200000 / 100 = 50000.
                    int position = (progress * duration) / mCourseVideoControlProgressBar
                            .getMax();
                    mPlayer.seekTo(position);
                    mVideoPlayerSeeking = false;

                    // Refreshes the bar and label at once instead of waiting up to a second for
                    // the timer; the handler still skips the update unless the player is playing.
                    mVideoPlayerHandler.sendEmptyMessage(0);
                }
            }
        });

        mVideoSurfaceView = (SurfaceView) findViewById(R.id.video_view);

        mCourseVideoControlButton = (ImageButton) findViewById(R.id
                .imageButton1);

        // Created on the main thread in onCreate, so its messages run there and may touch the
        // overlay view.
        mHideProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                mProgressLayout.setVisibility(View.INVISIBLE);
            }
        };

        // mPlayer is still null here, so initView takes its setup branch.
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Releases the player before the default back handling runs.
            stopVideoPlaying();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Does nothing more if the back key already released the player, since stopVideoPlaying
        // checks mPlayer for null.
        stopVideoPlaying();
        super.onDestroy();
        setResult(10);
    }

    /**
     * 初始化VideoView
     */
    private void initView() {

        // Acts as a toggle: with no player it builds the player, timer, surface callback and click
        // listeners; otherwise it starts a paused player or pauses a playing one, showing the
        // control button only while paused.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(new MediaPlayer
                    .OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopVideoPlaying();
                        mVideoPlayerLastPosition = -1;
                    }
                    // Shows the control button once playback ends; tapping it calls initView
                    // again.
                    mCourseVideoControlButton.setVisibility(View.VISIBLE);
                }
            });
            // Bound to the main thread that creates it, so the timer thread routes UI updates
            // through its messages.
            mVideoPlayerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (!mVideoPlayerSeeking && mPlayer != null && mPlayer
                            .isPlaying()) {
                        int progress = mPlayer.getCurrentPosition();
                        int dur = mPlayer.getDuration();
                        if (dur > 0) {
                            // Scales milliseconds to the bar's range: with max 100, position 50000
                            // and duration 200000 this gives 25. getMax() * progress is computed
                            // as int before widening to long.
                            long pos = mCourseVideoControlProgressBar.getMax
                                    () * progress / dur;
                            mCourseVideoControlProgressBar.setProgress((int)
                                    pos);

                            // Shows time left, not time elapsed: 200000 - 50000 = 150000 ms gives
                            // 150 s, that is 2 min and 30 s, printed as 02:30.
                            int second = (dur - progress) / 1000;
                            int min = second / 60;
                            int sec = second - min * 60;
                            mCourseVideoControlProgressTextView.setText
                                    (String.format("%02d:%02d", min, sec));

                        }
                    }
                }
            };
            mVideoPlayerTimer = new Timer();
            // Runs every 1000 ms on the Timer's own thread from the first tick, posting a message
            // only while the player is playing.
            mVideoPlayerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        mVideoPlayerHandler.sendEmptyMessage(0);
                    }
                }
            }, 0, 1000);

            mVideoSurfaceView.getHolder().setType(SurfaceHolder
                    .SURFACE_TYPE_PUSH_BUFFERS);
            mVideoSurfaceView.getHolder().addCallback(new SurfaceHolder
                    .Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int
                        format, int width, int height) {
                }

                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    // Loading begins only once the surface exists, because the player needs a
                    // surface to draw to.
                    mPlayer.setDisplay(mVideoSurfaceView.getHolder());
                    try {
                        mPlayer.setDataSource(mVideoPath);
                        // Returns at once; the file is prepared in the background and playback
                        // begins in onPrepared.
                        mPlayer.prepareAsync();
                        mPlayer.setOnPreparedListener(new MediaPlayer
                                .OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mLoadingLayout.setVisibility(View.GONE);

                                int iVideoWidth = mPlayer.getVideoWidth();
                                int iVideoHeight = mPlayer.getVideoHeight();
                                int iScreenWidth = getWindowManager()
                                        .getDefaultDisplay().getWidth();
                                int iWidth = iScreenWidth;
                                // Fits the video to the screen width and keeps its aspect: a
                                // 1280x720 video on a 1080-pixel-wide screen gets height 720/1280
                                // * 1080 = 607.
                                int iHeight = (int) (((float) iVideoHeight /
                                        iVideoWidth) * iScreenWidth);

                                RelativeLayout
                                        .LayoutParams videoSufaceViewLayoutParam
                                        = (RelativeLayout.LayoutParams)
                                        mVideoSurfaceView.getLayoutParams();
                                videoSufaceViewLayoutParam.width = iWidth;
                                videoSufaceViewLayoutParam.height = iHeight;
                                mVideoSurfaceView.setLayoutParams
                                        (videoSufaceViewLayoutParam);

                                // Applies the position saved by stopVideoPlaying, then clears it
                                // so it is used only once.
                                if (mVideoPlayerLastPosition >= 0) {
                                    mPlayer.seekTo
                                            (mVideoPlayerLastPosition);
                                    mVideoPlayerLastPosition = -1;
                                }

                                // Queued before start but handled after onPrepared returns, when
                                // isPlaying is true, so the bar shows at once instead of after the
                                // first timer tick.
                                mVideoPlayerHandler.sendEmptyMessage(0);

                                mPlayer.start();
                                mHideProgressHandler.sendEmptyMessageDelayed(0,
                                        5000);
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                }
            });

            mVideoSurfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayer != null) {
                        // A tap while the overlay is hidden only reveals it for five seconds; once
                        // it is visible, taps toggle between pause and play.
                        if (mProgressLayout.getVisibility() == View.INVISIBLE) {
                            mProgressLayout.setVisibility(View.VISIBLE);
                            mHideProgressHandler.sendEmptyMessageDelayed(0,
                                    5000);
                        } else if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            mCourseVideoControlButton.setVisibility(View
                                    .VISIBLE);
                        } else {
                            mPlayer.start();
                            mCourseVideoControlButton.setVisibility(View
                                    .INVISIBLE);
                        }
                    }
                }
            });

            mCourseVideoControlButton.setBackgroundColor(android.R.color
                    .transparent);
            mCourseVideoControlButton.setVisibility(View.INVISIBLE);
            mCourseVideoControlButton.setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reuses initView as a toggle: it resumes a paused player or rebuilds a
                    // released one.
                    initView();
                }
            });
        } else if (!mPlayer.isPlaying()) {
            mPlayer.start();
            mCourseVideoControlButton.setVisibility(View.INVISIBLE);
        } else {
            mPlayer.pause();
            mCourseVideoControlButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tears down in order: cancels the timer, drops the handler, saves the current position, then
     * stops and releases the player. Leaves mPlayer null, which the other methods test to spot a
     * released player.
     */
    private void stopVideoPlaying() {
        if (mPlayer != null) {
            if (mVideoPlayerTimer != null) {
                mVideoPlayerTimer.cancel();
                mVideoPlayerTimer = null;
            }
            mVideoPlayerHandler = null;
            if (mPlayer != null) {
                mVideoPlayerLastPosition = mPlayer.getCurrentPosition();
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
            mCourseVideoControlButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses without releasing, so the position is kept; does nothing with no player or one
     * already paused.
     */
    public void pauseVideo() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refits the surface to the new screen width with the same aspect rule as onPrepared,
        // since rotation changes the width.
        if (mPlayer != null) {
            int iVideoWidth = mPlayer.getVideoWidth();
            int iVideoHeight = mPlayer.getVideoHeight();
            int iScreenWidth = getWindowManager().getDefaultDisplay()
                    .getWidth();
            int iWidth = iScreenWidth;
            int iHeight = (int) (((float) iVideoHeight / iVideoWidth) *
                    iScreenWidth);

            RelativeLayout.LayoutParams videoSufaceViewLayoutParam =
                    (RelativeLayout.LayoutParams) mVideoSurfaceView
                            .getLayoutParams();
            videoSufaceViewLayoutParam.width = iWidth;
            videoSufaceViewLayoutParam.height = iHeight;
            mVideoSurfaceView.setLayoutParams(videoSufaceViewLayoutParam);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }
}
