/*
 * Stand-in server (see StubServer): a teacher's class management — class settings (name, code, create date, year,
 * courses, the six switches), archive and delete, the class's members, and the students' join and exit
 * applications.
 * A class's "applicants" are its pending applications: a student already in the class asks to leave it (status -2),
 * anyone else asks to join (status 0). Decided applications the app still lists (an agreed join: 1, a refused
 * exit: -1) are kept in the state's "classApplications" (seed-messages.json); a refused join and an agreed exit
 * leave nothing to list.
 * Every change answers {"status":"success"} or {"status":"fail","msg":<shown to the user>}; only a teacher of the
 * class (the caller of the request's token) may change it.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Reply;
import com.syrarel.stubserver.StubServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

class MyClassRoutes {

    /** The class fields the switches of updateClassInfo set, by opt 1..6. */
    private static final String[] SWITCHES = {"joinClassApproval", "exitClassApproval", "zzhxl", "Inzht",
            "showAnswer", "rePractice"};

    static final int JOIN = 0;
    static final int AGREED = 1;
    static final int REFUSED = -1;
    static final int EXIT = -2;

    static void register(StubServer s) {
        s.route("POST", "/class/updateClassName", r -> update(s, r, (c, b) -> rename(c, b)));
        s.route("POST", "/class/updateClassCode", r -> update(s, r, (c, b) -> recode(s, c, b)));
        s.route("POST", "/class/updateClassCreateDate", r -> update(s, r, (c, b) -> {
            c.addProperty("createDate", Long.parseLong(b.get("createDate").getAsString()));
            return null;
        }));
        s.route("POST", "/class/updateClassYear", r -> update(s, r, (c, b) -> {
            String year = b.get("year").getAsString();
            if (!year.matches("\\d{4}")) {
                return "年份格式错误";
            }
            c.addProperty("year", year);
            return null;
        }));
        s.route("POST", "/class/updateClassCourse", r -> update(s, r, (c, b) -> courses(s, c, b)));
        s.route("POST", "/class/updateClassInfo", r -> update(s, r, (c, b) -> setSwitch(c, b)));
        s.route("GET", "/class/placeOnFileClass/(\\d+)/(\\d+)", r -> life(s, r, 1));
        s.route("GET", "/class/canclePlaceOnFileClass/(\\d+)/(\\d+)", r -> life(s, r, 0));
        s.route("GET", "/class/delClass/(\\d+)/(\\d+)", r -> delete(s, r));
        s.route("POST", "/class/updateClassUsersStatus", r -> update(s, r, (c, b) -> decideAll(s, c, b)));
        s.route("POST", "/class/updateClassUserStatus", r -> update(s, r, (c, b) -> decideOne(s, c, b)));
        s.route("GET", "/class/getAllClassApply/(\\d+)", r -> allApply(s, r));
        s.route("GET", "/class/classApply/(\\d+)/(\\d+)", r -> classApply(s, r));
        s.route("GET", "/class/getClassInfo/(\\d+)", r -> members(s, r.intGroup(1)));
    }

    interface Change {
        /** Changes the class; answers null, or the message of the failure. */
        String apply(JsonObject clazz, JsonObject body);
    }

    static JsonObject clazz(StubServer s, int classID) {
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classID").getAsInt() == classID) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The class the caller teaches, or null after putting the failure in reply. */
    private static JsonObject taught(StubServer s, Request r, String classID, JsonObject[] reply) {
        Integer caller = s.tokens.get(r.token);
        JsonObject c = classID == null || !classID.matches("\\d+") ? null : clazz(s, Integer.parseInt(classID));
        if (c == null) {
            reply[0] = StubServer.status(false, "班级不存在");
        } else if (caller == null || !StubServer.contains(c.getAsJsonArray("teachers"), caller)) {
            reply[0] = StubServer.status(false, "无权修改该班级");
        } else {
            return c;
        }
        return null;
    }

    private static JsonObject update(StubServer s, Request r, Change change) {
        JsonObject body = r.json();
        JsonObject[] reply = new JsonObject[1];
        JsonObject c = taught(s, r, body.has("classID") ? body.get("classID").getAsString() : null, reply);
        if (c == null) {
            return reply[0];
        }
        String failure = change.apply(c, body);
        return StubServer.status(failure == null, failure);
    }

    private static String rename(JsonObject c, JsonObject body) {
        String name = body.has("className") ? body.get("className").getAsString().trim() : "";
        if (name.isEmpty()) {
            return "班级名称不能为空";
        }
        c.addProperty("classname", name);
        c.addProperty("title", name);
        return null;
    }

    /** Students join by the code, so no two classes share one. */
    private static String recode(StubServer s, JsonObject c, JsonObject body) {
        String code = body.has("classCode") ? body.get("classCode").getAsString().trim() : "";
        if (code.isEmpty()) {
            return "班级码不能为空";
        }
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            if (e.getAsJsonObject() != c && e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                return "班级码已被使用";
            }
        }
        c.addProperty("code", code);
        return null;
    }

    /** The class's courses: the given ids (blanks left out), each a course the caller teaches. */
    private static String courses(StubServer s, JsonObject c, JsonObject body) {
        StringBuilder ids = new StringBuilder();
        for (String id : body.get("selectCourseIDs").getAsString().split(",")) {
            id = id.trim();
            if (id.isEmpty()) {
                continue;
            }
            if (!id.matches("\\d+") || !teaches(s, c, Integer.parseInt(id))) {
                return "课程不存在";
            }
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        if (ids.length() == 0) {
            return "请至少选择一门课程";
        }
        c.addProperty("coursesID", ids.toString());
        return null;
    }

    private static boolean teaches(StubServer s, JsonObject c, int courseID) {
        for (JsonElement e : s.data.getAsJsonArray("courses")) {
            JsonObject course = e.getAsJsonObject();
            if (course.get("id").getAsInt() == courseID) {
                for (JsonElement t : c.getAsJsonArray("teachers")) {
                    if (StubServer.contains(course.getAsJsonArray("teachers"), t.getAsInt())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String setSwitch(JsonObject c, JsonObject body) {
        String opt = body.has("opt") ? body.get("opt").getAsString() : "";
        String status = body.has("status") ? body.get("status").getAsString() : "";
        if (!opt.matches("[1-6]") || !status.matches("[01]")) {
            return "参数错误";
        }
        String field = SWITCHES[Integer.parseInt(opt) - 1];
        if (c.get(field).getAsJsonPrimitive().isNumber()) {
            c.addProperty(field, Integer.parseInt(status));
        } else {
            c.addProperty(field, status);
        }
        return null;
    }

    private static JsonObject life(StubServer s, Request r, int life) {
        JsonObject[] reply = new JsonObject[1];
        JsonObject c = caller(s, r) ? taught(s, r, r.group(2), reply) : null;
        if (c == null) {
            return reply[0] != null ? reply[0] : StubServer.status(false, "无权修改该班级");
        }
        if (c.get("life").getAsInt() == life) {
            return StubServer.status(false, life == 1 ? "班级已归档" : "班级未归档");
        }
        c.addProperty("life", life);
        return StubServer.status(true, null);
    }

    private static JsonObject delete(StubServer s, Request r) {
        JsonObject[] reply = new JsonObject[1];
        JsonObject c = caller(s, r) ? taught(s, r, r.group(2), reply) : null;
        if (c == null) {
            return reply[0] != null ? reply[0] : StubServer.status(false, "无权删除该班级");
        }
        s.data.getAsJsonArray("classes").remove(c);
        history(s).asList().removeIf(a -> a.getAsJsonObject().get("classID").getAsInt() == c.get("classID").getAsInt());
        return StubServer.status(true, null);
    }

    /** The userID in the path is the caller's own. */
    private static boolean caller(StubServer s, Request r) {
        Integer caller = s.tokens.get(r.token);
        return caller != null && caller == r.intGroup(1);
    }

    // ---- applications ----

    static JsonArray history(StubServer s) {
        if (!s.data.has("classApplications")) {
            s.data.add("classApplications", new JsonArray());
        }
        return s.data.getAsJsonArray("classApplications");
    }

    /** The status of a pending application: a member asks to leave, anyone else to join. */
    private static int pendingStatus(JsonObject c, int userID) {
        return StubServer.contains(c.getAsJsonArray("students"), userID) ? EXIT : JOIN;
    }

    /** Decides one pending application: opt "1" join, "0" exit; status "1" agrees, "0" refuses. */
    private static boolean decide(StubServer s, JsonObject c, int userID, String opt, String status) {
        JsonArray applicants = c.getAsJsonArray("applicants");
        if (!StubServer.contains(applicants, userID) || pendingStatus(c, userID) != ("1".equals(opt) ? JOIN : EXIT)) {
            return false;
        }
        remove(applicants, userID);
        int classID = c.get("classID").getAsInt();
        history(s).asList().removeIf(a -> a.getAsJsonObject().get("classID").getAsInt() == classID
                && a.getAsJsonObject().get("userID").getAsInt() == userID);
        boolean agree = "1".equals(status);
        if ("1".equals(opt) && agree) {
            c.getAsJsonArray("students").add(userID);
            history(s).add(application(classID, userID, AGREED));
        } else if ("0".equals(opt) && agree) {
            remove(c.getAsJsonArray("students"), userID);
        } else if ("0".equals(opt)) {
            history(s).add(application(classID, userID, REFUSED));
        }
        return true;
    }

    private static String decideAll(StubServer s, JsonObject c, JsonObject body) {
        String opt = body.get("opt").getAsString();
        String status = body.get("status").getAsString();
        int decided = 0;
        for (JsonElement e : c.getAsJsonArray("applicants").deepCopy()) {
            if (decide(s, c, e.getAsInt(), opt, status)) {
                decided++;
            }
        }
        return decided > 0 ? null : "没有待处理的申请";
    }

    private static String decideOne(StubServer s, JsonObject c, JsonObject body) {
        String student = body.get("studentUserID").getAsString();
        if (!student.matches("\\d+")
                || !decide(s, c, Integer.parseInt(student), body.get("opt").getAsString(), body.get("status").getAsString())) {
            return "该申请已处理";
        }
        return null;
    }

    private static JsonObject application(int classID, int userID, int status) {
        JsonObject a = new JsonObject();
        a.addProperty("classID", classID);
        a.addProperty("userID", userID);
        a.addProperty("status", status);
        return a;
    }

    private static void remove(JsonArray array, int value) {
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            if (it.next().getAsInt() == value) {
                it.remove();
            }
        }
    }

    /** The caller's active classes with applications, and how many wait for a decision. */
    private static Object allApply(StubServer s, Request r) {
        if (!caller(s, r)) {
            return forbidden();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("life").getAsInt() != 0 || !StubServer.contains(c.getAsJsonArray("teachers"), r.intGroup(1))
                    || c.getAsJsonArray("applicants").size() == 0 && classApplications(s, c).size() == 0) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("classID", c.get("classID").getAsInt());
            o.addProperty("className", c.get("classname").getAsString());
            o.addProperty("applyCount", c.getAsJsonArray("applicants").size());
            list.add(o);
        }
        return list;
    }

    private static JsonArray classApplications(StubServer s, JsonObject c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("applicants")) {
            list.add(application(c.get("classID").getAsInt(), e.getAsInt(), pendingStatus(c, e.getAsInt())));
        }
        for (JsonElement e : history(s)) {
            if (e.getAsJsonObject().get("classID").getAsInt() == c.get("classID").getAsInt()) {
                list.add(e);
            }
        }
        return list;
    }

    /** A class's applications: pending first, then the decided ones. */
    private static Object classApply(StubServer s, Request r) {
        JsonObject c = clazz(s, r.intGroup(2));
        if (!caller(s, r) || c == null || !StubServer.contains(c.getAsJsonArray("teachers"), r.intGroup(1))) {
            return forbidden();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : classApplications(s, c)) {
            JsonObject u = s.user(e.getAsJsonObject().get("userID").getAsInt());
            JsonObject o = new JsonObject();
            o.addProperty("userID", u.get("userID").getAsInt());
            o.addProperty("name", u.get("name").getAsString());
            o.addProperty("sex", String.valueOf(u.get("sex").getAsInt()));
            o.addProperty("status", e.getAsJsonObject().get("status").getAsInt());
            list.add(o);
        }
        return list;
    }

    /** The class's teachers and students, as the app's UserLoader reads a user. */
    private static Object members(StubServer s, int classID) {
        JsonObject c = clazz(s, classID);
        if (c == null) {
            return new Reply(404, "no such class".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        JsonArray list = new JsonArray();
        for (String role : new String[]{"teachers", "students"}) {
            for (JsonElement e : c.getAsJsonArray(role)) {
                list.add(MessageRoutes.userJson(s.user(e.getAsInt())));
            }
        }
        return list;
    }

    private static Reply forbidden() {
        return new Reply(403, "forbidden".getBytes(StandardCharsets.UTF_8), "text/plain");
    }
}
