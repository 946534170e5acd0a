/*
 * Turns an image view into a play/pause toggle for one audio URL. The constructors normalise the
 * URL and then attach a click listener. On the first click, the listener builds a Player and
 * registers it with the shared RecordHelper, so that other media can pause it. Before this player
 * starts, every registered player is paused, so only one source is heard at a time.
 */
package com.syrarel.leitea.classtest.ui.audio;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leitea.classtest.ui.utils.RecordHelper;

public class PlayAudio{

    private SeekBar seekBar;
    private ImageView test_audio_play;
    private TextView test_audio_time;
    private Player player;
    private String url;

    public PlayAudio(ImageView test_audio_play, String url) {
        if (url != null && !url.equals("")) {
            if (url.startsWith("http://"))
                this.url = url;
            else
                this.url = "http://leicloud.qiniudn.com/" + url;
        } else
            this.url = null;

        this.test_audio_play = test_audio_play;
        // Mode 2 builds the Player without a seek bar.
        optionAudio(2);
    }

    public PlayAudio(ImageView test_audio_play, String url,
                     SeekBar seekBar, TextView test_audio_time) {

        if (url != null && !url.equals("")) {
            if (url.startsWith("http://"))
                this.url = url;
            else
                this.url = "http://leicloud.qiniudn.com/" + url;
        } else
            this.url = null;
        this.test_audio_play = test_audio_play;
        this.seekBar = seekBar;
        this.test_audio_time = test_audio_time;
        // Mode 1 builds the Player with the seek bar and the time label.
        optionAudio(1);
    }

    private void optionAudio(final int type){
        test_audio_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type){
                    case 1:
                        // The null check keeps one Player per PlayAudio across clicks.
                        // Registration lets RecordHelper.mediaPause and mediaStop reach it.
                        if (player == null){
                            player = new Player(seekBar, test_audio_time, test_audio_play);
                            RecordHelper.getInstance().addPlayers(player);

                        }

                        break;
                    case 2:
                        if (player == null){
                            player = new Player(test_audio_time, test_audio_play);
                            RecordHelper.getInstance().addPlayers(player);
                        }

                        break;
                }
                // When the position equals the duration, the URL is loaded and played from the
                // start. Otherwise the click toggles between pause and resume.
                if (player.mediaPlayer.getCurrentPosition() == player.mediaPlayer.getDuration()) {
                    if (url != null) {
                        RecordHelper.getInstance().mediaPause();
                        player.playUrl(url);
                        Log.i("result","开始播放");
                    }
                } else {
                    if (player.mediaPlayer.isPlaying()) {
                        Log.i("result","player.pause();");
                        player.pause();
                    } else {
                        // Pausing everything first also pauses this player, because it is in the
                        // list. The following play() call restarts only this one.
                        RecordHelper.getInstance().mediaPause();
                        player.play();
                    }

                }


            }
        });
    }




}
