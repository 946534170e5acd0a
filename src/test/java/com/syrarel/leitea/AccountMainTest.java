/*
 * Signs in as the teacher against the stub server and exercises the main screen. The tests reload
 * the class list after changing server state, leave with two back presses, push a
 * sign-in-elsewhere disconnect to the chat listeners and follow an analytics event through the
 * started service into the log.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.service.AppService;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's own jobs: 我的班级 reloads the classes, back twice leaves, a sign-in elsewhere signs out; and the
 * analytics service the screens send their events to.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMainTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    /**
     * Returns only once the class pages and the course list have loaded, so tests start from a
     * settled screen.
     */
    private MainActivity signInAndWaitForClasses() {
        MainActivity main = app.signIn("teacher", "123456");
        app.waitForClasses(main);
        app.waitForCourses();
        return main;
    }

    @Test
    public void myClassesReloadsTheClassesFromTheServerAndClosesTheDrawer() {
        MainActivity main = signInAndWaitForClasses();
        ViewPager pager = main.findViewById(R.id.pager);
        // Two class pages exist before the server data is changed.
        assertEquals(2, pager.getAdapter().getCount());
        // the archived class of 2014 is taken up again
        for (JsonElement e : server.state().getAsJsonArray("classes")) {
            if (((JsonObject) e).get("classID").getAsInt() == 14) {
                ((JsonObject) e).addProperty("life", 0);
            }
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is open when the main screen first appears; tapping 我的班级 must close it.
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.findViewById(R.id.menu_item_myclass).performClick();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // The reload is asynchronous, so the test waits for the third page.
        assertTrue(app.waitUntil(() -> pager.getAdapter().getCount() == 3, 15000));
        assertEquals("2014年", pager.getAdapter().getPageTitle(2).toString().trim());
    }

    @Test
    public void backOnceWarnsAndBackAgainLeaves() {
        MainActivity main = signInAndWaitForClasses();
        // The first back press only warns with a toast; the second, within the app's window,
        // finishes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再点一次退出~", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // The cached class and course data stays after leaving.
        assertTrue(ACache.getCache().getAsObject("yearclasscourse") != null);
    }

    @Test
    public void aSignInElsewhereSignsOutToTheLoginScreen() throws Exception {
        MainActivity main = signInAndWaitForClasses();
        // the chat service reports that the account signed in on another device
        Field field = EMChatManager.class.getDeclaredField("connectionListeners");
        field.setAccessible(true);
        List<EMConnectionListener> listeners = new ArrayList<>((List<EMConnectionListener>) field.get(
                EMChatManager.getInstance()));
        for (EMConnectionListener listener : listeners) {
            // Each listener gets the disconnect code that reports the account signed in on another
            // device.
            listener.onDisconnected(-1014);
        }
        assertEquals("帐号在其他地方登录", ShadowToast.getTextOfLatestToast());
        app.waitFor(LoginActivity.class, 10000);
        assertTrue(main.isFinishing() || main.isDestroyed());
        // Signing out this way also kills the app's process and clears the cached UserInfo.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(ACache.get(RuntimeEnvironment.getApplication()).getAsObject("UserInfo"));
    }

    @Test
    public void aLessonDownloadEventReachesTheAnalyticsService() {
        MainActivity main = app.signIn("teacher", "123456");
        // what the lesson screen does when a lesson's download begins (LessonActivity.startDownload)
        main.Mobclick("LESSON_DOWNLOAD_BEGIN");
        // peekNextStartedService reads the started-service intent without consuming it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());
        // Android runs the started service; its worker thread hands the event to Umeng
        assertTrue(app.waitUntil(() -> ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.equals("event LESSON_DOWNLOAD_BEGIN")), 10000));
    }
}
