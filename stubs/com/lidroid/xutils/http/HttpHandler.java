/*
 * Stands in for xUtils 2.x com.lidroid.xutils.http.HttpHandler (xUtils is not served by any registry),
 * written from the app's calls: the running download HttpUtils.download returns; UFilePlugin keeps it to
 * cancel() it. The download runs on its own background thread: a GET of the url whose body is written to the
 * target file, reporting to the RequestCallBack on the main thread. An answer of 300 or more fails with
 * HttpException(status), an I/O error with HttpException(cause) (code 0). cancel() stops the transfer
 * (the partial file stays) and no callback follows it.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> {

    private static final int TIMEOUT = 15 * 1000;
    private static final long RATE = 1000;

    private final String url;
    private final String target;
    private final RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private long lastUpdate;

    public HttpHandler(String url, String target, RequestCallBack<T> callBack) {
        this.url = url;
        this.target = target;
        this.callBack = callBack;
    }

    /** Starts the download on a background thread. */
    public void start() {
        Thread thread = new Thread("HttpHandler " + url) {
            @Override
            public void run() {
                download();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private void download() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            if (cancelled) {
                return;
            }
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int status = conn.getResponseCode();
            if (status >= 300) {
                String reason = conn.getResponseMessage();
                failure(new HttpException(status, reason), reason);
                return;
            }
            long total = conn.getContentLengthLong();
            File file = new File(target);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            long current = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                progress(total, current, true);
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    progress(total, current, false);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                return;
            }
            progress(total, current, true);
            final ResponseInfo<T> info = new ResponseInfo<T>((T) file);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(info);
                }
            });
        } catch (IOException e) {
            if (!cancelled) {
                failure(new HttpException(e), e.getMessage());
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void progress(final long total, final long current, boolean force) {
        long now = SystemClock.uptimeMillis();
        if (!force && now - lastUpdate < RATE) {
            return;
        }
        lastUpdate = now;
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }

    private void failure(final HttpException error, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    /** Runs on the main thread unless the download was cancelled meanwhile. */
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    runnable.run();
                }
            }
        });
    }
}
