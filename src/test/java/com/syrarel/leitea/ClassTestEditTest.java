/*
 * Robolectric tests of editing class tests: seeded test 503, which has not started, and seeded
 * test 502, which has. The tests open the test's details from the 英语一班 list, then delete the test,
 * remove or add questions, or change its dates and classes. After publishing they read the stored
 * quiz and the cards in each class group chat through ClassTestSteps. openDetails and
 * openQuestions share the first steps, and openDetails stores the test list in a field so that a
 * test can refresh it after a delete. Dates are built from the START and END constants, or from
 * the current year, so the expected texts follow the seeded times and the day the tests run.
 */
package com.syrarel.leitea;

import static com.syrarel.leitea.AppDriver.pullDown;
import static com.syrarel.leitea.AppDriver.row;
import static com.syrarel.leitea.AppDriver.tapRow;
import static com.syrarel.leitea.ClassTestSteps.END_503;
import static com.syrarel.leitea.ClassTestSteps.START_503;
import static com.syrarel.leitea.ClassTestSteps.at;
import static com.syrarel.leitea.ClassTestSteps.cards;
import static com.syrarel.leitea.ClassTestSteps.openTests;
import static com.syrarel.leitea.ClassTestSteps.pickYearsAhead;
import static com.syrarel.leitea.ClassTestSteps.quiz;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.syrarel.leitea.classtest.ui.activity.ClassTestActivity;
import com.syrarel.leitea.classtest.ui.activity.TestBrowseUpActivity;
import com.syrarel.leitea.classtest.ui.activity.TestChoiceUnitActivity;
import com.syrarel.leitea.classtest.ui.activity.TestDetailsActivity;
import com.syrarel.leitea.classtest.ui.activity.TestGradeActivity;
import com.syrarel.leitea.classtest.ui.activity.TestSettingActivity;
import com.syrarel.leitea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.leitea.classtest.ui.view.ClassTestSecondViewPager;
import com.syrarel.leitea.message.activity.ChatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** A test not started yet (seeded 503, for 英语一班 and 英语二班): its details, delete, its questions, its settings. */
@RunWith(RobolectricTestRunner.class)
public class ClassTestEditTest {

    /**
     * The list title of test 503.
     */
    private static final String TEST = "2099年01月01日08:00随堂测验";

    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Set by openDetails, so a test can pull the same list to refresh it after the details screen
     * closes.
     */
    private TestSubmitedActivity tests;

    @Before
    public void server() throws Exception {
        // The server is not kept here; quiz records and chat cards are read through
        // ClassTestSteps.
        AppDriver.server();
    }

    private TestDetailsActivity openDetails() {
        tests = openTests(app, "英语一班");
        tapRow(tests.findViewById(R.id.test_publish_ListView), TEST);
        TestDetailsActivity details = app.waitFor(TestDetailsActivity.class, 10000);
        // The details count as loaded only once "共2小题" shows, meaning the test's two sub-questions
        // have arrived.
        assertTrue(app.waitUntil(() -> AppDriver.texts(details).contains("共2小题"), 15000));
        return details;
    }

    private TestBrowseUpActivity openQuestions() {
        openDetails().findViewById(R.id.test_fix).performClick();
        TestBrowseUpActivity browse = app.waitFor(TestBrowseUpActivity.class, 10000);
        // The publish button shows counts of main and sub questions, 2 and 2 for the seeded test;
        // this text marks the question list as loaded.
        assertTrue(app.waitUntil(() -> AppDriver.texts(browse).contains("去发布(2大题,2小题)"), 5000));
        return browse;
    }

