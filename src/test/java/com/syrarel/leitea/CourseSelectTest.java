/*
 * Checks choosing a class's course from its course line on the main screen. The line starts unset;
 * choosing the seeded course downloads it until its lessons show, and tapping a lesson opens the
 * web progress page. The choice is then read back from CourseManager's year-class-course map and
 * from the course lines, where only the chosen class changes.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.SelectCourseActivity;
import com.syrarel.leitea.manager.ManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** A class's course: chosen from the class's course line, a lesson of it opens the class's progress page. */
@RunWith(RobolectricTestRunner.class)
public class CourseSelectTest {

    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        // Sets up the stub server before each test; its returned state is not needed here.
        AppDriver.server();
    }

    /** The course line of the class's row on the main screen. */
    private static TextView courseLine(MainActivity main, String className) {
        // Looks the row up again on each call, so the line is read from the list as it is now
        // bound.
        return AppDriver.classRow(main, className).findViewById(R.id.class_item_course);
    }

    @Test
    public void choosingALessonOfTheClassesCourseOpensItsProgressPage() {
        MainActivity main = app.signIn("teacher", "123456");
        app.waitForClasses(main);
        app.waitForCourses();
        // Lets the class rows bind their course lines after classes and courses have loaded.
        app.run(500);
        assertEquals("未设置学习课程", courseLine(main, "英语二班").getText().toString());

        courseLine(main, "英语二班").performClick();
        SelectCourseActivity select = app.waitFor(SelectCourseActivity.class, 5000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(select).contains("大学英语入门"), 5000));
        // the course is not downloaded yet: choosing it loads it, then its lessons show
        AppDriver.tap(select, "大学英语入门");
        // The wait is long because choosing the course first downloads it, and only then are its
        // lessons listed.
        assertTrue(app.waitUntil(() -> AppDriver.texts(select).contains("Lesson 1 Greetings"), 20000));
        // Status 3 is the value CourseSteps.downloadCourse also waits for.
        assertEquals(3, CourseSteps.course().getStatus());

        ListView lessons = select.findViewById(R.id.lessons_listview);
        lessons.performItemClick(lessons.getChildAt(0), 0, 0);
        WebActivity web = app.waitFor(WebActivity.class, 5000);
        Intent intent = web.getIntent();
        assertEquals(com.syrarel.leitea.util.WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pages/progress.html",
                intent.getStringExtra("weburl"));
        // The key is formatted with the year-class format the manager defines; a key with no entry
        // gives null, and the next call then throws a NullPointerException.
        HashMap<String, Integer> chosen = ManagerFactory.managerFactory().courseManager().getYearClassCourseMap()
                .get(String.format(com.syrarel.leitea.manager.CourseManager.YEAR_CLASS_COURSE_FORMAT, "2016", 12));
        assertEquals(Integer.valueOf(1), chosen.get("courseID"));
        assertEquals(Integer.valueOf(0), chosen.get("lessonIndex"));

        web.finish();
        app.waitFor(MainActivity.class, 5000);
        // Lets the main list rebind after the web page closes; the other class's line stays unset,
        // so the choice is per class.
        app.run(300);
        assertEquals("当前课程：大学英语入门", courseLine(main, "英语二班").getText().toString());
        assertEquals("未设置学习课程", courseLine(main, "英语一班").getText().toString());
    }
}
