/*
 * Plays a network video onto a SurfaceView and keeps a seek bar, an elapsed-time text and a
 * centered play overlay in step with playback. playUrl resets the player and prepares it
 * asynchronously. onPrepared then starts playback only if startOnPrepared is still set, so a
 * pause() during loading leaves the video paused. playUrl and surfaceCreated each attach the
 * display, whichever runs second, because the surface may appear before or after a URL is given.
 * While playing, a Runnable on the main looper refreshes progress every 500 ms and stops
 * rescheduling once the player is no longer playing.
 */
package com.syrarel.leitea.classtest.ui.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * 试题视频播放器：MediaPlayer 画在 SurfaceView 上，播放中更新进度条和播放时间；
 * 暂停/结束时显示中间的播放按钮(playRela)，播放时隐藏
 */
public class SurfacePlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

    private final static int UPDATE_INTERVAL = 500;

    /**
     * Created as a VideoMediaPlayer, so its position and duration read as 0 whenever prepared is
     * false.
     */
    public MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private SeekBar skbProgress;
    private TextView playTime;
    private TextView videoTime;
    private RelativeLayout playRela;
    // 选项中的视频：格子小，播放按钮下不显示时长
    private boolean options;
    private GetDuration getDuration;
    private boolean surfaceReady = false;
    /**
     * Set only in onPrepared and cleared by playUrl, stop and onError. play(), pause() and the
     * VideoMediaPlayer overrides all check it.
     */
    private boolean prepared = false;
    // 准备完成后是否开始播放(准备期间被暂停则不播放)
    private boolean startOnPrepared = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // The loop reschedules itself only while playing, so pausing, completion or an error
            // end it on the next tick.
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public interface GetDuration {
        void getDuration(int duration);
    }

    public SurfacePlayer(SurfaceView surfaceView, SeekBar skbProgress, Context context, TextView playTime,
                         TextView videoTime, RelativeLayout playRela, boolean options) {
        this.skbProgress = skbProgress;
        this.playTime = playTime;
        this.videoTime = videoTime;
        this.playRela = playRela;
        this.options = options;
        // Hides the duration text once, at construction.
        if (options) {
            videoTime.setVisibility(View.GONE);
        }
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // VideoMediaPlayer is an inner class that reads this instance's prepared flag.
        mediaPlayer = new VideoMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void setGetDuration(GetDuration getDuration) {
        this.getDuration = getDuration;
    }

    /**
     * 从头播放网络视频，准备完成后自动开始
     */
    public void playUrl(String url, Context context) {
        // Drops any pending update for the previous source before the player is reset.
        handler.removeCallbacks(updateProgress);
        prepared = false;
        startOnPrepared = true;
        try {
            // reset returns the player to idle, so setDataSource is allowed even if a video is
            // loaded or playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.parse(url));
            // If the surface does not exist yet, surfaceCreated attaches it later, because
            // startOnPrepared is now true.
            if (surfaceReady) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
            playRela.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("SurfacePlayer", "playUrl " + url, e);
            mediaPlayer.reset();
            playRela.setVisibility(View.VISIBLE);
        }
    }

    public void play() {
        // Does nothing before preparation finishes; a play request made during loading is already
        // covered by startOnPrepared.
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            showPlaying();
        }
    }

    public void pause() {
        // Clearing this first records a pause made during loading, so onPrepared will not start
        // playback.
        startOnPrepared = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(updateProgress);
        // Before preparation the displayed time and bar are left as they are.
        if (prepared) {
            showProgress();
        }
        playRela.setVisibility(View.VISIBLE);
    }

    /**
     * 停止播放并回到初始状态，再次点击播放时重新加载
     */
    public void stop() {
        handler.removeCallbacks(updateProgress);
        mediaPlayer.reset();
        prepared = false;
        startOnPrepared = false;
        skbProgress.setProgress(0);
        skbProgress.setSecondaryProgress(0);
        playTime.setText(formatTime(0));
        playRela.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // The display is attached only when a source is loaded or loading; after stop or an error
        // the player holds no source.
        if (prepared || startOnPrepared) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (prepared || startOnPrepared) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int duration = mp.getDuration();
        if (getDuration != null) {
            getDuration.getDuration(duration);
        }
        videoTime.setText(formatTime(duration));
        if (startOnPrepared) {
            mp.start();
            showPlaying();
        } else {
            showProgress();
            playRela.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(updateProgress);
        // Forces the bar to its max and the time to the full duration, since the last timed update
        // may have run up to 500 ms before the end.
        skbProgress.setProgress(skbProgress.getMax());
        playTime.setText(formatTime(mp.getDuration()));
        playRela.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent runs from 0 to 100 and is scaled to the bar's max. For example, max 1000 at 45%
        // gives 450.
        skbProgress.setSecondaryProgress(skbProgress.getMax() * percent / 100);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("SurfacePlayer", "onError " + what + "," + extra);
        handler.removeCallbacks(updateProgress);
        prepared = false;
        startOnPrepared = false;
        mp.reset();
        playRela.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void showPlaying() {
        playRela.setVisibility(View.GONE);
        // Removing before posting keeps a single update chain running even if a tick is already
        // pending.
        handler.removeCallbacks(updateProgress);
        handler.post(updateProgress);
    }

    private void showProgress() {
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // The bar is not updated while the user presses it, so a drag is not overwritten. It is
        // also skipped at duration 0, which avoids dividing by zero. The long arithmetic avoids
        // overflow: max 1000 at 90000 of 180000 ms gives 500.
        if (duration > 0 && !skbProgress.isPressed()) {
            skbProgress.setProgress((int) ((long) skbProgress.getMax() * position / duration));
        }
        playTime.setText(formatTime(position));
    }

    /**
     * 毫秒转 mm:ss
     */
    private static String formatTime(int ms) {
        // Negative values clamp to 0. For example, 125400 ms gives 125 s, shown as 02:05. Minutes
        // are not capped at 59, so 3725000 ms shows 62:05.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 未准备好(空闲、加载中、出错或停止后)时位置和时长都报 0：
     * 调用方按 "位置 == 时长" 判断需要(重新)加载链接
     */
    private class VideoMediaPlayer extends MediaPlayer {
        @Override
        public int getCurrentPosition() {
            return prepared ? super.getCurrentPosition() : 0;
        }

        @Override
        public int getDuration() {
            return prepared ? super.getDuration() : 0;
        }
    }
}