    @Test
    public void detailsOfATestNotStartedAndDeletingIt() throws Exception {
        TestDetailsActivity details = openDetails();
        List<String> texts = AppDriver.texts(details);
        // The start and end times are formatted here from the seeded constants with the same
        // pattern the screen uses.
        assertTrue(texts.toString(), texts.containsAll(List.of("作业详情", TEST, "未开始", "四级真题", "单选题",
                at(START_503, "yyyy.MM.dd HH:mm"), at(END_503, "yyyy.MM.dd HH:mm"), "删除", "修改", "设置")));
        details.findViewById(R.id.test_del).performClick();
        app.confirmDialog();
        app.waitFor(TestSubmitedActivity.class, 10000);
        assertTrue(app.toastShown("删除测试成功"));
        // Deleting removes quiz 503 from the server at once.
        assertNull(quiz(503));
        // After a pull, the list must drop 503 but still show the other test of 英语一班, so the
        // refresh did more than empty the list.
        pullDown(tests.findViewById(R.id.test_submit_refreshLayout));
        assertTrue(app.waitUntil(() -> !AppDriver.texts(tests).contains(TEST)
                && AppDriver.texts(tests).contains("2016年11月01日09:00随堂测验"), 15000));
    }

    @Test
    public void aQuestionRemovedFromTheTestIsRepublishedToBothClassesWithOneChatScreen() throws Exception {
        TestBrowseUpActivity browse = openQuestions();
        browse.findViewById(R.id.test_toadd_quiestion_click).performClick(); // looked at the bank, added nothing
        app.waitFor(TestChoiceUnitActivity.class, 10000).findViewById(R.id.ib_leftview).performClick();
        app.waitFor(TestBrowseUpActivity.class, 10000);
        ListView list = browse.findViewById(R.id.test_browse_up);
        // The check box on a row of the test's own questions removes that question after the
        // dialog is confirmed, and the button counts drop to 1 and 1.
        row(list, "2014年12月四级真题。").findViewById(R.id.test_testbrowseUp_item_check).performClick();
        app.confirmDialog();
        assertTrue(app.waitUntil(() -> AppDriver.texts(browse).contains("去发布(1大题,1小题)")
                && !AppDriver.texts(list).contains("2014年12月四级真题。"), 5000));
        browse.findViewById(R.id.test_tosubmit_click).performClick();

        ChatActivity chat = app.waitFor(ChatActivity.class, 15000);
        assertEquals("重新发布随堂测试成功", ShadowToast.getTextOfLatestToast());
        JsonObject quiz = quiz(503);
        // Only question 3001 is left in the stored questionFrom.
        assertEquals("[{\"id\":201,\"type\":2,\"subIds\":[{\"id\":1,\"questionIds\":[3001]}]}]",
                quiz.get("questionFrom").toString());
        assertEquals("[11,12]", quiz.get("classIds").toString());
        // The start stays at the seeded value, and the quiz is still for classes 11 and 12.
        assertEquals(4070937600000L, quiz.get("startDate").getAsLong());
        // Each class group chat holds exactly one card for 503, so republishing left one card per
        // class and did not add a second.
        assertEquals(List.of("2099年01月01日测验 503"), cards("class-group-11"));
        assertEquals(List.of("2099年01月01日测验 503"), cards("class-group-12"));
        chat.findViewById(R.id.ib_leftview).performClick();
        // Leaving the chat returns to the test's details.
        app.waitFor(TestDetailsActivity.class, 10000);
    }

    @Test
    public void aPullOnTheTestsQuestionsLeavesThemShown() {
        TestBrowseUpActivity browse = openQuestions();
        pullDown(browse.findViewById(R.id.test_browseup_swipe_refreshLayout));
        // Three seconds give the refresh time to finish; the screen must still be on top with both
        // questions and the same counts.
        app.run(3000);
        assertTrue(app.top() == browse);
        assertTrue(AppDriver.texts(browse).containsAll(List.of("2015年6月四级真题。", "2014年12月四级真题。", "去发布(2大题,2小题)")));
    }

