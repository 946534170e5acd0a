/*
 * Video panel built on a RelativeLayout. setData normalises the URL and then calls creatViews.
 * creatViews looks up the child views by id, so the layout must already be inflated, then creates
 * a SurfacePlayer registered with RecordHelper and attaches the listeners. On the video surface,
 * vertical drags on the right half change the music volume, and short taps show or hide the
 * controller bar. Tapping the play area starts, pauses or restarts playback. The full-screen
 * button stops this player and opens VideoPlayActivity at the current position.
 */
package com.syrarel.leitea.classtest.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.VideoPlayActivity;
import com.syrarel.leitea.classtest.ui.utils.RecordHelper;
import com.syrarel.leitea.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoRelative extends RelativeLayout {
    private AudioManager mAudioManager;
    /**
     * Point of the last classified move. Deltas are measured from here, not from the touch-down
     * point.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Touch-down point, used at ACTION_UP to tell a tap from a drag.
     */
    private int startX;
    private int startY;
    /**
     * 18dp in pixels. It is both the minimum drag that counts as a gesture and the largest
     * movement still treated as a tap.
     */
    private int threshold;
    /**
     * Refreshed on every touch event. height scales the volume step size.
     */
    int width, height;
    private Context mContext;
    private boolean options;
    private SurfaceView surfaceView;
    private TextView timeAll, timePosition, test_video_time;

    private String url;

    private Button btnPlayUrl, btnPause, btnStop, btnDa;

    private SeekBar skbProgress;

    private SurfacePlayer player;

    private LinearLayout playerController;

    private RelativeLayout video_play_rela;

    private final static int HIDE_TIME = 5000;

    /**
     * Read once, when the view is constructed. It is the context used to launch the full-screen
     * activity.
     */
    private Activity activity = LEIApplication.getInstance().getLastActivity();

    public VideoRelative(Context context) {
        super(context);
    }

    public VideoRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same URL normalisation as the other overload. options keeps whatever value it already had,
     * false by default.
     */
    public void setData(String url, Context context) {


        if (url != null && !url.equals("")) {
            if (url.startsWith("http://"))
                this.url = url;
            else
                this.url = "http://leicloud.qiniudn.com/" + url;

        } else
            this.url = null;
        mContext = context;
        creatViews();

    }

    /**
     * options is set before creatViews because it is handed to the SurfacePlayer constructor.
     */
    public void setData(String url, boolean options, Context context) {
        if (url != null && !url.equals("")) {
            if (url.startsWith("http://"))
                this.url = url;
            else
                this.url = "http://leicloud.qiniudn.com/" + url;

        } else
            this.url = null;

        this.options = options;
        mContext = context;
        creatViews();
    }

    /**
     * Each call creates and registers a new SurfacePlayer. Calling setData twice therefore leaves
     * two players in RecordHelper.
     */
    private void creatViews() {

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.err("onClick");
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        surfaceView.setOnTouchListener(mTouchListener);

        btnPlayUrl = (Button) findViewById(R.id.btnPlayUrl);
        btnPlayUrl.setOnClickListener(new ClickEvent());

        playerController = (LinearLayout) findViewById(R.id.ll_PlayerController);

        btnDa = (Button) findViewById(R.id.btnQuanPing);
        btnDa.setOnClickListener(new ClickEvent());

        timeAll = (TextView) findViewById(R.id.tvTotalTime);
        timePosition = (TextView) findViewById(R.id.tvPlayTime);
        test_video_time = (TextView) findViewById(R.id.test_video_time);

        video_play_rela = (RelativeLayout) findViewById(R.id.video_play_rela);
        video_play_rela.setOnClickListener(new ClickEvent());

        skbProgress = (SeekBar) findViewById(R.id.skbProgress);
        skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

        player = new SurfacePlayer(surfaceView, skbProgress, mContext, timePosition, test_video_time, video_play_rela, options);
        RecordHelper.getInstance().addSurfacePlayers(player);
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        // Converts 18dp to pixels; on a 2x density screen this is about 36px.
        threshold = DensityUtils.dip2px(mContext, 18);

    }

    /**
     * Always returns true, so the surface receives the whole gesture stream from down through up.
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean adjustAudio = false;
            float x = event.getX();
            float y = event.getY();
            width = view.getWidth();
            height = view.getHeight();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("result", x + "======ACTION_DOWN======" + y);
                    mLastMotionX = x;
                    mLastMotionY = y;
                    startX = (int) x;
                    startY = (int) y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("result", x + "======ACTION_MOVE======" + y);
                    final float deltaX = x - mLastMotionX;
                    final float deltaY = y - mLastMotionY;
                    final float absDeltaX = Math.abs(deltaX);
                    final float absDeltaY = Math.abs(deltaY);
                    // When both axes pass the threshold, the larger one decides. Vertical-only
                    // movement means volume, and horizontal-only means no volume change. Smaller
                    // moves break out without updating the last point, so they build up; with a
                    // 36px threshold, five 10px moves count as a 50px drag.
                    if (absDeltaX > threshold && absDeltaY > threshold) {

                        if (absDeltaX < absDeltaY) {
                            adjustAudio = true;
                        } else {
                            adjustAudio = false;
                        }
                    } else if (absDeltaX < threshold && absDeltaY > threshold) {
                        adjustAudio = true;
                    } else if (absDeltaX > threshold
                            && absDeltaY < threshold) {
                        adjustAudio = false;
                    } else {
                        // Movement too small to classify: keep the last position
                        break;
                    }
                    // Only drags on the right half change volume. A positive deltaY (finger moving
                    // down) lowers it, and a negative one raises it.
                    if (adjustAudio && x >= width / 2) {
                        if (deltaY > 0) {
                            volumeDown(absDeltaY);
                        } else if (deltaY < 0) {
                            volumeUp(absDeltaY);
                        }
                    }
                    // The reference point advances after every classified move, horizontal ones
                    // included, so each step is measured from the previous one.
                    mLastMotionX = x;
                    mLastMotionY = y;

                    break;
                case MotionEvent.ACTION_UP:
                    Log.e("result", x + "======ACTION_UP======" + y);
                    // Total movement beyond the threshold on either axis from the down point
                    // cancels the tap. isClick is set back to true afterwards, so the next gesture
                    // starts out as a tap.
                    if (Math.abs(x - startX) > threshold
                            || Math.abs(y - startY) > threshold
                            ) {
                        isClick = false;
                    }
                    mLastMotionX = 0;
                    mLastMotionY = 0;
                    startX = 0;
                    if (isClick) {
                        Log.i("result", "isClick");
                        // Toggles the controller bar between GONE and VISIBLE.
                        if (playerController.getVisibility() == View.VISIBLE){
                            playerController.setVisibility(View.GONE);
                        }else {
                            playerController.setVisibility(View.VISIBLE);
                        }

                    }
                    isClick = true;
                    break;
                default:
                    break;
            }
            return true;
        }

    };

    private boolean isClick = true;

    /**
     * The step count is the drag's share of the view height times max times 3, truncated. For
     * example, max 15, height 600 and a 40px drag give 40/600*15*3 = 3 steps. The result is
     * clamped at 0, and flags 0 shows no system volume UI.
     */
    private void volumeDown(float delatY) {
        int max = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        int down = (int) (delatY / height * max * 3);
        int volume = Math.max(current - down, 0);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                0);
    }

    /**
     * Same scaling as volumeDown, clamped to the stream maximum.
     */
    private void volumeUp(float delatY) {
        int max = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        int up = (int) (delatY / height * max * 3);
        int volume = Math.min(current + up, max);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                0);
    }

    /*
     * 进度条：
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        /**
         * Target position in milliseconds. It is updated on every change, including ones not made
         * by the user, but only applied when touch tracking stops.
         */
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Maps the bar position to milliseconds. For example, max 100, duration 200000 and bar
            // 25 give 50000.
            this.progress = progress * player.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking happens once, on release, rather than continuously while dragging.
            player.mediaPlayer.seekTo(progress);
        }

    }

    /**
     * One listener class shared by several views; it picks its action by comparing the clicked
     * view's identity.
     */
    class ClickEvent implements OnClickListener {
        @Override
        public void onClick(View arg0) {

            if (arg0 == surfaceView) {
                if (playerController.getVisibility() == View.VISIBLE) {
                    playerController.setVisibility(View.INVISIBLE);
                } else {
                    playerController.setVisibility(View.VISIBLE);
                }

            }
            else if (arg0 == btnPlayUrl) {

                // This button only pauses; it never starts playback.
                if (player.mediaPlayer.isPlaying()) {
                    Log.i("result","player.pause();");
                    player.pause();
                }

            }
            //点击视频播放
            else if (arg0 == video_play_rela) {

                // The callback is set again before each start, so the total-time label gets the
                // duration formatted as mm:ss.
                player.setGetDuration(new SurfacePlayer.GetDuration() {
                    @Override
                    public void getDuration(int duration) {
                        timeAll.setText(formatTime(duration));
                    }
                });
                // Same rule as the audio toggle: position equal to duration loads the URL and
                // plays it from the start. Any other position toggles pause and resume.
                if (player.mediaPlayer.getCurrentPosition() == player.mediaPlayer.getDuration()) {
                    if (url != null) {
                        RecordHelper.getInstance().mediaPause();
                        player.playUrl(url, mContext);
                        Log.i("result","player.mediaPlayer == null");
                    }
                } else {
                    if (player.mediaPlayer.isPlaying()) {
                        Log.i("result","player.pause();");
                        player.pause();
                    } else {
                        RecordHelper.getInstance().mediaPause();
                        player.play();
                    }

                }

            } //停止
            else if (arg0 == btnStop) {
                player.stop();
            }

            //点击视频全屏
            else if (arg0 == btnDa) {
                // The URL is sent as "filePath". "currentPosition" is added only while playing, so
                // paused video opens without it. This player is stopped before the new activity
                // starts.
                if (url != null) {
                    Intent intent = new Intent(activity, VideoPlayActivity.class);//实例化Intent,指定这个intent的寻址对象
                    intent.putExtra("filePath", url);
                    if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                        intent.putExtra("currentPosition", player.mediaPlayer.getCurrentPosition());
                    }
                    player.stop();
                    activity.startActivity(intent);
                }
            }
        }
    }

    /*
         * 转换播放时间格式 mm:ss
         */
    private String formatTime(long time) {
        // Formats a millisecond count through Date. For example, 125000 ms gives "02:05" in time
        // zones with whole-hour offsets.
        DateFormat df = new SimpleDateFormat("mm:ss");
        return df.format(new Date(time));
    }
}
