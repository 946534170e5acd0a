/*
 * Stands in for Qiniu's com.qiniu.android.http.ResponseInfo, written from the app's calls:
 * UploadUtil checks statusCode == 200. statusCode is the upload endpoint's HTTP status, or a
 * negative code as in the SDK when no answer was had.
 */
package com.qiniu.android.http;

public final class ResponseInfo {

    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidFile = -3;

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
    }
}
