/*
 * Stands in for iFlytek MSC's com.iflytek.cloud.EvaluatorListener, written from the app's calls:
 * CourseLearnPageLEIAudioResponseItemView implements exactly these six methods with @Override.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener {

    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();
}
