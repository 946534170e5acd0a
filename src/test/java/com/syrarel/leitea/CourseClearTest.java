/*
 * Downloads the course through the shared CourseSteps helpers, clears its cache from the settings
 * screen, and then checks the extracted files, the stored status and the course list. Each step
 * waits for its next activity through the AppDriver rule before driving it, so the steps must run
 * in order: my courses, back to main, settings, the clear screen, then my courses again.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syrarel.leitea.activity.DownloadsClearActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.activity.SettingActivity;
import com.syrarel.leitea.util.ApplicationUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** 设置 → 清除课程缓存: a downloaded course's files are removed and it is to be downloaded again. */
@RunWith(RobolectricTestRunner.class)
public class CourseClearTest {

    /**
     * Drives the app under test; JUnit can only apply the rule because the field is public.
     */
    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void clearingADownloadedCourseRemovesItsFilesAndOffersTheDownloadAgain() {
        MyCoursesActivity my = CourseSteps.openMyCourses(app);
        CourseSteps.downloadCourse(app, my);
        // CourseDownloadTest checks this same folder name, so both tests look at one extract
        // location.
        File extract = new File(ApplicationUtil.getSpaceDirectory(my), "course_extract_1001_1");
        assertTrue(new File(extract, "menu.xml").isFile());
        // Finishing the course list returns to MainActivity, which is where the settings entry is
        // reached from.
        my.finish();
        MainActivity main = app.waitFor(MainActivity.class, 5000);

        main.findViewById(R.id.menu_item_setting).performClick();
        AppDriver.tap(app.waitFor(SettingActivity.class, 5000), "清除课程缓存");
        DownloadsClearActivity clear = app.waitFor(DownloadsClearActivity.class, 5000);
        ListView list = clear.findViewById(R.id.downloads_clear_listview);
        // Only one row is expected because only one course was downloaded; the wait covers the
        // list filling after the screen opens.
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1, 5000));
        assertTrue(AppDriver.texts(clear).contains("大学英语入门"));
        list.getChildAt(0).findViewById(R.id.listview_clear_button).performClick();
        // The clear button removes nothing until its confirmation dialog is accepted.
        app.confirmDialog();

        assertEquals(View.VISIBLE, clear.findViewById(R.id.downloads_clear_empty_layout).getVisibility());
        assertFalse(extract.exists());
        // The failed-download test checks this same status value for a course that is left to be
        // downloaded again.
        assertEquals(1, CourseSteps.course().getStatus());
        clear.finish();
        app.waitFor(SettingActivity.class, 5000).finish();
        app.waitFor(MainActivity.class, 5000);

        main.findViewById(R.id.menu_item_course).performClick();
        MyCoursesActivity again = app.waitFor(MyCoursesActivity.class, 5000);
        // The download label returning shows that the list reloaded the cleared status.
        assertTrue(app.waitUntil(() -> AppDriver.texts(again).contains("下载"), 5000));
        ((ListView) again.findViewById(R.id.course_listview)).getChildAt(0).performClick();
        // Half a second of running lets any navigation take place; the course list must still be
        // on top afterwards.
        app.run(500);
        assertTrue("a cleared course does not open", app.top() == again);
    }
}
