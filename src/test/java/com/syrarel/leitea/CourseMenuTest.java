/*
 * Drives the app under Robolectric against the stub server to check the lesson's course menu and
 * two lesson pages. The menu must list its four items, the glossary must reveal a word's meaning
 * on tap, and the score page must open. Bookmarks and notes must be listed, reopen their page, go
 * away on delete and stay with the account that made them. The video must play full screen and
 * pause on a tap, and a transcript word must open its glossary entry. Each test signs in and
 * downloads the seeded course through CourseSteps, then taps views and polls with AppDriver's
 * timed waits, because screens and lists fill after the tap returns.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.activity.CourseLearnActivity;
import com.syrarel.leitea.activity.CourseLearnTranscriptActivity;
import com.syrarel.leitea.activity.GlosarryActivity;
import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.MarkActivity;
import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.leitea.activity.ScoreActivity;
import com.syrarel.leitea.activity.SettingActivity;
import com.syrarel.leitea.activity.VideoPlayActivity;
import com.syrarel.leitea.course.activity.LessonActivitiesActivity;
import com.syrarel.leitea.course.activity.LessonActivity;
import com.syrarel.leitea.course.bookmark.dao.BookmarkDao;
import com.syrarel.leitea.course.note.dao.NoteDao;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.view.HightlightTextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Date;
import java.util.List;

/**
 * The course menu (glossary, how scores are counted, bookmarks and notes); a lesson video played full screen, a
 * listening's transcript.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseMenuTest {

    /**
     * A JUnit rule, so it wraps every test; the tests reach activities, waits, dialogs and sign-in
     * only through it.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Sets up the stub server before each test; the returned server is not kept because no test
     * here reads or edits its state.
     */
    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void theCourseMenuShowsTheGlossaryAndHowScoresAreCounted() {
        // With this on, Robolectric makes startActivity fail when no declared activity matches the
        // intent, so every screen this test opens must be one the app registers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The course must be downloaded (status 3) before its row is tapped, or the lesson screen
        // is not reached.
        MyCoursesActivity my = CourseSteps.openMyCourses(app);
        CourseSteps.downloadCourse(app, my);
        ((ListView) my.findViewById(R.id.course_listview)).getChildAt(0).performClick();
        LessonActivity lessons = app.waitFor(LessonActivity.class, 10000);

        // The header's right button is the entry to the course menu, both here and in openList.
        lessons.findViewById(R.id.header_right_button).performClick();
        MyStoreCourseMenuItemActivity menu = app.waitFor(MyStoreCourseMenuItemActivity.class, 5000);
        // The whole text list of the menu screen is compared, so an extra label or a change of
        // order also fails here.
        assertEquals(List.of("成绩计算", "词汇表", "书签", "笔记"), AppDriver.texts(menu));
        AppDriver.tap(menu, "词汇表");
        GlosarryActivity glossary = app.waitFor(GlosarryActivity.class, 5000);
        ListView words = glossary.findViewById(R.id.listView1);
        // The list is polled because it fills after the screen starts; the seeded glossary holds
        // two words.
        assertTrue(app.waitUntil(() -> words.getChildCount() == 2, 5000));
        assertTrue(AppDriver.texts(glossary).containsAll(List.of("hello", "morning")));
        // The meaning is hidden until its row is tapped; checking first shows the tap is what
        // reveals it.
        assertFalse(AppDriver.texts(glossary).contains("早晨"));
        // Position 1 is the second row; its meaning is the same 早晨 the transcript test expects for
        // morning.
        words.performItemClick(words.getChildAt(1), 1, 1);
        assertTrue(app.waitUntil(() -> AppDriver.texts(glossary).contains("早晨"), 5000));
        glossary.finish();
        // Waiting for the lesson screen to be on top again makes sure the next header tap reaches
        // it and not the closing glossary.
        app.waitFor(LessonActivity.class, 5000);

        lessons.findViewById(R.id.header_right_button).performClick();
        // The menu is opened anew for the second item instead of reusing the one opened above.
        AppDriver.tap(app.waitFor(MyStoreCourseMenuItemActivity.class, 5000), "成绩计算");
        ScoreActivity score = app.waitFor(ScoreActivity.class, 5000);
        assertTrue(AppDriver.texts(score).contains("成绩计算方法"));
    }

    /** Opens 书签 or 笔记 from the lesson's course menu, and returns its list. */
    private ListView openList(LessonActivity lessons, String item) {
        // Returns the list as soon as the screen is on top, often still empty, so every caller
        // polls its child count.
        lessons.findViewById(R.id.header_right_button).performClick();
        AppDriver.tap(app.waitFor(MyStoreCourseMenuItemActivity.class, 5000), item);
        // Gives the chosen screen time to start, so that top() is the bookmark or note screen and
        // not the menu.
        app.run(300);
        // Both the bookmark and the note screen use the id listView1, so one lookup serves both
        // items.
        return app.top().findViewById(R.id.listView1);
    }

    @Test
    public void bookmarksAndNotesAreListedOpenTheirPageAndADeleteRemovesThem() throws Exception {
        MyCoursesActivity my = CourseSteps.openMyCourses(app);
        CourseSteps.downloadCourse(app, my);
        ((ListView) my.findViewById(R.id.course_listview)).getChildAt(0).performClick();
        LessonActivity lessons = app.waitFor(LessonActivity.class, 10000);
        // Before any page is visited there are no bookmarks and no notes; finish() on the top
        // screen returns to the lesson each time.
        assertEquals(0, openList(lessons, "书签").getCount());
        app.top().finish();
        // waitFor with the instance waits until that same lesson screen is on top again before its
        // header is tapped.
        assertEquals(0, openList(app.waitFor(lessons, 5000), "笔记").getCount());
        app.top().finish();

        // a bookmark and a note on each of the first two pages
        LessonActivitiesActivity pages = CourseSteps.startLesson(app, app.waitFor(lessons, 5000));
        // Index 0 opens the lesson's first page; the loop below then moves forward one page per
        // note.
        CourseLearnActivity learn = CourseSteps.openPage(app, pages, 0);
        // Two passes: the first bookmarks the first page and writes note one there, and the second
        // does the same on the second page with note two. This gives the two dated bookmark rows
        // and the two note rows checked below.
        for (String note : List.of("note one", "note two")) {
            learn.findViewById(R.id.course_learn_page_bookmark_imageview).performClick();
            learn.findViewById(R.id.course_learn_toolbar_note).performClick();
            // Lets the note editor appear, so the EditText search in the decor view finds it.
            app.run(300);
            ((EditText) AppDriver.views(learn.getWindow().getDecorView(), v -> v instanceof EditText).get(0))
                    .setText(note);
            // No save button is tapped: the later note list expects each note to be kept by moving
            // to the next page.
            learn.findViewById(R.id.course_learn_toolbar_next).performClick();
            app.run(300);
        }
        learn.finish();
        // Closing the page and the page list goes back to the lesson screen, whose menu the later
        // checks use.
        app.waitFor(pages, 5000).finish();

        ListView marks = openList(app.waitFor(lessons, 5000), "书签");
        assertTrue(app.waitUntil(() -> marks.getChildCount() == 2, 5000));
        // The rows show the date the bookmark was made, so the expected text is built from today's
        // date when the test runs.
        String today = DateUtil.toDateString(new Date());
        assertTrue(AppDriver.texts(marks).toString(),
                AppDriver.texts(marks).containsAll(List.of(today + " 第1页", today + " 第2页")));
        // Rows are in page order: after the first row is deleted below, the second page's row is
        // the one left. Tapping this second row therefore opens the second page, titled Quiz.
        marks.performItemClick(marks.getChildAt(1), 1, 1);
        CourseLearnActivity quiz = app.waitFor(CourseLearnActivity.class, 10000);
        assertEquals("Quiz", AppDriver.text(quiz.findViewById(R.id.course_title_textview)));
        // Finishing the page returns to the bookmark screen (MarkActivity), whose list is still
        // the one held in marks.
        quiz.finish();
        app.waitFor(MarkActivity.class, 5000);
        // In each row the listview_setting_hotline view is the delete control; the delete waits
        // for the dialog to be confirmed.
        marks.getChildAt(0).findViewById(R.id.listview_setting_hotline).performClick();
        app.confirmDialog();
        assertTrue(app.waitUntil(() -> marks.getChildCount() == 1, 5000));
        assertTrue(AppDriver.texts(marks).contains(today + " 第2页"));
        // quiz serves only as the Context for the DAO; the lookup that ends in 0 is gone, while
        // the one ending in 1 is still found further down.
        assertNull(BookmarkDao.getInstance(quiz).findOne(1, 0, 0, 0));
        app.top().finish();

        ListView notes = openList(app.waitFor(lessons, 5000), "笔记");
        assertTrue(app.waitUntil(() -> notes.getChildCount() == 2, 5000));
        // The note rows show the note text with its page; the lesson's name is also among the
        // screen's texts.
        List<String> texts = AppDriver.texts(notes);
        assertTrue(texts.toString(),
                texts.containsAll(List.of("note one 第1页", "note two 第2页", "Lesson 1 Greetings")));
        // This deletes the second row, note two, and leaves note one.
        notes.getChildAt(1).findViewById(R.id.listview_setting_hotline).performClick();
        app.confirmDialog();
        assertTrue(app.waitUntil(() -> notes.getChildCount() == 1, 5000));
        assertTrue(AppDriver.texts(notes).contains("note one 第1页"));
        assertNull(NoteDao.getInstance(quiz).findOne(1, 0, 0, 1));

        // another teacher signed in on the phone after 退出 has none of them
        assertNotNull(BookmarkDao.getInstance(quiz).findOne(1, 0, 0, 1));
        assertNotNull(NoteDao.getInstance(quiz).findOne(1, 0, 0, 0));
        // Closes screens one by one until the main screen is on top; run(100) lets each finish
        // take effect before top() is read again.
        while (!(app.top() instanceof MainActivity)) {
            app.top().finish();
            app.run(100);
        }
        app.top().findViewById(R.id.menu_item_setting).performClick();
        // 退出 in settings signs out and must lead to the login screen before the next sign-in.
        app.waitFor(SettingActivity.class, 10000).findViewById(R.id.item_exit).performClick();
        app.waitFor(LoginActivity.class, 10000);
        // The second teacher signs in on the same device and local database.
        MainActivity other = app.signIn("teacher2", "123456");
        assertNull(BookmarkDao.getInstance(other).findOne(1, 0, 0, 1));
        assertNull(NoteDao.getInstance(other).findOne(1, 0, 0, 0));
    }

    @Test
    public void aLessonVideoPlaysFullScreenAndATapPausesIt() {
        // Built as the app builds it, from its space directory plus the extracted course path; the
        // player is expected to get this exact string.
        String video = ApplicationUtil.getSpaceDirectory(org.robolectric.RuntimeEnvironment.getApplication())
                + "/course_extract_1001_1/lesson-01/video/greeting.mp4";
        // the device's player knows the clip: one minute long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Page index 4 is the fifth page of the first lesson, which holds both the video and the
        // listening used in the transcript test.
        CourseLearnActivity learn = CourseSteps.openPage(app, 4);
        assertTrue(AppDriver.texts(learn).contains("Watch how friends greet each other."));
        // The play control is taken as the first ImageButton inside the page view.
        View play = AppDriver.views(learn.findViewById(R.id.course_learn_page_view),
                v -> v instanceof ImageButton).get(0);
        play.performClick();

        VideoPlayActivity player = app.waitFor(VideoPlayActivity.class, 5000);
        // The full-screen player receives the clip's absolute path in the filePath extra.
        assertEquals(video, player.getIntent().getStringExtra("filePath"));
        SurfaceView surface = player.findViewById(R.id.video_view);
        // Robolectric creates no window surface, so the holder callbacks the player registered are
        // raised by hand; the loading layout is then expected to hide.
        ShadowSurfaceViewHolder.created(surface);
        assertTrue(app.waitUntil(() -> player.findViewById(R.id.video_loading_layout).getVisibility() == View.GONE,
                5000));
        TextView remaining = player.findViewById(R.id.course_learn_page_video_control_textview);
        // The control counts down from the registered 60000 ms: 01:00 at first, then 00:59, 00:58
        // and so on. Both forms are accepted because the poll may read it before or after the
        // first tick.
        assertTrue(app.waitUntil(() -> remaining.getText().toString().startsWith("00:5")
                || remaining.getText().toString().equals("01:00"), 5000));
        // imageButton1 acts as the paused mark: hidden while the clip plays.
        View pausedMark = player.findViewById(R.id.imageButton1);
        assertEquals(View.INVISIBLE, pausedMark.getVisibility());

        // Each tap on the surface toggles pause, and the mark follows at once without waiting.
        surface.performClick();
        assertEquals(View.VISIBLE, pausedMark.getVisibility());
        surface.performClick();
        assertEquals(View.INVISIBLE, pausedMark.getVisibility());
    }

    @Test
    public void theTranscriptOfAListeningShowsItsGlossaryWords() {
        CourseLearnActivity learn = CourseSteps.openPage(app, 4);
        assertTrue(AppDriver.texts(learn).contains("Listen to the dialogue."));
        // 文本 on the listening page opens its transcript.
        AppDriver.tap(learn, "文本");
        CourseLearnTranscriptActivity transcript = app.waitFor(CourseLearnTranscriptActivity.class, 5000);
        HightlightTextView text = transcript.findViewById(R.id.course_learn_transcript_detail_textview);
        assertTrue(text.getText().toString(), text.getText().toString().contains("B: Hello, nice to meet you."));
        // Glossary words in the transcript carry ClickableSpans in the view's Spanned text.
        Spanned spanned = (Spanned) text.getText();
        // Finds the word's first character; getSpans over one character returns the spans covering
        // it, and [0] throws if the word has no span.
        int at = spanned.toString().indexOf("morning");
        // onClick is called directly because a ClickableSpan reacts to touches through a movement
        // method, which performClick on the view does not reach.
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
        // Gives the glossary panel time to show before its visibility and title are read.
        app.run(300);
        assertEquals(View.VISIBLE, transcript.findViewById(R.id.course_learn_glossary_view_layout).getVisibility());
        assertEquals("早晨", AppDriver.text(transcript.findViewById(R.id.course_learn_glossary_title_textview)));
    }

    /** The window's surface for the view arrives, as Android reports it to the view's holder callbacks. */
    private static final class ShadowSurfaceViewHolder {
        /**
         * Calls surfaceCreated on every callback added to the view's holder, in the order they
         * were added; surfaceChanged and surfaceDestroyed are not raised.
         */
        static void created(SurfaceView view) {
            // The fake holder from Robolectric's SurfaceView shadow keeps the callbacks that the
            // app's code passed to addCallback.
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
    }
}
