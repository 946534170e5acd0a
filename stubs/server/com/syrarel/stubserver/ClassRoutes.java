/*
 * Stand-in server (see StubServer): a teacher's classes by year, and the contact list of the people in them.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

class ClassRoutes {

    /** Contact groups: 2 holds the teachers; each class's students are in the group of its classID. */
    static final int TEACHER_GROUP = 2;

    static void register(StubServer s) {
        s.route("GET", "/class/classDetailList", r -> classDetailList(s, r));
        s.route("GET", "/message/getSelPeopleList/(\\d+)", r -> people(s, r.intGroup(1)));
    }

    /** The class as the app's Classes bean reads it (counts instead of member lists). */
    static JsonObject classJson(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("teachers");
        o.remove("applicants");
        o.addProperty("students", c.getAsJsonArray("students").size());
        o.addProperty("applycount", c.getAsJsonArray("applicants").size());
        return o;
    }

    private static JsonArray classDetailList(StubServer s, Request r) {
        Map<String, JsonArray> years = new TreeMap<String, JsonArray>();
        for (JsonObject c : s.classesOf(Integer.parseInt(r.query.get("userID")))) {
            years.computeIfAbsent(c.get("year").getAsString(), y -> new JsonArray()).add(classJson(c));
        }
        JsonArray reply = new JsonArray();
        for (Map.Entry<String, JsonArray> year : years.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("grade", year.getKey());
            o.add("classes", year.getValue());
            reply.add(o);
        }
        return reply;
    }

    private static JsonObject people(StubServer s, int userID) {
        Map<Integer, JsonObject> groups = new LinkedHashMap<Integer, JsonObject>();
        JsonArray users = new JsonArray();
        groups.put(TEACHER_GROUP, group(TEACHER_GROUP, 0, "教师"));
        for (JsonObject c : s.classesOf(userID)) {
            int groupID = c.get("classID").getAsInt();
            for (JsonElement t : c.getAsJsonArray("teachers")) {
                if (!containsUser(users, t.getAsInt(), TEACHER_GROUP)) {
                    users.add(contact(s.user(t.getAsInt()), TEACHER_GROUP));
                }
            }
            groups.put(groupID, group(groupID, 1, c.get("classname").getAsString()));
            for (JsonElement st : c.getAsJsonArray("students")) {
                users.add(contact(s.user(st.getAsInt()), groupID));
            }
        }
        JsonObject reply = new JsonObject();
        JsonArray groupArray = new JsonArray();
        groups.values().forEach(groupArray::add);
        reply.add("groups", groupArray);
        reply.add("users", users);
        return reply;
    }

    private static JsonObject group(int id, int type, String name) {
        JsonObject g = new JsonObject();
        g.addProperty("contactGroupID", id);
        g.addProperty("groupType", type);
        g.addProperty("name", name);
        return g;
    }

    private static boolean containsUser(JsonArray users, int userID, int groupID) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("userID").getAsInt() == userID && u.get("groupID").getAsInt() == groupID) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject contact(JsonObject u, int groupID) {
        JsonObject o = new JsonObject();
        o.addProperty("userID", u.get("userID").getAsInt());
        o.addProperty("groupID", groupID);
        o.addProperty("name", u.get("name").getAsString());
        o.addProperty("studentID", u.get("studentID").getAsString());
        o.addProperty("userName", u.get("loginName").getAsString());
        o.addProperty("role", u.get("role").getAsInt());
        o.addProperty("sex", String.valueOf(u.get("sex").getAsInt()));
        return o;
    }
}
