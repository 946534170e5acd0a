package com.syrarel.leitea;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrarel.leitea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.leitea.classtest.ui.view.wheelview.WheelView;
import com.syrarel.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The steps the class-test tests share: how a teacher reaches the screens and works them. */
final class ClassTestSteps {

    private ClassTestSteps() {
    }

    /** Seeded start and end dates (ms): 501, 502, 503 start, and their ends. */
    static final long START_501 = 1476093600000L, START_502 = 1477990800000L, START_503 = 4070937600000L;
    static final long END_502 = 4102423200000L, END_503 = 4071578400000L;

    /** A date as the app shows it (this machine's time zone). */
    static String at(long ms, String pattern) {
        // Uses the default time zone and locale, so expected texts follow the machine the tests
        // run on.
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(ms));
    }

    static JsonObject state() throws IOException {
        // The live server state: tests edit it to change what the app gets on its next request.
        return StubServer.start().state();
    }

    static JsonObject quiz(int id) throws IOException {
        for (JsonElement e : state().getAsJsonArray("quizzes")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        // Null when no quiz has that id, as after a refused publish.
        return null;
    }

    /** Signs in and taps 测验 on the class's row of the main screen. */
    static TestSubmitedActivity openTests(AppDriver app, String className) {
        TestSubmitedActivity tests = app.openFromClassList(app.signIn("teacher", "123456"), className,
                R.id.class_item_test, TestSubmitedActivity.class);
        ListView list = tests.findViewById(R.id.test_publish_ListView);
        // Waits for at least one row, so callers can tap rows at once.
        assertTrue(app.waitUntil(() -> list.getChildCount() > 0, 15000));
        return tests;
    }

    /** Opens the date picker with the row and confirms the time the given number of years from now. */
    static void pickYearsAhead(Activity activity, int row, int years) {
        activity.findViewById(row).performClick();
        // The date picker is a popup window, taken as the latest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ((WheelView) popup.getContentView().findViewById(R.id.test_date_year)).setCurrentItem(years);
        popup.getContentView().findViewById(R.id.test_date_submit).performClick();
    }

    /** The test cards in the group's chat conversation (as titles). */
    static List<String> cards(String groupId) {
        List<String> cards = new ArrayList<>();
        for (EMMessage m : EMChatManager.getInstance().getConversation(groupId).getAllMessages()) {
            // Only test-start cards count; other messages are skipped, and missing attributes read
            // as empty.
            if ("test_start_flag".equals(m.getStringAttribute("addflag", null))) {
                cards.add(m.getStringAttribute("addattribute_title", "") + " " + m.getStringAttribute("addid", ""));
            }
        }
        return cards;
    }
}
