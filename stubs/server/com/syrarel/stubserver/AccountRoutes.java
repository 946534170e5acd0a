/*
 * Stand-in server (see StubServer): sign-in, profile, push tags, chat-account check and the app's update check.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Reply;
import com.syrarel.stubserver.StubServer.Request;

class AccountRoutes {

    static void register(StubServer s) {
        s.route("POST", "/auth/login", r -> login(s, r));
        s.route("POST", "/auth/updateUser", r -> updateUser(s, r));
        s.route("GET", "/auth/tags/(\\d+)", r -> tags(s, r));
        s.route("GET", "/auth/checkUser/(\\d+)", r -> Reply.text(String.valueOf(s.user(r.intGroup(1)) != null)));
        s.route("GET", "/feeds/checkupdate", r -> s.data.getAsJsonObject("version"));
    }

    private static JsonObject login(StubServer s, Request r) {
        JsonObject body = r.json();
        String loginName = body.has("loginName") ? body.get("loginName").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        for (com.google.gson.JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("loginName").getAsString().equals(loginName)) {
                continue;
            }
            if (!u.get("password").getAsString().equals(password)) {
                return StubServer.status(false, "密码错误，请重新输入");
            }
            String token = StubServer.newToken();
            s.tokens.put(token, u.get("userID").getAsInt());
            JsonObject reply = u.deepCopy();
            reply.remove("password");
            reply.addProperty("token", token);
            reply.add("org", s.org(u.get("orgID").getAsInt()));
            return reply;
        }
        return StubServer.status(false, "用户名不存在");
    }

    /** Profile update: userID, userName, name, email, sex, telephone (stored as telphone). */
    private static JsonObject updateUser(StubServer s, Request r) {
        JsonObject body = r.json();
        Integer caller = s.tokens.get(r.token);
        JsonObject u = body.has("userID") ? s.user(body.get("userID").getAsInt()) : null;
        if (u == null || caller == null || caller != u.get("userID").getAsInt()) {
            return StubServer.status(false, "无权修改该用户资料");
        }
        for (String key : new String[]{"name", "email"}) {
            if (body.has(key)) {
                u.addProperty(key, body.get(key).getAsString());
            }
        }
        if (body.has("sex")) {
            u.addProperty("sex", Integer.parseInt(body.get("sex").getAsString()));
        }
        if (body.has("telephone")) {
            u.addProperty("telphone", body.get("telephone").getAsString());
        }
        return StubServer.status(true, null);
    }

    /** Push tags: one per class the user is in. */
    private static JsonObject tags(StubServer s, Request r) {
        JsonArray tags = new JsonArray();
        for (JsonObject c : s.classesOf(r.intGroup(1))) {
            tags.add("class_" + c.get("classID").getAsInt());
        }
        JsonObject reply = new JsonObject();
        reply.add("tags", tags);
        return reply;
    }
}
