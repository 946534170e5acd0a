/*
 * Stands in for JPush's cn.jpush.android.api.JPushInterface (push service, not served here),
 * written from the app's calls: LEIApplication (setDebugMode, init), AccountManager and MainActivity
 * (setAliasAndTags), BaseActivity and WebActivity (onResume, onPause), ManagerFactory
 * (clearAllNotifications on logout).
 * There is no push channel here: the stand-in keeps the alias and tags the app registers under,
 * answers each registration with success on the main thread, and logs the rest.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    private static final String TAG = "JPush";

    private static boolean sDebug;
    private static Context sContext;
    private static String sAlias;
    private static Set<String> sTags = Collections.emptySet();

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        log("init " + sContext.getPackageName());
    }

    public static void onResume(Context context) {
        log("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("onPause " + context.getClass().getSimpleName());
    }

    /** This stand-in posts no notifications of its own, so there are none to clear. */
    public static void clearAllNotifications(Context context) {
        log("clearAllNotifications");
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        setAliasAndTags(context, alias, tags, null);
    }

    /** A null alias or null tags leave the registered value as it is; "" / an empty set clear it. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
            final TagAliasCallback callback) {
        synchronized (JPushInterface.class) {
            if (alias != null) {
                sAlias = alias;
            }
            if (tags != null) {
                sTags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
            }
            log("alias=" + sAlias + " tags=" + sTags);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, alias, tags);
                }
            });
        }
    }

    private static void log(String msg) {
        if (sDebug) {
            Log.d(TAG, msg);
        }
    }
}
