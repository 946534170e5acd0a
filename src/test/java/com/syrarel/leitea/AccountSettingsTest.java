/*
 * Checks the Settings screen reached from the main screen's drawer. openSettings signs in and
 * opens it, and other test classes reuse it. The tests change the font size and read it back
 * through StyleUtil, sign out, turn off wifi-only downloads and start a course download, and check
 * the intents the hotline and FAQ rows start.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.activity.SettingActivity;
import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.util.StyleUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, opened from the main screen's drawer: wifi-only downloads, font size of course pages, help, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        // The stub server is still needed for sign-in and course data, though no test here reads
        // its state.
        AppDriver.server();
    }

    /** Signs in and opens 设置 from the drawer. */
    static SettingActivity openSettings(AppDriver app) {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_item_setting).performClick();
        return app.waitFor(SettingActivity.class, 10000);
    }

    @Test
    public void aFontSizeChosenInSettingsIsTheOneCoursePagesUse() {
        SettingActivity settings = openSettings(app);
        TextView fontSize = settings.findViewById(R.id.fontsize_textview);
        // 中 is the default font size before any choice.
        assertEquals("中", fontSize.getText().toString());

        AppDriver.tap(settings, "字体大小");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at index 2 is 大, which the next wait checks.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitUntil(() -> "大".equals(fontSize.getText().toString()), 10000));

        // a course page reads the setting when it opens (CourseLearnActivity.onCreate)
        StyleUtil.checkSettingUpdate(settings);
        // 18 is the learning-page text size expected for 大.
        assertEquals(18, (int) StyleUtil.getLearnPageTextSize());
    }

    @Test
    public void signingOutShowsTheLoginScreenAndForgetsTheAccount() {
        SettingActivity settings = openSettings(app);
        MainActivity main = null;
        // Finds the main screen among the open activities; with several, the last one listed is
        // kept.
        for (Activity activity : LEIApplication.ctxs) {
            main = activity instanceof MainActivity ? (MainActivity) activity : main;
        }
        settings.findViewById(R.id.item_exit).performClick();

        app.waitFor(LoginActivity.class, 10000);
        assertTrue(main.isFinishing() || main.isDestroyed());
        assertTrue(settings.isFinishing() || settings.isDestroyed());
        // Signing out clears the cached UserInfo, so the account is forgotten.
        assertNull(ACache.get(RuntimeEnvironment.getApplication()).getAsObject("UserInfo"));
    }

    @Test
    public void withWifiOnlyTurnedOffACourseDownloadsOverMobileDataWithoutAsking() {
        SettingActivity settings = openSettings(app);
        ToggleButton wifiOnly = settings.findViewById(R.id.wifi_choose_togglebutton);
        // Wifi-only downloads are on by default.
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertFalse(wifiOnly.isChecked());
        // the setting is written on a background thread
        SharedPreferences settingsFile = RuntimeEnvironment.getApplication()
                .getSharedPreferences("BankAppSharedPreference", 0);
        // getBoolean defaults to true, so the wait also holds until the key has been written.
        assertTrue(app.waitUntil(() -> !settingsFile.getBoolean("BankAppSharedPreferenceKeySettingWifi", true), 10000));
        // Going back returns to the main screen, where the course menu is.
        settings.findViewById(R.id.back_layout).performClick();

        MainActivity main = app.waitFor(MainActivity.class, 10000);
        app.waitForCourses();
        main.findViewById(R.id.menu_item_course).performClick();
        MyCoursesActivity courses = app.waitFor(MyCoursesActivity.class, 10000);
        Button download = courses.findViewById(R.id.course_download_button);
        // The button only shows 下载 once the course list has loaded.
        assertTrue(app.waitUntil(() -> download.isShown() && "下载".equals(download.getText().toString()), 10000));
        Dialog before = ShadowDialog.getLatestDialog();
        download.performClick();
        // no "not on WiFi, download anyway?" question (the test device is on mobile data): the download runs
        assertSame(before, ShadowDialog.getLatestDialog());
        // A percentage label means the download is running.
        assertTrue(app.waitUntil(() -> download.getText().toString().endsWith("%"), 10000));
    }

    @Test
    public void theHotlineRowCallsTheServiceNumberAndTheFaqRowOpensItsHelpPage() {
        SettingActivity settings = openSettings(app);
        AppDriver.tap(settings, "客服电话");
        // getNextStartedActivity consumes the intent, so the second call below sees the FAQ intent
        // rather than the call.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());

        AppDriver.tap(settings, "常见问题");
        Intent faq = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), faq.getComponent().getClassName());
        // The help page address reaches the web screen through the weburl extra.
        assertEquals("http://help.example/?page_id=2329", faq.getStringExtra("weburl"));
    }
}
