/*
 * Stand-in server (see StubServer): groupings of a class's students ("groups" in the state). The teacher sends
 * only the sizes of the groups ("4,4,3"); the server deals the students out at random — all of the class
 * (groupType 1) or those present at one of the teacher's roll calls in the class (groupType 0, attendanceID) —
 * and makes the first of each group its leader. The teacher renames a grouping and reads them back.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

class GroupRoutes {

    static final int PAGE_SIZE = 20;

    private static final Random RANDOM = new Random();

    static void register(StubServer s) {
        s.route("POST", "/group/createGroup", r -> create(s, r));
        s.route("POST", "/group/updateGroupNameByTea", r -> rename(s, r));
        s.route("GET", "/group/getGroupDetail/(\\d+)", r -> detail(s, r));
        s.route("GET", "/group/getGroupList/(\\d+)/(\\d+)/(\\d+)", r -> list(s, r));
    }

    static JsonArray groups(StubServer s) {
        if (!s.data.has("groups")) {
            s.data.add("groups", new JsonArray());
        }
        return s.data.getAsJsonArray("groups");
    }

    static JsonObject group(StubServer s, int id) {
        for (JsonElement e : groups(s)) {
            if (e.getAsJsonObject().get("groupID").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * {classID, userID, groupType, attendanceID, groupsSize} → {groupID}. The sizes must add up to the students
     * dealt out; a refusal is a non-200 answer, the only failure the app's loader sees here.
     */
    private static Object create(StubServer s, Request r) {
        JsonObject body = r.json();
        JsonObject c = AttendanceRoutes.taughtClass(s, r, body.get("classID").getAsInt());
        if (c == null || body.get("userID").getAsInt() != s.tokens.get(r.token)) {
            return AttendanceRoutes.refuse(403, "not a teacher of this class");
        }
        List<Integer> students = new ArrayList<Integer>();
        if (body.get("groupType").getAsInt() == 1) {
            for (JsonElement e : c.getAsJsonArray("students")) {
                students.add(e.getAsInt());
            }
        } else {
            JsonObject a = AttendanceRoutes.attendance(s, body.get("attendanceID").getAsInt());
            if (a == null || a.get("classID").getAsInt() != c.get("classID").getAsInt()) {
                return AttendanceRoutes.refuse(400, "no such attendance in this class");
            }
            students.addAll(AttendanceRoutes.present(a));
        }
        List<Integer> sizes = new ArrayList<Integer>();
        int total = 0;
        try {
            for (String size : body.get("groupsSize").getAsString().split(",")) {
                int n = Integer.parseInt(size.trim());
                if (n < 1) {
                    throw new NumberFormatException(size);
                }
                sizes.add(n);
                total += n;
            }
        } catch (NumberFormatException e) {
            return AttendanceRoutes.refuse(400, "bad group sizes");
        }
        if (total != students.size()) {
            return AttendanceRoutes.refuse(400, "group sizes don't add up to " + students.size() + " students");
        }
        Collections.shuffle(students, RANDOM);
        int id = 1;
        for (JsonElement e : groups(s)) {
            id = Math.max(id, e.getAsJsonObject().get("groupID").getAsInt() + 1);
        }
        long now = System.currentTimeMillis();
        JsonObject g = new JsonObject();
        g.addProperty("groupID", id);
        g.addProperty("classID", c.get("classID").getAsInt());
        g.addProperty("userID", body.get("userID").getAsInt());
        g.addProperty("groupName", c.get("classname").getAsString() + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now)));
        g.addProperty("createDate", now);
        JsonArray members = new JsonArray();
        int next = 0;
        for (int size : sizes) {
            JsonArray team = new JsonArray();
            for (int i = 0; i < size; i++) {
                team.add(students.get(next++));
            }
            members.add(team);
        }
        g.add("members", members);
        groups(s).add(g);
        JsonObject reply = new JsonObject();
        reply.addProperty("groupID", id);
        return reply;
    }

    /** {groupID, groupName}: a teacher of the grouping's class renames it. */
    private static JsonObject rename(StubServer s, Request r) {
        JsonObject body = r.json();
        JsonObject g = group(s, body.get("groupID").getAsInt());
        String name = body.has("groupName") ? body.get("groupName").getAsString().trim() : "";
        if (g == null || AttendanceRoutes.taughtClass(s, r, g.get("classID").getAsInt()) == null) {
            return StubServer.status(false, "分组不存在");
        }
        if (name.isEmpty()) {
            return StubServer.status(false, "分组名称不能为空");
        }
        g.addProperty("groupName", name);
        return StubServer.status(true, null);
    }

    /** A member as the detail reply carries it (leader 1|0) or as the list's Gson model does (leader boolean). */
    private static JsonObject member(StubServer s, int userID, boolean leader, boolean forGson) {
        JsonObject u = s.user(userID);
        JsonObject o = new JsonObject();
        o.addProperty("userID", userID);
        o.addProperty("name", u.get("name").getAsString());
        o.addProperty("studentID", u.get("studentID").getAsString());
        if (forGson) {
            o.addProperty("leader", leader);
        } else {
            o.addProperty("leader", leader ? 1 : 0);
        }
        return o;
    }

    /**
     * The grouping: detail shape {groupID, groupName, createDate, groupsUsers:[{groupIndex, users}]}, or the
     * list's, read by Gson into GroupModel: {groupID, groupName, createDate, groupUserses:[{groupIndex,
     * groupMember}]}.
     */
    private static JsonObject groupJson(StubServer s, JsonObject g, boolean forGson) {
        JsonObject o = new JsonObject();
        o.addProperty("groupID", g.get("groupID").getAsInt());
        o.addProperty("groupName", g.get("groupName").getAsString());
        o.addProperty("createDate", g.get("createDate").getAsLong());
        JsonArray teams = new JsonArray();
        int index = 1;
        for (JsonElement team : g.getAsJsonArray("members")) {
            JsonArray users = new JsonArray();
            boolean first = true;
            for (JsonElement m : team.getAsJsonArray()) {
                users.add(member(s, m.getAsInt(), first, forGson));
                first = false;
            }
            JsonObject t = new JsonObject();
            t.addProperty("groupIndex", index++);
            t.add(forGson ? "groupMember" : "users", users);
            teams.add(t);
        }
        o.add(forGson ? "groupUserses" : "groupsUsers", teams);
        return o;
    }

    private static Object detail(StubServer s, Request r) {
        JsonObject g = group(s, r.intGroup(1));
        if (g == null || AttendanceRoutes.taughtClass(s, r, g.get("classID").getAsInt()) == null) {
            return AttendanceRoutes.refuse(404, "no such grouping");
        }
        return groupJson(s, g, false);
    }

    /** The groupings the user made in the class, newest first, a page of 20. */
    private static Object list(StubServer s, Request r) {
        if (AttendanceRoutes.taughtClass(s, r, r.intGroup(2)) == null) {
            return AttendanceRoutes.refuse(403, "not a teacher of this class");
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : groups(s)) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("userID").getAsInt() == r.intGroup(1) && g.get("classID").getAsInt() == r.intGroup(2)) {
                all.add(g);
            }
        }
        all.sort((x, y) -> x.get("createDate").getAsLong() != y.get("createDate").getAsLong()
                ? Long.compare(y.get("createDate").getAsLong(), x.get("createDate").getAsLong())
                : Integer.compare(y.get("groupID").getAsInt(), x.get("groupID").getAsInt()));
        JsonArray page = new JsonArray();
        int from = (r.intGroup(3) - 1) * PAGE_SIZE;
        for (int i = Math.max(from, 0); i < all.size() && i < from + PAGE_SIZE; i++) {
            page.add(groupJson(s, all.get(i), true));
        }
        return page;
    }
}
