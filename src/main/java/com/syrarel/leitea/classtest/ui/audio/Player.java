/*
 * Plays question audio from a URL and drives an optional seek bar, an optional time label and a
 * play/pause image. playUrl resets and prepares asynchronously, and onPrepared starts playback
 * only if startOnPrepared is still set, so a pause during loading wins. While playing,
 * updateProgress reposts itself every 500 ms on the main looper and stops once the player is not
 * playing; pause, stop, completion and error also remove it. AudioMediaPlayer reports 0 for
 * position and duration until prepared, so those reads never reach the underlying player early.
 */
package com.syrarel.leitea.classtest.ui.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * 试题音频播放器：MediaPlayer 播放网络音频，播放中更新进度条、时间和播放/暂停图标
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

    private final static int UPDATE_INTERVAL = 500;

    /**
     * Public, so callers can reach it directly; their position and duration reads also get the
     * prepared-gated values.
     */
    public MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageView playImage;
    /**
     * Set only in onPrepared; cleared by playUrl, stop and onError. It gates play, seeking and the
     * real position and duration.
     */
    private boolean prepared = false;
    // 准备完成后是否开始播放(准备期间被暂停则不播放)
    private boolean startOnPrepared = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // Without this check the runnable would keep rescheduling after playback ends.
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public Player(SeekBar seekBar, TextView timeText, ImageView playImage) {
        this(timeText, playImage);
        this.seekBar = seekBar;
        if (seekBar != null) {
            // Seeks only when the user releases the thumb, not on each progress change.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (prepared && seekBar.getMax() > 0) {
                        // Maps bar progress to milliseconds in long arithmetic so progress times
                        // duration cannot overflow an int. Progress 50 of max 100 on a 180000 ms
                        // track seeks to 90000.
                        mediaPlayer.seekTo((int) ((long) seekBar.getProgress() * mediaPlayer.getDuration() / seekBar.getMax()));
                        showProgress();
                    }
                }
            });
        }
    }

    public Player(TextView timeText, ImageView playImage) {
        this.timeText = timeText;
        this.playImage = playImage;
        // The subclass makes position and duration read 0 before prepare.
        mediaPlayer = new AudioMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * 从头播放网络音频，准备完成后自动开始
     */
    public void playUrl(String url) {
        // Cancels any pending tick from the previous track before the player is reset.
        handler.removeCallbacks(updateProgress);
        prepared = false;
        startOnPrepared = true;
        try {
            // setDataSource is only accepted in the idle state, which reset returns the player to.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("Player", "playUrl " + url, e);
            mediaPlayer.reset();
            showPaused();
        }
    }

    public void play() {
        // Resumes only a prepared track. Before the first playUrl, or after stop or an error, it
        // does nothing and playUrl must be called again.
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            showPlaying();
        }
    }

    public void pause() {
        // Clearing this makes a pause during loading stick: onPrepared then only shows progress
        // instead of starting.
        startOnPrepared = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(updateProgress);
        // Unprepared, the position would read 0, so the display is left as it is.
        if (prepared) {
            showProgress();
        }
        showPaused();
    }

    /**
     * 停止播放并回到初始状态，再次点击播放时重新加载
     */
    public void stop() {
        handler.removeCallbacks(updateProgress);
        mediaPlayer.reset();
        prepared = false;
        startOnPrepared = false;
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
        }
        if (timeText != null) {
            timeText.setText(formatTime(0));
        }
        showPaused();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startOnPrepared) {
            mp.start();
            showPlaying();
        } else {
            // Shows 00:00 over the real duration without starting.
            showProgress();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(updateProgress);
        if (seekBar != null) {
            // Snaps to the end, because the last tick may have run up to 500 ms earlier.
            seekBar.setProgress(seekBar.getMax());
        }
        if (timeText != null) {
            timeText.setText(formatTime(mp.getDuration()) + "/" + formatTime(mp.getDuration()));
        }
        showPaused();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (seekBar != null) {
            // Scales the 0-100 percent to the bar range: max 1000 at 45% gives 450.
            seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("Player", "onError " + what + "," + extra);
        handler.removeCallbacks(updateProgress);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        prepared = false;
        mp.reset();
        showPaused();
        return true;
    }

    private void showPlaying() {
        playImage.setImageResource(android.R.drawable.ic_media_pause);
        // Removing before posting keeps repeated showPlaying calls from running two update loops
        // at once.
        handler.removeCallbacks(updateProgress);
        handler.post(updateProgress);
    }

    private void showPaused() {
        playImage.setImageResource(android.R.drawable.ic_media_play);
    }

    private void showProgress() {
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // Leaves the bar alone while the user holds it, so a drag is not overwritten. duration > 0
        // avoids dividing by zero before prepare.
        if (seekBar != null && duration > 0 && !seekBar.isPressed()) {
            // With max 100, position 45000 and duration 180000, the bar is set to 25.
            seekBar.setProgress((int) ((long) seekBar.getMax() * position / duration));
        }
        if (timeText != null) {
            timeText.setText(formatTime(position) + "/" + formatTime(duration));
        }
    }

    /**
     * 毫秒转 mm:ss
     */
    private static String formatTime(int ms) {
        // Negative input is clamped to 0. 125000 ms is 125 s, which formats as "02:05".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 未准备好(空闲、加载中、出错或停止后)时位置和时长都报 0：
     * 调用方按 "位置 == 时长" 判断需要(重新)加载链接
     */
    private class AudioMediaPlayer extends MediaPlayer {
        @Override
        public int getCurrentPosition() {
            // prepared belongs to the enclosing Player, so a reset alone does not zero these
            // values; the flag must be cleared too.
            return prepared ? super.getCurrentPosition() : 0;
        }

        @Override
        public int getDuration() {
            return prepared ? super.getDuration() : 0;
        }
    }
}
