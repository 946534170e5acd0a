/*
 * Stands in for xUtils 2.x com.lidroid.xutils.BitmapUtils (xUtils is not served by any registry), written from
 * the app's calls: one instance from LEIApplication.getBitmapUtils(); display(imageView, uri) (class-test option
 * grid and picture popup), display(imageView, path, config) (SelectFileActivity's picture grid) and
 * configDefaultLoadingImage(resId) (ClassTestQuestionsList).
 *
 * display shows the loading image at once (the configured default one for display(view, uri); none for a call
 * with its own config), then loads the picture on a background thread: an "http://"/"https://" uri is fetched,
 * anything else is read as a local file path. The picture is decoded per the config (BitmapDisplayConfig) and set
 * on the view on the main thread, starting the config's animation; if it can't be had the view is left empty.
 * When the view is given another uri meanwhile (recycled list cells), the older picture is dropped.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapDecoder;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";
    private static final int TIMEOUT = 15 * 1000;

    private final Context context;
    private final BitmapDisplayConfig defaultDisplayConfig = new BitmapDisplayConfig();
    private int defaultLoadingImage;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService loaders = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    // the latest request per view; touched on the main thread only
    private final WeakHashMap<ImageView, Object> requests = new WeakHashMap<ImageView, Object>();

    public BitmapUtils(Context context) {
        this.context = context;
        defaultDisplayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(context));
    }

    /** The image shown while display(view, uri) loads. */
    public BitmapUtils configDefaultLoadingImage(int resId) {
        defaultLoadingImage = resId;
        return this;
    }

    public void display(ImageView container, String uri) {
        display(container, uri, defaultDisplayConfig, defaultLoadingImage);
    }

    public void display(ImageView container, String uri, BitmapDisplayConfig displayConfig) {
        if (displayConfig == null) {
            display(container, uri);
        } else {
            display(container, uri, displayConfig, 0);
        }
    }

    private void display(final ImageView container, final String uri, final BitmapDisplayConfig config,
                         int loadingImage) {
        if (container == null) {
            return;
        }
        final Object request = new Object();
        requests.put(container, request);
        if (loadingImage != 0) {
            container.setImageResource(loadingImage);
        } else {
            container.setImageDrawable(null);
        }
        if (TextUtils.isEmpty(uri)) {
            requests.remove(container);
            return;
        }
        loaders.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = load(uri, config);
                } catch (IOException e) {
                    Log.w(TAG, "can't load " + uri, e);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "no memory for " + uri, e);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requests.get(container) != request) {
                            return;
                        }
                        requests.remove(container);
                        if (result == null) {
                            container.setImageDrawable(null);
                            return;
                        }
                        container.setImageBitmap(result);
                        Animation animation = config.getAnimation();
                        if (animation != null) {
                            container.startAnimation(animation);
                        }
                    }
                });
            }
        });
    }

    /** Decodes the picture at uri per config; null when it is not a picture. */
    private Bitmap load(String uri, BitmapDisplayConfig config) throws IOException {
        byte[] data = uri.startsWith("http://") || uri.startsWith("https://") ? fetch(uri) : read(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!config.isShowOriginal()) {
            BitmapSize maxSize = config.getBitmapMaxSize() != null
                    ? config.getBitmapMaxSize() : BitmapCommonUtils.getScreenSize(context);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = BitmapDecoder.calculateInSampleSize(options, maxSize.getWidth(), maxSize.getHeight());
            options.inJustDecodeBounds = false;
        }
        if (config.getBitmapConfig() != null) {
            options.inPreferredConfig = config.getBitmapConfig();
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] read(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] fetch(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
