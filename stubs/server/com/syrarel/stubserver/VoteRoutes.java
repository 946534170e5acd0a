/*
 * Stand-in server (see StubServer): class votes (the vote loader's /vote routes). Votes live in the state's "votes"
 * (seeded from seed-vote.json): title, selectable count, state (1 draft, 2 published), publisher, start and end
 * dates, picture, the classes it was posted to and its options, each with the students who chose it. What the
 * teacher saves, publishes or deletes is kept there. The caller is the user of the request's token, and must be the
 * user the path names. Counts cover the students of the class the request names; a draft is seen by its publisher
 * only. Failures answer {"success":false}; the two routes whose loader never reads "success" (list, voters) answer
 * HTTP 404 instead, the failure their loader honours.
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

class VoteRoutes {

    static final int DRAFT = 1;
    static final int PUBLISHED = 2;

    static void register(StubServer s) {
        s.route("GET", "/vote/list/(\\d+)/(\\d+)/(\\d+)/(\\d+)", r -> list(s, r));
        s.route("GET", "/vote/detail/(\\d+)/(\\d+)/(\\d+)", r -> detail(s, r));
        s.route("GET", "/vote/delete/(\\d+)/(\\d+)/(\\d+)", r -> delete(s, r));
        s.route("GET", "/vote/publishDraft/(\\d+)/(\\d+)", r -> publishDraft(s, r));
        s.route("GET", "/vote/getVotedUser/(\\d+)/(\\d+)/(\\d+)", r -> votedUsers(s, r));
        s.route("POST", "/vote/save", r -> save(s, r));
    }

    // ---- replies and look-ups ----

    private static JsonObject result(boolean success) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return o;
    }

    private static Reply notFound(String what) {
        return new Reply(404, what.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
    }

    /** The signed-in caller, if the path's user id is his. */
    private static Integer caller(StubServer s, Request r, int pathUserId) {
        Integer caller = s.tokens.get(r.token);
        return caller != null && caller == pathUserId ? caller : null;
    }

    private static JsonArray votes(StubServer s) {
        if (!s.data.has("votes")) {
            s.data.add("votes", new JsonArray());
        }
        return s.data.getAsJsonArray("votes");
    }

    private static JsonObject clazz(StubServer s, int classID) {
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classID").getAsInt() == classID) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean teaches(StubServer s, int userID, int classID) {
        JsonObject c = clazz(s, classID);
        return c != null && StubServer.contains(c.getAsJsonArray("teachers"), userID);
    }

    /** The vote as the caller may see it in the class: posted to that class, and a draft only to its publisher. */
    private static JsonObject visibleVote(StubServer s, int voteId, int classID, int caller) {
        for (JsonElement e : votes(s)) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("id").getAsInt() == voteId && visible(v, classID, caller)) {
                return v;
            }
        }
        return null;
    }

    private static boolean visible(JsonObject v, int classID, int caller) {
        return StubServer.contains(v.getAsJsonArray("classIds"), classID)
                && (v.get("state").getAsInt() == PUBLISHED || v.get("userId").getAsInt() == caller);
    }

    private static int nextId(JsonArray items) {
        int max = 0;
        for (JsonElement e : items) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    // ---- the vote as the app's VoteBean.ListEntity / VoteDetailBean read it ----

    /** {vote, publisher, votedCount, studentCount, options}: counts over the class's students. */
    private static JsonObject entry(StubServer s, JsonObject v, int classID) {
        JsonArray students = clazz(s, classID).getAsJsonArray("students");
        JsonObject vote = new JsonObject();
        for (String key : new String[]{"id", "title", "startDate", "endDate", "state", "picture", "selectableCount"}) {
            if (v.has(key)) {
                vote.add(key, v.get(key));
            }
        }
        JsonObject u = s.user(v.get("userId").getAsInt());
        JsonObject publisher = new JsonObject();
        publisher.addProperty("name", u.get("name").getAsString());
        publisher.addProperty("sex", String.valueOf(u.get("sex").getAsInt()));

        JsonArray options = new JsonArray();
        for (JsonElement e : v.getAsJsonArray("options")) {
            JsonObject option = e.getAsJsonObject();
            int count = 0;
            for (JsonElement voter : option.getAsJsonArray("voters")) {
                if (StubServer.contains(students, voter.getAsInt())) {
                    count++;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", option.get("id").getAsInt());
            o.addProperty("value", option.get("value").getAsString());
            o.addProperty("votedCount", count);
            options.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.add("vote", vote);
        reply.add("publisher", publisher);
        reply.addProperty("votedCount", voters(v, students).size());
        reply.addProperty("studentCount", students.size());
        reply.add("options", options);
        return reply;
    }

    /** The students among the given ones who chose at least one option. */
    private static List<Integer> voters(JsonObject v, JsonArray students) {
        List<Integer> voted = new ArrayList<Integer>();
        for (JsonElement e : v.getAsJsonArray("options")) {
            for (JsonElement voter : e.getAsJsonObject().getAsJsonArray("voters")) {
                if (StubServer.contains(students, voter.getAsInt()) && !voted.contains(voter.getAsInt())) {
                    voted.add(voter.getAsInt());
                }
            }
        }
        return voted;
    }

    // ---- routes ----

    /** The class's votes, newest first, one page: {totalSize, list}. */
    private static Object list(StubServer s, Request r) {
        int classID = r.intGroup(1);
        int pageSize = r.intGroup(2);
        int pageNo = r.intGroup(3);
        Integer caller = caller(s, r, r.intGroup(4));
        if (caller == null || clazz(s, classID) == null || pageSize < 1 || pageNo < 1) {
            return notFound("no such class or user");
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : votes(s)) {
            if (visible(e.getAsJsonObject(), classID, caller)) {
                all.add(e.getAsJsonObject());
            }
        }
        all.sort((a, b) -> Long.compare(b.get("startDate").getAsLong(), a.get("startDate").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(all.size(), pageNo * pageSize); i++) {
            page.add(entry(s, all.get(i), classID));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("totalSize", all.size());
        reply.add("list", page);
        return reply;
    }

    /** One vote in a class: the list entry plus the class's students who have not voted. */
    private static JsonObject detail(StubServer s, Request r) {
        int classID = r.intGroup(2);
        Integer caller = caller(s, r, r.intGroup(3));
        JsonObject v = caller == null ? null : visibleVote(s, r.intGroup(1), classID, caller);
        if (v == null) {
            return result(false);
        }
        JsonObject reply = entry(s, v, classID);
        JsonArray students = clazz(s, classID).getAsJsonArray("students");
        List<Integer> voted = voters(v, students);
        JsonArray notVoted = new JsonArray();
        for (JsonElement st : students) {
            if (!voted.contains(st.getAsInt())) {
                JsonObject o = new JsonObject();
                o.addProperty("userID", st.getAsInt());
                o.addProperty("name", s.user(st.getAsInt()).get("name").getAsString());
                notVoted.add(o);
            }
        }
        reply.add("notVoteUser", notVoted);
        reply.addProperty("success", true);
        return reply;
    }

    /** The publisher takes the vote out of the class; a vote left in no class is gone. */
    private static JsonObject delete(StubServer s, Request r) {
        int classID = r.intGroup(2);
        Integer caller = caller(s, r, r.intGroup(3));
        JsonObject v = caller == null ? null : visibleVote(s, r.intGroup(1), classID, caller);
        if (v == null || v.get("userId").getAsInt() != caller) {
            return result(false);
        }
        JsonArray classIds = v.getAsJsonArray("classIds");
        for (int i = classIds.size() - 1; i >= 0; i--) {
            if (classIds.get(i).getAsInt() == classID) {
                classIds.remove(i);
            }
        }
        if (classIds.size() == 0) {
            votes(s).remove(v);
        }
        return result(true);
    }

    /** The publisher's draft is published from now on, for the duration it was saved with. */
    private static JsonObject publishDraft(StubServer s, Request r) {
        Integer caller = caller(s, r, r.intGroup(2));
        for (JsonElement e : votes(s)) {
            JsonObject v = e.getAsJsonObject();
            if (caller != null && v.get("id").getAsInt() == r.intGroup(1) && v.get("userId").getAsInt() == caller
                    && v.get("state").getAsInt() == DRAFT) {
                long now = System.currentTimeMillis();
                long duration = v.get("endDate").getAsLong() - v.get("startDate").getAsLong();
                v.addProperty("state", PUBLISHED);
                v.addProperty("startDate", now);
                v.addProperty("endDate", now + duration);
                return result(true);
            }
        }
        return result(false);
    }

    /** The class's students who chose the option: {option:{id,value}, users:[{userID,name,studentID}]}. */
    private static Object votedUsers(StubServer s, Request r) {
        int optionId = r.intGroup(1);
        int classID = r.intGroup(2);
        Integer caller = caller(s, r, r.intGroup(3));
        for (JsonElement e : votes(s)) {
            JsonObject v = e.getAsJsonObject();
            for (JsonElement o : v.getAsJsonArray("options")) {
                JsonObject option = o.getAsJsonObject();
                if (option.get("id").getAsInt() != optionId) {
                    continue;
                }
                if (caller == null || !visible(v, classID, caller)) {
                    return notFound("no such option in the class");
                }
                JsonArray students = clazz(s, classID).getAsJsonArray("students");
                JsonArray users = new JsonArray();
                for (JsonElement voter : option.getAsJsonArray("voters")) {
                    if (StubServer.contains(students, voter.getAsInt())) {
                        JsonObject u = s.user(voter.getAsInt());
                        JsonObject user = new JsonObject();
                        user.addProperty("userID", voter.getAsInt());
                        user.addProperty("name", u.get("name").getAsString());
                        user.addProperty("studentID", u.get("studentID").getAsString());
                        users.add(user);
                    }
                }
                JsonObject value = new JsonObject();
                value.addProperty("id", optionId);
                value.addProperty("value", option.get("value").getAsString());
                JsonObject reply = new JsonObject();
                reply.add("option", value);
                reply.add("users", users);
                return reply;
            }
        }
        return notFound("no such option");
    }

    /**
     * A new vote (TestVoteBean): {vote:{title,selectableCount,state,userId,startDate,endDate,picture?}, userId,
     * options:[{type,value}], classIds}. The caller must teach every class; 2..10 options with text, a title,
     * 1..options selectable, a state of 1 or 2 and an end after the start.
     */
    private static JsonObject save(StubServer s, Request r) {
        JsonObject body = r.json();
        Integer caller = s.tokens.get(r.token);
        JsonObject vote = body.has("vote") ? body.getAsJsonObject("vote") : null;
        JsonArray options = body.has("options") ? body.getAsJsonArray("options") : new JsonArray();
        JsonArray classIds = body.has("classIds") ? body.getAsJsonArray("classIds") : new JsonArray();
        if (caller == null || vote == null || !body.has("userId") || body.get("userId").getAsInt() != caller
                || classIds.size() == 0 || options.size() < 2 || options.size() > 10) {
            return result(false);
        }
        for (JsonElement c : classIds) {
            if (!teaches(s, caller, c.getAsInt())) {
                return result(false);
            }
        }
        String title = vote.has("title") ? vote.get("title").getAsString().trim() : "";
        int selectable = vote.has("selectableCount") ? vote.get("selectableCount").getAsInt() : 0;
        int state = vote.has("state") ? vote.get("state").getAsInt() : 0;
        long start = vote.has("startDate") ? vote.get("startDate").getAsLong() : 0;
        long end = vote.has("endDate") ? vote.get("endDate").getAsLong() : 0;
        if (title.isEmpty() || selectable < 1 || selectable > options.size() || (state != DRAFT && state != PUBLISHED)
                || end <= start) {
            return result(false);
        }
        JsonArray allVotes = votes(s);
        int optionId = 1;
        for (JsonElement e : allVotes) {
            for (JsonElement o : e.getAsJsonObject().getAsJsonArray("options")) {
                optionId = Math.max(optionId, o.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        JsonArray stored = new JsonArray();
        for (JsonElement e : options) {
            String value = e.getAsJsonObject().has("value") ? e.getAsJsonObject().get("value").getAsString().trim() : "";
            if (value.isEmpty()) {
                return result(false);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", optionId++);
            o.addProperty("value", value);
            o.add("voters", new JsonArray());
            stored.add(o);
        }
        JsonObject v = new JsonObject();
        int id = nextId(allVotes);
        v.addProperty("id", id);
        v.addProperty("title", title);
        v.addProperty("selectableCount", selectable);
        v.addProperty("state", state);
        v.addProperty("userId", caller);
        v.addProperty("startDate", start);
        v.addProperty("endDate", end);
        v.addProperty("picture", vote.has("picture") ? vote.get("picture").getAsString() : "");
        v.add("classIds", classIds.deepCopy());
        v.add("options", stored);
        allVotes.add(v);
        JsonObject reply = result(true);
        reply.addProperty("voteId", id);
        return reply;
    }
}
