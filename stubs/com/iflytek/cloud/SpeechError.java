/*
 * Stands in for iFlytek MSC's com.iflytek.cloud.SpeechError, written from the app's calls: the
 * evaluator listener reads getErrorCode() (11401, 20006 handled apart) and getErrorDescription().
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** 无语音或音量太小 */
    static final int NO_SPEECH = 11401;
    /** 未检测到语音，请查看录音权限是否开启 */
    static final int NO_RECORDER = 20006;
    /** 文件读写失败 */
    static final int FILE_ERROR = 20010;

    private final int mCode;

    SpeechError(int code, String description) {
        super(description);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
