/*
 * Picks the app's storage directory, preferring external app files when storage is mounted. It
 * also checks that this directory has at least 50 MiB free before a course download, showing a
 * toast when it does not.
 */
package com.syrarel.leitea.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.syrarel.leitea.R;

import java.io.File;

public class ApplicationUtil {

    /**
     * 下载课程需要的最少剩余空间
     */
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

    /**
     * 课程压缩包、解压文件和录音的存放目录
     */
    public static String getSpaceDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        // Falls back to the internal files directory when storage is not mounted or
        // getExternalFilesDir returns null.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 剩余空间是否够下载课程，不够时提示用户
     */
    public static boolean checkSpaceAvailability(Context context) {
        File dir = new File(getSpaceDirectory(context));
        if (dir.getUsableSpace() < MIN_FREE_SPACE) {
            Toast.makeText(context, R.string.my_store_course_internal_space_full, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
