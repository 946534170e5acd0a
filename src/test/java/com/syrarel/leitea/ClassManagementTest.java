/*
 * Robolectric tests that sign in as a teacher, go through the class manager screens of the app and
 * then read the stub server's class records back through MessagesSupport.clazz to check what the
 * app sent. The tests cover agreeing to a pending join, refusing every exit application and taking
 * a class out of the archive. Each test navigates through the AppDriver rule and asserts on both
 * the shown rows and the server data. The server's seeded records must exist before sign-in, which
 * is why one test edits them first.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.menu.ClassManagerActivity;
import com.syrarel.leitea.myclass.ClassAllApActivity;
import com.syrarel.leitea.myclass.ClassApplyListActivity;
import com.syrarel.leitea.myclass.ClassArchiveActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** 班级管理 on the main screen: the students' join and exit applications, and the archived classes. */
@RunWith(RobolectricTestRunner.class)
public class ClassManagementTest {

    /**
     * Every navigation step goes through this rule: sign-in, waiting for an activity, waiting on a
     * condition and running the app for a set time.
     */
    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        // The server is kept so that each test can read, and in one case seed, the class records
        // the app talks to.
        server = AppDriver.server();
    }

    /**
     * Enters the applications of the one class that has any. The count shown on the manager screen
     * must reappear as the second text of that class's row, so the two screens must agree.
     */
    private ClassApplyListActivity openApplications(MainActivity main) {
        View hint = main.findViewById(R.id.class_manager_hint);
        // The hint must be visible before the manager is opened, because apply_count is asserted
        // visible right after the manager appears, with no wait.
        assertTrue(app.waitUntil(() -> hint.getVisibility() == View.VISIBLE, 15000));
        main.findViewById(R.id.class_manager_textview).performClick();
        ClassManagerActivity manager = app.waitFor(ClassManagerActivity.class, 10000);
        TextView count = manager.findViewById(R.id.apply_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        String badge = count.getText().toString();
        AppDriver.tap(manager, "申请列表");
        ClassAllApActivity all = app.waitFor(ClassAllApActivity.class, 10000);
        ListView classes = all.findViewById(R.id.allapplylistview);
        assertTrue(app.waitUntil(() -> classes.getChildCount() == 1, 10000));
        // The row's texts are exactly the class name followed by the badge text read above, e.g.
        // 英语一班 and the same count.
        assertEquals(Arrays.asList("英语一班", badge), AppDriver.texts(classes.getChildAt(0)));
        AppDriver.tapRow(classes, 0);
        return app.waitFor(ClassApplyListActivity.class, 10000);
    }

    @Test
    public void aPendingJoinIsAgreedAndTheStudentIsInTheClass() {
        MainActivity main = app.signIn("teacher", "123456");
        ClassApplyListActivity apply = openApplications(main);
        ListView list = apply.findViewById(R.id.apply_list);
        assertTrue(app.waitUntil(() -> list.getChildCount() == 2, 10000));
        // Only a pending row shows the 同意 and 拒绝 buttons; the second row is already decided and
        // shows 已同意 instead.
        assertEquals(Arrays.asList("陈静", "申请加入\"英语一班\"", "同意", "拒绝"), AppDriver.texts(list.getChildAt(0)));
        assertTrue(AppDriver.texts(list.getChildAt(1)).containsAll(Arrays.asList("刘洋", "已同意")));

        list.getChildAt(0).findViewById(R.id.item_ok_bt).performClick();
        // contains("同意") matches whole texts only, so 已同意 does not count; the condition holds only
        // once no row still offers the agree button.
        assertTrue(app.waitUntil(() -> list.getChildCount() == 2
                && AppDriver.texts(list).containsAll(Arrays.asList("陈静", "已同意", "刘洋", "已同意"))
                && !AppDriver.texts(list).contains("同意"), 10000));
        JsonObject clazz = MessagesSupport.clazz(server, 11);
        // Agreeing moves applicant 2003 into students and empties applicants.
        assertEquals("[2001,2002,2003]", clazz.get("students").toString());
        assertEquals("[]", clazz.get("applicants").toString());
    }

    @Test
    public void refusingAllExitsLeavesTheStudentsAndThePendingJoinAlone() {
        synchronized (server) {
            // Student 2001 is already in students, so adding it to applicants as well makes the
            // exit tab list one row, 张伟, while 2003 stays a pending join. The edit is done while
            // holding the server's lock.
            MessagesSupport.clazz(server, 11).getAsJsonArray("applicants").add(2001);
        }
        MainActivity main = app.signIn("teacher", "123456");
        ClassApplyListActivity apply = openApplications(main);
        apply.findViewById(R.id.exit_text).performClick();
        ListView list = apply.findViewById(R.id.apply_list);
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1, 10000));
        assertEquals(Arrays.asList("张伟", "申请退出\"英语一班\"", "同意", "拒绝"), AppDriver.texts(list.getChildAt(0)));

        // Refusing all exits removes 2001 from applicants but leaves students as before and does
        // not touch the join from 2003.
        apply.findViewById(R.id.all_no_bt).performClick();
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1
                && AppDriver.texts(list.getChildAt(0)).contains("已拒绝"), 10000));
        JsonObject clazz = MessagesSupport.clazz(server, 11);
        assertEquals("[2001,2002]", clazz.get("students").toString());
        assertEquals("[2003]", clazz.get("applicants").toString());
    }

    @Test
    public void anArchivedClassIsTakenOutOfTheArchiveAndBackOnTheMainScreen() {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.class_manager_textview).performClick();
        ClassManagerActivity manager = app.waitFor(ClassManagerActivity.class, 10000);
        AppDriver.tap(manager, "已归档班级");
        ClassArchiveActivity archive = app.waitFor(ClassArchiveActivity.class, 10000);
        ListView list = archive.findViewById(R.id.archive_listview);
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1, 15000));
        List<String> row = AppDriver.texts(list.getChildAt(0));
        // The row's texts are passed as the message, so a failure shows what the row really held.
        assertTrue(row.toString(), row.containsAll(Arrays.asList("英语旧班", "EN1401", "1 学生", "取消归档")));

        list.getChildAt(0).findViewById(R.id.cancel_archive).performClick();
        // Cancelling the archive sets class 14's life to 0 on the server.
        assertTrue(app.waitUntil(() -> MessagesSupport.clazz(server, 14).get("life").getAsInt() == 0, 10000));
        assertTrue(app.waitUntil(() -> archive.findViewById(R.id.loading_pager).getVisibility() == View.VISIBLE, 10000));
        // The archive list is seen loading again, and the app is given half a second before the
        // test leaves the screen.
        app.run(500);
        archive.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(MainActivity.class, 10000);
        // Back on the main screen, class 14 is listed again under 2014.
        assertTrue(app.waitUntil(() -> main.getList(2014).size() == 1, 10000));
    }
}
