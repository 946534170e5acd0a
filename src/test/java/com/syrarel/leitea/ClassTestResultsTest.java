/*
 * Robolectric tests of a class's test list and result screens, run against the stub server's
 * seeded quizzes 501–503. openResults signs in, taps a test in 英语一班's list and waits until real
 * statistics replace the placeholders. after() reads each statistic from the text laid out just
 * before its label. The tests cover the list's states, results for all classes and for one class,
 * option analysis, reminders recorded in the server state, and the details screen. They also cover
 * a quiz removed from the server. Expected dates are built with at() in the machine's time zone,
 * the same way the app formats them.
 */
package com.syrarel.leitea;

import static com.syrarel.leitea.AppDriver.row;
import static com.syrarel.leitea.AppDriver.tapRow;
import static com.syrarel.leitea.ClassTestSteps.END_502;
import static com.syrarel.leitea.ClassTestSteps.START_501;
import static com.syrarel.leitea.ClassTestSteps.START_502;
import static com.syrarel.leitea.ClassTestSteps.START_503;
import static com.syrarel.leitea.ClassTestSteps.at;
import static com.syrarel.leitea.ClassTestSteps.openTests;
import static com.syrarel.leitea.ClassTestSteps.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.syrarel.leitea.classtest.ui.activity.ClassTestActivity;
import com.syrarel.leitea.classtest.ui.activity.TestDatailsClassActivity;
import com.syrarel.leitea.classtest.ui.activity.TestDetailsActivity;
import com.syrarel.leitea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.leitea.classtest.ui.view.ClassTestSecondViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A class's tests: their states in the 测验 list, the results of a started test, option analysis, reminders. */
@RunWith(RobolectricTestRunner.class)
public class ClassTestResultsTest {

    /**
     * Pattern of the publish time shown in the list rows.
     */
    private static final String DAY_TIME = "yyyy年MM月dd日 HH:mm";

    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    private TestDatailsClassActivity openResults(String test) {
        TestSubmitedActivity tests = openTests(app, "英语一班");
        tapRow(tests.findViewById(R.id.test_publish_ListView), test);
        TestDatailsClassActivity results = app.waitFor(TestDatailsClassActivity.class, 10000);
        // Waits until 提交人数 is shown and no -- placeholder remains, which means the results have
        // arrived.
        assertTrue(app.waitUntil(() -> AppDriver.texts(results).contains("提交人数")
                && !AppDriver.texts(results).contains("--"), 15000));
        return results;
    }

    private static String after(List<String> texts, String label) {
        // The value is laid out just before its label: in ["66", "平均正确率(%)"] the label gives "66".
        // A missing label makes indexOf return -1, and get(-2) then throws.
        return texts.get(texts.indexOf(label) - 1);
    }

    @Test
    public void theListShowsEachTestsStateWithTheSubmissionsOfAllItsClasses() {
        List<String> rows = AppDriver.texts(openTests(app, "英语一班").findViewById(R.id.test_publish_ListView));
        // Each row yields five texts, so 15 texts cover the three quizzes. A start still ahead
        // shows 将于…发布 and 未开始, a partly submitted test shows its count such as 1/2, and a finished
        // one shows 已完成. Every class the test went to is listed in its row.
        assertEquals(List.of(
                "2099年01月01日08:00随堂测验", "共2小题", "将于" + at(START_503, DAY_TIME) + "发布", "英语一班 英语二班", "未开始",
                "2016年11月01日09:00随堂测验", "共2小题", "发布于" + at(START_502, DAY_TIME), "英语一班", "1/2",
                "2016年10月10日10:00随堂测验", "共3小题", "发布于" + at(START_501, DAY_TIME), "英语一班 英语三班", "已完成"),
                rows.subList(0, 15));
    }

