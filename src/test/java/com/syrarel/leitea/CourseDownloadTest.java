/*
 * Checks the teacher's course list and course downloads under Robolectric against a stub server.
 * CourseSteps opens the list and downloads a course package. The tests then inspect the files
 * unpacked under the app's space directory and open the course's lessons and a lesson's pages.
 * Other tests check that classes reloaded while the courses load still leave the courses to
 * arrive, and that a failed download leaves the course downloadable.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.course.activity.LessonActivitiesActivity;
import com.syrarel.leitea.course.activity.LessonActivity;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.stubserver.StubServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * 我的课程: the teacher's courses (also when 我的班级 is tapped while they load), downloading a course's package, then
 * a lesson's media, then its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseDownloadTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    /**
     * Directory the course package unpacks into, named course_extract_1001_1 under the app's space
     * directory. Its presence or absence shows whether a download completed.
     */
    private static File extract() {
        return new File(ApplicationUtil.getSpaceDirectory(RuntimeEnvironment.getApplication()),
                "course_extract_1001_1");
    }

    @Test
    public void downloadsTheCoursePackageAndOpensItsLessons() {
        MyCoursesActivity my = CourseSteps.openMyCourses(app);
        List<String> texts = AppDriver.texts(my);
        // The screen's texts are the assertion message, so a failure shows what the screen held.
        assertTrue(texts.toString(), texts.contains("大学英语入门") && texts.contains("下载"));

        CourseSteps.downloadCourse(app, my);
        // Once downloaded, the row no longer offers 下载.
        assertFalse(AppDriver.texts(my).contains("下载"));
        assertTrue(new File(extract(), "menu.xml").isFile());
        assertTrue(new File(extract(), "lesson-01/content.xml").isFile());
        // Here the zip is looked up under the space directory obtained from the activity;
        // extract() obtains it from the application.
        assertFalse("the package zip is removed once extracted",
                new File(ApplicationUtil.getSpaceDirectory(my), "course_download_1001_1.zip").exists());

        ((ListView) my.findViewById(R.id.course_listview)).getChildAt(0).performClick();
        LessonActivity lessons = app.waitFor(LessonActivity.class, 10000);
        texts = AppDriver.texts(lessons);
        assertTrue(texts.toString(), texts.contains("单元(1)") && texts.contains("1 Lesson 1 Greetings"));
        // Before a lesson's media are fetched, its button offers to download them.
        assertEquals("下载音视频", CourseSteps.lessonButton(lessons).getText().toString());
    }

    @Test
    public void downloadsALessonsMediaThenListsItsPages() {
        MyCoursesActivity my = CourseSteps.openMyCourses(app);
        CourseSteps.downloadCourse(app, my);
        // The course package alone does not carry the lesson's image; the image only appears once
        // the lesson is opened.
        assertFalse(new File(extract(), "lesson-01/image/greeting.png").exists());

        LessonActivitiesActivity pages = CourseSteps.openLesson(app, my);
        assertTrue(new File(extract(), "lesson-01/image/greeting.png").isFile());
        // Like the course zip, the lesson's zip is removed once it is unpacked.
        assertFalse(new File(extract(), "lesson-01/lesson.zip").exists());
        ListView list = pages.findViewById(R.id.listview);
        // Waits until rows are laid out and the adapter holds five items.
        assertTrue(app.waitUntil(() -> list.getChildCount() > 0 && list.getAdapter().getCount() == 5, 5000));
        List<String> texts = AppDriver.texts(pages);
        assertTrue(texts.toString(), texts.containsAll(List.of("Lesson 1 Greetings", "Read", "Quiz", "Practice")));
        // A newly opened lesson starts at 0% progress.
        assertEquals("0%", AppDriver.text(pages.findViewById(R.id.progress_textview)));
    }

    @Test
    public void aMyClassesTapWhileTheCoursesLoadReloadsTheClassesAndTheCoursesStillCome() {
        MainActivity main = app.signIn("teacher", "123456");
        ViewPager pager = app.waitForClasses(main);
        // the archived class of 2014 is taken up again; 我的班级 is tapped the moment the classes appear
        for (JsonElement e : server.state().getAsJsonArray("classes")) {
            if (((JsonObject) e).get("classID").getAsInt() == 14) {
                ((JsonObject) e).addProperty("life", 0);
            }
        }
        main.findViewById(R.id.menu_item_myclass).performClick();
        assertTrue(app.waitUntil(() -> pager.getAdapter().getCount() == 3, 15000));

        // The course list opened right after the reload must still receive the course.
        main.findViewById(R.id.menu_item_course).performClick();
        MyCoursesActivity my = app.waitFor(MyCoursesActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(my).contains("大学英语入门"), 10000));
    }

    @Test
    public void aFailedPackageDownloadLeavesTheCourseToDownloadAgain() {
        JsonObject course = server.state().getAsJsonArray("courses").get(0).getAsJsonObject();
        // Points the first course's link at a path on the stub server that serves no package, so
        // the download fails.
        course.addProperty("link", server.base() + "/courses/404.zip");
        MyCoursesActivity my = CourseSteps.openMyCourses(app);
        View row = ((ListView) my.findViewById(R.id.course_listview)).getChildAt(0);
        TextView button = row.findViewById(R.id.course_download_button);
        button.performClick();
        // The download starts only after its confirmation dialog is accepted.
        app.confirmDialog();

        assertTrue(app.waitUntil(() -> "下载失败，请重试！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())),
                15000));
        // the loader's own error is shown too
        assertTrue(ShadowToast.showedToast("Unexpected end of file from server"));
        // After the failure the button reads 下载 again, the course's status is 1, and no extract
        // directory is left.
        assertEquals("下载", button.getText().toString());
        assertEquals(1, CourseSteps.course().getStatus());
        assertFalse(extract().exists());
        // tapping the course does not open lessons that are not there
        row.performClick();
        // Runs the looper for half a second so any activity start caused by the tap would already
        // have happened before the top activity is checked.
        app.run(500);
        assertTrue(app.top() instanceof MyCoursesActivity);
    }
}
