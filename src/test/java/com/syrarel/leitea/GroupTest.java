/*
 * Checks class groupings under Robolectric against a stub server. It covers a class's grouping
 * list, creating a grouping by number of groups or by group size, using today's roll call as the
 * head count, renaming a grouping, and paging the list. Helpers edit the server's JSON state
 * before or during a test by adding students to a class or a roll call for today. They also read
 * back the last stored grouping, so its team sizes and members can be compared with the create
 * screen's previews. Class 13 starts with two students, so addStudents(13, 5) gives the head count
 * of seven that most tests deal out.
 */
package com.syrarel.leitea;

import static com.syrarel.leitea.AppDriver.tapRow;
import static com.syrarel.leitea.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.attendance.ui.AttendanceActivity;
import com.syrarel.leitea.group.ui.activity.CreateGroupActivity;
import com.syrarel.leitea.group.ui.activity.EndGroupActivity;
import com.syrarel.leitea.group.ui.activity.ShakeGroupActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Groups: a class's groupings, a new one dealt out by the chosen sizes, its result and its name. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void theClassGroupingsOpenOneWithItsGroupsAndLeaders() {
        MainActivity main = app.signIn("teacher", "123456");
        ShakeGroupActivity list = app.openFromClassList(main, "英语三班", R.id.class_item_group,
                ShakeGroupActivity.class);
        // Each list row shows the class name with the grouping's time, and the number of groups
        // and people in it.
        assertTrue(app.waitUntil(() -> AppDriver.texts(list).containsAll(
                List.of("分组", "英语三班 2016-09-06 10:00", "共2组，2人")), 10000));

        tapRow(list.findViewById(R.id.grouplist), 0);
        EndGroupActivity result = app.waitFor(EndGroupActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).containsAll(
                List.of("分组结果", "英语三班 2016-09-06 10:00", "组数 2", "第1组", "组长 孙丽", "第2组", "组长 赵磊")),
                10000));
        // A result opened from the list shows the ib_leftview back button; a newly created result
        // is left through title_lefttext instead.
        assertEquals(View.VISIBLE, result.findViewById(R.id.ib_leftview).getVisibility());
    }

    @Test
    public void aNewGroupingDealsTheWholeClassIntoTheChosenNumberOfGroups() {
        addStudents(13, 5);
        MainActivity main = app.signIn("teacher", "123456");
        ShakeGroupActivity list = app.openFromClassList(main, "英语三班", R.id.class_item_group,
                ShakeGroupActivity.class);
        list.findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity create = app.waitFor(CreateGroupActivity.class, 10000);
        // Seven is the two seeded students plus the five added. The default of two groups is
        // previewed as 4 and 3.
        assertEquals("7", text(create.findViewById(R.id.personcun_text)));
        assertEquals(List.of("4", "3"), preview(create, R.id.gri1));

        // jia raises the group count to 3, and 7 dealt into 3 groups is previewed as 3, 2, 2.
        create.findViewById(R.id.jia).performClick();
        assertEquals("分 3 组", text(create.findViewById(R.id.gri1).findViewById(R.id.item_group_cun)));
        assertEquals(List.of("3", "2", "2"), preview(create, R.id.gri1));
        create.findViewById(R.id.button_ok).performClick();

        EndGroupActivity result = app.waitFor(EndGroupActivity.class, 10000);
        JsonObject grouping = lastGrouping();
        assertEquals(List.of(3, 2, 2), sizes(grouping));
        // The sizes add up to 7 and the member set holds all 7 student IDs, so no student is
        // placed twice.
        assertEquals(allStudents(13), members(grouping));
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).containsAll(
                List.of("完成", grouping.get("groupName").getAsString(), "组数 3", "第3组")), 10000));

        result.findViewById(R.id.title_lefttext).performClick();
        ShakeGroupActivity after = app.waitFor(ShakeGroupActivity.class, 10000);
        // Leaving the result starts a new list screen rather than returning to the old one. That
        // screen must show 3 groups and 7 people, and its adapter holds two rows.
        assertTrue(after != list);
        assertTrue(app.waitUntil(() -> AppDriver.texts(after).contains("共3组，7人"), 10000));
        assertEquals(2, ((ListView) after.findViewById(R.id.grouplist)).getAdapter().getCount());
    }

    @Test
    public void byRollCallTheHeadCountIsTodaysPresentStudentsElseItAsksForARollCall() {
        addStudents(13, 5);
        MainActivity main = app.signIn("teacher", "123456");
        ShakeGroupActivity list = app.openFromClassList(main, "英语三班", R.id.class_item_group,
                ShakeGroupActivity.class);
        list.findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity create = app.waitFor(CreateGroupActivity.class, 10000);
        // the class's last roll call is from 2016
        create.findViewById(R.id.realnum_image).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.texts(create).containsAll(List.of("今天还没有点名", "去点名")), 10000));
        assertEquals(View.GONE, create.findViewById(R.id.rel_group).getVisibility());
        create.findViewById(R.id.dianm_text).performClick();
        AttendanceActivity attendance = app.waitFor(AttendanceActivity.class, 10000);
        assertEquals("英语三班", text(attendance.findViewById(R.id.classname)));
        // Backs out of the attendance screen without taking a roll call.
        attendance.findViewById(R.id.header_left_button).performClick();

        // A roll call for today with five students present is written straight into the server
        // state. The next create screen counts those five and previews 3 and 2.
        todaysRollCall(13, 3004, 3005, 2004, 3001, 3003);
        app.waitFor(ShakeGroupActivity.class, 10000).findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity again = app.waitFor(CreateGroupActivity.class, 10000);
        again.findViewById(R.id.realnum_image).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.texts(again).contains("点名实到人数"), 10000));
        assertEquals("5", text(again.findViewById(R.id.personcun_text)));
        assertEquals(List.of("3", "2"), preview(again, R.id.gri1));
        again.findViewById(R.id.button_ok).performClick();

        app.waitFor(EndGroupActivity.class, 10000);
        assertEquals(List.of(3, 2), sizes(lastGrouping()));
        // Only the students marked present are dealt into groups.
        assertEquals(Set.of(3004, 3005, 2004, 3001, 3003), members(lastGrouping()));
    }

    @Test
    public void aNewCreateScreenStartsFromTheClassSizeWhateverTheLastOneWasSetTo() {
        addStudents(13, 5);
        // Today's roll call has three students present, so the roll-call switch sets the head
        // count to 3.
        todaysRollCall(13, 3001, 3002, 3003);
        MainActivity main = app.signIn("teacher", "123456");
        ShakeGroupActivity list = app.openFromClassList(main, "英语三班", R.id.class_item_group,
                ShakeGroupActivity.class);
        list.findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity create = app.waitFor(CreateGroupActivity.class, 10000);
        create.findViewById(R.id.realnum_image).performClick();
        assertTrue(app.waitUntil(() -> "3".equals(text(create.findViewById(R.id.personcun_text))), 10000));
        // Leaves the create screen while the roll-call count is still selected.
        create.findViewById(R.id.ib_leftview).performClick();

        app.waitFor(ShakeGroupActivity.class, 10000).findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity again = app.waitFor(CreateGroupActivity.class, 10000);
        // A new create screen must start again from the class size of 7, whose default grouping
        // deals all seven students as 4 and 3.
        assertEquals("7", text(again.findViewById(R.id.personcun_text)));
        again.findViewById(R.id.button_ok).performClick();
        app.waitFor(EndGroupActivity.class, 10000);
        assertEquals(allStudents(13), members(lastGrouping()));
        assertEquals(List.of(4, 3), sizes(lastGrouping()));

        // and its switch to the roll call's head count works at the first tap
        app.top().findViewById(R.id.title_lefttext).performClick();
        app.waitFor(ShakeGroupActivity.class, 10000).findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity third = app.waitFor(CreateGroupActivity.class, 10000);
        third.findViewById(R.id.realnum_image).performClick();
        assertTrue(app.waitUntil(() -> "3".equals(text(third.findViewById(R.id.personcun_text))), 10000));
    }

    @Test
    public void byGroupSizeARemainderOffersThreeLayoutsAndSizesPastHalfAreRefused() {
        addStudents(13, 5);
        MainActivity main = app.signIn("teacher", "123456");
        app.openFromClassList(main, "英语三班", R.id.class_item_group, ShakeGroupActivity.class)
                .findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity create = app.waitFor(CreateGroupActivity.class, 10000);

        create.findViewById(R.id.rel_avggroup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With 7 people the allowed group size is 1~3. An input of 4 is refused with a toast, and
        // no previews are shown.
        assertEquals("每组人数的范围:1~3", text(dialog.findViewById(R.id.guide_text)));
        ((TextView) dialog.findViewById(R.id.input_text)).setText("4");
        dialog.findViewById(R.id.confirm_text).performClick();
        assertEquals("超出分组范围!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, create.findViewById(R.id.rel_group).getVisibility());

        create.findViewById(R.id.rel_avggroup).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_text)).setText("3");
        dialog.findViewById(R.id.confirm_text).performClick();
        // A size of 3 leaves a remainder of 1 (7 = 3 + 3 + 1). Three layouts are previewed: the
        // remainder left alone, spread out as 3, 2, 2, or merged to give 4 and 3. gri3, the last
        // of these, is chosen.
        assertEquals(List.of("3", "3", "1"), preview(create, R.id.gri1));
        assertEquals(List.of("3", "2", "2"), preview(create, R.id.gri2));
        assertEquals(List.of("4", "3"), preview(create, R.id.gri3));
        create.findViewById(R.id.gri3).performClick();
        create.findViewById(R.id.button_ok).performClick();
        app.waitFor(EndGroupActivity.class, 10000);
        assertEquals(List.of(4, 3), sizes(lastGrouping()));
    }

    @Test
    public void aClassOfOneCannotBeGroupedAndHasNoGroupings() {
        MainActivity main = app.signIn("teacher", "123456");
        ShakeGroupActivity list = app.openFromClassList(main, "英语二班", R.id.class_item_group,
                ShakeGroupActivity.class);
        // 英语二班 has no groupings, so its list shows the empty-state text.
        assertTrue(app.waitUntil(() -> AppDriver.texts(list).contains("分组功能很棒的,来试一试吧!"), 10000));

        list.findViewById(R.id.ll_newgroup).performClick();
        CreateGroupActivity create = app.waitFor(CreateGroupActivity.class, 10000);
        assertEquals("人数达不到分组要求!", ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.button_ok).performClick();
        // button_ok is refused with a toast. After 500 ms no result screen has opened, and the
        // server still holds its single seeded grouping.
        assertEquals("不满足分组条件!", ShadowToast.getTextOfLatestToast());
        app.run(500);
        assertFalse(app.top() instanceof EndGroupActivity);
        assertEquals(1, server.state().getAsJsonArray("groups").size());
    }

    @Test
    public void aGroupingIsRenamedOnlyWithAValidName() {
        MainActivity main = app.signIn("teacher", "123456");
        ShakeGroupActivity list = app.openFromClassList(main, "英语三班", R.id.class_item_group,
                ShakeGroupActivity.class);
        assertTrue(app.waitUntil(() -> ((ListView) list.findViewById(R.id.grouplist)).getAdapter().getCount() == 1,
                10000));
        tapRow(list.findViewById(R.id.grouplist), 0);
        EndGroupActivity result = app.waitFor(EndGroupActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).contains("组数 2"), 10000));

        result.findViewById(R.id.modifybutton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_text)).setText("a");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.guide_text).getVisibility());
        dialog.findViewById(R.id.confirm_text).performClick();
        assertEquals("输入的名称不符合要求,请重新填写!", ShadowToast.getTextOfLatestToast());

        ((TextView) dialog.findViewById(R.id.input_text)).setText("第一组 A-1");
        dialog.findViewById(R.id.confirm_text).performClick();
        // The new name replaces the create_time text on the result screen and is stored on the
        // first grouping in the server state.
        assertTrue(app.waitUntil(() -> "第一组 A-1".equals(text(result.findViewById(R.id.create_time))), 10000));
        assertEquals("第一组 A-1", server.state().getAsJsonArray("groups").get(0).getAsJsonObject()
                .get("groupName").getAsString());
    }

    @Test
    public void moreLoadsEveryFullPageAndComingBackShowsNoRowTwice() {
        // Adds 40 copies of the seed grouping with IDs 100 to 139. Each copy's createDate is 1000
        // ms earlier than the one before, so with the seed there are 41 groupings.
        for (int i = 0; i < 40; i++) {
            JsonObject g = server.state().getAsJsonArray("groups").get(0).getAsJsonObject().deepCopy();
            g.addProperty("groupID", 100 + i);
            g.addProperty("createDate", 1473127200000L - 1000L * (i + 1));
            server.state().getAsJsonArray("groups").add(g);
        }
        MainActivity main = app.signIn("teacher", "123456");
        ShakeGroupActivity list = app.openFromClassList(main, "英语三班", R.id.class_item_group,
                ShakeGroupActivity.class);
        ListView rows = list.findViewById(R.id.grouplist);
        // Pages hold 20 rows, and the footer with the more button stays while a page comes back
        // full. Loading gives 20, then 40 rows with the footer, and finally 41 rows without it.
        assertTrue(app.waitUntil(() -> groupings(rows) == 20 && rows.getFooterViewsCount() == 1, 10000));
        list.findViewById(R.id.listview_more_imagebutton).performClick();
        assertTrue(app.waitUntil(() -> groupings(rows) == 40, 10000));
        assertEquals(1, rows.getFooterViewsCount());
        list.findViewById(R.id.listview_more_imagebutton).performClick();
        assertTrue(app.waitUntil(() -> groupings(rows) == 41, 10000));
        assertEquals(0, rows.getFooterViewsCount());

        // Opens the last row, returns, and lets the list run for a second. Any reload on return
        // must not repeat a row, which the set of group IDs checks against the row count.
        tapRow(rows, 40);
        app.waitFor(EndGroupActivity.class, 10000).findViewById(R.id.ib_leftview).performClick();
        app.waitFor(ShakeGroupActivity.class, 10000);
        app.run(1000);
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < groupings(rows); i++) {
            ids.add(((com.syrarel.leitea.group.model.GroupModel) rows.getAdapter().getItem(i)).getGroupID());
        }
        assertEquals(groupings(rows), ids.size());
    }

    // ---- helpers ----

    /** Students who joined the class (the seed has two or fewer in each). */
    private void addStudents(int classID, int count) {
        // The class must exist in the server state; otherwise clazz stays null and the first add
        // to its students throws.
        JsonObject clazz = null;
        for (JsonElement e : server.state().getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classID").getAsInt() == classID) {
                clazz = e.getAsJsonObject();
            }
        }
        // New students get IDs 3001 to 3000 + count and login names such as s3001, and their sex
        // alternates with i % 2. Each ID is also appended to the class's students array.
        for (int i = 1; i <= count; i++) {
            JsonObject u = new JsonObject();
            u.addProperty("userID", 3000 + i);
            u.addProperty("loginName", "s" + (3000 + i));
            u.addProperty("password", "123456");
            u.addProperty("name", "学生" + i);
            u.addProperty("sex", i % 2);
            u.addProperty("role", 4);
            u.addProperty("email", "");
            u.addProperty("telphone", "");
            u.addProperty("studentID", "2015019" + i);
            u.addProperty("orgID", 1);
            u.addProperty("remark", "");
            server.state().getAsJsonArray("users").add(u);
            clazz.getAsJsonArray("students").add(u.get("userID").getAsInt());
        }
    }

    /** A roll call the teacher held in the class today, the given students present, the rest absent. */
    private void todaysRollCall(int classID, Integer... present) {
        JsonArray all = server.state().getAsJsonArray("attendances");
        int id = 0;
        // The new roll call takes the highest existing attendanceID plus one, or 1 when the list
        // is empty.
        for (JsonElement e : all) {
            id = Math.max(id, e.getAsJsonObject().get("attendanceID").getAsInt());
        }
        JsonObject a = new JsonObject();
        a.addProperty("attendanceID", ++id);
        a.addProperty("classID", classID);
        a.addProperty("userID", 1001);
        a.addProperty("location", "116.3975,39.9087");
        a.addProperty("time", 2);
        a.addProperty("dist", 50);
        // The roll call is dated one minute before now.
        a.addProperty("createDate", System.currentTimeMillis() - 60000);
        a.addProperty("finished", true);
        JsonArray users = new JsonArray();
        // Every student of the class gets an entry, with status 1 if listed in present and 0
        // otherwise. IDs in present that are not in the class are ignored.
        for (int student : allStudents(classID)) {
            JsonObject u = new JsonObject();
            u.addProperty("userID", student);
            u.addProperty("status", List.of(present).contains(student) ? 1 : 0);
            users.add(u);
        }
        a.add("users", users);
        all.add(a);
    }

    private static int groupings(ListView list) {
        // Counts grouping rows only, since the wrapping adapter's count includes footer views. A
        // list with no adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * Collects the class's student IDs from the server state; an unknown class gives an empty set.
     */
    private Set<Integer> allStudents(int classID) {
        Set<Integer> set = new HashSet<>();
        for (JsonElement e : server.state().getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classID").getAsInt() == classID) {
                e.getAsJsonObject().getAsJsonArray("students").forEach(s -> set.add(s.getAsInt()));
            }
        }
        return set;
    }

    /**
     * Relies on a new grouping being appended at the end of the groups array; an empty array
     * throws here.
     */
    private JsonObject lastGrouping() {
        JsonArray all = server.state().getAsJsonArray("groups");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    /**
     * Lists each team's member count in the order the teams are stored.
     */
    private static List<Integer> sizes(JsonObject grouping) {
        List<Integer> sizes = new ArrayList<>();
        grouping.getAsJsonArray("members").forEach(team -> sizes.add(team.getAsJsonArray().size()));
        return sizes;
    }

    /**
     * Flattens every team's member IDs into one set, so team order and any duplicates are lost.
     */
    private static Set<Integer> members(JsonObject grouping) {
        Set<Integer> set = new HashSet<>();
        grouping.getAsJsonArray("members").forEach(team -> team.getAsJsonArray().forEach(m -> set.add(m.getAsInt())));
        return set;
    }

    /** The group sizes one of the create screen's previews (gri1..gri3) shows. */
    private static List<String> preview(Activity create, int grid) {
        // The sizes come from the grid's adapter rather than its laid-out cells, so they are read
        // even before the cells are drawn. They are compared as strings.
        Adapter adapter = ((GridView) create.findViewById(grid).findViewById(R.id.create_group_gridview)).getAdapter();
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            sizes.add(String.valueOf(adapter.getItem(i)));
        }
        return sizes;
    }
}