    @Test
    public void resultsOfAFinishedTestByAllClassesAndByOneClass() {
        TestDatailsClassActivity results = openResults("2016年10月10日10:00随堂测验");
        List<String> texts = AppDriver.texts(results);
        assertEquals(at(START_501, "yyyy年MM月dd日") + "测验", texts.get(0));
        // Three of the four students across both classes submitted: 100, 33 and 66 give 199 / 3 =
        // 66.33, shown as 66.
        assertEquals(List.of("66", "100", "33", "3/4"), List.of(after(texts, "平均正确率(%)"),
                after(texts, "最高正确率(%)"), after(texts, "最低正确率(%)"), after(texts, "提交人数")));
        // Each grid cell shows a sub-question's correct share followed by its number.
        assertEquals(List.of("66%", "1", "100%", "2", "33%", "3"), AppDriver.texts(results.findViewById(R.id.test_gridview)));
        assertEquals(List.of("张伟", "20160101", "英语一班", "100%", "刘洋", "20160102", "英语一班", "33%",
                "赵磊", "20150101", "英语三班", "66%"), AppDriver.texts(results.findViewById(R.id.test_detail_stulistview)));

        // past its end date: the student not submitted is listed, with no way to remind
        results.findViewById(R.id.not_comp_text).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.texts(results).contains("孙丽"), 5000));
        assertEquals(List.of("孙丽", "20150102", "英语三班"),
                AppDriver.texts(results.findViewById(R.id.test_detail_stulistview)));
        // Because the test has ended, no one-tap reminder is offered.
        assertFalse(AppDriver.texts(results).contains("一键提醒"));

        // Opens a dialog listing the test's classes; picking one narrows every statistic to that
        // class.
        results.findViewById(R.id.sx_class_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView classes = dialog.findViewById(R.id.classes_listview);
        assertTrue(app.waitUntil(() -> AppDriver.texts(classes).contains("英语三班"), 5000));
        tapRow(classes, "英语三班");
        // In 英语三班, one of two students submitted. With the single score of 66, the average,
        // highest and lowest are all 66.
        assertTrue(app.waitUntil(() -> "1/2".equals(after(AppDriver.texts(results), "提交人数")), 15000));
        texts = AppDriver.texts(results);
        assertEquals("英语三班", texts.get(1));
        assertEquals(List.of("66", "66", "66"), List.of(after(texts, "平均正确率(%)"),
                after(texts, "最高正确率(%)"), after(texts, "最低正确率(%)")));
        // The submitter got sub-questions 1 and 2 right and 3 wrong, which is 2 of 3, shown
        // elsewhere as 66.
        assertEquals(List.of("100%", "1", "100%", "2", "0%", "3"), AppDriver.texts(results.findViewById(R.id.test_gridview)));
    }

    @Test
    public void aSubQuestionsCellOpensItsOptionAnalysis() {
        TestDatailsClassActivity results = openResults("2016年10月10日10:00随堂测验");
        GridView grid = results.findViewById(R.id.test_gridview);
        // Tapping the third cell opens the analysis on its second page, item 1 of the pager.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        ClassTestActivity analysis = app.waitFor(ClassTestActivity.class, 10000);
        ClassTestSecondViewPager subs = (ClassTestSecondViewPager) AppDriver.views(analysis.getWindow().getDecorView(),
                v -> v instanceof ClassTestSecondViewPager).get(0);
        assertEquals(1, subs.getCurrentItem());
        List<String> texts = AppDriver.texts(analysis);
        assertEquals("选项分析", texts.get(0));
        String page2 = String.join("|", texts.subList(texts.indexOf("2/2"), texts.size()));
        // Page 2 gives each option, its share and who chose it: true, 33%, 张伟; false, 66%, 刘洋 and
        // 赵磊.
        assertTrue(page2, page2.contains("2.Li Ming likes football.|A|true|33%|张伟|B|false|66%|刘洋  赵磊|正确答案:true"));
        String page1 = String.join("|", texts.subList(texts.indexOf("1/2"), texts.indexOf("2/2")));
        assertTrue(page1, page1.contains("B|Beijing|100%|张伟  刘洋  赵磊|C|London|0%"));
    }

    @Test
    public void notSubmittedStudentsAreRemindedOneByOneOrAllAtOnce() throws Exception {
        // Adds student 2003 to the first seeded class, so two of 英语一班's students have not
        // submitted 502.
        state().getAsJsonArray("classes").get(0).getAsJsonObject().getAsJsonArray("students").add(2003);
        TestDatailsClassActivity results = openResults("2016年11月01日09:00随堂测验");
        results.findViewById(R.id.not_comp_text).performClick();
        ListView students = results.findViewById(R.id.test_detail_stulistview);
        assertTrue(app.waitUntil(() -> AppDriver.texts(students).contains("陈静"), 5000));
        // Unlike the finished test, each not submitted row carries its own 提醒 button.
        assertEquals(List.of("刘洋", "20160102", "英语一班", "提醒", "陈静", "20160201", "英语一班", "提醒"),
                AppDriver.texts(students));
        row(students, "刘洋").findViewById(R.id.stu_remind).performClick();
        assertTrue(app.toastShown("提醒成功!"));
        // Each reminder is stored as one record of quiz and student.
        assertEquals("[{\"quizId\":502,\"studentId\":2002}]", reminders());

        // The one-tap reminder covers every not submitted student, including one already reminded,
        // so 2002 is recorded twice. Afterwards the button hides and the rows read 已提醒.
        results.findViewById(R.id.onekeyremind_rel).performClick();
        assertTrue(app.waitUntil(() -> results.findViewById(R.id.onekeyremind_rel).getVisibility() == View.GONE, 15000));
        app.run(200);
        assertEquals(List.of("刘洋", "20160102", "英语一班", "已提醒", "陈静", "20160201", "英语一班", "已提醒"),
                AppDriver.texts(students));
        assertEquals("[{\"quizId\":502,\"studentId\":2002},{\"quizId\":502,\"studentId\":2002},"
                + "{\"quizId\":502,\"studentId\":2003}]", reminders());
    }

    private static String reminders() throws Exception {
        // Works on a deep copy, so dropping the date fields leaves the server state intact while
        // the compared text stays free of the time.
        com.google.gson.JsonArray list = state().getAsJsonArray("quizReminders").deepCopy();
        list.forEach(e -> e.getAsJsonObject().remove("date"));
        return list.toString();
    }

    @Test
    public void theResultsScreenOpensTheTestsDetails() {
        TestDatailsClassActivity results = openResults("2016年11月01日09:00随堂测验");
        results.findViewById(R.id.ib_rightview).performClick();
        TestDetailsActivity details = app.waitFor(TestDetailsActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(details).contains("共2小题"), 15000));
        List<String> texts = AppDriver.texts(details);
        assertTrue(texts.toString(), texts.containsAll(List.of("作业详情", "2016年11月01日09:00随堂测验", "1/2",
                "大学英语入门", "Unit 2 校园生活", at(START_502, "yyyy.MM.dd HH:mm"), at(END_502, "yyyy.MM.dd HH:mm"))));
        // The details screen reached from results shows no delete or modify action.
        assertFalse(texts.contains("删除") || texts.contains("修改"));
    }

    @Test
    public void aTestGoneFromTheServerSaysItsResultsDidNotLoad() throws Exception {
        TestSubmitedActivity tests = openTests(app, "英语一班");
        // The list has already loaded, so the tapped row names a quiz the server no longer has.
        state().getAsJsonArray("quizzes").remove(1); // 502 is deleted elsewhere meanwhile
        tapRow(tests.findViewById(R.id.test_publish_ListView), "2016年11月01日09:00随堂测验");
        app.waitFor(TestDatailsClassActivity.class, 10000);
        assertTrue(app.toastShown("测试详情加载失败"));
    }
}
