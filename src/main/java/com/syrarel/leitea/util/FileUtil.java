/*
 * Path-based file helpers: existence checks and deletes, size labels, and extension tests for
 * media types. It also checks lesson folders and resolves a playable location by trying a URL,
 * then a direct path, then the app storage directory.
 */
package com.syrarel.leitea.util;

import com.syrarel.leitea.LEIApplication;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtil {

    private static final List<String> AUDIO_EXTS = Arrays.asList("mp3", "wav", "amr", "aac", "m4a", "ogg", "wma", "flac", "mid");
    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg", "m4v");
    private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    public static boolean existFile(String path) {
        return StringUtil.valid(path) && new File(path).exists();
    }

    public static void deleteFile(String path) {
        if (StringUtil.valid(path)) {
            // The boolean result of delete is ignored, so a failed delete goes unreported.
            new File(path).delete();
        }
    }

    /**
     * 文件大小的显示文本，如 "12.3M"
     */
    public static String getFileSize(long size) {
        // Units are 1024-based with one decimal place. For example, 1,572,864 bytes is 1.5 * 1024
        // * 1024, giving "1.5M". Locale.US keeps the dot as the decimal separator.
        if (size < 1024) {
            return String.format(Locale.US, "%dB", size);
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.1fK", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", size / (1024f * 1024));
        }
        return String.format(Locale.US, "%.1fG", size / (1024f * 1024 * 1024));
    }

    /**
     * 可以播放的地址：网络地址原样返回；本地文件可以是绝对路径，也可以是相对课程存放目录的路径；找不到返回 ""
     */
    public static String getRemoteFilePath(String file) {
        if (!StringUtil.valid(file)) {
            return "";
        }
        String lower = file.toLowerCase(Locale.US);
        // The scheme check uses the lowercase copy, so it ignores case, but the original string is
        // what gets returned.
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return file;
        }
        if (lower.startsWith("file://")) {
            file = file.substring("file://".length());
        }
        if (existFile(file)) {
            return file;
        }
        // Relative names are resolved under the storage directory from ApplicationUtil. The result
        // "" means the file is in neither location.
        File local = new File(ApplicationUtil.getSpaceDirectory(LEIApplication.getInstance()), file);
        return local.exists() ? local.getAbsolutePath() : "";
    }

    public static boolean isAudioFile(String name) {
        return AUDIO_EXTS.contains(getExtension(name));
    }

    public static boolean isVideoFile(String name) {
        return VIDEO_EXTS.contains(getExtension(name));
    }

    public static boolean isImageFile(String name) {
        return IMAGE_EXTS.contains(getExtension(name));
    }

    /**
     * 课时资源目录是否存在且有文件
     */
    public static boolean validLessonResourse(String dir) {
        if (!StringUtil.valid(dir)) {
            return false;
        }
        File file = new File(dir);
        String[] children = file.list();
        // list() returns null for a path that is not a readable directory, and the null check
        // prevents a crash there. An empty folder also counts as invalid.
        return file.isDirectory() && children != null && children.length > 0;
    }

    /**
     * 扩展名（小写，不含点）；参数可以是路径、文件名或 ".mp3" 这样的扩展名
     */
    private static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int index = name.lastIndexOf('.');
        // No dot, or a trailing dot, yields "", which matches none of the extension lists.
        // "Song.MP3" gives "mp3".
        if (index == -1 || index == name.length() - 1) {
            return "";
        }
        return name.substring(index + 1).toLowerCase(Locale.US);
    }
}
