/*
 * Stand-in server (see StubServer): the courses a teacher holds, with a timestamp that changes with the list; the
 * comments on a course (pages of 20, replies, one user's comments, writing and deleting them); the score lines a
 * teacher sets per class for a course (state keys "comments" and "scorelines", seeded from seed-courses.json).
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Reply;
import com.syrarel.stubserver.StubServer.Request;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class CourseRoutes {

    static final int COMMENT_PAGE = 20;
    static final int DEFAULT_SCORE_LINE = 60;

    static void register(StubServer s) {
        s.route("GET", "/course/mycourses/timestamp/(\\d+)", r -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("timestamp", Integer.toHexString(myCourses(s, r.intGroup(1)).toString().hashCode()));
            return reply;
        });
        s.route("GET", "/course/mycourses/(\\d+)", r -> myCourses(s, r.intGroup(1)));

        s.route("GET", "/course/comments/replies/(\\d+)/?", r -> replies(s, r.intGroup(1)));
        s.route("GET", "/course/comments/(\\d+)/(\\d+)/(\\d+)", r -> userComments(s, r));
        s.route("GET", "/course/comments/(\\d+)/(\\d+)", r -> comments(s, r));
        s.route("GET", "/course/comments/(\\d+)", r -> {
            if (course(s, r.intGroup(1)) == null) {
                return notFound("no course " + r.group(1));
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", topComments(s, r.intGroup(1)).size());
            return reply;
        });
        s.route("POST", "/course/comments/(\\d+)/(\\d+)", r -> writeComment(s, r));
        s.route("DELETE", "/course/comments/(\\d+)", r -> deleteComment(s, r));

        s.route("GET", "/scoreline/config", r -> scoreLines(s, Integer.parseInt(r.query.get("userID"))));
        s.route("POST", "/scoreline/config", r -> saveScoreLine(s, r));
    }

    static JsonArray myCourses(StubServer s, int userID) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (!StubServer.contains(c.getAsJsonArray("teachers"), userID)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", c.get("id").getAsInt());
            o.addProperty("code", c.get("code").getAsString());
            o.addProperty("description", c.get("description").getAsString());
            o.addProperty("price", c.get("price").getAsNumber());
            o.addProperty("title", c.get("title").getAsString());
            o.addProperty("link", c.has("link") ? c.get("link").getAsString() : s.courseLink(c));
            o.addProperty("androidCover", "");
            list.add(o);
        }
        return list;
    }

    static JsonObject course(StubServer s, int id) {
        for (JsonElement e : s.data.getAsJsonArray("courses")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static Reply notFound(String message) {
        return new Reply(404, message.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    static Reply forbidden(String message) {
        return new Reply(403, message.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    // ---- comments: {id, courseID, parentID (0 for a comment on the course), userID, username, text, date} ----

    static JsonArray comments(StubServer s) {
        if (!s.data.has("comments")) {
            s.data.add("comments", new JsonArray());
        }
        return s.data.getAsJsonArray("comments");
    }

    static JsonObject comment(StubServer s, int id) {
        for (JsonElement e : comments(s)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The comments on the course itself, newest first. */
    static List<JsonObject> topComments(StubServer s, int courseID) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : comments(s)) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("courseID").getAsInt() == courseID && c.get("parentID").getAsInt() == 0) {
                list.add(0, c);
            }
        }
        return list;
    }

    /** A comment as the app reads it, with its number of replies. */
    static JsonObject commentJson(StubServer s, JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.get("id").getAsInt());
        o.addProperty("text", c.get("text").getAsString());
        o.addProperty("username", c.get("username").getAsString());
        o.addProperty("userid", c.get("userID").getAsInt());
        o.addProperty("date", c.get("date").getAsString());
        if (c.get("parentID").getAsInt() == 0) {
            int replies = 0;
            for (JsonElement e : comments(s)) {
                if (e.getAsJsonObject().get("parentID").getAsInt() == c.get("id").getAsInt()) {
                    replies++;
                }
            }
            o.addProperty("sub_num", replies);
        }
        return o;
    }

    static JsonArray page(StubServer s, List<JsonObject> all, int page) {
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * COMMENT_PAGE; i >= 0 && i < all.size() && i < page * COMMENT_PAGE; i++) {
            list.add(commentJson(s, all.get(i)));
        }
        return list;
    }

    private static Object comments(StubServer s, Request r) {
        int courseID = r.intGroup(1);
        if (course(s, courseID) == null) {
            return notFound("no course " + courseID);
        }
        List<JsonObject> all = topComments(s, courseID);
        JsonObject reply = new JsonObject();
        reply.addProperty("total", all.size());
        reply.add("comments", page(s, all, r.intGroup(2)));
        return reply;
    }

    private static Object userComments(StubServer s, Request r) {
        int courseID = r.intGroup(1);
        int userID = r.intGroup(2);
        if (course(s, courseID) == null) {
            return notFound("no course " + courseID);
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : comments(s)) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("courseID").getAsInt() == courseID && c.get("userID").getAsInt() == userID) {
                all.add(0, c);
            }
        }
        return page(s, all, r.intGroup(3));
    }

    private static Object replies(StubServer s, int commentID) {
        if (comment(s, commentID) == null) {
            return notFound("no comment " + commentID);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : comments(s)) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("parentID").getAsInt() == commentID) {
                list.add(commentJson(s, c));
            }
        }
        return list;
    }

    /** A comment on the course, or with "parentid" a reply to one of its comments, by the signed-in user. */
    private static Object writeComment(StubServer s, Request r) {
        int courseID = r.intGroup(1);
        int userID = r.intGroup(2);
        Integer caller = s.tokens.get(r.token);
        if (caller == null || caller != userID) {
            return forbidden("not signed in as " + userID);
        }
        if (course(s, courseID) == null) {
            return notFound("no course " + courseID);
        }
        JsonObject body = r.json();
        String text = body.has("text") ? body.get("text").getAsString().trim() : "";
        if (text.isEmpty()) {
            return new Reply(400, "empty comment".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        int parentID = 0;
        if (body.has("parentid")) {
            parentID = Integer.parseInt(body.get("parentid").getAsString());
            JsonObject parent = comment(s, parentID);
            if (parent == null || parent.get("courseID").getAsInt() != courseID
                    || parent.get("parentID").getAsInt() != 0) {
                return notFound("no comment " + parentID + " on course " + courseID);
            }
        }
        int id = 0;
        for (JsonElement e : comments(s)) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", id + 1);
        c.addProperty("courseID", courseID);
        c.addProperty("parentID", parentID);
        c.addProperty("userID", userID);
        c.addProperty("username", body.has("username") ? body.get("username").getAsString()
                : s.user(userID).get("name").getAsString());
        c.addProperty("text", text);
        c.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        comments(s).add(c);
        return commentJson(s, c);
    }

    /** Only its writer deletes a comment; its replies go with it. */
    private static Object deleteComment(StubServer s, Request r) {
        JsonObject c = comment(s, r.intGroup(1));
        if (c == null) {
            return notFound("no comment " + r.group(1));
        }
        Integer caller = s.tokens.get(r.token);
        if (caller == null || caller != c.get("userID").getAsInt()) {
            return forbidden("not the writer of comment " + r.group(1));
        }
        int id = c.get("id").getAsInt();
        for (Iterator<JsonElement> it = comments(s).iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (o.get("id").getAsInt() == id || o.get("parentID").getAsInt() == id) {
                it.remove();
            }
        }
        return StubServer.status(true, null);
    }

    // ---- score lines: saved {courseID, classID, scoreLine, displayAnswer}; unsaved classes use the default ----

    static JsonArray scoreLineState(StubServer s) {
        if (!s.data.has("scorelines")) {
            s.data.add("scorelines", new JsonArray());
        }
        return s.data.getAsJsonArray("scorelines");
    }

    static JsonObject savedScoreLine(StubServer s, int courseID, int classID) {
        for (JsonElement e : scoreLineState(s)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("courseID").getAsInt() == courseID && o.get("classID").getAsInt() == classID) {
                return o;
            }
        }
        return null;
    }

    /** The teacher's active classes that study the course. */
    static List<JsonObject> classesStudying(StubServer s, int userID, int courseID) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("life").getAsInt() != 0 || !StubServer.contains(c.getAsJsonArray("teachers"), userID)) {
                continue;
            }
            for (String id : c.get("coursesID").getAsString().split(",")) {
                if (id.trim().equals(String.valueOf(courseID))) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /**
     * Per course the teacher holds and teaches to a class: level 1 while nothing was set, 2 when all its classes
     * have the same settings, 3 when they differ; and each class's score line and whether answers are shown.
     */
    static JsonArray scoreLines(StubServer s, int userID) {
        JsonArray reply = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("courses")) {
            JsonObject course = e.getAsJsonObject();
            int courseID = course.get("id").getAsInt();
            List<JsonObject> classes = classesStudying(s, userID, courseID);
            if (!StubServer.contains(course.getAsJsonArray("teachers"), userID) || classes.isEmpty()) {
                continue;
            }
            JsonArray config = new JsonArray();
            boolean saved = false;
            for (JsonObject c : classes) {
                JsonObject line = savedScoreLine(s, courseID, c.get("classID").getAsInt());
                saved |= line != null;
                JsonObject o = new JsonObject();
                o.addProperty("classID", c.get("classID").getAsInt());
                o.addProperty("scoreLine", line != null ? line.get("scoreLine").getAsInt() : DEFAULT_SCORE_LINE);
                o.addProperty("displayAnswer", line != null ? line.get("displayAnswer").getAsBoolean()
                        : "1".equals(c.get("showAnswer").getAsString()));
                config.add(o);
            }
            boolean same = true;
            JsonObject first = config.get(0).getAsJsonObject();
            for (JsonElement o : config) {
                same &= o.getAsJsonObject().get("scoreLine").equals(first.get("scoreLine"))
                        && o.getAsJsonObject().get("displayAnswer").equals(first.get("displayAnswer"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("courseID", courseID);
            o.addProperty("level", !saved ? 1 : same ? 2 : 3);
            o.add("config", config);
            reply.add(o);
        }
        return reply;
    }

    /** One class's setting: {userID, courseID, classID, scoreLine (0-100), displayAnswer (1/0)}. */
    private static JsonObject saveScoreLine(StubServer s, Request r) {
        JsonObject body = r.json();
        Integer caller = s.tokens.get(r.token);
        if (caller == null || !body.has("userID") || caller != body.get("userID").getAsInt()) {
            return StubServer.status(false, "未登录");
        }
        int courseID = body.has("courseID") ? body.get("courseID").getAsInt() : -1;
        int classID = body.has("classID") ? body.get("classID").getAsInt() : -1;
        boolean teaches = false;
        for (JsonObject c : classesStudying(s, caller, courseID)) {
            teaches |= c.get("classID").getAsInt() == classID;
        }
        if (!teaches) {
            return StubServer.status(false, "该班级没有学习这门课程");
        }
        int scoreLine = body.has("scoreLine") ? body.get("scoreLine").getAsInt() : -1;
        if (scoreLine < 0 || scoreLine > 100) {
            return StubServer.status(false, "及格分数线应在0-100之间");
        }
        JsonObject line = savedScoreLine(s, courseID, classID);
        if (line == null) {
            line = new JsonObject();
            line.addProperty("courseID", courseID);
            line.addProperty("classID", classID);
            scoreLineState(s).add(line);
        }
        line.addProperty("scoreLine", scoreLine);
        line.addProperty("displayAnswer", body.has("displayAnswer") && body.get("displayAnswer").getAsInt() == 1);
        return StubServer.status(true, null);
    }
}
