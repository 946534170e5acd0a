/*
 * Stands in for JPush's cn.jpush.android.api.JPushInterface (push service, not served here),
 * written from the app's calls: LEIApplication (setDebugMode, init), AccountManager and MainActivity
 * (setAliasAndTags), BaseActivity and WebActivity (onResume, onPause), ManagerFactory
 * (clearAllNotifications on logout), and the app's receiver of custom messages (ACTION_MESSAGE_RECEIVED,
 * EXTRA_MESSAGE).
 * The stand-in keeps the alias and tags the app registers under, answers each registration with success on the
 * main thread, and logs the rest. Its push channel is the stand-in server's /push: once an alias is set, a
 * background loop fetches the custom messages waiting for the current alias every POLL_MILLIS and delivers each on
 * the main thread as JPush does, a broadcast MESSAGE_RECEIVED with the app's package as category.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syrarel.leitea.util.JNIUtil;

import org.json.JSONArray;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static final String TAG = "JPush";
    private static final long POLL_MILLIS = 500;

    private static boolean sDebug;
    private static Context sContext;
    private static volatile String sAlias;
    private static Set<String> sTags = Collections.emptySet();
    /** The loop fetching the pushes; it ends once it is no longer this one (a new process has none). */
    private static volatile Thread sPoller;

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
            if (sAlias != null && sPoller == null) {
                startPolling();
            }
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

    private static void startPolling() {
        final Handler main = new Handler(Looper.getMainLooper());
        sPoller = new Thread("JPush-receive") {
            @Override
            public void run() {
                final Thread poller = this;
                while (sPoller == poller) {
                    try {
                        JSONArray messages = receive(sAlias);
                        for (int i = 0; i < messages.length(); i++) {
                            final String message = messages.getString(i);
                            main.post(new Runnable() {
                                public void run() {
                                    if (sPoller == poller) {
                                        deliver(message);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // the push service can't be reached now: try again next round
                    }
                    try {
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        sPoller.setDaemon(true);
        sPoller.start();
    }

    /** The custom messages waiting for the alias on the stand-in server (each handed out once). */
    private static JSONArray receive(String alias) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(JNIUtil.getServerHost() + "/push/receive/"
                + URLEncoder.encode(alias, "UTF-8")).openConnection();
        try {
            return new JSONArray(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }

    private static void deliver(String message) {
        log("message " + message);
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.addCategory(sContext.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        sContext.sendBroadcast(intent, sContext.getPackageName() + ".permission.JPUSH_MESSAGE");
    }

    private static void log(String msg) {
        if (sDebug) {
            Log.d(TAG, msg);
        }
    }
}
