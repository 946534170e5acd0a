/*
 * Loads image bytes by URL from three places in turn: an in-memory LRU cache, a file under the app
 * cache directory, and finally a download on the shared CPU pool. loadImageData answers
 * synchronously from either cache. Otherwise it returns null, registers the caller in
 * mLoadingCallbacks and starts at most one download per URL. The worker stores the bytes in both
 * caches and posts to the main thread, which removes the URL's pending entry and hands the bytes
 * to every waiting callback.
 */
package com.syrarel.leitea.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.syrarel.leitea.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片数据加载：内存缓存 + 文件缓存，没有缓存时在后台下载，下载完成后在主线程回调
 */
public class ImageManager {

    private static final String IMAGE_CACHE_DIR = "images";
    /**
     * The cache budget is counted in bytes because sizeOf returns the array length: 4 * 1024 *
     * 1024 = 4194304 bytes, so a 500000-byte image uses about an eighth of it.
     */
    private static final int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
    private static final int TIME_OUT = 30 * 1000;

    private Context mContext;
    private LruCache<String, byte[]> mMemoryCache;
    /**
     * Maps each URL being downloaded to the callbacks waiting for it; the key's presence alone
     * means a download is in flight. Guarded by synchronizing on the map itself.
     */
    private final HashMap<String, ArrayList<IImageLoadCallback>> mLoadingCallbacks = new HashMap<String, ArrayList<IImageLoadCallback>>();
    /**
     * Bound to the main looper so download results are delivered on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface IImageLoadCallback {
        void imageBytesLoaded(String url, byte[] data);
    }

    public ImageManager(Context context) {
        mContext = context;
        mMemoryCache = new LruCache<String, byte[]>(MEMORY_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
    }

    /**
     * @return 已缓存的图片数据；没有缓存时返回 null，下载完成后通过 callback 返回
     */
    public byte[] loadImageData(final String url, IImageLoadCallback callback) {
        if (!StringUtil.valid(url)) {
            return null;
        }

        byte[] data = mMemoryCache.get(url);
        if (data != null) {
            return data;
        }

        File file = cacheFile(url);
        // The file read runs on the caller's thread; an empty or unreadable file falls through to
        // a fresh download.
        if (file.exists()) {
            data = readFile(file);
            if (data != null && data.length > 0) {
                mMemoryCache.put(url, data);
                return data;
            }
        }

        synchronized (mLoadingCallbacks) {
            ArrayList<IImageLoadCallback> callbacks = mLoadingCallbacks.get(url);
            // A download for this URL is already running, so the caller joins it instead of
            // starting another, without adding the same callback twice.
            if (callbacks != null) {
                if (callback != null && !callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
                return null;
            }
            callbacks = new ArrayList<IImageLoadCallback>();
            // A null callback still registers the URL, so concurrent requests for it share one
            // download even when nobody is notified.
            if (callback != null) {
                callbacks.add(callback);
            }
            mLoadingCallbacks.put(url, callbacks);
        }

        ThreadManager.getInstance().createCpuPool().execute(new Runnable() {
            @Override
            public void run() {
                final byte[] loaded = download(url);
                if (loaded != null) {
                    mMemoryCache.put(url, loaded);
                    writeFile(cacheFile(url), loaded);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<IImageLoadCallback> callbacks;
                        synchronized (mLoadingCallbacks) {
                            // The entry is removed even on failure, so the next loadImageData for
                            // this URL tries again.
                            callbacks = mLoadingCallbacks.remove(url);
                        }
                        // After a failed download the waiting callbacks are dropped without being
                        // called.
                        if (loaded == null || callbacks == null) {
                            return;
                        }
                        for (IImageLoadCallback cb : callbacks) {
                            cb.imageBytesLoaded(url, loaded);
                        }
                    }
                });
            }
        });

        return null;
    }

    private File cacheFile(String url) {
        File dir = new File(mContext.getCacheDir(), IMAGE_CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the decimal hashCode of the URL, e.g. "a" gives "97"; hashes can be
        // negative, giving names that start with a minus sign.
        return new File(dir, String.valueOf(url.hashCode()));
    }

    private byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            // Any status other than 200, and likewise an empty body, counts as failure and yields
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] data = readStream(connection.getInputStream());
            return (data != null && data.length > 0) ? data : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private byte[] readFile(File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Closes the stream in every case, so callers need not close it themselves.
     */
    private byte[] readStream(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * 先写临时文件再改名，读取时不会读到写了一半的文件
     */
    private void writeFile(File file, byte[] data) {
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
            out.close();
            out = null;
            temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // After a successful rename the temp path no longer exists; if writing or renaming
            // failed, this removes the partial temp file.
            temp.delete();
        }
    }
}
