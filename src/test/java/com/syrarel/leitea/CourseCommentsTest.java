/*
 * Robolectric tests of the course comment screens, reached from the comment button on the first
 * learn page's toolbar, with checks both on screen and against the stub server's JSON state.
 * Private helpers read the list rows, the title and the long-press menu, and compose sends a text
 * through the compose screen and waits for the list to come back. Every test starts from
 * openComments, which waits for at least one row so that later checks see loaded data. The
 * server's comments array grows or shrinks as the app posts and deletes.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.CommentActivity;
import com.syrarel.leitea.activity.CommentComposeActivity;
import com.syrarel.leitea.activity.CourseLearnActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The comments on a course, opened from a learn page: reading, writing, replying, deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class CourseCommentsTest {

    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Kept from setup so that tests can read the comments the server has saved.
     */
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    private CommentActivity openComments() {
        // Opens page 0 of the lesson; the comment button sits on the learn page's toolbar.
        CourseLearnActivity learn = CourseSteps.openPage(app, 0);
        learn.findViewById(R.id.course_learn_toolbar_comment).performClick();
        CommentActivity comments = app.waitFor(CommentActivity.class, 5000);
        // Allows up to ten seconds for the first fetch to fill the list.
        assertTrue(app.waitUntil(() -> listed(comments).size() > 0, 10000));
        return comments;
    }

    private static ListView list(CommentActivity comments) {
        return comments.findViewById(R.id.comment_listview);
    }

    /** The comment texts the list shows, top first. */
    private static List<String> listed(CommentActivity comments) {
        List<String> texts = new ArrayList<>();
        ListView list = list(comments);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView detail = list.getChildAt(i).findViewById(R.id.listview_detail_textview);
            // Rows without a detail text view are skipped, so the result holds only comment texts,
            // in row order.
            if (detail != null) {
                texts.add(detail.getText().toString());
            }
        }
        return texts;
    }

    private static String title(CommentActivity comments) {
        return AppDriver.text(comments.findViewById(R.id.course_title_textview));
    }

    /** Writes the text on the compose screen the view opens, sends it, and returns to the list. */
    private void compose(CommentActivity comments, String text) {
        comments.findViewById(R.id.comment_compose_view).performClick();
        CommentComposeActivity compose = app.waitFor(CommentComposeActivity.class, 5000);
        ((EditText) compose.findViewById(R.id.comment_compose_edittext)).setText(text);
        compose.findViewById(R.id.comment_send_textview).performClick();
        // Waits up to fifteen seconds for this same list activity to be back on top after sending.
        app.waitFor(comments, 15000);
    }

    private List<JsonObject> serverComments() {
        List<JsonObject> list = new ArrayList<>();
        // Each element of the server's comments array must be a JSON object, or getAsJsonObject
        // throws.
        for (JsonElement e : server.state().getAsJsonArray("comments")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** Long-presses the row and returns the context menu the app offers for it. */
    private static AlertDialog contextMenu(AppDriver app, CommentActivity comments, int position) {
        ListView list = list(comments);
        // showContextMenuForChild returns false when no menu is created, which fails the test at
        // once.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        app.run(200);
        // The menu is taken to be the latest dialog shown, so the 200 ms run before this line
        // gives the dialog time to appear.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no context menu", menu.isShowing());
        return menu;
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Each adapter item is turned into a string with String.valueOf, so a null item reads
            // as "null".
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    @Test
    public void theCoursesCommentsAreListedAndANewOneIsKept() {
        CommentActivity comments = openComments();
        // The title counts the top-level comments: one seeded comment gives a count of 1.
        assertEquals("评论(1)", title(comments));
        assertEquals(List.of("第一单元很适合开学第一周使用。"), listed(comments));
        assertTrue(AppDriver.texts(comments).containsAll(List.of("李老师", "1条回复")));

        compose(comments, "很好的入门课程");
        assertEquals("评论(2)", title(comments));
        assertEquals("很好的入门课程", listed(comments).get(0));
        // Index 2 is the new comment: the server already held two entries, the seeded comment and
        // its one reply, so the post is appended as the third.
        JsonObject saved = serverComments().get(2);
        assertEquals("很好的入门课程", saved.get("text").getAsString());
        // The user id, the name and a parentID of 0 show a top-level comment sent by the signed-in
        // teacher.
        assertEquals(1001, saved.get("userID").getAsInt());
        assertEquals(0, saved.get("parentID").getAsInt());
        assertEquals("王老师", saved.get("username").getAsString());
    }

    @Test
    public void aReplyIsWrittenUnderItsComment() {
        CommentActivity comments = openComments();
        // Clicking a row opens that comment's replies in a new CommentActivity.
        list(comments).performItemClick(list(comments).getChildAt(0), 0, 0);
        app.waitUntil(() -> app.top() != comments, 5000);
        // The replies screen is the same activity class, so it is found as whatever is now on top
        // instead of by class.
        CommentActivity replies = (CommentActivity) app.top();
        assertTrue(app.waitUntil(() -> listed(replies).size() == 1, 10000));
        assertEquals("回复(1)", title(replies));
        assertEquals(List.of("同意，我们班也这样安排。"), listed(replies));

        compose(replies, "第二周再做练习");
        assertEquals("回复(2)", title(replies));
        JsonObject saved = serverComments().get(2);
        assertEquals("第二周再做练习", saved.get("text").getAsString());
        // parentID 1 ties the reply to the comment that was clicked.
        assertEquals(1, saved.get("parentID").getAsInt());

        replies.finish();
        app.waitFor(CommentActivity.class, 5000);
        // Back on the comment list, the reply count has gone from 1 to 2.
        assertTrue(AppDriver.texts(comments).contains("2条回复"));
    }

    @Test
    public void onlyTheTeachersOwnCommentsCanBeDeleted() {
        CommentActivity comments = openComments();
        compose(comments, "这条稍后删除");
        // The new comment is listed first, above the seeded one.
        assertEquals(List.of("这条稍后删除", "第一单元很适合开学第一周使用。"), listed(comments));

        // Row 1 is the other teacher's seeded comment.
        AlertDialog menu = contextMenu(app, comments, 1);
        assertEquals("another teacher's comment can only be replied to", List.of("回复"), items(menu));
        menu.dismiss();
        app.run(200);

        menu = contextMenu(app, comments, 0);
        assertEquals(List.of("回复", "删除"), items(menu));
        // Item 1 is the delete entry, chosen by its position in the menu.
        menu.getListView().performItemClick(null, 1, 1);
        app.confirmDialog();
        assertTrue(app.waitUntil(() -> listed(comments).size() == 1, 10000));
        assertEquals("评论(1)", title(comments));
        // The server is back to its two seeded entries.
        assertEquals(2, serverComments().size());
        assertFalse(server.state().toString().contains("这条稍后删除"));
    }

    @Test
    public void myCommentsListsOnlyTheTeachersOwn() {
        CommentActivity comments = openComments();
        // This view opens a CommentActivity that lists only the signed-in teacher's entries.
        comments.findViewById(R.id.comment_my_compose_view).performClick();
        app.waitUntil(() -> app.top() != comments, 5000);
        CommentActivity mine = (CommentActivity) app.top();
        assertTrue(app.waitUntil(() -> listed(mine).size() > 0, 10000));
        assertEquals("我的评论", title(mine));
        // The only own entry is the seeded reply, so the filter also includes replies.
        assertEquals(List.of("同意，我们班也这样安排。"), listed(mine));
        assertFalse(AppDriver.texts(mine).contains("李老师"));

        // back on the course's comments, a row opens its own comment's replies
        mine.finish();
        app.waitFor(comments, 5000);
        // Row 0 is the seeded comment, which has one reply.
        list(comments).performItemClick(list(comments).getChildAt(0), 0, 0);
        app.waitUntil(() -> app.top() != comments, 5000);
        assertEquals("回复(1)", title((CommentActivity) app.top()));
    }
}
