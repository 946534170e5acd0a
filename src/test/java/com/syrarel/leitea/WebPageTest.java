/*
 * Robolectric tests that sign in through AppDriver, open the app's Cordova WebActivity from the
 * drawer or the About screen, and check both the page it shows and the plugins that page calls.
 * Each test wraps the activity in a WebPage. load() fetches the page from the server at
 * AppDriver.server().base() and starts the bridge, and exec or call then reaches UserListener,
 * AboutListener and AppListener the way cordova.js would. Offline cases are staged by setting the
 * shadow ConnectivityManager's network info and calling the WebViewClient's callbacks by hand,
 * because no fetch happens then.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.ant.liao.GifView;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.AboutActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.message.activity.ChatActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** The web pages the app opens in its Cordova WebActivity, and the plugins every page uses. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * As a JUnit rule, AppDriver is applied around every test; the tests use it to sign in, wait
     * for activities and let the app run.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Runs before each test, so the server is reached through AppDriver.server() before any page
     * is opened; expected URLs are built from its base().
     */
    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void theDrawersHomeworkItemOpensTheHomeworkPageWhichGreetsTheSignedInTeacher() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_item_homework).performClick();
        // The WebPage is built without load(), so the loading dialog that shows while the page is
        // fetched can be checked first.
        WebPage page = new WebPage(app, app.waitFor(WebActivity.class, 10000));
        assertEquals(AppDriver.server().base() + "/static/view/pages/homework.html", page.url());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing() && AppDriver.texts(loading.getWindow().getDecorView()).contains("加载中,请稍等..."));
        View picture = AppDriver.views(loading.getWindow().getDecorView(), v -> v instanceof GifView).get(0);
        // getLocationInWindow fills at with [x, y]. The check passes when the GIF has a height and
        // lies inside the decor view, e.g. y 40 + height 64 = 104 against a decor height of 300.
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        assertTrue("the loading picture shows in the dialog", picture.getHeight() > 0 && at[1] >= 0
                && at[1] + picture.getHeight() <= loading.getWindow().getDecorView().getHeight());

        // load() ends with onPageFinished, which is what must close the loading dialog.
        page.load();
        assertFalse(loading.isShowing());
        // The value is the text "1" because WebPage's decode strips the 'n' number tag from the
        // bridge message.
        assertEquals("1", page.call("UserListener", "getLoginStatus", "[]").value);
        JSONObject user = new JSONObject(page.call("UserListener", "getUser", "[]").value);
        assertEquals("王老师", user.getString("name"));
        assertEquals("teacher", user.getString("loginName"));
    }

    @Test
    public void backWhileThePageIsLoadingLeavesIt() {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_item_homework).performClick();
        WebActivity web = app.waitFor(WebActivity.class, 10000);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Only an ACTION_DOWN back key goes to the dialog; the test expects that alone to dismiss
        // it and leave the page.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(loading.isShowing());
        assertTrue(app.waitUntil(() -> app.top() == main, 10000));
        // Checks the WebActivity is destroyed, not merely covered by MainActivity.
        assertTrue(web.isDestroyed());
    }

    @Test
    public void aboutsFunctionItemOpensTheInstructionsPageWhichReadsTheAppsVersion() throws Exception {
        // Taps by visible label, so these strings must match the settings and About screens'
        // texts.
        assertTrue(AppDriver.tap(AccountSettingsTest.openSettings(app), "关于"));
        assertTrue(AppDriver.tap(app.waitFor(AboutActivity.class, 10000), "功能介绍"));
        WebPage page = new WebPage(app, app.waitFor(WebActivity.class, 10000)).load();
        assertEquals(AppDriver.server().base() + "/views/jsp/about/functionInstruction.html", page.url());

        // The expected version comes from the package manager, so the test follows whatever
        // version the build declares.
        PackageInfo info = page.activity.getPackageManager().getPackageInfo(page.activity.getPackageName(), 0);
        JSONObject version = new JSONObject(page.call("AboutListener", "currentversion", "[]").value);
        assertEquals(info.versionCode, version.getInt("code"));
        assertEquals(info.versionName, version.getString("name"));
        // Only exec, with no wait for a callback: the check is that the last broadcast the
        // application sent has the check-update action.
        page.exec("AboutListener", "checkupdate", "[]");
        assertEquals("com.syrarel.intent.app.checkupdate",
                last(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).getAction());
    }

    @Test
    public void offlineThePageGivesWayToARefreshViewThatReloadsItOnceTheNetworkIsBack() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        // The network is marked down before the click, so the WebActivity already sees it offline
        // when it opens.
        network(NetworkInfo.State.DISCONNECTED);
        main.findViewById(R.id.menu_item_homework).performClick();
        WebPage page = new WebPage(app, app.waitFor(WebActivity.class, 10000));
        WebViewClient client = shadowOf(page.view).getWebViewClient();
        // No fetch is made here. The client gets the callbacks a WebView would send for a failed
        // host lookup, in the order started, error, finished.
        client.onPageStarted(page.view, page.url(), null);
        client.onReceivedError(page.view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page.url());
        client.onPageFinished(page.view, page.url());
        // Gives the app 500 ms to swap the WebView for its refresh view.
        app.run(500);
        // A detached WebView means the content root's single child should be the refresh view;
        // otherwise root stays null and the assertion fails.
        ViewGroup root = page.view.getParent() == null ? content(page.activity) : null;
        assertTrue(root != null && root.getChildCount() == 1);
        assertTrue(AppDriver.texts(root).contains("网络不给力，页面加载失败"));
        assertFalse(page.activity.isFinishing());

        network(NetworkInfo.State.CONNECTED);
        // With the network back, refresh must put the WebView back as the only child and call
        // reload exactly once.
        root.findViewById(R.id.refresh_page_button).performClick();
        assertEquals(root, page.view.getParent());
        assertEquals(1, root.getChildCount());
        assertEquals(1, shadowOf(page.view).getReloadInvocations());
        // load() then plays that reload: url() is still the last page address, because reload
        // loads no new URL.
        page.load();
        assertEquals("1", page.call("UserListener", "getLoginStatus", "[]").value);
    }

    @Test
    public void aPagesBackUrlIsWhereTheBackKeyGoesAndBackWithoutHistoryLeavesThePage() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_item_homework).performClick();
        WebPage page = new WebPage(app, app.waitFor(WebActivity.class, 10000)).load();
        String list = AppDriver.server().base() + "/static/view/pages/homework.html#list";
        page.exec("AppListener", "backurl", "[\"" + list + "\"]");

        // onKeyDown returning true means the activity handled back itself rather than finishing.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        app.run(200);
        assertEquals(list, page.url());
        assertFalse(page.activity.isFinishing());

        // The back action with no history left should finish the WebActivity and return to
        // MainActivity.
        page.exec("AppListener", "back", "[]");
        assertTrue(app.waitUntil(() -> app.top() == main, 10000));
    }

    @Test
    public void aPageAsksForAChatWithTheUserItNames() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_item_homework).performClick();
        WebPage page = new WebPage(app, app.waitFor(WebActivity.class, 10000)).load();
        page.exec("AppListener", "sendMsg", "[2001]");
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The page passes the user as the JSON number 2001, but the chat intent must carry it as
        // the string "2001".
        assertEquals("2001", chat.getStringExtra("userId"));
    }

    /**
     * Returns the first child of android.R.id.content, the activity's own root layout; the cast
     * assumes that root is a ViewGroup.
     */
    private static ViewGroup content(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    /**
     * Sets Wi-Fi and mobile alike, so whichever type the app asks about gives the same answer.
     * CONNECTED maps to the detailed state CONNECTED and any other state maps to DISCONNECTED.
     */
    private static void network(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                    ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        }
    }

    /**
     * An empty list gives get(-1), which throws IndexOutOfBoundsException and so fails the test.
     */
    private static <T> T last(java.util.List<T> list) {
        return list.get(list.size() - 1);
    }
}
