/*
 * Robolectric tests that drive a teacher's 布置测试 flow against the stub server and check what the
 * server and the class group chat end up holding. Each test goes from the class's 测验 list through
 * the course or tag list, the unit or question-type list, question ticking and the settings
 * screen. chooseCourse, openUnit and tick pass each screen on to the next step. Results are read
 * back with quiz, state and cards from ClassTestSteps. A newly published quiz is expected under id
 * 504, after the three seeded quizzes; the failure tests expect that count to stay at 3.
 */
package com.syrarel.leitea;

import static com.syrarel.leitea.AppDriver.row;
import static com.syrarel.leitea.ClassTestSteps.cards;
import static com.syrarel.leitea.ClassTestSteps.openTests;
import static com.syrarel.leitea.ClassTestSteps.pickYearsAhead;
import static com.syrarel.leitea.ClassTestSteps.quiz;
import static com.syrarel.leitea.ClassTestSteps.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.syrarel.leitea.classtest.ui.activity.TestBrowseUpActivity;
import com.syrarel.leitea.classtest.ui.activity.TestChoiceActivity;
import com.syrarel.leitea.classtest.ui.activity.TestChoiceUnitActivity;
import com.syrarel.leitea.classtest.ui.activity.TestGradeActivity;
import com.syrarel.leitea.classtest.ui.activity.TestSettingActivity;
import com.syrarel.leitea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.leitea.message.activity.ChatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** 布置测试: from a class's 测验 screen, course or tag → unit or question type → questions → settings → publish. */
@RunWith(RobolectricTestRunner.class)
public class ClassTestPublishTest {

