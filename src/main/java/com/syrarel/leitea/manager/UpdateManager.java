/*
 * Downloads an APK when the new version code is higher than the current one, showing a horizontal
 * progress dialog, and then opens the file with the system installer. Callers set the version
 * codes, name, description and mData entries, then call checkUpdate. checkUpdate builds the dialog
 * on the calling thread and runs download on the shared CPU pool. The worker posts progress and
 * the final result back to the main looper. The volatile mCancelled flag, set by the dialog's
 * cancel button or back key, is polled inside the read loop to stop the transfer.
 */
package com.syrarel.leitea.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 版本升级：下载新版本 apk（putData "url"/"name"），显示下载进度，下载完成后交给系统安装程序；
 * putData("isForce", "true") 时下载不可取消
 */
public class UpdateManager {

    private static final int TIME_OUT = 60 * 1000;

    private Context mContext;
    private int mNewVersionCode;
    private int mOldVersionCode;
    private String mVersionName;
    private String mVersionDesc;
    /**
     * Holds "url" (required), "name" (file name, defaulting to leitea.apk) and "isForce" (only the
     * exact string "true" blocks cancelling).
     */
    private HashMap<String, String> mData = new HashMap<String, String>();
    private ProgressDialog mProgressDialog;
    /**
     * Written on the main thread by the dialog and read by the download thread, hence volatile.
     */
    private volatile boolean mCancelled;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        mContext = context;
    }

    public void setVersionCode(int newVersionCode, int oldVersionCode) {
        mNewVersionCode = newVersionCode;
        mOldVersionCode = oldVersionCode;
    }

    public void putData(String key, String value) {
        mData.put(key, value);
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public void setVersionDesc(String versionDesc) {
        mVersionDesc = versionDesc;
    }

    /**
     * 有新版本时开始下载
     */
    public void checkUpdate() {
        // Equal codes count as no update, so nothing is shown.
        if (mNewVersionCode <= mOldVersionCode) {
            return;
        }
        final String url = mData.get("url");
        if (!StringUtil.valid(url)) {
            ToastUtil.showToast(mContext, "下载地址无效!");
            return;
        }
        String name = mData.get("name");
        if (!StringUtil.valid(name)) {
            name = "leitea.apk";
        }
        // Falls back to the internal cache directory when external storage is not available.
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        dir.mkdirs();
        final File apkFile = new File(dir, name);
        boolean isForce = "true".equals(mData.get("isForce"));

        // Reset for each run so an earlier cancel does not stop this download.
        mCancelled = false;
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(StringUtil.valid(mVersionName) ? "正在下载新版本 V" + mVersionName : "正在下载新版本");
        if (StringUtil.valid(mVersionDesc)) {
            mProgressDialog.setMessage(mVersionDesc);
        }
        mProgressDialog.setMax(100);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // A forced update gets neither the back key nor a cancel button, so the download runs
        // until it ends.
        mProgressDialog.setCancelable(!isForce);
        if (!isForce) {
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCancelled = true;
                }
            });
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCancelled = true;
                }
            });
        }
        mProgressDialog.show();

        ThreadManager.getInstance().createCpuPool().execute(new Runnable() {
            @Override
            public void run() {
                final boolean success = download(url, apkFile);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may already be gone, for instance after a cancel, so it is
                        // dismissed only while showing.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        if (success) {
                            install(apkFile);
                        } else if (!mCancelled) {
                            ToastUtil.showToast(mContext, "新版本下载失败，请稍后重试!");
                        }
                    }
                });
            }
        });
    }

    private boolean download(String url, File apkFile) {
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            // A non-200 response returns false before the output file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength returns -1 when the length is unknown; progress updates are then
            // skipped below, but the download still completes.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(apkFile);
            byte[] buffer = new byte[8192];
            long loaded = 0;
            int lastProgress = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                // The flag is checked after each read, so a cancel takes effect within one buffer
                // of up to 8192 bytes, and the partial file is deleted.
                if (mCancelled) {
                    out.close();
                    out = null;
                    apkFile.delete();
                    return false;
                }
                out.write(buffer, 0, len);
                loaded += len;
                if (total > 0) {
                    // Multiplying before dividing keeps integer precision: 500000 of 2000000 bytes
                    // gives 50000000 / 2000000 = 25. Only a changed percentage posts to the main
                    // thread.
                    final int progress = (int) (loaded * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog != null) {
                                    mProgressDialog.setProgress(progress);
                                }
                            }
                        });
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed transfer leaves no partial APK behind.
            apkFile.delete();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 交给系统的安装程序
     */
    private void install(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // Needed because mContext need not be an activity, and starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Any exception while opening the installer is reported with a toast instead of
            // propagating.
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, "无法打开安装程序!");
        }
    }
}
