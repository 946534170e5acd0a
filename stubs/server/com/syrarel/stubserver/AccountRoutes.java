/*
 * Stand-in server (see StubServer): sign-in, profile, push tags, chat-account check, other users' profiles, the
 * app's update check and the download of the published version, and feedback.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Reply;
import com.syrarel.stubserver.StubServer.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class AccountRoutes {

    static void register(StubServer s) {
        s.route("POST", "/auth/login", r -> login(s, r));
        s.route("POST", "/auth/updateUser", r -> updateUser(s, r));
        s.route("GET", "/auth/tags/(\\d+)", r -> tags(s, r));
        s.route("GET", "/auth/checkUser/(\\d+)", r -> Reply.text(String.valueOf(s.user(r.intGroup(1)) != null)));
        s.route("GET", "/feeds/checkupdate", r -> s.data.getAsJsonObject("version"));
        s.route("GET", "/apk/[^/]+\\.apk", r -> apk(s, r));
        s.route("POST", "/feeds/feedback", r -> feedback(s, r));
        s.route("GET", "/auth/getUserByUserID/([^/]+)", r -> userProfile(s, r));
    }

    private static Reply error(int status, String text) {
        return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
    }

    /** The published version's package, at the address its "url" gives; nothing at any other address. */
    private static Object apk(StubServer s, Request r) throws IOException {
        JsonObject version = s.data.getAsJsonObject("version");
        String url = version == null || !version.has("url") ? "" : version.get("url").getAsString();
        if (url.isEmpty() || !r.path.group(0).equals(URI.create(url).getRawPath())) {
            return error(404, "no such package");
        }
        // a placeholder package: a zip naming the version it stands for
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This zip has no manifest or code, so Android's installer rejects it, unlike a real
        // published package.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write(("versionCode=" + version.get("versionCode").getAsInt() + "\nversionName="
                    + version.get("versionName").getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Reply(200, bytes.toByteArray(), "application/vnd.android.package-archive");
    }

    /** Feedback from the signed-in user: {userid, content, versionCode (the app's version name)}. */
    private static Object feedback(StubServer s, Request r) {
        Integer caller = s.tokens.get(r.token);
        if (caller == null) {
            return error(401, "请先登录");
        }
        JsonObject body = r.json();
        String userid = body.has("userid") ? body.get("userid").getAsString() : "";
        String content = body.has("content") ? body.get("content").getAsString().trim() : "";
        if (!userid.equals(String.valueOf(caller))) {
            return error(403, "不能替其他用户反馈");
        }
        if (content.isEmpty()) {
            return error(400, "反馈内容为空");
        }
        JsonObject feedback = new JsonObject();
        feedback.addProperty("userID", caller);
        feedback.addProperty("content", content);
        feedback.addProperty("versionName", body.has("versionCode") ? body.get("versionCode").getAsString() : "");
        feedback.addProperty("time", System.currentTimeMillis());
        s.data.getAsJsonArray("feedbacks").add(feedback);
        return StubServer.status(true, null);
    }

    /** Another user's profile, by user id (or by login name, the app's by-name lookup uses the same path). */
    private static Object userProfile(StubServer s, Request r) {
        if (s.tokens.get(r.token) == null) {
            return error(401, "请先登录");
        }
        String key = r.group(1);
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("userID").getAsString().equals(key) || u.get("loginName").getAsString().equals(key)) {
                return MessageRoutes.userJson(u);
            }
        }
        return error(404, "用户不存在");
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