    /**
     * Supplies the app-driving helpers (signIn, waitFor, tapRowWhenShown, run, toastShown) that
     * every test uses.
     */
    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        // Runs before each test, so the stub server is up before any screen asks it for data.
        AppDriver.server();
    }

    /** Opens 布置测试 and the course or tag, and returns its unit / question type screen. */
    private TestChoiceUnitActivity chooseCourse(String course) {
        // openTests signs in and returns only once the class's test list has rows.
        TestSubmitedActivity tests = openTests(app, "英语一班");
        tests.findViewById(R.id.test_submit_click).performClick();
        // waitFor returns the activity once it is shown, giving up after the timeout in ms.
        TestChoiceActivity choice = app.waitFor(TestChoiceActivity.class, 10000);
        app.tapRowWhenShown(choice.findViewById(R.id.test_course_listView), course);
        // Courses and tags both lead to this screen: its title reads 选择单元 for a course and 选择试题
        // for a tag.
        return app.waitFor(TestChoiceUnitActivity.class, 10000);
    }

    /**
     * Opens the named unit or type and waits until exactly `questions` rows are laid out. It then
     * lets the app run 2.5 s so the loading view has settled before its GONE state is checked.
     */
    private TestBrowseUpActivity openUnit(TestChoiceUnitActivity unit, String title, int questions) {
        app.tapRowWhenShown(unit.findViewById(R.id.test_course_Unit_listView), title);
        TestBrowseUpActivity browse = app.waitFor(TestBrowseUpActivity.class, 10000);
        ListView list = browse.findViewById(R.id.test_browse_up);
        assertTrue(app.waitUntil(() -> list.getChildCount() == questions, 15000));
        app.run(2500);
        assertEquals(android.view.View.GONE, browse.findViewById(R.id.test_browseup_load_view).getVisibility());
        return browse;
    }

    /**
     * Clicks the row's check box, not the row itself, so the question is selected rather than
     * opened.
     */
    private static void tick(TestBrowseUpActivity browse, String text) {
        row(browse.findViewById(R.id.test_browse_up), text).findViewById(R.id.test_testbrowseUp_item_check)
                .performClick();
    }

    @Test
    public void questionsPickedInAUnitArePublishedToTheClassAndItsChatGetsTheCard() throws Exception {
        // a tag chosen first and left again is no source of the test
        chooseCourse("四级真题").finish();
        // Finishing the unit screen returns to the same choice screen, which is now reused for the
        // course.
        TestChoiceActivity choice = app.waitFor(TestChoiceActivity.class, 5000);
        app.tapRowWhenShown(choice.findViewById(R.id.test_course_listView), "大学英语入门");
        TestChoiceUnitActivity unit = app.waitFor(TestChoiceUnitActivity.class, 10000);
        assertEquals("选择单元", ((android.widget.TextView) unit.findViewById(R.id.tv_midtext)).getText().toString());
        TestBrowseUpActivity browse = openUnit(unit, "Unit 1 问候与介绍", 2);
        tick(browse, "选出正确的答语。");
        tick(browse, "阅读题");
        // The two ticked big questions hold three sub-questions between them, so the button reads
        // 2大题,3小题.
        assertTrue(AppDriver.texts(browse).contains("去发布(2大题,3小题)"));
        browse.findViewById(R.id.test_tosubmit_click).performClick();

        TestSettingActivity setting = app.waitFor(TestSettingActivity.class, 10000);
        // Without any change, the settings default to publishing at once to the class the flow
        // started from.
        assertTrue(AppDriver.texts(setting).containsAll(List.of("立即发布", "请选择", "英语一班")));
        // Only the end time is set, moved one year ahead; the start stays at 立即发布.
        pickYearsAhead(setting, R.id.test_endtime, 1);
        // Captured just before publishing; startDate must be no earlier than this minus a 1 s
        // margin.
        long before = System.currentTimeMillis();
        setting.findViewById(R.id.test_setting_publish).performClick();

        ChatActivity chat = app.waitFor(ChatActivity.class, 15000);
        assertEquals("新建随堂测试成功", ShadowToast.getTextOfLatestToast());
        JsonObject quiz = quiz(504);
        assertEquals("[11]", quiz.get("classIds").toString());
        // Only course 1 with unit 101 and questions 1001 and 1002 are recorded; the tag opened and
        // left first adds no entry.
        assertEquals("[{\"id\":1,\"type\":1,\"subIds\":[{\"id\":101,\"questionIds\":[1001,1002]}]}]",
                quiz.get("questionFrom").toString());
        assertTrue(quiz.get("startDate").getAsLong() >= before - 1000);
        long end = quiz.get("endDate").getAsLong();
        // Only the year wheel was moved, so only the year is compared: this year plus one.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, Integer.parseInt(ClassTestSteps.at(end, "yyyy")));
        // The title is built from the start date; for example, a start on 1 March 2030 gives
        // 2030年03月01日测验.
        String title = ClassTestSteps.at(quiz.get("startDate").getAsLong(), "yyyy年MM月dd日") + "测验";
        // Gives the chat screen time to render the new card before its texts are read.
        app.run(300);
        List<String> texts = AppDriver.texts(chat);
        assertTrue(texts.toString(), texts.containsAll(List.of("随堂测验", title,
                "截止时间:" + ClassTestSteps.at(end, "yyyy.MM.dd HH:mm"))));
        // cards joins title and quiz id, so this expects exactly one card, for quiz 504, in group
        // class-group-11.
        assertEquals(List.of(title + " 504"), cards("class-group-11"));
    }

    @Test
    public void questionsOfTwoTypesOfATagGoToTwoClassesWithOneChatScreen() throws Exception {
        TestChoiceUnitActivity types = chooseCourse("四级真题");
        assertEquals("选择试题", ((android.widget.TextView) types.findViewById(R.id.tv_midtext)).getText().toString());
        TestBrowseUpActivity browse = openUnit(types, "单选题", 2);
        tick(browse, "2014年12月四级真题。");
        // Going back keeps the selection: the type list then shows the count already picked.
        browse.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(TestChoiceUnitActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(types).contains("(已选择1道题)"), 5000));

        browse = openUnit(types, "判断题", 1);
        tick(browse, "根据常识判断正误。");
        browse.findViewById(R.id.test_tosubmit_click).performClick();
        TestSettingActivity setting = app.waitFor(TestSettingActivity.class, 10000);
        setting.findViewById(R.id.test_classchoice).performClick();
        TestGradeActivity grade = app.waitFor(TestGradeActivity.class, 10000);
        ExpandableListView years = grade.findViewById(R.id.test_classes);
        assertTrue(app.waitUntil(() -> AppDriver.texts(years).contains("英语二班"), 5000));
        // ExpandableListView clicks need the flat position of the row, which getPositionForView
        // gives.
        int flat = years.getPositionForView(row(years, "英语二班"));
        years.performItemClick(row(years, "英语二班"), flat, 0);
        grade.findViewById(R.id.test_choice_class_detail).performClick();
        app.waitFor(TestSettingActivity.class, 10000);
        // The chosen classes are shown in one text, joined by a line break, in the order they were
        // added.
        assertTrue(String.join("", AppDriver.texts(setting)).contains("英语一班\n英语二班"));
        pickYearsAhead(setting, R.id.test_endtime, 1);
        setting.findViewById(R.id.test_setting_publish).performClick();

        ChatActivity chat = app.waitFor(ChatActivity.class, 15000);
        JsonObject quiz = quiz(504);
        assertEquals("[11,12]", quiz.get("classIds").toString());
        // One source entry for tag 201, with one subIds entry for each question-type list a
        // question was ticked in.
        assertEquals("[{\"id\":201,\"type\":2,\"subIds\":[{\"id\":1,\"questionIds\":[3003]},"
                + "{\"id\":4,\"questionIds\":[3002]}]}]", quiz.get("questionFrom").toString());
        // Each of the two classes' group chats receives its own single card.
        assertEquals(1, cards("class-group-11").size());
        assertEquals(1, cards("class-group-12").size());
        // one chat screen: leaving it shows the question screen the teacher published from
        chat.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(TestBrowseUpActivity.class, 10000);
    }

    @Test
    public void publishingNeedsQuestionsAndAnEndTime() throws Exception {
        TestBrowseUpActivity browse = openUnit(chooseCourse("大学英语入门"), "Unit 2 校园生活", 2);
        browse.findViewById(R.id.test_tosubmit_click).performClick();
        // With nothing ticked, pressing publish only shows this toast; no settings screen opens.
        assertEquals("请选择试题再发布", ShadowToast.getTextOfLatestToast());
        tick(browse, "选择正确的介词。");
        browse.findViewById(R.id.test_tosubmit_click).performClick();
        TestSettingActivity setting = app.waitFor(TestSettingActivity.class, 10000);
        setting.findViewById(R.id.test_setting_publish).performClick();
        // An empty end time stops publishing before anything reaches the server.
        assertEquals("结束时间不能为空", ShadowToast.getTextOfLatestToast());
        app.run(500);
        // Still only the three seeded quizzes: no quiz was posted.
        assertEquals(3, state().getAsJsonArray("quizzes").size());
        assertTrue(app.top() instanceof TestSettingActivity);
    }

    @Test
    public void aQuestionGoneFromTheBankIsRefusedAndNothingIsPublished() throws Exception {
        TestBrowseUpActivity browse = openUnit(chooseCourse("大学英语入门"), "Unit 2 校园生活", 2);
        tick(browse, "选择正确的介词。");
        browse.findViewById(R.id.test_tosubmit_click).performClick();
        TestSettingActivity setting = app.waitFor(TestSettingActivity.class, 10000);
        pickYearsAhead(setting, R.id.test_endtime, 1);
        // The question is removed only after the settings screen is open, so the app publishes a
        // selection the server can no longer match.
        state().getAsJsonArray("quizQuestions").remove(3); // question 1004 leaves the bank meanwhile
        setting.findViewById(R.id.test_setting_publish).performClick();
        assertTrue(app.toastShown("新建随堂测试失败!请检查网络连接或重新发布"));
        // On refusal, no quiz 504 is stored, the chat screen is not opened and the class group
        // gets no card.
        assertNull(quiz(504));
        assertFalse(app.top() instanceof ChatActivity);
        assertTrue(cards("class-group-11").isEmpty());
    }
}
