/*
 * Stand-in server (see StubServer): the courses a teacher holds, with a timestamp that changes with the list.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class CourseRoutes {

    static void register(StubServer s) {
        s.route("GET", "/course/mycourses/timestamp/(\\d+)", r -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("timestamp", Integer.toHexString(myCourses(s, r.intGroup(1)).toString().hashCode()));
            return reply;
        });
        s.route("GET", "/course/mycourses/(\\d+)", r -> myCourses(s, r.intGroup(1)));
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
            o.addProperty("link", s.courseLink(c));
            o.addProperty("androidCover", "");
            list.add(o);
        }
        return list;
    }
}
