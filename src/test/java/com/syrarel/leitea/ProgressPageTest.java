package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.SelectCourseActivity;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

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
        assertEquals(AppDriver.server().base() + "/static/view/pages/progress.html", page.url());

        JSONObject picked = new JSONObject(page.call("CourseListener", "getClassCourseLesson", "[]").value);
        assertEquals("1", picked.getString("courseID"));
        assertEquals(11, picked.getInt("classID"));
        assertEquals(0, picked.getInt("lessonIndex"));
        assertEquals(2016, picked.getInt("year"));
        new JSONArray(page.call("CourseListener", "responselist", "[\"1\", 0, 0]").value);
        assertEquals("0", page.call("CourseListener", "device", "[]").value);
        page.exec("CourseListener", "device", "[1]");
        assertEquals("1", page.call("CourseListener", "device", "[]").value);

        page.exec("AppListener", "back", "[]");
        assertTrue(app.waitUntil(() -> app.top() == main, 10000));
        app.run(500);
        assertTrue(AppDriver.texts(classList(main).getChildAt(0)).contains("当前课程：大学英语入门"));
    }

    @Test
    public void aRecordingPlaysWithItsProgressToTheEnd() throws Exception {
        WebPage page = pickFirstLesson(app.signIn("teacher", "123456"));
        String recording = AppDriver.server().base() + "/media/android/record/lei/course/2001/lesson-01.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(1500, 0));

        JSONObject prepared = new JSONObject(page.call("CourseListener", "play", "[\"" + recording + "\"]").value);
        assertEquals(1, prepared.getInt("status"));
        assertEquals(1500, prepared.getInt("total_duration"));
        assertTrue(page.waitUntil(() -> page.lastJs("audioStoped") != null, 15000));
        assertEquals("audioStoped({\"status\":3})", page.lastJs("audioStoped"));
        JSONObject playing = new JSONObject(between(page.jsCalls("audioPlaying").get(0)));
        assertEquals(2, playing.getInt("status"));
        assertEquals(1500, playing.getInt("total_duration"));
    }

    /** 选课 on the first class of the first year, the course's title (its package comes), its first lesson. */
    private WebPage pickFirstLesson(MainActivity main) throws Exception {
        assertTrue(app.waitUntil(ProgressPageTest::coursesLoaded, 15000));
        classList(main).getChildAt(0).findViewById(R.id.class_item_course).performClick();
        SelectCourseActivity select = app.waitFor(SelectCourseActivity.class, 10000);
        ListView courses = select.findViewById(R.id.course_listview);
        assertTrue(app.waitUntil(() -> courses.getChildCount() == 1, 10000));
        courses.getChildAt(0).findViewById(R.id.course_title_textview).performClick();
        ListView lessons = courses.getChildAt(0).findViewById(R.id.lessons_listview);
        assertTrue(app.waitUntil(() -> lessons.getVisibility() == View.VISIBLE && lessons.getCount() > 0, 20000));
        lessons.performItemClick(lessons.getAdapter().getView(0, null, lessons), 0, 0);
        return new WebPage(app, app.waitFor(WebActivity.class, 10000)).load();
    }

    private ListView classList(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(app.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 15000));
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        Fragment year = (Fragment) adapter.instantiateItem(pager, 0);
        ListView list = year.getView().findViewById(R.id.class_list_listview);
        assertTrue(app.waitUntil(() -> list.getChildCount() > 0, 10000));
        return list;
    }

    /** Whether the main screen has the teacher's courses from the server yet (read without asking for them). */
    private static boolean coursesLoaded() {
        try {
            Field field = CourseManager.class.getDeclaredField("mMyStoreCourses");
            field.setAccessible(true);
            List<?> courses = (List<?>) field.get(ManagerFactory.managerFactory().courseManager());
            return courses != null && !courses.isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String between(String call) {
        return call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
    }
}
