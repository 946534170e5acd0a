/*
 * Plays audio in-process with a single MediaPlayer and hands video off to VideoPlayActivity for
 * web-page actions. The string argument is a local path or an http URL with its quotes stripped.
 * playAudio replaces any current player and stopAudio ends it. playVideo starts the activity, and
 * its return triggers the page's videoCompletion call.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.activity.VideoPlayActivity;
import com.syrarel.leitea.util.StringUtil;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

public class UMediaPlugin extends BaseCordovaListener {

    private final String ACTION_PLAY_VIDEO = "playVideo";
    private final String ACTION_PLAY_AUDIO = "playAudio";
    private final String ACTION_STOP_AUDIO = "stopAudio";
    private final String JS_VIDEO_COMPLETION = "javascript:videoCompletion();";

    /**
     * At most one player is held; it is null before the first playback and after a stop.
     */
    private MediaPlayer mPlayer;

    @Override
    public boolean execute(String action, CordovaArgs args,
                           CallbackContext callbackContext) throws JSONException {
        return super.execute(action, args, callbackContext);
    }

    @Override
    public boolean execute(String action, String args, CallbackContext callbackContext)
            throws JSONException {
        if (StringUtil.valid(args)) {
            args = args.replaceAll("\"", "");
        }
        if (ACTION_PLAY_AUDIO.equals(action)) {
            playAudioFile(args);
        } else if (ACTION_STOP_AUDIO.equals(action)) {
            // Only a playing player is stopped and dropped; a finished or paused one stays until
            // the next playAudio releases it.
            if (null != mPlayer && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer = null;
            }
        } else if (ACTION_PLAY_VIDEO.equals(action)) {
            Intent intent = new Intent(cordova.getActivity(), VideoPlayActivity.class);
            intent.putExtra("filePath", args);
            cordova.setActivityResultCallback(this);
            cordova.getActivity()
                    .startActivityForResult(intent, 10);
        }
        return super.execute(action, args, callbackContext);
    }

    private void playAudioFile(String filePath) {
        if (StringUtil.valid(filePath)) {
            File file = new File(filePath);
            // A local file of length 0, which includes a missing file, shows a toast instead of
            // playing; http URLs skip this check.
            if (file.length() == 0 && !filePath.startsWith("http://")) {
                Toast.makeText(LEIApplication.getApplication(), "当前文件无法播放!", Toast.LENGTH_SHORT).show();
            } else {
                // The old player is released before a new one is made, so the previous sound ends
                // instead of overlapping.
                if (null != mPlayer) {
                    mPlayer.release();
                    mPlayer = null;
                }
                if (null == mPlayer) {
                    if (filePath.startsWith("http://")) {
                        mPlayer = MediaPlayer.create(cordova.getActivity(), Uri.parse(filePath));
                    } else {
                        mPlayer = MediaPlayer.create(cordova.getActivity(), Uri.fromFile(new File(filePath)));
                    }
                }
                // MediaPlayer.create returns null when the source cannot be prepared, so start is
                // guarded.
                if (null != mPlayer) {
                    mPlayer.start();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 10 is the one used to start VideoPlayActivity, so its return tells the page
        // that playback is over.
        if (requestCode == 10) {
            sendJsMethod(JS_VIDEO_COMPLETION);
        }
    }

}
