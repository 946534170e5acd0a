/*
 * Drives the app from a fresh launch through its first screens, using an AppDriver rule and the
 * test server started before each test. The first test checks that on a first start the tutorial
 * appears, that its start button differs visibly from the page behind it, and that a real tap on
 * it reaches login. The second test signs in, ends the process, launches again with a new driver,
 * and expects the main screen with a new token for the same login name.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.SplashActivity;
import com.syrarel.leitea.activity.TutorialActivity;
import com.syrarel.leitea.manager.ManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the tutorial on the first start, and a later start that signs in again by itself. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * As a JUnit rule, the driver's set-up and tear-down wrap each test method.
     */
    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        // Called before each test, so every test has the server available before the app starts.
        AppDriver.server();
    }

    @Test
    public void firstStartShowsTheTutorialWhoseStartButtonLeadsToLogin() {
        app.launch(SplashActivity.class);
        TutorialActivity tutorial = app.waitFor(TutorialActivity.class, 10000);
        app.run(1500);
        View start = tutorial.findViewById(R.id.tutorial_start_button);
        // getLocationInWindow fills the array with the button's x and y in window pixels.
        int[] at = new int[2];
        start.getLocationInWindow(at);
        Bitmap screen = AppDriver.draw(tutorial);
        // The button's centre pixel is compared with the pixel 4 px above its top edge; with at =
        // (40, 600) and a height of 48, y 624 is compared with y 596 in column x.
        int x = at[0] + start.getWidth() / 2;
        assertNotEquals("the start button stands out from the page behind it",
                screen.getPixel(x, at[1] + start.getHeight() / 2), screen.getPixel(x, at[1] - 4));
        assertTrue("the start button carries its word", AppDriver.texts(tutorial).contains("开始使用"));
        // A touch on screen, rather than performClick, so the tap goes through the view's touch
        // handling.
        AppDriver.tapOnScreen(tutorial, start);
        app.waitFor(LoginActivity.class, 10000);
    }

    @Test
    public void laterStartSignsInAgainWithTheCachedAccount() {
        app.launch(SplashActivity.class);
        app.waitFor(TutorialActivity.class, 10000).findViewById(R.id.tutorial_start_button).performClick();
        app.waitFor(LoginActivity.class, 10000);
        MainActivity main = app.signIn("teacher", "123456");
        String firstToken = ManagerFactory.managerFactory().accountManager().getUser().getToken();
        // The main screen is finished, and the app is given 200 ms before the process ends.
        main.finish();
        app.run(200);

        AppDriver.endProcess();
        // A second driver is used for the launch after endProcess, so the restart is not run
        // through the first driver.
        AppDriver later = new AppDriver();
        later.launch(SplashActivity.class);
        later.waitFor(MainActivity.class, 20000);
        String token = ManagerFactory.managerFactory().accountManager().getUser().getToken();
        assertNotNull(token);
        // The token must differ from the one after the first sign-in, which shows the later start
        // signed in again instead of reusing the old token.
        assertNotEquals(firstToken, token);
        assertEquals("teacher", ManagerFactory.managerFactory().accountManager().getUser().getLoginName());
    }
}
