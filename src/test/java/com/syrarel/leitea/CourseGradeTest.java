/*
 * Robolectric tests of the course grade settings: a list of courses opened from settings and, for
 * each course, a screen of class rows, each with a score line field and a show-answers box.
 * openGradeList signs in and waits for the courses before opening settings, then openCourse taps
 * the single course row, and save presses the screen's button. Results are checked against toasts,
 * the screen left on top and the stub server's scorelines array.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.CourseGradeActivity;
import com.syrarel.leitea.activity.CourseListGradeActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.SettingActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** 设置 → 课程成绩设置: each course's score line and shown answers, set per class and kept on the server. */
@RunWith(RobolectricTestRunner.class)
public class CourseGradeTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    private CourseListGradeActivity openGradeList() {
        MainActivity main = app.signIn("teacher", "123456");
        // The courses must have loaded before settings is opened, or the grade list would have
        // nothing to show.
        app.waitForCourses();
        main.findViewById(R.id.menu_item_setting).performClick();
        AppDriver.tap(app.waitFor(SettingActivity.class, 5000), "课程成绩设置");
        CourseListGradeActivity grades = app.waitFor(CourseListGradeActivity.class, 5000);
        ListView list = grades.findViewById(R.id.store_listview);
        // Exactly one course row is expected.
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1, 10000));
        return grades;
    }

    private CourseGradeActivity openCourse(CourseListGradeActivity grades) {
        ListView list = grades.findViewById(R.id.store_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return app.waitFor(CourseGradeActivity.class, 5000);
    }

    /** The class rows of the grade screen: name, score line field, show-answers box. */
    private static View classRow(CourseGradeActivity grade, String className) {
        // Finds the view showing the class name and takes its parent as the row that holds the
        // field and the box.
        View name = AppDriver.viewShowing(grade, className);
        return (View) name.getParent();
    }

    private static void save(CourseGradeActivity grade) {
        // Presses save with a click call rather than a touch on the screen.
        grade.findViewById(R.id.button1).performClick();
    }

    @Test
    public void aClassesScoreLineIsSavedAndTheCourseShowsItsClassesDiffer() {
        CourseListGradeActivity grades = openGradeList();
        List<String> texts = AppDriver.texts(grades);
        // An untouched course shows the default summary with a score line of 60.
        assertTrue(texts.toString(), texts.containsAll(List.of("大学英语入门", "默认", "口语评分及格分数线：60分")));

        CourseGradeActivity grade = openCourse(grades);
        assertTrue(AppDriver.texts(grade).containsAll(List.of("英语一班", "英语二班", "英语三班")));
        View row = classRow(grade, "英语二班");
        EditText scoreLine = row.findViewById(R.id.grade_scoreline_edittext);
        CheckBox showAnswers = row.findViewById(R.id.grade_displayanswer_checkbox);
        assertEquals("60", scoreLine.getText().toString());
        assertEquals("英语二班 does not show answers (its class setting)", false, showAnswers.isChecked());
        // These are taps at screen positions, so touch handling runs as well as the click
        // listeners.
        AppDriver.tapOnScreen(grade, scoreLine);
        scoreLine.setText("75");
        AppDriver.tapOnScreen(grade, showAnswers);
        AppDriver.tapOnScreen(grade, grade.findViewById(R.id.button1));

        app.waitFor(CourseListGradeActivity.class, 10000);
        // A successful save closes the course screen, returns to the list and shows this toast.
        assertEquals("成绩设置已保存", ShadowToast.getTextOfLatestToast());
        JsonArray saved = server.state().getAsJsonArray("scorelines");
        // Only 英语二班 changed, so the single entry sent carries classID 12, a line of 75 and answers
        // shown.
        assertEquals("only the changed class is sent", 1, saved.size());
        JsonObject line = saved.get(0).getAsJsonObject();
        assertEquals(12, line.get("classID").getAsInt());
        assertEquals(75, line.get("scoreLine").getAsInt());
        assertTrue(line.get("displayAnswer").getAsBoolean());
        // The list's summary now reports that the classes' settings differ.
        assertTrue(app.waitUntil(() -> AppDriver.texts(grades).contains("各班级设置不同"), 5000));
    }

    @Test
    public void aScoreLineOutsideZeroToHundredOrRefusedByTheServerIsNotSaved() {
        CourseGradeActivity grade = openCourse(openGradeList());
        EditText scoreLine = classRow(grade, "英语一班").findViewById(R.id.grade_scoreline_edittext);
        // 120 lies outside 0 to 100, so the save is refused on the device and the screen stays
        // open.
        scoreLine.setText("120");
        save(grade);
        app.run(300);
        assertEquals("及格分数线请输入0-100之间的整数！", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() == grade);

        // meanwhile the class stopped studying the course
        for (int i = 0; i < server.state().getAsJsonArray("classes").size(); i++) {
            JsonObject c = server.state().getAsJsonArray("classes").get(i).getAsJsonObject();
            if (c.get("classID").getAsInt() == 11) {
                // With coursesID emptied for class 11, the server refuses that class's save.
                c.addProperty("coursesID", "");
            }
        }
        scoreLine.setText("80");
        save(grade);
        // toastShown is used here rather than the latest toast, because the failure comes only
        // after a server round trip.
        assertTrue(app.toastShown("保存失败，请检查网络后重试！"));
        assertTrue(app.top() == grade);
        // Nothing is stored, and the field keeps the entered 80 so the save can be tried again.
        assertEquals(0, server.state().getAsJsonArray("scorelines").size());
        assertEquals("80", AppDriver.text(classRow(grade, "英语一班").findViewById(R.id.grade_scoreline_edittext)));
    }
}
