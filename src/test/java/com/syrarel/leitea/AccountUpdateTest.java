/*
 * Publishes a newer version on the stub server and checks that the update dialog appears,
 * downloads the package and cannot be dismissed when forced. publishNewVersion edits the version
 * object in server state; waitForUpdateDialog waits for the custom dialog with the update text.
 * The update check is reached in three ways: after sign-in, from About's row and from the help
 * page's script bridge.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.AboutActivity;
import com.syrarel.leitea.widget.MyDialog;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/** A newer version on the server: the main screen's update dialog at start, and About's 检查更新. */
@RunWith(RobolectricTestRunner.class)
public class AccountUpdateTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    /** Publishes version 1.1 (versionCode 8; the installed one is 7) with its package on the server. */
    private void publishNewVersion(boolean force) {
        // The version object is changed in place, so the next update check sees it.
        JsonObject version = server.state().getAsJsonObject("version");
        version.addProperty("versionCode", 8);
        version.addProperty("versionName", "1.1");
        version.addProperty("url", server.base() + "/apk/leitea-1.1.apk");
        version.addProperty("Description", "1.1：课堂测验支持视频");
        // isForce 1 hides the cancel button and keeps the dialog up; 0 lets the user put the
        // update off.
        version.addProperty("isForce", force ? 1 : 0);
    }

    private MyDialog waitForUpdateDialog() {
        // Waits up to 15 s because the check runs only after sign-in; the view check skips other
        // dialogs that may show first.
        assertTrue(app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MyDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.umeng_update_content) != null, 15000));
        MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.1：课堂测验支持视频",
                AppDriver.text(dialog.findViewById(R.id.umeng_update_content)));
        return dialog;
    }

    @Test
    public void theMainScreenOffersTheNewVersionAndDownloadsItsPackage() throws Exception {
        publishNewVersion(false);
        app.signIn("teacher", "123456");
        MyDialog dialog = waitForUpdateDialog();
        // Cancel is visible because this update is not forced.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.umeng_update_id_cancel).getVisibility());

        dialog.findViewById(R.id.umeng_update_id_ok).performClick();
        assertFalse(dialog.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        // Confirming closes the offer and shows a progress dialog while the package downloads.
        assertTrue(progress instanceof ProgressDialog);
        // The package is written to the app's external downloads folder under a fixed name.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "leitea.apk");
        assertTrue(app.waitUntil(() -> !progress.isShowing(), 15000));
        assertNotEquals("新版本下载失败，请稍后重试!", ShadowToast.getTextOfLatestToast());
        // Reading the version file inside the downloaded package proves it is the 1.1 one, not
        // just any file.
        try (ZipFile zip = new ZipFile(apk)) {
            String text = new String(zip.getInputStream(zip.getEntry("assets/version.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(text.contains("versionName=1.1"));
        }
    }

    @Test
    public void aForcedUpdateCannotBePutOff() {
        publishNewVersion(true);
        app.signIn("teacher", "123456");
        MyDialog dialog = waitForUpdateDialog();
        // A forced update hides cancel, and a full back press is sent next.
        assertEquals(View.GONE, dialog.findViewById(R.id.umeng_update_id_cancel).getVisibility());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets the app run briefly so a dismissal would have taken effect before the check.
        app.run(200);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aboutShowsTheVersionAndChecksTheServerForANewerOne() {
        AppDriver.tap(AccountSettingsTest.openSettings(app), "关于");
        AboutActivity about = app.waitFor(AboutActivity.class, 10000);
        // The installed version shown in About.
        assertEquals("V 1.0", AppDriver.text(about.findViewById(R.id.versionname_textview)));

        // the server's version is the installed one
        AppDriver.tap(about, "检查更新");
        // With the server at the installed version, the check answers with an up-to-date dialog.
        assertTrue(app.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("当前已是最新版本"),
                15000));
        // Dismissed so the next check's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();

        publishNewVersion(false);
        AppDriver.tap(about, "检查更新");
        waitForUpdateDialog();
    }

    @Test
    public void theHelpPagesCheckForUpdatesAnswersAsAboutsRowDoes() throws Exception {
        AppDriver.tap(AccountSettingsTest.openSettings(app), "关于");
        AppDriver.tap(app.waitFor(AboutActivity.class, 10000), "功能介绍");
        // Opens the help page from About in the web screen and waits for it to load.
        WebPage page = new WebPage(app, app.waitFor(WebActivity.class, 10000)).load();

        // Calls the page's AboutListener plugin with the checkupdate action and no arguments, as
        // the page's script would.
        page.exec("AboutListener", "checkupdate", "[]");
        assertTrue(app.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("当前已是最新版本"),
                15000));
        ShadowDialog.getLatestDialog().dismiss();

        publishNewVersion(false);
        page.exec("AboutListener", "checkupdate", "[]");
        // With the newer version published, the page's check must show the same update dialog as
        // About's row.
        waitForUpdateDialog();
    }
}
