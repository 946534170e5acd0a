/*
 * Robolectric tests of the first lesson's learn pages, opened by index through CourseSteps: page 0
 * reads "Read", 1 "Quiz", 2 is a practice and 3 "Speak", a pronunciation page. Checks look at the
 * screen, at StudyRecord rows read through StudyRecordDao, at bookmark and note storage, and at
 * files under the app's base directory. Helpers send back presses and swipes as raw key and touch
 * events. speakForASecond installs a fake microphone source, and the recording tests call it
 * before the page opens.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.syrarel.leitea.activity.CourseLearnActivity;
import com.syrarel.leitea.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.leitea.activity.CourseLearnOptionTestAnswerActivity;
import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.MarkActivity;
import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.leitea.activity.NoteActivity;
import com.syrarel.leitea.activity.SettingActivity;
import com.syrarel.leitea.course.activity.LessonActivitiesActivity;
import com.syrarel.leitea.course.activity.LessonActivity;
import com.syrarel.leitea.course.bookmark.dao.BookmarkDao;
import com.syrarel.leitea.manager.RecordManager;
import com.syrarel.leitea.record.dao.StudyRecordDao;
import com.syrarel.leitea.record.table.StudyRecord;
import com.syrarel.leitea.view.HightlightTextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** A lesson's pages: reading, glossary, bookmark, note, the option test, the practice, a recorded pronunciation. */
@RunWith(RobolectricTestRunner.class)
public class CourseLearnTest {

    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    /**
     * Both down and up are sent, because Activity handles the back key on the up event after it
     * has tracked the down.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String pageTitle(CourseLearnActivity learn) {
        return AppDriver.text(learn.findViewById(R.id.course_title_textview));
    }

    private static StudyRecord record(int page) throws Exception {
        // The first three arguments are fixed, so every test reads the same lesson's records and
        // only the page index changes.
        return StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).getStudyRecord(1, 0, 0, page);
    }

    @Test
    public void aPageReadForSevenSecondsCountsAsCompleteInTheLesson() throws Exception {
        CourseLearnActivity learn = CourseSteps.openPage(app, 0);
        assertEquals("Read", pageTitle(learn));
        // the teacher reads the page for eight seconds (the app times pages by the wall clock)
        app.run(8000);
        pressBack(learn);

        LessonActivitiesActivity pages = app.waitFor(LessonActivitiesActivity.class, 5000);
        // 100分 appears beside the completed page; one of five pages done gives 20%.
        assertTrue(app.waitUntil(() -> AppDriver.texts(pages).contains("100分"), 5000));
        assertEquals("20%", AppDriver.text(pages.findViewById(R.id.progress_textview)));
        StudyRecord read = record(0);
        assertEquals(1, read.getComplete());
        assertEquals(100, read.getScore());
        // The stored study time covers at least the eight seconds that were run.
        assertTrue(read.getStudyTime() >= 8);
    }

    @Test
    public void aGlossaryWordShowsItsMeaningAndBookmarksAndNotesStayWithThePage() throws Exception {
        CourseLearnActivity learn = CourseSteps.openPage(app, 0);
        // The first shown HightlightTextView is the page text that carries the glossary spans.
        HightlightTextView text = (HightlightTextView) AppDriver.views(learn.getWindow().getDecorView(),
                v -> v instanceof HightlightTextView && v.isShown()).get(0);
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf("hello");
        // Exactly one clickable span covers the first letter of "hello"; clicking it opens the
        // glossary panel.
        ClickableSpan[] spans = spanned.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(text);
        app.run(500);
        assertEquals(View.VISIBLE, learn.findViewById(R.id.course_learn_page_glossary_view_layout).getVisibility());
        assertEquals("你好", AppDriver.text(learn.findViewById(R.id.course_learn_page_glossary_title_textview)));

        View bookmark = learn.findViewById(R.id.course_learn_page_bookmark_imageview);
        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        assertEquals("已添加书签", ShadowToast.getTextOfLatestToast());
        BookmarkDao bookmarks = BookmarkDao.getInstance(learn);
        // The bookmark row is stored for page 0 straight away, with no save step.
        assertNotNull(bookmarks.findOne(1, 0, 0, 0));

        learn.findViewById(R.id.course_learn_toolbar_note).performClick();
        app.run(300);
        // The note panel adds the only EditText on the page.
        List<View> edits = AppDriver.views(learn.getWindow().getDecorView(), v -> v instanceof EditText);
        assertEquals(1, edits.size());
        ((EditText) edits.get(0)).setText("开学第一课用");

        learn.findViewById(R.id.course_learn_toolbar_next).performClick();
        app.run(300);
        assertEquals("Quiz", pageTitle(learn));
        // The bookmark image follows the current page, so it is cleared on Quiz and set again on
        // the way back.
        assertFalse(bookmark.isSelected());
        learn.findViewById(R.id.course_learn_toolbar_back).performClick();
        app.run(300);
        assertTrue("the bookmark is back with its page", bookmark.isSelected());
        bookmark.performClick();
        assertFalse(bookmark.isSelected());
        assertNull(bookmarks.findOne(1, 0, 0, 0));

        // Notes are read directly from the course database in the base directory's .dbs folder.
        List<?> notes = DbUtils.create(learn, LEIApplication.getInstance().getBaseDir() + "/.dbs", "teacher_course_db")
                .findDbModelAll(new SqlInfo("SELECT note FROM c_note_tab WHERE courseId = 1 AND pageId = 0"));
        assertEquals(1, notes.size());
        assertEquals("开学第一课用", ((com.lidroid.xutils.db.table.DbModel) notes.get(0)).getString("note"));
    }

    /** A swipe across the screen, from fromX to toX, as the finger moves. */
    private static void swipe(Activity activity, float fromX, float toX) {
        // All events share one down time; the moves are 20 ms apart and the up comes at 120 ms.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        for (int i = 1; i <= 5; i++) {
            // Five evenly spaced steps; from 50 to 400 they land at 120, 190, 260, 330 and 400.
            float x = fromX + (toX - fromX) * i / 5;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, 400, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void theOptionTestAnswerShowsTheResultAndASwipeLeftGoesOnToTheNextPage() {
        CourseLearnActivity learn = CourseSteps.openPage(app, 1);
        assertEquals("Quiz", pageTitle(learn));
        // Choosing A gives a wrong answer: the answer screen says so and shows B as correct, with
        // the explanation.
        AppDriver.tap(learn, "A.  Goodbye");
        CourseLearnOptionTestAnswerActivity answer = app.waitFor(CourseLearnOptionTestAnswerActivity.class, 5000);
        List<String> texts = AppDriver.texts(answer);
        assertTrue(texts.toString(), texts.contains("您提交的答案错误！") && texts.contains("正确答案：B")
                && texts.contains("\"Good morning\" is a greeting."));
        // A swipe to the right, from 50 to 400, only closes the answer screen.
        swipe(answer, 50, 400);
        app.waitFor(learn, 15000);
        assertEquals("a swipe to the right only closes the answer", "Quiz", pageTitle(learn));

        AppDriver.tap(learn, "B.  Good morning");
        answer = app.waitFor(CourseLearnOptionTestAnswerActivity.class, 5000);
        assertTrue(AppDriver.texts(answer).contains("您提交的答案正确！"));
        // A swipe to the left, from 400 to 50, closes the answer screen and moves on to the next
        // page.
        swipe(answer, 400, 50);
        app.waitFor(learn, 15000);
        assertTrue(app.top() instanceof CourseLearnActivity);
        assertEquals("Practice", pageTitle(learn));
    }

    @Test
    public void thePracticeIsScoredAndItsAnswersKept() throws Exception {
        CourseLearnActivity learn = CourseSteps.openPage(app, 2);
        AppDriver.tap(learn, "A.  Good night");
        List<View> edits = AppDriver.views(learn.getWindow().getDecorView(), v -> v instanceof EditText);
        ((EditText) edits.get(0)).setText("glad");
        AppDriver.tap(learn, "提交");

        CourseLearnLEIPracticeAnswerActivity answer = app.waitFor(CourseLearnLEIPracticeAnswerActivity.class, 5000);
        List<String> texts = AppDriver.texts(answer);
        // The answers given earn 50 points, and the option's correct answer is shown as B.
        assertTrue(texts.toString(), texts.contains("本次练习得分：50分") && texts.contains("正确答案: B"));
        StudyRecord practice = record(2);
        assertEquals(50, practice.getScore());
        // Spaces are removed so that only the JSON content is compared, with entries under the
        // keys 0 and 1.
        assertEquals("{\"0\":[1],\"1\":[\"glad\"]}", practice.getAnswerRecord().replace(" ", ""));

        pressBack(answer);
        app.waitFor(CourseLearnActivity.class, 5000);
        // After going back, the practice page shows the answers that were kept.
        assertTrue("the page now shows the answers given", AppDriver.texts(learn).contains("glad"));
    }

    /** The microphone hears the teacher say something for a second, then silence. */
    private static void speakForASecond() {
        // A one-element array lets the anonymous class set the start time on its first read.
        long[] start = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                if (start[0] == 0) {
                    start[0] = System.currentTimeMillis();
                }
                // Sound lasts one second from the first read; after that, zeros are returned as
                // silence.
                boolean sound = System.currentTimeMillis() - start[0] < 1000;
                for (int i = 0; i + 1 < size; i += 2) {
                    // While the sound lasts, the samples are 12000 for ten samples, then -12000
                    // for ten, repeating every twenty samples.
                    short sample = (short) (!sound ? 0 : (i / 2) % 20 < 10 ? 12000 : -12000);
                    // Each 16-bit sample is written low byte first, then high byte; an odd
                    // trailing byte is left as it was.
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // Each read reports the full requested size, so every read is a full one.
                return size;
            }
        });
    }

    @Test
    public void aPronunciationPageRecordedThroughIsCompleteAndKeepsItsRecordingsAfterANewSignIn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and the recording permission are both in place before the page opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speakForASecond();
        CourseLearnActivity learn = CourseSteps.openPage(app, 3);
        learn.findViewById(R.id.course_learn_pronunciation_start_record_image).performClick();
        // 1/1 shows that one of one recording has been made.
        assertTrue(app.waitUntil(() -> AppDriver.texts(learn).contains("1/1"), 15000));
        // the teacher stays past the page's seven seconds
        app.run(8000);
        pressBack(learn);
        LessonActivitiesActivity pages = app.waitFor(LessonActivitiesActivity.class, 5000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(pages).contains("100分"), 5000));
        assertEquals("20%", AppDriver.text(pages.findViewById(R.id.progress_textview)));
        // The pronunciation page is complete once it has been recorded and stayed on past seven
        // seconds.
        assertEquals(1, record(3).getComplete());

        // Backs out through the lesson pages, the lessons and my courses to the main screen.
        pressBack(pages);
        pressBack(app.waitFor(LessonActivity.class, 5000));
        pressBack(app.waitFor(MyCoursesActivity.class, 5000));
        app.waitFor(MainActivity.class, 5000).findViewById(R.id.menu_item_setting).performClick();
        // Exiting from settings leads back to the login screen.
        app.waitFor(SettingActivity.class, 5000).findViewById(R.id.item_exit).performClick();
        // the app's process ends; a new start, a new sign-in
        LoginActivity login = app.waitFor(LoginActivity.class, 10000);
        app.run(300);
        // The login screen is finished and then endProcess runs, so the next sign-in starts afresh
        // and reads its state back from storage.
        login.finish();
        app.run(200);
        AppDriver.endProcess();
        LessonActivitiesActivity pagesAgain = CourseSteps.openLesson(app, CourseSteps.openMyCourses(app));
        CourseLearnActivity again = CourseSteps.openPage(app, pagesAgain, 3);
        // The earlier recording count is read back after the new start.
        assertTrue(AppDriver.texts(again).toString(), AppDriver.texts(again).contains("1/1"));
    }

    @Test
    public void aPronunciationIsRecordedAndScoredAndTheCourseMenuListsBookmarksAndNotes() {
        // a device with its storage mounted, where the app keeps its files (and the recordings)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speakForASecond();
        CourseLearnActivity learn = CourseSteps.openPage(app, 3);
        assertEquals("Speak", pageTitle(learn));
        // The count reads 0/1 before anything is recorded.
        assertTrue(AppDriver.texts(learn).contains("0/1"));
        learn.findViewById(R.id.course_learn_pronunciation_start_record_image).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.texts(learn).contains("1/1"), 15000));
        int score = Integer.parseInt(AppDriver.text(learn.findViewById(R.id.record_score_textview)));
        // For the square-wave input, the score must lie strictly between 0 and 100.
        assertTrue("scored " + score, score > 0 && score < 100);
        // The page's remark in the study record holds the recording count and the same score as
        // JSON text.
        String remark = RecordManager.getStudyRecordCourse().get(1).getLessons().get(0).getSections().get(0)
                .getPages().get(3).getRemark();
        assertTrue(remark, remark.contains("\"recordedCount\":1") && remark.contains("\"score\":" + score));
        // Recording leaves test.pcm in the base directory.
        assertTrue(new File(LEIApplication.getInstance().getBaseDir(), "test.pcm").isFile());
        pressBack(learn);
        pressBack(app.waitFor(LessonActivitiesActivity.class, 5000));
        LessonActivity lessons = app.waitFor(LessonActivity.class, 5000);

        // The header's right button opens the course menu, whose entries lead to bookmarks and
        // notes.
        lessons.findViewById(R.id.header_right_button).performClick();
        AppDriver.tap(app.waitFor(MyStoreCourseMenuItemActivity.class, 5000), "书签");
        MarkActivity marks = app.waitFor(MarkActivity.class, 5000);
        assertTrue(AppDriver.texts(marks).contains("书签"));
        marks.finish();
        app.waitFor(LessonActivity.class, 5000);

        lessons.findViewById(R.id.header_right_button).performClick();
        AppDriver.tap(app.waitFor(MyStoreCourseMenuItemActivity.class, 5000), "笔记");
        NoteActivity notes = app.waitFor(NoteActivity.class, 5000);
        assertTrue(AppDriver.texts(notes).contains("笔记"));
    }
}
