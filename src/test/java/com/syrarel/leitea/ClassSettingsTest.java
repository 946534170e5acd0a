/*
 * Checks, under Robolectric against a stub server, that edits made on a class's settings screen
 * are saved and shown. Each test signs in as the teacher and opens the settings through open. It
 * then changes a switch, a text field through ModifyInfoActivity, the create date through a picker
 * dialog, or the class's courses, or it archives or deletes the class. Each result is read back
 * both from the screen and from the record MessagesSupport.clazz returns for that class ID.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.myclass.ClassCourseListActivity;
import com.syrarel.leitea.myclass.ClassDetailsActivity;
import com.syrarel.leitea.myclass.ModifyInfoActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** A class's settings (myclass.ClassDetailsActivity), opened from the header of its card on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ClassSettingsTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    /** Signs in and opens the class's settings once the app has the courses (the settings name the class's). */
    private ClassDetailsActivity open(String className) {
        MainActivity main = app.signIn("teacher", "123456");
        app.waitForCourses();
        // Opens the settings through the info header of the named class's card (class_item_info)
        // and waits for ClassDetailsActivity.
        return app.openFromClassList(main, className, R.id.class_item_info, ClassDetailsActivity.class);
    }

    /**
     * Taps a settings row, types the input into the editor that opens, and confirms it. The editor
     * is returned so a caller can check that it stayed open after a refusal and type into it
     * again.
     */
    private ModifyInfoActivity modify(ClassDetailsActivity details, int row, String input) {
        details.findViewById(row).performClick();
        ModifyInfoActivity modify = app.waitFor(ModifyInfoActivity.class, 10000);
        ((TextView) modify.findViewById(R.id.classinfo)).setText(input);
        modify.findViewById(R.id.tv_confirm).performClick();
        return modify;
    }

    @Test
    public void theSwitchesAndTheNameAreSavedAndShown() {
        ClassDetailsActivity details = open("英语一班");
        // The seeded create time is formatted in the JVM's default time zone, so the expectation
        // follows the zone the test runs in.
        String created = new SimpleDateFormat("yyyy-MM-dd").format(new Date(1472659200000L));
        assertTrue(AppDriver.texts(details).containsAll(Arrays.asList("班级详情", "英语一班", "EN1601", created, "大学英语入门", "2016")));

        details.findViewById(R.id.detail_join).performClick();
        assertTrue(app.toastShown("设置成功"));
        details.findViewById(R.id.detail_eixt).performClick();
        // Only the second switch's save is awaited; the first switch's success was already seen as
        // a toast, and both approval fields are then read from one lookup.
        assertTrue(app.waitUntil(() -> MessagesSupport.clazz(server, 11).get("exitClassApproval").getAsInt() == 0, 10000));
        JsonObject clazz = MessagesSupport.clazz(server, 11);
        assertEquals("0", clazz.get("joinClassApproval").getAsString());
        assertEquals("0", clazz.get("zzhxl").getAsString());

        modify(details, R.id.detail_classname_rel, "英语1班-A");
        assertTrue(app.toastShown("班级名称修改成功!"));
        // The label is checked on the same details instance opened earlier, so the new name must
        // be refreshed on that screen.
        app.waitFor(ClassDetailsActivity.class, 10000);
        assertEquals("英语1班-A", AppDriver.text(details.findViewById(R.id.detail_classname)));
        assertEquals("英语1班-A", MessagesSupport.clazz(server, 11).get("classname").getAsString());
    }

    @Test
    public void aCodeAnotherClassHasIsRefusedWithTheServersWords() {
        ClassDetailsActivity details = open("英语一班");
        // EN1602 is expected to be refused. The server's message is toasted, the editor stays on
        // top, and the stored code is still EN1601.
        ModifyInfoActivity modify = modify(details, R.id.detail_classcode_rel, "EN1602");
        assertTrue(app.toastShown("班级码已被使用"));
        assertEquals(modify, app.top());
        assertEquals("EN1601", MessagesSupport.clazz(server, 11).get("code").getAsString());

        ((TextView) modify.findViewById(R.id.classinfo)).setText("EN1601-A");
        modify.findViewById(R.id.tv_confirm).performClick();
        app.waitFor(ClassDetailsActivity.class, 10000);
        assertEquals("EN1601-A", AppDriver.text(details.findViewById(R.id.detail_classcode)));
        assertEquals("EN1601-A", MessagesSupport.clazz(server, 11).get("code").getAsString());
    }

    @Test
    public void aNewYearAndCreateDateAreSavedAndTheClassMovesToThatYear() {
        ClassDetailsActivity details = open("英语二班");
        modify(details, R.id.detail_year_rel, "2017");
        app.waitFor(ClassDetailsActivity.class, 10000);
        assertEquals("2017", MessagesSupport.clazz(server, 12).get("year").getAsString());
        assertEquals("2017", AppDriver.text(details.findViewById(R.id.detail_year)));

        details.findViewById(R.id.detail_createtime_rel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2017, 2, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitUntil(() -> "2017-03-01".equals(
                AppDriver.text(details.findViewById(R.id.detail_createtime))), 10000));
        long saved = MessagesSupport.clazz(server, 12).get("createDate").getAsLong();
        // The stored millisecond value is formatted back in the default zone and must fall on the
        // chosen day.
        assertEquals("2017-03-01", new SimpleDateFormat("yyyy-MM-dd").format(new Date(saved)));

        details.findViewById(R.id.ib_leftview).performClick();
        MainActivity main = app.waitFor(MainActivity.class, 10000);
        // After the year change, main's per-year lists must each hold one class for 2017 and for
        // 2016.
        assertTrue(app.waitUntil(() -> main.getList(2017).size() == 1 && main.getList(2016).size() == 1, 10000));
    }

    @Test
    public void theClassCoursesAreChosenFromTheTeachersCourses() {
        // Clears class 13's coursesID while holding the server object's monitor, so the course
        // list starts with no course chosen.
        synchronized (server) {
            MessagesSupport.clazz(server, 13).addProperty("coursesID", "");
        }
        ClassDetailsActivity details = open("英语三班");
        details.findViewById(R.id.detail_course_rel).performClick();
        ClassCourseListActivity courses = app.waitFor(ClassCourseListActivity.class, 10000);
        ListView list = courses.findViewById(R.id.class_courselistview);
        // The teacher's course list must hold exactly one row, 大学英语入门. Tapping it and confirming
        // stores that course's ID, "1", in coursesID.
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1
                && AppDriver.texts(list.getChildAt(0)).equals(Arrays.asList("大学英语入门")), 10000));
        AppDriver.tapRow(list, 0);
        courses.findViewById(R.id.tv_confirm).performClick();
        assertTrue(app.toastShown("课程修改成功!"));
        app.waitFor(ClassDetailsActivity.class, 10000);
        assertEquals("大学英语入门", AppDriver.text(details.findViewById(R.id.detail_classcourse)));
        assertEquals("1", MessagesSupport.clazz(server, 13).get("coursesID").getAsString());
    }

    @Test
    public void anArchivedOrDeletedClassLeavesTheMainScreen() {
        ClassDetailsActivity details = open("英语二班");
        details.findViewById(R.id.detail_archive_rel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the archive dialog sets the class's life to 1 on the server and leaves one
        // class in the 2016 list.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        MainActivity main = app.waitFor(MainActivity.class, 10000);
        assertTrue(app.toastShown("归档成功"));
        assertEquals(1, MessagesSupport.clazz(server, 12).get("life").getAsInt());
        assertTrue(app.waitUntil(() -> main.getList(2016).size() == 1, 10000));

        // The second class is opened from the same main screen, without signing in again.
        details = app.openFromClassList(main, "英语三班", R.id.class_item_info, ClassDetailsActivity.class);
        details.findViewById(R.id.detail_classdelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(app.toastShown("删除成功"));
        // Deletion removes the class record entirely, so the lookup yields null and the 2015 list
        // becomes empty.
        assertEquals(null, MessagesSupport.clazz(server, 13));
        assertTrue(app.waitUntil(() -> main.getList(2015).isEmpty(), 10000));
    }
}
