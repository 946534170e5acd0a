/*
 * Helpers shared by the messaging and class management tests, in two groups. Server-side helpers
 * post chat messages and system notices as JSON to /chat/send and read the server's stored chats
 * and classes while holding the server's monitor. List helpers find a contact or a group by name
 * in an expandable contact list and tap it or count its members.
 */
package com.syrarel.leitea;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrarel.stubserver.StubServer;


import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Helpers of the messages and class management tests. */
final class MessagesSupport {

    private MessagesSupport() {
    }

    /** Sends a chat message to the stand-in server as another user's device does; answers the HTTP status. */
    static int sendAs(StubServer server, String from, String to, boolean group, String text) throws IOException {
        JsonObject m = new JsonObject();
        // nanoTime gives each message its own id within a run.
        m.addProperty("msgId", "t" + System.nanoTime());
        m.addProperty("from", from);
        m.addProperty("to", to);
        // A group message uses GroupChat with the group as its to, and a direct one uses Chat.
        m.addProperty("chatType", group ? "GroupChat" : "Chat");
        m.addProperty("type", "TXT");
        m.addProperty("body", text);
        m.addProperty("time", System.currentTimeMillis());
        m.add("attributes", new JsonObject());
        return post(server, "/chat/send", m);
    }

    /** A system notice the backend sends the user (attributes as table.SysNotify reads them). */
    static int notice(StubServer server, String channel, String to, String title, String content) throws IOException {
        // Stamped with the current time; the overload below takes an explicit time so a test can
        // order notices.
        return notice(server, channel, to, title, content, System.currentTimeMillis());
    }

    static int notice(StubServer server, String channel, String to, String title, String content, long time)
            throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("title", title);
        attributes.addProperty("content", content);
        attributes.addProperty("id", "n" + System.nanoTime());
        // The notice's type is always 1 and its openUrl always empty.
        attributes.addProperty("type", 1);
        attributes.addProperty("openUrl", "");
        JsonObject m = new JsonObject();
        m.addProperty("msgId", "n" + System.nanoTime());
        m.addProperty("from", channel);
        m.addProperty("to", to);
        m.addProperty("chatType", "Chat");
        m.addProperty("type", "TXT");
        m.addProperty("body", content);
        m.addProperty("time", time);
        m.add("attributes", attributes);
        return post(server, "/chat/send", m);
    }

    private static int post(StubServer server, String path, JsonObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.base() + path).openConnection();
        // setDoOutput must be set before getOutputStream, or the body cannot be written.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The body stream is closed first, then getResponseCode completes the request and gives
        // the status the callers return.
        int status = conn.getResponseCode();
        conn.disconnect();
        return status;
    }

    /** The chat messages the server holds from one user to another (or a group). */
    static JsonArray chat(StubServer server, String from, String to) {
        JsonArray list = new JsonArray();
        // Reads state while holding the server's monitor; clazz does the same.
        synchronized (server) {
            JsonArray all = server.state().getAsJsonArray("chat");
            // With no chat array yet, the loop never runs and the list comes back empty.
            for (int i = 0; all != null && i < all.size(); i++) {
                JsonObject m = all.get(i).getAsJsonObject();
                // from and to must both match exactly, so a message sent the other way round is
                // not included.
                if (m.get("from").getAsString().equals(from) && m.get("to").getAsString().equals(to)) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    /**
     * Returns the class object whose classID matches, or null when none does.
     */
    static JsonObject clazz(StubServer server, int classID) {
        synchronized (server) {
            for (com.google.gson.JsonElement e : server.state().getAsJsonArray("classes")) {
                if (e.getAsJsonObject().get("classID").getAsInt() == classID) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Taps the contact of that name in an expandable contact list (its group opened first). */
    static boolean tapContact(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(((com.syrarel.leitea.contact.model.ContactUser) adapter.getChild(g, c)).getName())) {
                    list.expandGroup(g);
                    // The contact's flat row is looked up after its group is expanded, so the
                    // position counts the rows opened above it.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    return list.performItemClick(null, flat, adapter.getChildId(g, c));
                }
            }
        }
        // False when no contact has that name; otherwise the result of performItemClick.
        return false;
    }

    /** The number of contacts in the named group of a contact list. */
    static int groupSize(ExpandableListView list, String groupName) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (groupName.equals(((com.syrarel.leitea.contact.model.ContactGroup) adapter.getGroup(g)).getName())) {
                return adapter.getChildrenCount(g);
            }
        }
        // -1 when no group has that name, which keeps it apart from an existing group with 0
        // members.
        return -1;
    }
}
