/*
 * Walks the app from launch through its first screens and records them, with no assertions. It
 * launches the splash activity, waits for it to give way, and records the screen; if the tutorial
 * shows, it taps its start button and records the next screen. When a login property is set and
 * the login screen is reached, it fills in the fields, submits, and records what follows. Each
 * wait gives up after 20 seconds. show() and the mScreens counter tie the records together: each
 * call takes the next number.
 */
package com.syrarel.leitea;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.SplashActivity;
import com.syrarel.leitea.activity.TutorialActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The program's start (README): starts the stand-in server, then the app under Robolectric as Android does
 * (LEIApplication, then the launcher activity), follows it from screen to screen, and prints each screen it
 * opens (activity and visible texts) with a PNG of it under target/screens/. With -Dlogin=… -Dpassword=… it
 * signs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final AppDriver mApp = new AppDriver();
    /**
     * Numbers the recorded screens in order, and is used as a two-digit file prefix so the
     * pictures sort in order; for example, the third screen, a LoginActivity, becomes
     * 03-LoginActivity.png.
     */
    private int mScreens;

    /**
     * Runs once before any test and calls AppDriver.server() before the app launches, so the
     * backend address is printed first.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("stand-in server at " + AppDriver.server().base());
    }

    @Test
    public void start() throws Exception {
        mApp.launch(SplashActivity.class);
        mApp.waitUntil(() -> !(mApp.top() instanceof SplashActivity), 20000);
        Activity screen = show();
        if (screen instanceof TutorialActivity) {
            screen.findViewById(R.id.tutorial_start_button).performClick();
            // The top activity is checked for null, because only an existing activity that is
            // neither the tutorial nor the splash ends the wait.
            mApp.waitUntil(() -> mApp.top() != null && !(mApp.top() instanceof TutorialActivity)
                    && !(mApp.top() instanceof SplashActivity),
                    20000);
            screen = show();
        }
        String login = System.getProperty("login");
        // Sign-in is tried only when the login property is given; a missing password property
        // becomes an empty string.
        if (screen instanceof LoginActivity && login != null) {
            ((TextView) screen.findViewById(R.id.login_name_text_edit)).setText(login);
            ((TextView) screen.findViewById(R.id.login_password_text_edit)).setText(
                    System.getProperty("password", ""));
            screen.findViewById(R.id.login_confirm_button).performClick();
            // && binds tighter than ||, so the wait ends either when a screen other than login is
            // on top or when any alert dialog appears, such as one shown after a refused sign-in.
            mApp.waitUntil(() -> mApp.top() != null && !(mApp.top() instanceof LoginActivity)
                    || ShadowAlertDialog.getLatestAlertDialog() != null,
                    20000);
            screen = show();
        }
    }

    /**
     * Records the current top activity and returns it. MainActivity gets an extra 4000 ms of run()
     * before the shared 300 ms, so more of what it loads can show.
     */
    private Activity show() throws Exception {
        Activity activity = mApp.top();
        if (activity instanceof MainActivity) {
            mApp.run(4000);
        }
        mApp.run(300);
        // The pre-increment makes the first picture 01.
        File png = new File("target/screens", String.format("%02d-%s.png", ++mScreens,
                activity.getClass().getSimpleName()));
        AppDriver.writePng(activity, png);
        System.out.println("== screen " + mScreens + ": " + activity.getClass().getName());
        for (String text : AppDriver.texts(activity)) {
            System.out.println("   " + text);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog may belong to an earlier screen, so it is printed only while it
        // is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + " — "
                    + org.robolectric.Shadows.shadowOf(dialog).getMessage());
        }
        System.out.println("   picture: " + png.getPath());
        return activity;
    }
}
