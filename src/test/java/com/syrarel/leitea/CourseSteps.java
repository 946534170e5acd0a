package com.syrarel.leitea;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.activity.CourseLearnActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.course.activity.LessonActivitiesActivity;
import com.syrarel.leitea.course.activity.LessonActivity;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;


/** The steps a teacher takes through the course screens, shared by the course tests. */
final class CourseSteps {

    private CourseSteps() {
    }

    /** Signs in as the seeded teacher and opens 我的课程 from the drawer, once its list has the course. */
    static MyCoursesActivity openMyCourses(AppDriver app) {
        MainActivity main = app.signIn("teacher", "123456");
        app.waitForCourses();
        main.findViewById(R.id.menu_item_course).performClick();
        MyCoursesActivity my = app.waitFor(MyCoursesActivity.class, 10000);
        ListView list = my.findViewById(R.id.course_listview);
        assertTrue(app.waitUntil(() -> list.getChildCount() > 0, 10000));
        return my;
    }

    /** The seeded course as the app holds it. */
    static StoreCourse course() {
        return ManagerFactory.managerFactory().courseManager().getStoreCourse("1");
    }

    /** Taps 下载 on the course row, agrees to download without wifi, and waits until the course is ready. */
    static void downloadCourse(AppDriver app, MyCoursesActivity my) {
        View row = ((ListView) my.findViewById(R.id.course_listview)).getChildAt(0);
        row.findViewById(R.id.course_download_button).performClick();
        app.confirmDialog();
        assertTrue(app.waitUntil(() -> course().getStatus() == 3
                && row.findViewById(R.id.course_download_layout).getVisibility() == View.GONE, 20000));
    }

    /** From 我的课程 with the course ready: taps the course, downloads the lesson's media and starts learning. */
    static LessonActivitiesActivity openLesson(AppDriver app, MyCoursesActivity my) {
        ((ListView) my.findViewById(R.id.course_listview)).getChildAt(0).performClick();
        return startLesson(app, app.waitFor(LessonActivity.class, 10000));
    }

    /** From the lesson card on top: downloads the lesson's media if needed and starts learning. */
    static LessonActivitiesActivity startLesson(AppDriver app, LessonActivity lessons) {
        if (lessonButton(lessons).getText().toString().equals("下载音视频")) {
            lessonButton(lessons).performClick();
            app.confirmDialog();
            assertTrue(app.waitUntil(() -> lessonButton(lessons).getText().toString().equals("开始学习"), 20000));
        }
        lessonButton(lessons).performClick();
        return app.waitFor(LessonActivitiesActivity.class, 10000);
    }

    /** The download / start button of the lesson card on top. */
    static TextView lessonButton(LessonActivity lessons) {
        return lessons.findViewById(R.id.downloadAndStart_button);
    }

    /** Signs in, downloads the course and its first lesson, and opens the lesson's page at the index. */
    static CourseLearnActivity openPage(AppDriver app, int index) {
        MyCoursesActivity my = openMyCourses(app);
        downloadCourse(app, my);
        return openPage(app, openLesson(app, my), index);
    }

    /** From the lesson's page list: opens the page at the index. */
    static CourseLearnActivity openPage(AppDriver app, LessonActivitiesActivity pages, int index) {
        ListView list = pages.findViewById(R.id.listview);
        assertTrue(app.waitUntil(() -> list.getChildCount() > index, 5000));
        list.performItemClick(list.getChildAt(index), index, index);
        CourseLearnActivity learn = app.waitFor(CourseLearnActivity.class, 10000);
        app.run(300);
        return learn;
    }
}
