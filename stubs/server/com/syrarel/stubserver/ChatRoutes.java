/*
 * Stand-in server (see StubServer): the delivery part of the chat service the Easemob stand-in (stubs/com/easemob)
 * talks to. A chat user is an app userID (as a string); the system notice channels sys_notify_user,
 * sys_homework_user and sys_exam_user may send too (the backend's notices).
 * POST /chat/send takes one message {"msgId","from","to","chatType":"Chat"|"GroupChat","type":"TXT"|"IMAGE"|"VOICE",
 * "body","time","attributes":{..},"members":[..]} and keeps it in the state's "chat" with the users it waits for:
 * the receiver of a single chat; the other teachers and students of the class whose groupID a group message goes
 * to, or else the other members the sender's device gave. GET /chat/receive/<user> hands a user the messages
 * waiting for him, once.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Reply;
import com.syrarel.stubserver.StubServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

class ChatRoutes {

    static final List<String> SYSTEM_SENDERS = Arrays.asList("sys_notify_user", "sys_homework_user", "sys_exam_user");

    static void register(StubServer s) {
        s.route("POST", "/chat/send", r -> send(s, r));
        s.route("GET", "/chat/receive/([^/]+)", r -> receive(s, r.group(1)));
    }

    static JsonArray chat(StubServer s) {
        if (!s.data.has("chat")) {
            s.data.add("chat", new JsonArray());
        }
        return s.data.getAsJsonArray("chat");
    }

    private static boolean isUser(StubServer s, String name) {
        return name != null && name.matches("\\d{1,9}") && s.user(Integer.parseInt(name)) != null;
    }

    private static Object send(StubServer s, Request r) {
        JsonObject m = r.json();
        String from = m.has("from") ? m.get("from").getAsString() : null;
        String to = m.has("to") ? m.get("to").getAsString() : null;
        if (!isUser(s, from) && !SYSTEM_SENDERS.contains(from)) {
            return refuse(403, "unknown sender " + from);
        }
        JsonArray waiting = new JsonArray();
        if ("GroupChat".equals(m.has("chatType") ? m.get("chatType").getAsString() : "Chat")) {
            JsonArray members = groupMembers(s, to, m);
            if (members == null || !contains(members, from)) {
                return refuse(404, "no group " + to + " with member " + from);
            }
            for (JsonElement e : members) {
                if (!e.getAsString().equals(from)) {
                    waiting.add(e.getAsString());
                }
            }
        } else if (isUser(s, to)) {
            waiting.add(to);
        } else {
            return refuse(404, "unknown receiver " + to);
        }
        JsonObject stored = m.deepCopy();
        stored.remove("members");
        stored.addProperty("seq", chat(s).size() + 1);
        stored.add("waiting", waiting);
        chat(s).add(stored);
        return StubServer.status(true, null);
    }

    /** A class group's teachers and students, or the members the sender gave for a group of its own. */
    private static JsonArray groupMembers(StubServer s, String groupID, JsonObject m) {
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("groupID") && c.get("groupID").getAsString().equals(groupID)) {
                JsonArray members = new JsonArray();
                for (String role : new String[]{"teachers", "students"}) {
                    for (JsonElement u : c.getAsJsonArray(role)) {
                        members.add(u.getAsString());
                    }
                }
                return members;
            }
        }
        return m.has("members") && m.getAsJsonArray("members").size() > 0 ? m.getAsJsonArray("members") : null;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray receive(StubServer s, String user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : chat(s)) {
            JsonArray waiting = e.getAsJsonObject().getAsJsonArray("waiting");
            if (contains(waiting, user)) {
                waiting.asList().removeIf(w -> w.getAsString().equals(user));
                JsonObject m = e.getAsJsonObject().deepCopy();
                m.remove("waiting");
                list.add(m);
            }
        }
        return list;
    }

    private static Reply refuse(int status, String why) {
        return new Reply(status, why.getBytes(StandardCharsets.UTF_8), "text/plain");
    }
}
