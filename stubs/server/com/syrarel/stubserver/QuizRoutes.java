/*
 * Stand-in server (see StubServer): class tests (the classtest loader's /quiz routes). The question bank — units of
 * the courses in seed.json, tags, questions with sub-questions, options and answers — and the published tests with
 * their students' submissions come from seed-classtest.json; what the teacher publishes, changes, deletes or
 * reminds is kept in the state. The caller is the user of the request's token; a test is started once its start
 * date has passed and expired once its end date has. Counts cover the students of the test's classes, or of one
 * of them when the detail asks for a class. Failures answer {"success":false}.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class QuizRoutes {

    /** Titles of the question types (question "type" codes) the app shows. */
    private static final Map<Integer, String> TYPE_TITLES = new LinkedHashMap<Integer, String>();

    static {
        TYPE_TITLES.put(1, "单选题");
        TYPE_TITLES.put(2, "多选题");
        TYPE_TITLES.put(4, "判断题");
        TYPE_TITLES.put(7, "阅读题");
        TYPE_TITLES.put(8, "听力题");
        TYPE_TITLES.put(11, "完形填空题");
        TYPE_TITLES.put(19, "听力客观题");
    }

    static void register(StubServer s) {
        s.route("GET", "/quiz/listCourseAndTag/userId/(\\d+)", r -> courseAndTags(s, r));
        s.route("GET", "/quiz/listUnit/userId/(\\d+)/courseId/(\\d+)", r -> units(s, r));
        s.route("GET", "/quiz/listQuestionType/userId/(\\d+)/tagId/(\\d+)", r -> questionTypes(s, r));
        s.route("GET", "/quiz/listQuestion/userId/(\\d+)/type/(\\d+)/relationId/(\\d+)/parentId/(\\d+)"
                + "/pageNumber/(\\d+)/pageSize/(\\d+)", r -> questions(s, r));
        s.route("POST", "/quiz/save", r -> save(s, r, false));
        s.route("POST", "/quiz/update", r -> save(s, r, true));
        s.route("POST", "/quiz/delete", r -> delete(s, r));
        s.route("GET", "/quiz/list/userId/(\\d+)/classId/(\\d+)/pageNumber/(\\d+)/pageSize/(\\d+)", r -> list(s, r));
        s.route("POST", "/quiz/remind", r -> remind(s, r));
        s.route("GET", "/quiz/detail/userId/(\\d+)/classId/(-?\\d+)/quizId/(\\d+)", r -> detail(s, r));
    }

    // ---- replies ----

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject fail() {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        return o;
    }

    /** The signed-in caller, if the path's user id is his. */
    private static Integer caller(StubServer s, Request r, int pathUserId) {
        Integer caller = s.tokens.get(r.token);
        return caller != null && caller == pathUserId ? caller : null;
    }

    // ---- question bank ----

    private static JsonObject find(StubServer s, String key, String idKey, int id) {
        for (JsonElement e : s.data.getAsJsonArray(key)) {
            if (e.getAsJsonObject().get(idKey).getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject courseAndTags(StubServer s, Request r) {
        if (caller(s, r, r.intGroup(1)) == null) {
            return fail();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (StubServer.contains(c.getAsJsonArray("teachers"), r.intGroup(1))) {
                list.add(entry(c.get("id").getAsInt(), c.get("title").getAsString(), 1));
            }
        }
        for (JsonElement e : s.data.getAsJsonArray("quizTags")) {
            JsonObject t = e.getAsJsonObject();
            list.add(entry(t.get("id").getAsInt(), t.get("title").getAsString(), 2));
        }
        JsonObject reply = ok();
        reply.add("courseAndTags", list);
        return reply;
    }

    private static JsonObject entry(int id, String title, int type) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", title);
        if (type != 0) {
            o.addProperty("type", type);
        }
        return o;
    }

    private static JsonObject units(StubServer s, Request r) {
        int courseId = r.intGroup(2);
        if (caller(s, r, r.intGroup(1)) == null || find(s, "courses", "id", courseId) == null) {
            return fail();
        }
        JsonArray units = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("quizUnits")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("courseId").getAsInt() == courseId) {
                units.add(entry(u.get("id").getAsInt(), u.get("title").getAsString(), 0));
            }
        }
        JsonObject reply = ok();
        reply.add("units", units);
        return reply;
    }

    /** The question types a tag's questions have. */
    private static JsonObject questionTypes(StubServer s, Request r) {
        int tagId = r.intGroup(2);
        if (caller(s, r, r.intGroup(1)) == null || find(s, "quizTags", "id", tagId) == null) {
            return fail();
        }
        JsonArray types = new JsonArray();
        for (Map.Entry<Integer, String> type : TYPE_TITLES.entrySet()) {
            for (JsonElement e : s.data.getAsJsonArray("quizQuestions")) {
                if (belongs(e.getAsJsonObject(), 2, tagId, type.getKey())) {
                    types.add(entry(type.getKey(), type.getValue(), 0));
                    break;
                }
            }
        }
        JsonObject reply = ok();
        reply.add("questionTypes", types);
        return reply;
    }

    /** Whether a question lies under a course's unit (type 1) or under a tag with the given question type (2). */
    private static boolean belongs(JsonObject q, int type, int parentId, int relationId) {
        if (type == 1) {
            return q.has("courseId") && q.get("courseId").getAsInt() == parentId
                    && q.get("unitId").getAsInt() == relationId;
        }
        return type == 2 && q.has("tags") && StubServer.contains(q.getAsJsonArray("tags"), parentId)
                && q.get("type").getAsInt() == relationId;
    }

    private static JsonObject questions(StubServer s, Request r) {
        int page = r.intGroup(5);
        int size = r.intGroup(6);
        if (caller(s, r, r.intGroup(1)) == null || page < 1 || size < 1) {
            return fail();
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : s.data.getAsJsonArray("quizQuestions")) {
            if (belongs(e.getAsJsonObject(), r.intGroup(2), r.intGroup(4), r.intGroup(3))) {
                all.add(e.getAsJsonObject());
            }
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            list.add(questionJson(all.get(i), false));
        }
        JsonObject reply = ok();
        reply.add("questions", list);
        return reply;
    }

    /** A question as the app reads it; with answers, each sub-question carries its answer and analysis. */
    private static JsonObject questionJson(JsonObject q, boolean answers) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "type", "title", "desc", "links"}) {
            o.add(key, q.get(key));
        }
        JsonArray subs = new JsonArray();
        for (JsonElement e : q.getAsJsonArray("subQuestions")) {
            JsonObject sub = e.getAsJsonObject().deepCopy();
            if (!answers) {
                sub.remove("correctAnswer");
                sub.remove("answerAnalysis");
            }
            subs.add(sub);
        }
        o.add("subQuestions", subs);
        return o;
    }

    // ---- publishing ----

    /**
     * Publishes a test (save) or replaces one of the caller's tests (update). The same course/tag or unit/type
     * named twice counts once, and units the teacher opened without picking a question are left out.
     */
    private static JsonObject save(StubServer s, Request r, boolean update) {
        Integer caller = s.tokens.get(r.token);
        JsonObject body = r.json();
        JsonObject quizIn = body.has("quiz") && body.get("quiz").isJsonObject() ? body.getAsJsonObject("quiz") : null;
        if (caller == null || quizIn == null) {
            return fail();
        }
        JsonObject quiz = null;
        if (update) {
            quiz = quizIn.has("id") ? find(s, "quizzes", "id", quizIn.get("id").getAsInt()) : null;
            if (quiz == null || quiz.get("userId").getAsInt() != caller) {
                return fail();
            }
        }
        long start = quizIn.has("startDate") ? quizIn.get("startDate").getAsLong() : 0;
        long end = quizIn.has("endDate") ? quizIn.get("endDate").getAsLong() : 0;
        JsonArray classIds = new JsonArray();
        if (body.has("classIds") && body.get("classIds").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("classIds")) {
                JsonObject c = find(s, "classes", "classID", e.getAsInt());
                if (c == null || !StubServer.contains(c.getAsJsonArray("teachers"), caller)) {
                    return fail();
                }
                if (!StubServer.contains(classIds, e.getAsInt())) {
                    classIds.add(e.getAsInt());
                }
            }
        }
        JsonArray from = questionFrom(s, body);
        if (from == null || from.size() == 0 || classIds.size() == 0 || end <= start) {
            return fail();
        }
        if (quiz == null) {
            quiz = new JsonObject();
            quiz.addProperty("id", nextId(s.data.getAsJsonArray("quizzes")));
            quiz.addProperty("userId", caller);
            s.data.getAsJsonArray("quizzes").add(quiz);
        }
        quiz.addProperty("title", quizIn.has("title") ? quizIn.get("title").getAsString() : "");
        quiz.addProperty("startDate", start);
        quiz.addProperty("endDate", end);
        quiz.add("classIds", classIds);
        quiz.add("questionFrom", from);
        JsonObject reply = ok();
        if (!update) {
            reply.addProperty("id", quiz.get("id").getAsInt());
        }
        return reply;
    }

    /** The request's question sources merged and checked against the bank; null if a question is not there. */
    private static JsonArray questionFrom(StubServer s, JsonObject body) {
        Map<String, JsonObject> sources = new LinkedHashMap<String, JsonObject>();
        if (!body.has("questionFrom") || !body.get("questionFrom").isJsonArray()) {
            return null;
        }
        for (JsonElement e : body.getAsJsonArray("questionFrom")) {
            JsonObject in = e.getAsJsonObject();
            int id = in.get("id").getAsInt();
            int type = in.get("type").getAsInt();
            JsonObject source = sources.computeIfAbsent(type + "/" + id, k -> {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("type", type);
                o.add("subIds", new JsonArray());
                return o;
            });
            if (!in.has("subIds") || !in.get("subIds").isJsonArray()) {
                continue;
            }
            for (JsonElement se : in.getAsJsonArray("subIds")) {
                int subId = se.getAsJsonObject().get("id").getAsInt();
                JsonArray ids = null;
                for (JsonElement known : source.getAsJsonArray("subIds")) {
                    if (known.getAsJsonObject().get("id").getAsInt() == subId) {
                        ids = known.getAsJsonObject().getAsJsonArray("questionIds");
                    }
                }
                JsonArray questionIds = se.getAsJsonObject().getAsJsonArray("questionIds");
                for (JsonElement q : questionIds == null ? new JsonArray() : questionIds) {
                    JsonObject question = find(s, "quizQuestions", "id", q.getAsInt());
                    if (question == null || !belongs(question, type, id, subId)) {
                        return null;
                    }
                    if (ids == null) {
                        JsonObject sub = new JsonObject();
                        sub.addProperty("id", subId);
                        ids = new JsonArray();
                        sub.add("questionIds", ids);
                        source.getAsJsonArray("subIds").add(sub);
                    }
                    if (!StubServer.contains(ids, q.getAsInt())) {
                        ids.add(q.getAsInt());
                    }
                }
            }
        }
        JsonArray from = new JsonArray();
        for (JsonObject source : sources.values()) {
            if (source.getAsJsonArray("subIds").size() > 0) {
                from.add(source);
            }
        }
        return from;
    }

    private static int nextId(JsonArray items) {
        int max = 0;
        for (JsonElement e : items) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    /** The caller's test, if the given class is one of its classes. */
    private static JsonObject ownQuiz(StubServer s, Integer caller, JsonObject body) {
        JsonObject quiz = body.has("quizId") ? find(s, "quizzes", "id", body.get("quizId").getAsInt()) : null;
        if (caller == null || quiz == null || quiz.get("userId").getAsInt() != caller || !body.has("classId")
                || !StubServer.contains(quiz.getAsJsonArray("classIds"), body.get("classId").getAsInt())) {
            return null;
        }
        return quiz;
    }

    /** Whether the user teaches one of the test's classes. */
    private static boolean teaches(StubServer s, int userId, JsonObject quiz) {
        for (JsonElement id : quiz.getAsJsonArray("classIds")) {
            JsonObject c = find(s, "classes", "classID", id.getAsInt());
            if (c != null && StubServer.contains(c.getAsJsonArray("teachers"), userId)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject delete(StubServer s, Request r) {
        JsonObject quiz = ownQuiz(s, s.tokens.get(r.token), r.json());
        if (quiz == null) {
            return fail();
        }
        int id = quiz.get("id").getAsInt();
        s.data.getAsJsonArray("quizzes").remove(quiz);
        for (String key : new String[]{"quizSubmissions", "quizReminders"}) {
            JsonArray kept = new JsonArray();
            for (JsonElement e : s.data.getAsJsonArray(key)) {
                if (e.getAsJsonObject().get("quizId").getAsInt() != id) {
                    kept.add(e);
                }
            }
            s.data.add(key, kept);
        }
        return ok();
    }

    // ---- tests, submissions and reminders ----

    /** The students of the test's classes (or of one of them), each with the test's classes he is in. */
    private static Map<Integer, List<JsonObject>> students(StubServer s, JsonObject quiz, int classId) {
        Map<Integer, List<JsonObject>> students = new LinkedHashMap<Integer, List<JsonObject>>();
        for (JsonElement id : quiz.getAsJsonArray("classIds")) {
            JsonObject c = find(s, "classes", "classID", id.getAsInt());
            if (c == null || (classId != -1 && classId != id.getAsInt())) {
                continue;
            }
            for (JsonElement st : c.getAsJsonArray("students")) {
                students.computeIfAbsent(st.getAsInt(), k -> new ArrayList<JsonObject>()).add(c);
            }
        }
        return students;
    }

    private static JsonObject submission(StubServer s, int quizId, int studentId) {
        for (JsonElement e : s.data.getAsJsonArray("quizSubmissions")) {
            JsonObject sub = e.getAsJsonObject();
            if (sub.get("quizId").getAsInt() == quizId && sub.get("studentId").getAsInt() == studentId) {
                return sub;
            }
        }
        return null;
    }

    /** The test's questions, in the order the teacher picked them. */
    private static List<JsonObject> questionsOf(StubServer s, JsonObject quiz) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement f : quiz.getAsJsonArray("questionFrom")) {
            for (JsonElement sub : f.getAsJsonObject().getAsJsonArray("subIds")) {
                for (JsonElement q : sub.getAsJsonObject().getAsJsonArray("questionIds")) {
                    list.add(find(s, "quizQuestions", "id", q.getAsInt()));
                }
            }
        }
        return list;
    }

    private static int questionCount(StubServer s, JsonObject quiz) {
        int count = 0;
        for (JsonObject q : questionsOf(s, quiz)) {
            count += q.getAsJsonArray("subQuestions").size();
        }
        return count;
    }

    private static JsonArray classNames(List<JsonObject> classes) {
        JsonArray names = new JsonArray();
        for (JsonObject c : classes) {
            JsonObject o = new JsonObject();
            o.addProperty("name", c.get("classname").getAsString());
            names.add(o);
        }
        return names;
    }

    private static JsonObject list(StubServer s, Request r) {
        int classId = r.intGroup(2);
        int page = r.intGroup(3);
        int size = r.intGroup(4);
        if (caller(s, r, r.intGroup(1)) == null || page < 1 || size < 1) {
            return fail();
        }
        List<JsonObject> quizzes = new ArrayList<JsonObject>();
        for (JsonElement e : s.data.getAsJsonArray("quizzes")) {
            if (StubServer.contains(e.getAsJsonObject().getAsJsonArray("classIds"), classId)) {
                quizzes.add(e.getAsJsonObject());
            }
        }
        quizzes.sort(Comparator.comparingLong((JsonObject q) -> q.get("startDate").getAsLong()).reversed());
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(quizzes.size(), page * size); i++) {
            JsonObject quiz = quizzes.get(i);
            Map<Integer, List<JsonObject>> students = students(s, quiz, -1);
            int submitted = 0;
            for (int student : students.keySet()) {
                if (submission(s, quiz.get("id").getAsInt(), student) != null) {
                    submitted++;
                }
            }
            List<JsonObject> classes = new ArrayList<JsonObject>();
            for (JsonElement id : quiz.getAsJsonArray("classIds")) {
                classes.add(find(s, "classes", "classID", id.getAsInt()));
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", quiz.get("id").getAsInt());
            o.addProperty("title", quiz.get("title").getAsString());
            o.addProperty("questionCount", questionCount(s, quiz));
            o.addProperty("started", now >= quiz.get("startDate").getAsLong());
            o.addProperty("expired", now > quiz.get("endDate").getAsLong());
            o.addProperty("submitCount", submitted);
            o.addProperty("shouldSubmitCount", students.size());
            o.addProperty("startDate", quiz.get("startDate").getAsLong());
            o.add("classes", classNames(classes));
            list.add(o);
        }
        JsonObject reply = ok();
        reply.add("list", list);
        return reply;
    }

    private static JsonObject detail(StubServer s, Request r) {
        int classId = r.intGroup(2);
        JsonObject quiz = find(s, "quizzes", "id", r.intGroup(3));
        if (caller(s, r, r.intGroup(1)) == null || quiz == null || !teaches(s, r.intGroup(1), quiz)
                || (classId != -1 && !StubServer.contains(quiz.getAsJsonArray("classIds"), classId))) {
            return fail();
        }
        int quizId = quiz.get("id").getAsInt();
        Map<Integer, List<JsonObject>> students = students(s, quiz, classId);
        List<JsonObject> submissions = new ArrayList<JsonObject>();
        JsonArray submitUsers = new JsonArray();
        JsonArray notSubmitUsers = new JsonArray();
        for (Map.Entry<Integer, List<JsonObject>> student : students.entrySet()) {
            JsonObject user = s.user(student.getKey());
            JsonObject submission = submission(s, quizId, student.getKey());
            JsonObject o = new JsonObject();
            if (submission == null) {
                o.addProperty("id", student.getKey());
            }
            o.addProperty("name", user.get("name").getAsString());
            o.addProperty("studentId", user.get("studentID").getAsString());
            o.add("classes", classNames(student.getValue()));
            if (submission != null) {
                submissions.add(submission);
                o.addProperty("correctCount", correctCount(s, quiz, submission));
                submitUsers.add(o);
            } else {
                notSubmitUsers.add(o);
            }
        }

        JsonArray classes = new JsonArray();
        for (JsonElement id : quiz.getAsJsonArray("classIds")) {
            JsonObject c = find(s, "classes", "classID", id.getAsInt());
            JsonObject o = new JsonObject();
            o.addProperty("id", c.get("classID").getAsInt());
            o.addProperty("name", c.get("classname").getAsString());
            o.addProperty("groupId", c.get("groupID").getAsString());
            classes.add(o);
        }
        JsonArray from = new JsonArray();
        for (JsonElement fe : quiz.getAsJsonArray("questionFrom")) {
            JsonObject f = fe.getAsJsonObject();
            int type = f.get("type").getAsInt();
            JsonObject fo = new JsonObject();
            fo.addProperty("id", f.get("id").getAsInt());
            fo.addProperty("type", type);
            fo.addProperty("title", type == 1 ? find(s, "courses", "id", f.get("id").getAsInt()).get("title").getAsString()
                    : find(s, "quizTags", "id", f.get("id").getAsInt()).get("title").getAsString());
            JsonArray subIds = new JsonArray();
            for (JsonElement se : f.getAsJsonArray("subIds")) {
                int subId = se.getAsJsonObject().get("id").getAsInt();
                JsonObject so = new JsonObject();
                so.addProperty("id", subId);
                so.addProperty("title", type == 1 ? find(s, "quizUnits", "id", subId).get("title").getAsString()
                        : TYPE_TITLES.get(subId));
                JsonArray questions = new JsonArray();
                for (JsonElement q : se.getAsJsonObject().getAsJsonArray("questionIds")) {
                    questions.add(answered(s, find(s, "quizQuestions", "id", q.getAsInt()), submissions));
                }
                so.add("questions", questions);
                subIds.add(so);
            }
            fo.add("subIds", subIds);
            from.add(fo);
        }

        JsonObject detail = new JsonObject();
        detail.addProperty("id", quizId);
        detail.addProperty("title", quiz.get("title").getAsString());
        detail.addProperty("startDate", quiz.get("startDate").getAsLong());
        detail.addProperty("endDate", quiz.get("endDate").getAsLong());
        detail.addProperty("started", System.currentTimeMillis() >= quiz.get("startDate").getAsLong());
        detail.addProperty("questionCount", questionCount(s, quiz));
        detail.add("classes", classes);
        detail.add("questionFrom", from);
        detail.add("submitUsers", submitUsers);
        detail.add("notSubmitUsers", notSubmitUsers);
        JsonObject reply = ok();
        reply.add("detail", detail);
        return reply;
    }

    /** A question with answers, each sub-question with the given submissions' answers to it. */
    private static JsonObject answered(StubServer s, JsonObject q, List<JsonObject> submissions) {
        JsonObject o = questionJson(q, true);
        for (JsonElement e : o.getAsJsonArray("subQuestions")) {
            JsonObject sub = e.getAsJsonObject();
            JsonArray users = new JsonArray();
            for (JsonObject submission : submissions) {
                JsonObject answers = submission.getAsJsonObject("answers");
                String key = sub.get("id").getAsString();
                if (answers.has(key)) {
                    JsonObject u = new JsonObject();
                    u.addProperty("name", s.user(submission.get("studentId").getAsInt()).get("name").getAsString());
                    u.addProperty("answer", answers.get(key).getAsString());
                    users.add(u);
                }
            }
            sub.add("submitUsers", users);
        }
        return o;
    }

    private static int correctCount(StubServer s, JsonObject quiz, JsonObject submission) {
        int count = 0;
        JsonObject answers = submission.getAsJsonObject("answers");
        for (JsonObject q : questionsOf(s, quiz)) {
            for (JsonElement e : q.getAsJsonArray("subQuestions")) {
                JsonObject sub = e.getAsJsonObject();
                String key = sub.get("id").getAsString();
                if (answers.has(key) && answers.get(key).getAsString().equals(sub.get("correctAnswer").getAsString())) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Reminds students of the test's classes who have not submitted it, while it runs. */
    private static JsonObject remind(StubServer s, Request r) {
        JsonObject body = r.json();
        JsonObject quiz = ownQuiz(s, s.tokens.get(r.token), body);
        JsonArray ids = body.has("studentIds") && body.get("studentIds").isJsonArray()
                ? body.getAsJsonArray("studentIds") : new JsonArray();
        long now = System.currentTimeMillis();
        if (quiz == null || ids.size() == 0 || now < quiz.get("startDate").getAsLong()
                || now > quiz.get("endDate").getAsLong()) {
            return fail();
        }
        int quizId = quiz.get("id").getAsInt();
        Map<Integer, List<JsonObject>> students = students(s, quiz, -1);
        for (JsonElement id : ids) {
            if (!students.containsKey(id.getAsInt()) || submission(s, quizId, id.getAsInt()) != null) {
                return fail();
            }
        }
        for (JsonElement id : ids) {
            JsonObject o = new JsonObject();
            o.addProperty("quizId", quizId);
            o.addProperty("studentId", id.getAsInt());
            o.addProperty("date", now);
            s.data.getAsJsonArray("quizReminders").add(o);
        }
        return ok();
    }
}
