/*
 * Stands in for Umeng's com.umeng.analytics.MobclickAgent (analytics service, not served here),
 * written from the app's calls: page lifecycle (BaseActivity, WebActivity), events with and without
 * attributes (course, download, vote, group, AppService) and error reports. There is no analytics
 * backend here, so it writes what it is given to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * This stub only writes to the log; the real agent sends pages, events and errors to Umeng's
 * service.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "event " + eventId + " " + attributes);
    }

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "error in " + context.getClass().getName(), error);
    }
}
