/*
 * Stand-in server (see StubServer): the chat log the app's MessageService writes after each sent message
 * (/message/addNewMessage, kept in the state's "messageLog"), and a user as the app's UserLoader parses one.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Request;

class MessageRoutes {

    private static final String[] LOG_FIELDS = {"senderId", "receiverId", "senderName", "sendtime", "content",
            "msgFileType", "msgtype", "receiveName"};

    static void register(StubServer s) {
        s.route("POST", "/message/addNewMessage", r -> addNewMessage(s, r));
    }

    /** A user as the app's UserLoader parses one (no password, no token). */
    static JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("userID", u.get("userID").getAsInt());
        o.addProperty("userName", u.get("loginName").getAsString());
        for (String key : new String[]{"name", "studentID", "email", "telphone", "remark"}) {
            o.addProperty(key, u.get(key).getAsString());
        }
        o.addProperty("sex", u.get("sex").getAsInt());
        o.addProperty("role", u.get("role").getAsInt());
        return o;
    }

    /** Logs a message the caller sent; the sender must be the caller of the token. */
    private static JsonObject addNewMessage(StubServer s, Request r) {
        JsonObject body = r.json();
        Integer caller = s.tokens.get(r.token);
        if (caller == null || !body.has("senderId") || !String.valueOf(caller).equals(body.get("senderId").getAsString())) {
            return StubServer.status(false, "发送者不是当前用户");
        }
        JsonObject entry = new JsonObject();
        for (String field : LOG_FIELDS) {
            if (body.has(field)) {
                entry.add(field, body.get(field));
            }
        }
        log(s).add(entry);
        return StubServer.status(true, null);
    }

    static JsonArray log(StubServer s) {
        if (!s.data.has("messageLog")) {
            s.data.add("messageLog", new JsonArray());
        }
        return s.data.getAsJsonArray("messageLog");
    }
}
