package com.syrarel.leitea;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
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
        m.addProperty("msgId", "t" + System.nanoTime());
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("chatType", group ? "GroupChat" : "Chat");
        m.addProperty("type", "TXT");
        m.addProperty("body", text);
        m.addProperty("time", System.currentTimeMillis());
        m.add("attributes", new JsonObject());
        return post(server, "/chat/send", m);
    }

    /** A system notice the backend sends the user (attributes as table.SysNotify reads them). */
    static int notice(StubServer server, String channel, String to, String title, String content) throws IOException {
        return notice(server, channel, to, title, content, System.currentTimeMillis());
    }

    static int notice(StubServer server, String channel, String to, String title, String content, long time)
            throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("title", title);
        attributes.addProperty("content", content);
        attributes.addProperty("id", "n" + System.nanoTime());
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
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        conn.disconnect();
        return status;
    }

    /** The chat messages the server holds from one user to another (or a group). */
    static JsonArray chat(StubServer server, String from, String to) {
        JsonArray list = new JsonArray();
        synchronized (server) {
            JsonArray all = server.state().getAsJsonArray("chat");
            for (int i = 0; all != null && i < all.size(); i++) {
                JsonObject m = all.get(i).getAsJsonObject();
                if (m.get("from").getAsString().equals(from) && m.get("to").getAsString().equals(to)) {
                    list.add(m);
                }
            }
        }
        return list;
    }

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

    /** Waits for the main screen's class list, and taps the button of the named class's card. */
    static void tapClassButton(AppDriver app, MainActivity main, String className, int buttonId) {
        ViewPager pager = main.findViewById(R.id.pager);
        if (!app.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 15000)) {
            throw new AssertionError("no class list");
        }
        app.run(300);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int page = 0; page < adapter.getCount(); page++) {
            ListView list = ((Fragment) adapter.instantiateItem(pager, page)).getView()
                    .findViewById(R.id.class_list_listview);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (className.equals(((TextView) row.findViewById(R.id.class_item_name)).getText().toString())) {
                    row.findViewById(buttonId).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no class " + className);
    }

    /** Taps the contact of that name in an expandable contact list (its group opened first). */
    static boolean tapContact(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(((com.syrarel.leitea.contact.model.ContactUser) adapter.getChild(g, c)).getName())) {
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    return list.performItemClick(null, flat, adapter.getChildId(g, c));
                }
            }
        }
        return false;
    }

    /** Pulls the view down from its top, as a user asks a SwipeRefreshLayout for fresh data. */
    static void pullDown(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 50; y <= 800; y += 50) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_UP, x, 800, 0));
    }

    /** The number of contacts in the named group of a contact list. */
    static int groupSize(ExpandableListView list, String groupName) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (groupName.equals(((com.syrarel.leitea.contact.model.ContactGroup) adapter.getGroup(g)).getName())) {
                return adapter.getChildrenCount(g);
            }
        }
        return -1;
    }

    /** Taps the row at the position of a list, as a user does. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /** Taps the clickable view that holds the given text (e.g. a menu row with an android:onClick handler). */
    static void tapText(android.app.Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no text " + text);
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
