/*
 * Opens the course progress page by picking the first lesson of 英语一班, then talks to it through its
 * native listeners. The first test checks what the page can read about the chosen class, course
 * and lesson, and that device reads and sets one value; it then goes back and checks the class row
 * now shows the current course. The second test feeds Robolectric's media player a recording 1500
 * ms long and follows the play, playing and stopped callbacks. pickFirstLesson handles the picking
 * for both, and between takes the argument out of a recorded call.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.SelectCourseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** The course progress page, opened when a teacher picks a lesson for a class. */
@RunWith(RobolectricTestRunner.class)
public class ProgressPageTest {

    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void aLessonPickedForAClassOpensTheProgressPageWhichReadsThatClassCourseAndLesson() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        WebPage page = pickFirstLesson(main);
        // The picked lesson opens progress.html under the server's static path.
        assertEquals(AppDriver.server().base() + "/static/view/pages/progress.html", page.url());

        // The reply is a JSON object: course 1, class 11, lesson index 0 and year 2016 for the
        // first lesson of 英语一班.
        JSONObject picked = new JSONObject(page.call("CourseListener", "getClassCourseLesson", "[]").value);
        assertEquals("1", picked.getString("courseID"));
        assertEquals(11, picked.getInt("classID"));
        assertEquals(0, picked.getInt("lessonIndex"));
        assertEquals(2016, picked.getInt("year"));
        // Parsing the reply as a JSONArray is the whole check; its entries are not read.
        new JSONArray(page.call("CourseListener", "responselist", "[\"1\", 0, 0]").value);
        // With no argument device answers the current value, 0 at first, and with [1] it sets the
        // value, so the next read gives 1.
        assertEquals("0", page.call("CourseListener", "device", "[]").value);
        page.exec("CourseListener", "device", "[1]");
        assertEquals("1", page.call("CourseListener", "device", "[]").value);

        page.exec("AppListener", "back", "[]");
        assertTrue(app.waitUntil(() -> app.top() == main, 10000));
        // The 500 ms let the main screen redraw its class rows before the current course is read.
        app.run(500);
        assertTrue(AppDriver.texts(AppDriver.classRow(main, "英语一班")).contains("当前课程：大学英语入门"));
    }

    @Test
    public void aRecordingPlaysWithItsProgressToTheEnd() throws Exception {
        WebPage page = pickFirstLesson(app.signIn("teacher", "123456"));
        String recording = AppDriver.server().base() + "/media/android/record/lei/course/2001/lesson-01.mp3";
        // MediaInfo takes a duration and a preparation delay, so this recording lasts 1500 ms and
        // is ready 100 ms after preparing starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(1500, 100));

        // play answers at once with status 1 and the total duration, 1500.
        JSONObject prepared = new JSONObject(page.call("CourseListener", "play", "[\"" + recording + "\"]").value);
        assertEquals(1, prepared.getInt("status"));
        assertEquals(1500, prepared.getInt("total_duration"));
        // The stopped callback must carry status 3 once the recording ends.
        assertTrue(page.waitUntil(() -> page.lastJs("audioStoped") != null, 15000));
        assertEquals("audioStoped({\"status\":3})", page.lastJs("audioStoped"));
        // The first playing callback carries status 2 and the same total duration.
        JSONObject playing = new JSONObject(between(page.jsCalls("audioPlaying").get(0)));
        assertEquals(2, playing.getInt("status"));
        assertEquals(1500, playing.getInt("total_duration"));
    }

    /** 选课 on the first class of the first year (英语一班), the course's title (its package comes), its first lesson. */
    private WebPage pickFirstLesson(MainActivity main) throws Exception {
        app.waitForCourses();
        app.tapClassButton(main, "英语一班", R.id.class_item_course);
        SelectCourseActivity select = app.waitFor(SelectCourseActivity.class, 10000);
        ListView courses = select.findViewById(R.id.course_listview);
        // The course list must show exactly one course before its title is tapped.
        assertTrue(app.waitUntil(() -> courses.getChildCount() == 1, 10000));
        courses.getChildAt(0).findViewById(R.id.course_title_textview).performClick();
        ListView lessons = courses.getChildAt(0).findViewById(R.id.lessons_listview);
        // The lessons list becomes visible and fills only after the title tap, so the wait is up
        // to 20 s.
        assertTrue(app.waitUntil(() -> lessons.getVisibility() == View.VISIBLE && lessons.getCount() > 0, 20000));
        // A real row view from the adapter is passed, so the click handler gets a view to work
        // with.
        lessons.performItemClick(lessons.getAdapter().getView(0, null, lessons), 0, 0);
        return new WebPage(app, app.waitFor(WebActivity.class, 10000)).load();
    }

    private static String between(String call) {
        // Takes the text between the first "(" and the last ")", so audioPlaying({...}) gives back
        // the JSON object inside.
        return call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
    }
}
