/*
 * Loads the native jniutil library when the class is first used and exposes host and URL strings
 * that only the native code supplies.
 */
package com.syrarel.leitea.util;

public class JNIUtil {
    static {
        System.loadLibrary("jniutil");
    }

    public static native String getServerHost();
    public static native String getWebHost();
    public static native String getQiNiuDomain();
    public static native String getUploadUrl(String name);
    public static native String getHost();
    public static native String getAliHost();
}
