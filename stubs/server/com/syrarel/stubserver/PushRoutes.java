/*
 * Stand-in server (see StubServer): the push service the JPush stand-in (stubs/cn/jpush) polls. A push is a custom
 * message (text) for an alias, the user id the app registers under; queue keeps it in the state's "pushes", and
 * GET /push/receive/<alias> hands the alias the messages waiting for it, once, in the order they came.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PushRoutes {

    static void register(StubServer s) {
        s.route("GET", "/push/receive/([^/]+)", r -> receive(s, r.group(1)));
    }

    static JsonArray pushes(StubServer s) {
        if (!s.data.has("pushes")) {
            s.data.add("pushes", new JsonArray());
        }
        return s.data.getAsJsonArray("pushes");
    }

    static void queue(StubServer s, String alias, String message) {
        JsonObject push = new JsonObject();
        push.addProperty("alias", alias);
        push.addProperty("message", message);
        pushes(s).add(push);
    }

    private static JsonArray receive(StubServer s, String alias) {
        JsonArray list = new JsonArray();
        for (JsonElement e : pushes(s)) {
            if (e.getAsJsonObject().get("alias").getAsString().equals(alias)) {
                list.add(e.getAsJsonObject().get("message"));
            }
        }
        pushes(s).asList().removeIf(e -> e.getAsJsonObject().get("alias").getAsString().equals(alias));
        return list;
    }
}