    @Test
    public void aQuestionAddedFromTheBankJoinsTheTest() throws Exception {
        TestBrowseUpActivity browse = openQuestions();
        browse.findViewById(R.id.test_toadd_quiestion_click).performClick();
        TestChoiceUnitActivity types = app.waitFor(TestChoiceUnitActivity.class, 10000);
        // The row is tapped only once it is shown, because the question types load after the
        // screen opens.
        app.tapRowWhenShown(types.findViewById(R.id.test_course_Unit_listView), "判断题");
        TestBrowseUpActivity bank = app.waitFor(TestBrowseUpActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(bank).contains("根据常识判断正误。"), 15000));
        row(bank.findViewById(R.id.test_browse_up), "根据常识判断正误。")
                .findViewById(R.id.test_testbrowseUp_item_check).performClick();
        // Submitting from the bank goes to the settings screen rather than publishing at once.
        bank.findViewById(R.id.test_tosubmit_click).performClick();
        // the settings start from the test's own dates and classes, and publishing keeps them
        TestSettingActivity setting = app.waitFor(TestSettingActivity.class, 10000);
        // The screen's texts are joined with nothing between them, so this checks the order: start
        // time, the 截止时间 label, end time, the 发布班级 label, then both class names on separate lines.
        assertTrue(String.join("", AppDriver.texts(setting)).contains(at(START_503, "yyyy年MM月dd日 HH:mm")
                + "截止时间" + at(END_503, "yyyy年MM月dd日 HH:mm") + "发布班级英语一班\n英语二班"));
        setting.findViewById(R.id.test_setting_publish).performClick();
        app.waitFor(ChatActivity.class, 15000);
        JsonObject quiz = quiz(503);
        // After publishing, questionFrom lists three question ids across two sub entries.
        assertEquals("[{\"id\":201,\"type\":2,\"subIds\":[{\"id\":1,\"questionIds\":[3001,3003]},"
                + "{\"id\":4,\"questionIds\":[3002]}]}]", quiz.get("questionFrom").toString());
        assertEquals(List.of(START_503, END_503),
                List.of(quiz.get("startDate").getAsLong(), quiz.get("endDate").getAsLong()));
        // The title is the start time in the pattern yyyy年MM月dd日 HH:mm, followed by 测验.
        assertEquals(at(START_503, "yyyy年MM月dd日 HH:mm") + "测验", quiz.get("title").getAsString());
        assertEquals("[11,12]", quiz.get("classIds").toString());
        assertEquals(1, cards("class-group-12").size());
    }

    @Test
    public void newSettingsOfATestNotStartedAreSaved() throws Exception {
        openDetails().findViewById(R.id.test_fix_setting).performClick();
        TestSettingActivity setting = app.waitFor(TestSettingActivity.class, 10000);
        // On this path the end field shows 请选择 at first, unlike the bank path above, where the end
        // was already filled.
        assertTrue(String.join("", AppDriver.texts(setting)).contains(at(START_503, "yyyy年MM月dd日 HH:mm") + "截止时间请选择"));
        pickYearsAhead(setting, R.id.test_starttime, 1);
        pickYearsAhead(setting, R.id.test_endtime, 2);
        setting.findViewById(R.id.test_classchoice).performClick();
        TestGradeActivity grade = app.waitFor(TestGradeActivity.class, 10000);
        ExpandableListView years = grade.findViewById(R.id.test_classes);
        assertTrue(app.waitUntil(() -> AppDriver.texts(years).contains("英语二班"), 5000));
        // Class 12 was selected, so tapping 英语二班 clears it; the 2015 group is then expanded to
        // select 英语三班. The stored classIds become [11,13].
        tapRow(years, "英语二班");
        tapRow(years, "2015年");
        assertTrue(app.waitUntil(() -> AppDriver.texts(years).contains("英语三班"), 5000));
        tapRow(years, "英语三班");
        grade.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(TestSettingActivity.class, 10000);
        setting.findViewById(R.id.test_setting_publish).performClick();

        ChatActivity chat = app.waitFor(ChatActivity.class, 15000);
        assertEquals("随堂测试重新发布成功", ShadowToast.getTextOfLatestToast());
        JsonObject quiz = quiz(503);
        assertEquals("[11,13]", quiz.get("classIds").toString());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(quiz.get("startDate").getAsLong());
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(quiz.get("endDate").getAsLong());
        // The expected years come from the current clock, because pickYearsAhead moves the dates
        // relative to today: start next year, end the year after.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(List.of(year + 1, year + 2), List.of(start.get(Calendar.YEAR), end.get(Calendar.YEAR)));
        assertEquals(1, cards("class-group-11").size());
        assertEquals(1, cards("class-group-13").size());
        // The card for class 12 is gone, and the classes now chosen each hold one card.
        assertTrue(cards("class-group-12").isEmpty());
        chat.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(TestDetailsActivity.class, 10000);
    }

    /**
     * Makes a leftward drag on the pager from 80% to 20% of its width at half its height. All
     * events share the down time t.
     */
    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * .8f, y, 0));
        // Six moves step x down by a tenth of the width (0.7 to 0.2) at 20 ms intervals, so the
        // pager gets a drag to follow rather than a jump from down to up.
        for (int i = 1; i <= 6; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    pager.getWidth() * (.8f - i * .1f), y, 0));
        }
        // The up event comes at t + 200 ms at 0.2 of the width, ending the gesture where the last
        // move left it.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, pager.getWidth() * .2f, y, 0));
    }

    @Test
    public void aQuestionsPreviewShowsTheSwipeHintOnTheFirstOpeningUntilASwipe() {
        TestBrowseUpActivity browse = openQuestions();
        ListView list = browse.findViewById(R.id.test_browse_up);
        tapRow(list, "2015年6月四级真题。");
        ClassTestActivity preview = app.waitFor(ClassTestActivity.class, 10000);
        List<String> texts = AppDriver.texts(preview);
        assertEquals("试题预览", texts.get(0));
        assertTrue(texts.toString(), String.join("|", texts).contains(
                "1/1|单选题|1.The meeting was put ____ because of the rain.|A|off|B|up|C|on|D|out"));
        // The swipe hint is public on the preview activity and is visible on the first opening.
        assertEquals(View.VISIBLE, preview.test_first_remind.getVisibility());
        // The sub-question pager is found by its type in the window's views; the first match is
        // taken.
        View subs = AppDriver.views(preview.getWindow().getDecorView(), v -> v instanceof ClassTestSecondViewPager)
                .get(0);
        swipeLeft(subs);
        // Half a second lets the swipe finish before the hint is checked as GONE.
        app.run(500);
        assertEquals(View.GONE, preview.test_first_remind.getVisibility());

        preview.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(TestBrowseUpActivity.class, 10000);
        tapRow(list, "2014年12月四级真题。");
        ClassTestActivity again = app.waitFor(ClassTestActivity.class, 10000);
        // Opening a different question afterwards no longer shows the hint text, so the hint is
        // shown only until the first swipe.
        assertFalse(AppDriver.texts(again).contains("左右滑动切换小题"));
    }

    @Test
    public void aStartedTestKeepsItsStartWhenItsEndIsChanged() throws Exception {
        tests = openTests(app, "英语一班");
        tapRow(tests.findViewById(R.id.test_publish_ListView), "2016年11月01日09:00随堂测验");
        // A test that has started opens a class view first; its right-hand button leads to the
        // same details screen.
        app.waitFor(com.syrarel.leitea.classtest.ui.activity.TestDatailsClassActivity.class, 10000)
                .findViewById(R.id.ib_rightview).performClick();
        TestDetailsActivity details = app.waitFor(TestDetailsActivity.class, 10000);
        // The settings button is waited for because it shows only once the details have loaded.
        assertTrue(app.waitUntil(() -> details.findViewById(R.id.test_fix_setting).getVisibility() == View.VISIBLE, 15000));
        details.findViewById(R.id.test_fix_setting).performClick();
        TestSettingActivity setting = app.waitFor(TestSettingActivity.class, 10000);
        setting.findViewById(R.id.test_starttime).performClick();
        // Tapping the start time of a started test only shows a toast; the start cannot be
        // changed.
        assertEquals("测验已开始，不可修改", ShadowToast.getTextOfLatestToast());
        pickYearsAhead(setting, R.id.test_endtime, 1);
        setting.findViewById(R.id.test_setting_publish).performClick();
        app.waitFor(ChatActivity.class, 15000);
        JsonObject quiz = quiz(502);
        // The start is stored unchanged as the seeded START_502, while the end moves to next year.
        assertEquals(ClassTestSteps.START_502, quiz.get("startDate").getAsLong());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1,
                Integer.parseInt(at(quiz.get("endDate").getAsLong(), "yyyy")));
        // The title is built from the kept start in the pattern yyyy年MM月dd日HH:mm, with no space
        // before the time, followed by 测验.
        assertEquals(at(ClassTestSteps.START_502, "yyyy年MM月dd日HH:mm") + "测验", quiz.get("title").getAsString());
    }
}
