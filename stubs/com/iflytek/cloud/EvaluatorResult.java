/*
 * Stands in for iFlytek MSC's com.iflytek.cloud.EvaluatorResult, written from the app's calls:
 * the listener reads getResultString() (ISE result XML) and hands it to XmlResultParser.
 */
package com.iflytek.cloud;

public class EvaluatorResult {

    private final String mResult;

    EvaluatorResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
