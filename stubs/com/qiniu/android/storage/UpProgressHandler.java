/*
 * Stands in for Qiniu's com.qiniu.android.storage.UpProgressHandler, written from the app's
 * calls: UploadUtil implements progress(key, percent 0..1).
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {

    void progress(String key, double percent);
}
