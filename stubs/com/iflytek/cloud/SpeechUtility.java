/*
 * Stands in for iFlytek MSC's com.iflytek.cloud.SpeechUtility (speech service, not served here),
 * written from the app's calls: LEIApplication.onCreate calls createUtility(context, "appid=...")
 * before any SpeechEvaluator is made. As with the SDK, evaluators exist only after that call.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility sUtility;

    /** The "appid=..." the engine was set up with. */
    private final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (sUtility == null) {
            sUtility = new SpeechUtility(params);
        }
        return sUtility;
    }

    static synchronized SpeechUtility utility() {
        return sUtility;
    }
}
