/*
 * Classifies a path or URL as image, audio or video by its file extension. Each public check
 * extracts the lower-case extension and tests it against one fixed set. The three sets share no
 * entry, so a path matches at most one category, and a null path or one without an extension
 * matches none.
 */
package com.syrarel.leitea.classtest.ui.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 按文件扩展名判断试题素材(链接)的类型：图片、音频、视频
 */
public class MediaFile {

    private static final Set<String> IMAGE_TYPES = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "wbmp", "webp"));

    private static final Set<String> AUDIO_TYPES = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "wav", "amr", "awb", "wma", "ogg", "oga", "aac", "flac", "mid", "midi"));

    private static final Set<String> VIDEO_TYPES = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "3gp", "3gpp", "3g2", "3gpp2", "wmv", "asf", "avi", "flv", "mkv", "webm", "mov", "ts"));

    public static boolean isImageFileType(String path) {
        return IMAGE_TYPES.contains(getExtension(path));
    }

    public static boolean isAudioFileType(String path) {
        return AUDIO_TYPES.contains(getExtension(path));
    }

    public static boolean isVideoFileType(String path) {
        return VIDEO_TYPES.contains(getExtension(path));
    }

    /**
     * 取扩展名(小写)，忽略链接的 ?参数 和 #片段
     */
    private static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // The query and fragment are cut off before looking for the dot, so "a/clip.mp4?v=2#t"
        // yields "mp4". A '#' after the '?' already lies in the removed part.
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String name = path.substring(0, end);
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name. For example, "dir.v1/file"
        // gives "", which no set contains.
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        // Locale.US keeps lower-casing independent of the device locale, so "JPG" always becomes
        // "jpg".
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
