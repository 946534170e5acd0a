package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebViewClient;

import com.syrarel.cordova.WebActivity;

import org.apache.cordova.CordovaWebView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The page in a WebActivity as its cordova.js sees it (a WebView runs no JavaScript here). load() is the
 * WebView loading it: the page is fetched from the stand-in server, the WebView's client hears it start and
 * finish, and in between cordova.js starts the bridge (prompt "gap_init:0", the polling mode). exec() is
 * cordova.exec: the action goes through the WebView's PluginManager.exec(service, action, callbackId, argsJson),
 * and the results the plugins send back are polled from the bridge (window._cordovaNative.retrieveJsMessages) as
 * cordova.js does.
 * The "javascript:" calls the app makes into the page are kept in order in js; waitUntil runs the main looper
 * one task at a time so that none is missed.
 */
final class WebPage {

    /** A plugin's answer to one exec: success or not, Cordova's status, and the value as text. */
    static final class Result {
        /**
         * Always true for a success, so the status only matters when this is false.
         */
        final boolean ok;
        final int status;
        final String value;

        Result(boolean ok, int status, String value) {
            this.ok = ok;
            this.status = status;
            this.value = value;
        }

        @Override
        public String toString() {
            // Status is shown only for errors: "OK 1" versus "ERROR 9 boom".
            return (ok ? "OK " : "ERROR " + status + " ") + value;
        }
    }

    final AppDriver app;
    final WebActivity activity;
    final CordovaWebView view;
    final List<String> js = new ArrayList<>();
    private final Map<String, Result> results = new HashMap<>();
    private Object bridge;
    private Method retrieve;
    private int secret;
    private int calls;
    private String lastUrl;
    String html;

    WebPage(AppDriver app, WebActivity activity) {
        this.app = app;
        this.activity = activity;
        this.view = (CordovaWebView) activity.findViewById(100);
        // Starting from the current address means later collect() calls record only loads made
        // after this point.
        this.lastUrl = url();
    }

    /** The address the WebView was last asked to load (pages, not javascript: calls). */
    String url() {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The WebView loads the page it was asked for from the server; its cordova.js starts the bridge. */
    WebPage load() throws Exception {
        String url = url();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // A status of 400 or more has its body in the error stream, so it is read before the
        // assertion below (which names the URL) fails.
        html = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        assertEquals(url, 200, status);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        // Only a page that includes cordova.js gets a bridge; otherwise bridge stays null and
        // collect() only records javascript: calls.
        if (html.contains("cordova.js")) {
            String[] answer = new String[1];
            // The prompt's answer arrives through this callback; it is the number the bridge
            // expects with every retrieve call.
            JsPromptResult prompt = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
            URL address = new URL(url);
            String origin = address.getProtocol() + "://" + address.getAuthority();
            shadowOf(view).getWebChromeClient().onJsPrompt(view, origin, "", "gap_init:0", prompt);
            secret = Integer.parseInt(answer[0]);
            bridge = shadowOf(view).getJavascriptInterface("_cordovaNative");
            retrieve = bridge.getClass().getMethod("retrieveJsMessages", int.class, boolean.class);
            retrieve.setAccessible(true);
        }
        client.onPageFinished(view, url);
        collect();
        return this;
    }

    /** cordova.exec(ok, fail, service, action, args) with args already JSON; returns the callback id. */
    String exec(String service, String action, String argsJson) {
        // Ids are unique within a page: the first two UserListener calls get "UserListener1" and
        // "UserListener2".
        String callbackId = service + (++calls);
        view.pluginManager.exec(service, action, callbackId, argsJson);
        collect();
        return callbackId;
    }

    /** The result sent back for the callback, waiting for it. */
    Result result(String callbackId) {
        // Waits up to 15 seconds of real time; failing names the callback.
        assertTrue("no answer to " + callbackId, waitUntil(() -> results.containsKey(callbackId), 15000));
        return results.get(callbackId);
    }

    /** exec and its result. */
    Result call(String service, String action, String argsJson) {
        return result(exec(service, action, argsJson));
    }

    /**
     * Unlike result(), this only collects once and never waits.
     */
    boolean answered(String callbackId) {
        collect();
        return results.containsKey(callbackId);
    }

    /** The last javascript: call whose text starts with the given function name, or null. */
    String lastJs(String function) {
        for (int i = js.size() - 1; i >= 0; i--) {
            // The "(" keeps "show" from matching "showAll(...)".
            if (js.get(i).startsWith(function + "(")) {
                return js.get(i);
            }
        }
        return null;
    }

    /** The javascript: calls of the given function, in order. */
    List<String> jsCalls(String function) {
        List<String> calls = new ArrayList<>();
        for (String call : js) {
            if (call.startsWith(function + "(")) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * Lets the app run until the condition holds: the main looper's due tasks one at a time (each javascript:
     * call seen), the clock moved on in small steps while background threads work, and what the app asked of
     * Android (started activities and services, finished activities) handed to the driver.
     */
    boolean waitUntil(BooleanSupplier condition, long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline is wall-clock time; the Robolectric clock below is moved separately in 10
        // ms steps.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // One task at a time, with a collect after each: the WebView keeps only its last
            // loaded URL, so running all tasks at once would lose the earlier javascript: calls.
            while (!main.isIdle()) {
                main.runOneTask();
                collect();
            }
            collect();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            app.handOver();
            // Stops early as soon as AppDriver.pause reports false.
            if (!AppDriver.pause(10)) {
                return false;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    private void collect() {
        String url = url();
        if (url != lastUrl) {
            lastUrl = url;
            if (url != null && url.startsWith("javascript:")) {
                js.add(url.substring("javascript:".length()));
            }
        }
        if (bridge == null) {
            return;
        }
        String messages;
        try {
            messages = (String) retrieve.invoke(bridge, secret, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int i = 0;
        // Messages come back as "<length> <message>" one after another, e.g. "7 Jfoo();" holds
        // "Jfoo();"; the loop ends at the end of the text or at a '*'.
        while (messages != null && i < messages.length() && messages.charAt(i) != '*') {
            int space = messages.indexOf(' ', i);
            int length = Integer.parseInt(messages.substring(i, space));
            decode(messages.substring(space + 1, space + 1 + length));
            i = space + 1 + length;
        }
    }

    /** One message of the bridge: "J<js>" or "<S|F><keep><status> <callbackId> <value>". */
    private void decode(String message) {
        if (message.charAt(0) == 'J') {
            js.add(message.substring(1));
            return;
        }
        int space = message.indexOf(' ');
        // Character 0 is S or F and character 1 the keep flag, so the status runs from index 2 to
        // the first space: "S01 UserListener1 s1" gives status 1, id "UserListener1", value "s1".
        int status = Integer.parseInt(message.substring(2, space));
        int next = message.indexOf(' ', space + 1);
        String callbackId = message.substring(space + 1, next);
        String value = message.substring(next + 1);
        // An empty value counts as null. The prefix 's' (string) or 'n' (number) is dropped, and
        // 't'/'f' become "true"/"false". Any other value, such as JSON, is kept as sent.
        char type = value.isEmpty() ? 'N' : value.charAt(0);
        if (type == 's' || type == 'n') {
            value = value.substring(1);
        } else if (type == 'N') {
            value = null;
        } else if (type == 't' || type == 'f') {
            value = type == 't' ? "true" : "false";
        }
        // The first result for a callback wins; later ones sent for a kept callback are ignored.
        results.putIfAbsent(callbackId, new Result(message.charAt(0) == 'S', status, value));
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed after reading, and the bytes are decoded as UTF-8.
        assertNotNull(in);
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
