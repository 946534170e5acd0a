/*
 * Stands in for Qiniu's com.qiniu.android.storage.UpCancellationSignal, written from the app's
 * calls: UploadUtil implements isCancelled() from its cancel flag.
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {

    boolean isCancelled();
}
