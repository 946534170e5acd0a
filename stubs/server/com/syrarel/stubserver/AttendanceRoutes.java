/*
 * Stand-in server (see StubServer): roll calls ("attendances" in the state). A teacher publishes one for a class
 * at his location, with a time in minutes and a distance in metres; each student of the class starts absent
 * (status 0) and signs in (status 1) while it runs and from within the distance; the teacher ends it, corrects
 * the statuses afterwards, and reads his past roll calls back.
 * The students' side is the student app's call POST /newAttendance/signByStu (student's token,
 * {attendanceID, location:"lng,lat"}): the teacher app never calls it; the tests call it as a student would. An
 * accepted sign-in queues a push for the roll call's teacher (PushRoutes, alias = his userID):
 * {"type":"attendance","userID":<student>}.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Reply;
import com.syrarel.stubserver.StubServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class AttendanceRoutes {

    static final int PAGE_SIZE = 20;

    static void register(StubServer s) {
        s.route("POST", "/newAttendance/publishAttendanceRecord", r -> publish(s, r));
        s.route("POST", "/newAttendance/finishAttendance", r -> finish(s, r));
        s.route("GET", "/newAttendance/getAttendanceDetail/(\\d+)", r -> detail(s, r));
        s.route("POST", "/newAttendance/signByTea", r -> signByTeacher(s, r));
        s.route("GET", "/newAttendance/getHistoryAttendanceRecord/(\\d+)/(\\d+)/(\\d+)", r -> history(s, r));
        s.route("GET", "/newAttendance/getRecentAttendanceRecord/(\\d+)/(\\d+)", r -> recent(s, r));
        s.route("POST", "/newAttendance/signByStu", r -> signByStudent(s, r));
    }

    // ---- state ----

    static JsonArray attendances(StubServer s) {
        if (!s.data.has("attendances")) {
            s.data.add("attendances", new JsonArray());
        }
        return s.data.getAsJsonArray("attendances");
    }

    static JsonObject attendance(StubServer s, int id) {
        for (JsonElement e : attendances(s)) {
            if (e.getAsJsonObject().get("attendanceID").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject clazz(StubServer s, int classID) {
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classID").getAsInt() == classID) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The class, when the caller (by token) teaches it; null otherwise. */
    static JsonObject taughtClass(StubServer s, Request r, int classID) {
        Integer caller = s.tokens.get(r.token);
        JsonObject c = clazz(s, classID);
        return caller != null && c != null && StubServer.contains(c.getAsJsonArray("teachers"), caller) ? c : null;
    }

    static boolean running(JsonObject a) {
        return !a.get("finished").getAsBoolean()
                && System.currentTimeMillis() - a.get("createDate").getAsLong() < a.get("time").getAsLong() * 60000;
    }

    /** The present students of a roll call, in the order of the record. */
    static List<Integer> present(JsonObject a) {
        List<Integer> list = new ArrayList<Integer>();
        for (JsonElement e : a.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("status").getAsInt() == 1) {
                list.add(e.getAsJsonObject().get("userID").getAsInt());
            }
        }
        return list;
    }

    static Reply refuse(int status, String msg) {
        return new Reply(status, msg.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
    }

    // ---- routes ----

    /** {location, time, dist, userID, classID} → {attendanceID, createDate}; every student starts absent. */
    private static Object publish(StubServer s, Request r) {
        JsonObject body = r.json();
        JsonObject c = taughtClass(s, r, body.get("classID").getAsInt());
        if (c == null || body.get("userID").getAsInt() != s.tokens.get(r.token)) {
            return refuse(403, "not a teacher of this class");
        }
        int id = 1;
        for (JsonElement e : attendances(s)) {
            id = Math.max(id, e.getAsJsonObject().get("attendanceID").getAsInt() + 1);
        }
        JsonObject a = new JsonObject();
        a.addProperty("attendanceID", id);
        a.addProperty("classID", c.get("classID").getAsInt());
        a.addProperty("userID", body.get("userID").getAsInt());
        a.addProperty("location", body.get("location").getAsString());
        a.addProperty("time", body.get("time").getAsInt());
        a.addProperty("dist", body.get("dist").getAsInt());
        a.addProperty("createDate", System.currentTimeMillis());
        a.addProperty("finished", false);
        JsonArray users = new JsonArray();
        for (JsonElement st : c.getAsJsonArray("students")) {
            JsonObject u = new JsonObject();
            u.addProperty("userID", st.getAsInt());
            u.addProperty("status", 0);
            users.add(u);
        }
        a.add("users", users);
        attendances(s).add(a);
        JsonObject reply = new JsonObject();
        reply.addProperty("attendanceID", id);
        reply.addProperty("createDate", a.get("createDate").getAsLong());
        return reply;
    }

    /** {userID, classID, attanceID}: the publisher ends his roll call; students can no longer sign in. */
    private static JsonObject finish(StubServer s, Request r) {
        JsonObject body = r.json();
        JsonObject a = body.has("attanceID") ? attendance(s, body.get("attanceID").getAsInt()) : null;
        Integer caller = s.tokens.get(r.token);
        if (a == null || a.get("classID").getAsInt() != body.get("classID").getAsInt()
                || caller == null || a.get("userID").getAsInt() != caller) {
            return StubServer.status(false, "点名不存在");
        }
        a.addProperty("finished", true);
        return StubServer.status(true, null);
    }

    private static JsonObject userJson(StubServer s, JsonObject record) {
        JsonObject u = s.user(record.get("userID").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("userID", record.get("userID").getAsInt());
        o.addProperty("status", record.get("status").getAsInt());
        o.addProperty("studentID", u.get("studentID").getAsString());
        o.addProperty("name", u.get("name").getAsString());
        return o;
    }

    /** The record with its users; onlyPresent leaves out the absent ones (the history shows who came). */
    private static JsonObject recordJson(StubServer s, JsonObject a, boolean onlyPresent) {
        JsonObject o = new JsonObject();
        o.addProperty("attendanceID", a.get("attendanceID").getAsInt());
        o.addProperty("createDate", a.get("createDate").getAsLong());
        JsonArray users = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("users")) {
            if (!onlyPresent || e.getAsJsonObject().get("status").getAsInt() == 1) {
                users.add(userJson(s, e.getAsJsonObject()));
            }
        }
        o.add("users", users);
        return o;
    }

    private static Object detail(StubServer s, Request r) {
        JsonObject a = attendance(s, r.intGroup(1));
        if (a == null || taughtClass(s, r, a.get("classID").getAsInt()) == null) {
            return refuse(404, "no such attendance");
        }
        return recordJson(s, a, false);
    }

    /** {attendanceID, users:[{userID, status}]}: a teacher of the class sets the students' statuses. */
    private static JsonObject signByTeacher(StubServer s, Request r) {
        JsonObject body = r.json();
        JsonObject a = attendance(s, body.get("attendanceID").getAsInt());
        if (a == null || taughtClass(s, r, a.get("classID").getAsInt()) == null) {
            return StubServer.status(false, "点名不存在");
        }
        JsonArray changes = body.has("users") ? body.getAsJsonArray("users") : new JsonArray();
        for (JsonElement change : changes) {
            if (record(a, change.getAsJsonObject().get("userID").getAsInt()) == null) {
                return StubServer.status(false, "学生不在该点名中");
            }
        }
        for (JsonElement change : changes) {
            JsonObject c = change.getAsJsonObject();
            record(a, c.get("userID").getAsInt()).addProperty("status", c.get("status").getAsInt() == 1 ? 1 : 0);
        }
        return StubServer.status(true, null);
    }

    private static JsonObject record(JsonObject a, int userID) {
        for (JsonElement e : a.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("userID").getAsInt() == userID) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The roll calls the user published in the class, newest first, a page of 20. */
    static List<JsonObject> publishedBy(StubServer s, int userID, int classID) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : attendances(s)) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("userID").getAsInt() == userID && a.get("classID").getAsInt() == classID) {
                list.add(a);
            }
        }
        list.sort((x, y) -> x.get("createDate").getAsLong() != y.get("createDate").getAsLong()
                ? Long.compare(y.get("createDate").getAsLong(), x.get("createDate").getAsLong())
                : Integer.compare(y.get("attendanceID").getAsInt(), x.get("attendanceID").getAsInt()));
        return list;
    }

    private static Object history(StubServer s, Request r) {
        if (taughtClass(s, r, r.intGroup(2)) == null) {
            return refuse(403, "not a teacher of this class");
        }
        List<JsonObject> all = publishedBy(s, r.intGroup(1), r.intGroup(2));
        JsonArray page = new JsonArray();
        int from = (r.intGroup(3) - 1) * PAGE_SIZE;
        for (int i = Math.max(from, 0); i < all.size() && i < from + PAGE_SIZE; i++) {
            page.add(recordJson(s, all.get(i), true));
        }
        return page;
    }

    /** The user's latest roll call in the class with the number present: {attendanceID, createDate, userSize}. */
    private static Object recent(StubServer s, Request r) {
        if (taughtClass(s, r, r.intGroup(2)) == null) {
            return refuse(403, "not a teacher of this class");
        }
        List<JsonObject> all = publishedBy(s, r.intGroup(1), r.intGroup(2));
        JsonObject reply = new JsonObject();
        if (!all.isEmpty()) {
            JsonObject a = all.get(0);
            reply.addProperty("attendanceID", a.get("attendanceID").getAsInt());
            reply.addProperty("createDate", a.get("createDate").getAsLong());
            reply.addProperty("userSize", present(a).size());
        }
        return reply;
    }

    /** A student signs in: his class's roll call still running, his location within its distance. */
    private static JsonObject signByStudent(StubServer s, Request r) {
        JsonObject body = r.json();
        Integer caller = s.tokens.get(r.token);
        JsonObject a = body.has("attendanceID") ? attendance(s, body.get("attendanceID").getAsInt()) : null;
        JsonObject mine = a == null || caller == null ? null : record(a, caller);
        if (mine == null) {
            return StubServer.status(false, "点名不存在");
        }
        if (!running(a)) {
            return StubServer.status(false, "点名已结束");
        }
        if (distance(a.get("location").getAsString(), body.get("location").getAsString()) > a.get("dist").getAsInt()) {
            return StubServer.status(false, "不在点名范围内");
        }
        mine.addProperty("status", 1);
        PushRoutes.queue(s, a.get("userID").getAsString(), "{\"type\":\"attendance\",\"userID\":" + caller + "}");
        return StubServer.status(true, null);
    }

    /** Metres between two "lng,lat" points (great circle). */
    static double distance(String from, String to) {
        String[] p = from.split(",");
        String[] q = to.split(",");
        double lng1 = Math.toRadians(Double.parseDouble(p[0].trim()));
        double lat1 = Math.toRadians(Double.parseDouble(p[1].trim()));
        double lng2 = Math.toRadians(Double.parseDouble(q[0].trim()));
        double lat2 = Math.toRadians(Double.parseDouble(q[1].trim()));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
