/*
 * Stands in for Qiniu's com.qiniu.android.storage.UploadOptions, written from the app's calls:
 * UploadUtil builds new UploadOptions(null, null, false, progressHandler, cancellationSignal).
 * UploadManager sends params as extra form fields, mimeType as the file part's type (default
 * application/octet-stream) and, with checkCrc, the file's CRC32 in the field crc32, as the SDK does.
 */
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {

    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
            UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
