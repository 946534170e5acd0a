/*
 * Stands in for iFlytek MSC's com.iflytek.cloud.InitListener, written from the app's calls: it is
 * the type of SpeechEvaluator.createEvaluator's second parameter (SpeechEvaluatorManager passes null).
 */
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
