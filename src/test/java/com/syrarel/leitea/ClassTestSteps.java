package com.syrarel.leitea;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.leitea.classtest.ui.view.wheelview.WheelView;
import com.syrarel.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(ms));
    }

    static JsonObject state() throws IOException {
        return StubServer.start().state();
    }

    static JsonObject quiz(int id) throws IOException {
        for (JsonElement e : state().getAsJsonArray("quizzes")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Signs in and taps 测验 on the class's row of the main screen's first year (2016). */
    static TestSubmitedActivity openTests(AppDriver app, String className) {
        MainActivity main = app.signIn("teacher", "123456");
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(app.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 15000));
        app.run(300);
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 0);
        ListView classes = page.getView().findViewById(R.id.class_list_listview);
        row(classes, className).findViewById(R.id.class_item_test).performClick();
        TestSubmitedActivity tests = app.waitFor(TestSubmitedActivity.class, 10000);
        ListView list = tests.findViewById(R.id.test_publish_ListView);
        assertTrue(app.waitUntil(() -> list.getChildCount() > 0, 15000));
        return tests;
    }

    /** The row of a list that shows the text, once the list shows it. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    static void tapRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Waits for the list to show the text, then taps that row. */
    static void tapRowWhenShown(AppDriver app, ListView list, String text) {
        assertTrue(text, app.waitUntil(() -> AppDriver.texts(list).contains(text), 15000));
        tapRow(list, text);
    }

    /** Opens the date picker with the row and confirms the time the given number of years from now. */
    static void pickYearsAhead(Activity activity, int row, int years) {
        activity.findViewById(row).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ((WheelView) popup.getContentView().findViewById(R.id.test_date_year)).setCurrentItem(years);
        popup.getContentView().findViewById(R.id.test_date_submit).performClick();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A user's downward pull on a refresh layout. */
    static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
    }

    /** The test cards in the group's chat conversation (as titles). */
    static List<String> cards(String groupId) {
        List<String> cards = new ArrayList<>();
        for (EMMessage m : EMChatManager.getInstance().getConversation(groupId).getAllMessages()) {
            if ("test_start_flag".equals(m.getStringAttribute("addflag", null))) {
                cards.add(m.getStringAttribute("addattribute_title", "") + " " + m.getStringAttribute("addid", ""));
            }
        }
        return cards;
    }

    /** The first view of the given class under the root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
