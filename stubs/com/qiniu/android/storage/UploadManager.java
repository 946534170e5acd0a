/*
 * Stands in for Qiniu's com.qiniu.android.storage.UploadManager, written from the app's calls:
 * UploadUtil does new UploadManager() and put(file, key, token, completionHandler, options).
 * The SDK only talks to Qiniu's cloud, so this one POSTs the file as multipart/form-data (fields
 * key, token, file, plus the options' params/crc32) with HttpURLConnection to the app's own server,
 * <JNIUtil.getServerHost()>/upload, on a background thread. Progress goes to the options'
 * UpProgressHandler, the UpCancellationSignal is asked before each chunk, and the completion
 * handler is called on the main thread with ResponseInfo(HTTP status, or NetworkError /
 * Cancelled / InvalidFile) and the answer's JSON body (null when it is not JSON).
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;
import com.syrarel.leitea.util.JNIUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

public final class UploadManager {

    private static final int CHUNK = 16 * 1024;

    private final Handler mMain = new Handler(Looper.getMainLooper());

    public void put(final File file, final String key, final String token,
            final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread("UploadManager") {
            @Override
            public void run() {
                UploadOptions opt = options != null ? options : new UploadOptions(null, null, false, null, null);
                ResponseInfo[] info = new ResponseInfo[1];
                // Every file goes up in one multipart POST, whatever its size. The Qiniu SDK
                // switches to resumable block upload for files above its put threshold.
                JSONObject response = upload(file, key, token, opt, info);
                complete(completionHandler, key, info[0], response);
            }
        }.start();
    }

    private JSONObject upload(File file, String key, String token, UploadOptions opt, ResponseInfo[] info) {
        if (file == null || !file.isFile()) {
            info[0] = new ResponseInfo(ResponseInfo.InvalidFile, "no such file: " + file);
            return null;
        }
        if (cancelled(opt)) {
            info[0] = new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user");
            return null;
        }
        HttpURLConnection conn = null;
        try {
            String boundary = "----QiniuUpload" + System.nanoTime();
            StringBuilder head = new StringBuilder();
            field(head, boundary, "key", key);
            field(head, boundary, "token", token);
            if (opt.params != null) {
                for (Map.Entry<String, String> param : opt.params.entrySet()) {
                    field(head, boundary, param.getKey(), param.getValue());
                }
            }
            if (opt.checkCrc) {
                field(head, boundary, "crc32", String.valueOf(crc32(file)));
            }
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\n")
                    .append("Content-Type: ")
                    .append(opt.mimeType != null ? opt.mimeType : "application/octet-stream")
                    .append("\r\n\r\n");
            byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
            byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            long total = headBytes.length + file.length() + tailBytes.length;

            conn = (HttpURLConnection) new URL(JNIUtil.getServerHost() + "/upload").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(total);

            OutputStream out = conn.getOutputStream();
            out.write(headBytes);
            long sent = headBytes.length;
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled(opt)) {
                        info[0] = new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user");
                        return null;
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    progress(opt, key, (double) sent / total);
                }
            } finally {
                in.close();
            }
            out.write(tailBytes);
            out.close();
            progress(opt, key, 1.0);

            int status = conn.getResponseCode();
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = body != null ? read(body) : "";
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                json = null;
            }
            String error = status == 200 ? null : json != null ? json.optString("error", text) : text;
            info[0] = new ResponseInfo(status, error);
            return json;
        } catch (IOException e) {
            info[0] = new ResponseInfo(ResponseInfo.NetworkError, e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void field(StringBuilder body, String boundary, String name, String value) {
        body.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }

    private static boolean cancelled(UploadOptions opt) {
        return opt.cancellationSignal != null && opt.cancellationSignal.isCancelled();
    }

    private void progress(final UploadOptions opt, final String key, final double percent) {
        if (opt.progressHandler != null) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    opt.progressHandler.progress(key, percent);
                }
            });
        }
    }

    private void complete(final UpCompletionHandler handler, final String key, final ResponseInfo info,
            final JSONObject response) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, response);
            }
        });
    }

    private static long crc32(File file) throws IOException {
        CRC32 crc = new CRC32();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[CHUNK];
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
