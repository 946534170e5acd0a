/*
 * Tests the teacher app's roll-call screens end to end under Robolectric, with AppDriver moving
 * the app and the StubServer answering it. Each test signs in as "teacher" and opens a class's 点名
 * button from the main screen's class list. It plays the phone's hardware: a GPS fix through
 * standAt, a jolt through shake, and disconnected networks through the ConnectivityManager shadow.
 * Students are played by plain HTTP posts to the same server. Assertions read both the screens and
 * the server's JSON state. The server is reset before each test and the rule ends the app's
 * process after it, so tests don't share records or singletons.
 */
package com.syrarel.leitea;

import static com.syrarel.leitea.AppDriver.classRow;
import static com.syrarel.leitea.AppDriver.tap;
import static com.syrarel.leitea.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.attendance.model.Attendance;
import com.syrarel.leitea.attendance.ui.Attendance1Activity;
import com.syrarel.leitea.attendance.ui.AttendanceActivity;
import com.syrarel.leitea.attendance.ui.AttendanceHisActivity;
import com.syrarel.leitea.attendance.ui.AttendanceResultActivity;
import com.syrarel.leitea.attendance.util.AttendanceUtil;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Roll call: started by shaking at the teacher's location, students sign in, ended, corrected, looked back at. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    /** Where the teacher stands (lng, lat), and a place about 30 m and one about 200 m away. */
    static final double LNG = 116.3975, LAT = 39.9087;
    /**
     * Both are "lng,lat" strings, the same form the published record's location field takes (LNG +
     * "," + LAT). They differ only in latitude.
     */
    static final String NEAR = "116.3975,39.90897", FAR = "116.3975,39.9105";

    /**
     * After each test this drains and destroys the app's services and clears the process-wide
     * statics, so the next test's sign-in starts from scratch.
     */
    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    /**
     * Runs before every test, so each one sees the seeded records; the failed-shake test relies on
     * that when it expects exactly one attendance.
     */
    @Before
    public void server() throws Exception {
        server = AppDriver.server();
        // Registers an accelerometer with the shadow sensor manager, so the app's shake listener
        // and shake() have a sensor to use.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void shakingPublishesARollCallWithTheChosenSettingsAtTheTeachersLocation() {
        MainActivity main = app.signIn("teacher", "123456");
        AttendanceActivity start = app.openFromClassList(main, "英语一班", R.id.class_item_attendance,
                AttendanceActivity.class);
        // These are the defaults a fresh settings screen shows: 2 minutes and 50 metres.
        assertTrue(AppDriver.texts(start).containsAll(List.of("英语一班", "有效时间 2min", "有效距离 50m")));

        tap(start, "点名设置");
        Dialog settings = ShadowDialog.getLatestDialog();
        // One press on each plus button: the time goes from 2 to 3 minutes and the distance from
        // 50 to 60 metres, so a distance step is 10 m.
        settings.findViewById(R.id.time_jia).performClick();
        settings.findViewById(R.id.dist_jia).performClick();
        assertEquals("3 min", text(settings.findViewById(R.id.attendance_setting_dialog_time)));
        settings.findViewById(R.id.button_ok).performClick();
        assertTrue(AppDriver.texts(start).containsAll(List.of("有效时间 3min", "有效距离 60m")));

        // The fix must be in place before the shake, because a shake without a fix publishes
        // nothing (see the failed-shake test).
        standAt(LNG, LAT);
        shake();
        Attendance1Activity live = app.waitFor(Attendance1Activity.class, 15000);
        // Publishing makes the phone vibrate for 500 ms.
        assertEquals(500, shadowOf((Vibrator) live.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("有效距离 60m", text(live.findViewById(R.id.dist)));
        // The total of 2 matches the two entries the server record holds in users.
        assertEquals("2", text(live.findViewById(R.id.total)));

        JsonObject record = lastAttendance(server);
        // In the seed, class 11 is 英语一班 and user 1001 is the signed-in teacher. The time and dist
        // fields carry the settings chosen above.
        assertEquals(11, record.get("classID").getAsInt());
        assertEquals(1001, record.get("userID").getAsInt());
        assertEquals(LNG + "," + LAT, record.get("location").getAsString());
        assertEquals(3, record.get("time").getAsInt());
        assertEquals(60, record.get("dist").getAsInt());
        assertEquals(2, record.getAsJsonArray("users").size());
        // the main screen's class list marks the class whose roll call is running
        assertTrue(app.waitUntil(() -> classRowTexts(main, "英语一班").contains("点名中"), 10000));
        assertFalse(classRowTexts(main, "英语二班").contains("点名中"));
    }

    @Test
    public void theRunningRollCallCountsSignedStudentsAndEndsWithTheAbsentOnes() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        Attendance1Activity live = startRollCall(main);
        // The id of the record just published, which the students' sign-ins must name.
        int id = lastAttendance(server).get("attendanceID").getAsInt();

        // s2001 is within the default 50 m, since startRollCall leaves the settings alone. s2002
        // at FAR is refused with the out-of-range message.
        assertEquals("success", studentSignsIn("s2001", id, NEAR).get("status").getAsString());
        JsonObject tooFar = studentSignsIn("s2002", id, FAR);
        assertEquals("fail", tooFar.get("status").getAsString());
        assertEquals("不在点名范围内", tooFar.get("msg").getAsString());

        // leaving the screen keeps the roll call; 点名 on the class goes straight back to it
        live.findViewById(R.id.header_left_button).performClick();
        app.waitFor(MainActivity.class, 10000);
        app.tapClassButton(main, "英语一班", R.id.class_item_attendance);
        // The lambda below needs a variable that is effectively final. Because live is reassigned
        // here, the same activity is also held in reopened for the lambda.
        Attendance1Activity reopened = live = app.waitFor(Attendance1Activity.class, 15000);
        // The count is 1: only the NEAR sign-in succeeded.
        assertTrue(app.waitUntil(() -> "1".equals(text(reopened.findViewById(R.id.count))), 10000));

        tap(live, "结束点名");
        AttendanceResultActivity result = app.waitFor(AttendanceResultActivity.class, 15000);
        assertTrue(lastAttendance(server).get("finished").getAsBoolean());
        // The result lists only who is absent: 刘洋 (s2002 was refused) appears and 张伟 (s2001 signed
        // in) does not.
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).contains("20160102 刘洋"), 10000));
        assertFalse(AppDriver.texts(result).contains("20160101 张伟"));
        assertEquals("1", text(result.findViewById(R.id.absentcount)));
        // Once the roll call is finished, even an in-range sign-in fails.
        assertEquals("fail", studentSignsIn("s2002", id, NEAR).get("status").getAsString());
        assertTrue(app.waitUntil(() -> !classRowTexts(main, "英语一班").contains("点名中"), 10000));
    }

    @Test
    public void eachStudentsSignInRaisesTheLiveCountButOneOutOfRangeDoesNot() throws Exception {
        Attendance1Activity live = startRollCall(app.signIn("teacher", "123456"));
        int id = lastAttendance(server).get("attendanceID").getAsInt();
        app.run(1000); // the screen has read the roll call's count (0) from the server

        // Each successful sign-in should raise the live count by one; the refused FAR attempt in
        // between must not.
        studentSignsIn("s2001", id, NEAR);
        assertTrue(app.waitUntil(() -> "1".equals(text(live.findViewById(R.id.count))), 10000));
        assertEquals("fail", studentSignsIn("s2002", id, FAR).get("status").getAsString());
        // Gives the screen time to pick up any change before checking that the count is still 1.
        app.run(1500);
        assertEquals("1", text(live.findViewById(R.id.count)));
        studentSignsIn("s2002", id, NEAR);
        assertTrue(app.waitUntil(() -> "2".equals(text(live.findViewById(R.id.count))), 10000));
        // The screen stays on top even after both students have signed in; only ending it or its
        // time running out leaves it.
        assertEquals(live, app.top());
    }

    @Test
    public void theTeacherMarksAnAbsentStudentPresentFromTheHistory() {
        MainActivity main = app.signIn("teacher", "123456");
        AttendanceActivity start = app.openFromClassList(main, "英语三班", R.id.class_item_attendance,
                AttendanceActivity.class);
        tap(start, "点名记录");
        AttendanceHisActivity his = app.waitFor(AttendanceHisActivity.class, 10000);
        // Formats the seeded record's createDate the same way the history row labels it, so the
        // test can find and tap that row.
        String date = DateUtil.format(1473033600000L);
        // Before the correction, the row shows the number 1 and 赵磊; after 孙丽 is marked present it
        // shows 2 and 孙丽.
        assertTrue(app.waitUntil(() -> AppDriver.texts(his).containsAll(List.of(date, "1", "20150101 赵磊")), 10000));

        tap(his, date);
        AttendanceResultActivity result = app.waitFor(AttendanceResultActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).contains("20150102 孙丽"), 10000));
        assertEquals(date + " 点名结果", text(result.findViewById(R.id.header_title_textview)));
        assertFalse(AppDriver.texts(result).contains("未到"));

        // The first btn_ok press puts each absent row into edit mode, labelled 未到. A row click
        // toggles it to 已到, and the second press saves and goes back to the history.
        result.findViewById(R.id.btn_ok).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).contains("未到"), 10000));
        ListView list = result.findViewById(R.id.listView);
        // Row 0 is the only absent student (the absent count drops to 0 after it). The item is
        // clicked directly with id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).contains("已到"), 10000));
        assertEquals("0", text(result.findViewById(R.id.absentcount)));
        result.findViewById(R.id.btn_ok).performClick();

        AttendanceHisActivity after = app.waitFor(AttendanceHisActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(after).containsAll(List.of("2", "20150102 孙丽")), 10000));
        // Status 1 on the server, against the 0 that leftRunning writes for absent students.
        assertEquals(1, statusOf(attendance(server, 1), 2005));
    }

    @Test
    public void aShakeWithoutNetworkOrWithoutAFixPublishesNothingUntilThePhoneCanLocate() {
        MainActivity main = app.signIn("teacher", "123456");
        // The class list must have loaded before the menu's 点名 opens a roll call; that call takes
        // the first class, 英语一班.
        assertTrue(app.waitUntil(() -> classRow(main, "英语一班") != null, 15000));
        main.findViewById(R.id.menu_item_attendance).performClick();
        AttendanceActivity start = app.waitFor(AttendanceActivity.class, 10000);
        assertEquals("英语一班", text(start.findViewById(R.id.classname)));
        standAt(LNG, LAT);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        // Each network's info is saved, then replaced with a disconnected one. It is restored
        // after the toast so the later shake can reach the server.
        NetworkInfo[] before = new NetworkInfo[types.length];
        for (int i = 0; i < types.length; i++) {
            before[i] = connectivity.getNetworkInfo(types[i]);
            shadowOf(connectivity).setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, types[i], 0, true, NetworkInfo.State.DISCONNECTED));
        }
        shake();
        assertTrue(app.toastShown("亲，断网了。请检查网络链接~"));
        for (int i = 0; i < types.length; i++) {
            shadowOf(connectivity).setNetworkInfo(types[i], before[i]);
        }

        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // A null last-known GPS fix makes the app refuse with the 无法获取有效定位依据 toast instead of
        // publishing.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shake();
        assertTrue(app.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("无法获取有效定位依据"),
                10000));
        // Still only the seeded attendance: neither failed shake reached the server.
        assertEquals(1, server.state().getAsJsonArray("attendances").size());
        assertTrue(app.top() instanceof AttendanceActivity);

        // A fresh fix with the current time lets the third shake publish.
        standAt(LNG, LAT);
        shake();
        app.waitFor(Attendance1Activity.class, 15000);
        assertEquals(11, lastAttendance(server).get("classID").getAsInt());
    }

    @Test
    public void aRollCallLastsItsTimeThenEndsByItself() {
        MainActivity main = app.signIn("teacher", "123456");
        // 英语一班's roll call ran out a minute ago: 点名 starts a new one
        leftRunning(11, 2, 3 * 60000);
        app.openFromClassList(main, "英语一班", R.id.class_item_attendance, AttendanceActivity.class)
                .findViewById(R.id.header_left_button).performClick();
        app.waitFor(MainActivity.class, 10000);

        // 英语三班's has 10 s left: 点名 goes back to it, and it ends when the time is up
        int id = leftRunning(13, 1, 50000);
        app.tapClassButton(main, "英语三班", R.id.class_item_attendance);
        app.waitFor(Attendance1Activity.class, 10000);
        // The 25 s wait covers the 10 s still left plus the round trip that ends the roll call.
        AttendanceResultActivity result = app.waitFor(AttendanceResultActivity.class, 25000);
        assertTrue(attendance(server, id).get("finished").getAsBoolean());
        assertTrue(app.waitUntil(() -> AppDriver.texts(result).containsAll(List.of("20150101 赵磊", "20150102 孙丽")),
                10000));
        // Nobody signed in, so both students leftRunning wrote with status 0 are listed as absent.
        assertEquals("2", text(result.findViewById(R.id.absentcount)));
    }

    @Test
    public void theSettingsStayWithinOneToTenMinutesAndTenToHundredFiftyMetres() {
        MainActivity main = app.signIn("teacher", "123456");
        AttendanceActivity start = app.openFromClassList(main, "英语一班", R.id.class_item_attendance,
                AttendanceActivity.class);
        tap(start, "点名设置");
        Dialog settings = ShadowDialog.getLatestDialog();
        // Each pair holds a button's id name and the toast it shows once pressed past its limit.
        // Button ids are found by name through getIdentifier.
        String[][] limits = {{"time_jian", "时间最少不小于1分钟。"}, {"time_jia", "时间最多不超过10分钟。"},
                {"dist_jian", "距离最少不小于10米。"}, {"dist_jia", "距离最多不超过150米。"}};
        for (String[] limit : limits) {
            View button = settings.findViewById(start.getResources().getIdentifier(limit[0], "id", start.getPackageName()));
            // 15 presses always get past the limit. The hardest case is dist_jia, which starts at
            // 10 after dist_jian and needs 14 steps of 10 to reach 150; the 15th press shows the
            // toast. The pairs must stay in this order for that count to hold.
            for (int i = 0; i < 15; i++) {
                button.performClick();
            }
            assertTrue(app.toastShown(limit[1]));
        }
        assertEquals("10 min", text(settings.findViewById(R.id.attendance_setting_dialog_time)));
        assertEquals("150 m", text(settings.findViewById(R.id.attendance_setting_dialog_dist)));
        settings.findViewById(R.id.button_ok).performClick();
        assertTrue(AppDriver.texts(start).containsAll(List.of("有效时间 10min", "有效距离 150m")));
    }

    @Test
    public void theHistoryPagesByTwentyAndSaysSoWhenThereIsNone() {
        // Adds 20 copies of seed record 1 with ids 100 to 119, each one day (86400000 ms) older
        // than the last. They keep record 1's class, so that class ends up with 21 records.
        for (int i = 0; i < 20; i++) {
            JsonObject copy = attendance(server, 1).deepCopy();
            copy.addProperty("attendanceID", 100 + i);
            copy.addProperty("createDate", 1473033600000L - 86400000L * (i + 1));
            server.state().getAsJsonArray("attendances").add(copy);
        }
        MainActivity main = app.signIn("teacher", "123456");
        tap(app.openFromClassList(main, "英语一班", R.id.class_item_attendance, AttendanceActivity.class),
                "点名记录");
        AttendanceHisActivity none = app.waitFor(AttendanceHisActivity.class, 10000);
        // 英语一班 has no records in the seed, so its history shows the empty message.
        assertTrue(app.waitUntil(() -> AppDriver.texts(none).contains("您还没有发布过点名！"), 10000));
        none.findViewById(R.id.header_left_button).performClick();

        app.waitFor(MainActivity.class, 10000);
        tap(app.openFromClassList(main, "英语三班", R.id.class_item_attendance, AttendanceActivity.class),
                "点名记录");
        AttendanceHisActivity his = app.waitFor(AttendanceHisActivity.class, 10000);
        ListView rows = his.findViewById(R.id.listView);
        // getAdapter returns a wrapper that counts footers. At first there are 20 rows plus the
        // "more" footer, making 21. After "more" there are 21 rows and no footer, still 21, which
        // shows the last page loaded and the footer was dropped.
        assertTrue(app.waitUntil(() -> rows.getAdapter().getCount() == 21 && rows.getFooterViewsCount() == 1, 10000));
        his.findViewById(R.id.listview_more_imagebutton).performClick();
        assertTrue(app.waitUntil(() -> rows.getAdapter().getCount() == 21 && rows.getFooterViewsCount() == 0, 10000));
    }

    // ---- helpers ----

    /**
     * A roll call the teacher started in the class some time ago and left running (time in minutes): on the server
     * with every student absent, and on the phone where the app keeps it.
     */
    int leftRunning(int classID, int minutes, long ago) {
        // Copies seed record 1, so dist and location come along and the seeded original stays
        // untouched.
        JsonObject a = attendance(server, 1).deepCopy();
        // For example, class 11 gets id 211 and class 13 gets id 213.
        int id = 200 + classID;
        a.addProperty("attendanceID", id);
        a.addProperty("classID", classID);
        a.addProperty("time", minutes);
        // Time left is minutes × 60000 − ago, as worked out in the time-out test.
        a.addProperty("createDate", System.currentTimeMillis() - ago);
        a.addProperty("finished", false);
        JsonArray users = new JsonArray();
        // Every student of the class from the server's class list goes in with status 0, that is,
        // absent.
        for (JsonElement e : server.state().getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classID").getAsInt() == classID) {
                for (JsonElement student : e.getAsJsonObject().getAsJsonArray("students")) {
                    JsonObject u = new JsonObject();
                    u.addProperty("userID", student.getAsInt());
                    u.addProperty("status", 0);
                    users.add(u);
                }
            }
        }
        a.add("users", users);
        server.state().getAsJsonArray("attendances").add(a);
        // The local copy carries the same fields as the server record, so the phone and the server
        // agree on the roll call.
        Attendance local = new Attendance();
        local.setId(id);
        local.setClassID(classID);
        local.setTime(minutes);
        local.setDist(a.get("dist").getAsInt());
        local.setLocation(a.get("location").getAsString());
        local.setCreateDate(a.get("createDate").getAsLong());
        AttendanceUtil.set(local);
        return id;
    }

    /** 点名 on 英语一班, then a shake where the teacher stands: the running roll call's screen. */
    private Attendance1Activity startRollCall(MainActivity main) {
        app.openFromClassList(main, "英语一班", R.id.class_item_attendance, AttendanceActivity.class);
        standAt(LNG, LAT);
        shake();
        return app.waitFor(Attendance1Activity.class, 15000);
    }

    static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Shakes the phone: the accelerometer reports a jolt to the listeners the app registered. */
    static void shake() {
        // The values are sent to every listener the app registered for this sensor.
        Sensor accelerometer = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{3f, 18f, 9.8f}).build());
    }

    /** The phone's last GPS fix, the one the location service reports. */
    static void standAt(double lng, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        // The fix carries the current time so it is fresh.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static List<String> classRowTexts(MainActivity main, String className) {
        View row = classRow(main, className);
        // Returns an empty list while the row isn't shown yet, so the waitUntil conditions can
        // poll without a null.
        return row == null ? List.of() : AppDriver.texts(row);
    }

    static JsonObject lastAttendance(StubServer server) {
        JsonArray all = server.state().getAsJsonArray("attendances");
        // Throws when the array is empty. The tests call it right after a publish.
        return all.get(all.size() - 1).getAsJsonObject();
    }

    static JsonObject attendance(StubServer server, int id) {
        for (JsonElement e : server.state().getAsJsonArray("attendances")) {
            if (e.getAsJsonObject().get("attendanceID").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        // Null when no record has the id.
        return null;
    }

    static int statusOf(JsonObject attendance, int userID) {
        for (JsonElement e : attendance.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("userID").getAsInt() == userID) {
                return e.getAsJsonObject().get("status").getAsInt();
            }
        }
        // -1 when the user is not in the record's users.
        return -1;
    }

    /** What the student app does: signs the student in, then signs him in to the roll call from where he is. */
    static JsonObject studentSignsIn(String loginName, int attendanceID, String location) throws Exception {
        // Students share the teacher's password in the seed. The token from the login reply
        // authorizes the sign-in below.
        JsonObject login = post("/auth/login", null,
                "{\"loginName\":\"" + loginName + "\",\"password\":\"123456\"}");
        return post("/newAttendance/signByStu", login.get("token").getAsString(),
                "{\"attendanceID\":" + attendanceID + ",\"location\":\"" + location + "\"}");
    }

    static JsonObject post(String path, String token, String body) throws Exception {
        // StubServer.start() returns the server that is already running, so the post goes to the
        // same state the app uses.
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start().base() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (token != null) {
            connection.setRequestProperty("Authorization", "oauth2 " + token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply is URL-decoded as UTF-8 before it is parsed as a JSON object.
        return JsonParser.parseString(URLDecoder.decode(reply, "UTF-8")).getAsJsonObject();
    }
}
