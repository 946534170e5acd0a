package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.message.activity.ClassDetailsActivity;
import com.syrarel.leitea.message.activity.MessageActivity;
import com.syrarel.leitea.message.activity.SelectContactActivity;
import com.syrarel.leitea.message.activity.SystemMessageActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Chat: the drawer's 消息 item, the contact picker, a single chat and a class group chat through the server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesChatTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        // The server is kept so tests can read its state and send messages as other users.
        server = AppDriver.server();
    }

    @Test
    public void teacherChatsWithAStudentPickedFromTheContacts() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_message_layout).performClick();
        MessageActivity messages = app.waitFor(MessageActivity.class, 10000);
        messages.findViewById(R.id.ll_sendmessage).performClick();
        SelectContactActivity select = app.waitFor(SelectContactActivity.class, 10000);
        ExpandableListView contacts = select.findViewById(R.id.lv_contact_list);
        // Contacts load from the server, so wait until at least one group shows.
        assertTrue(app.waitUntil(() -> contacts.getExpandableListAdapter().getGroupCount() > 0, 15000));

        // tapContact tells whether the name was found and tapped.
        assertTrue(MessagesSupport.tapContact(contacts, "张伟"));
        TextView confirm = select.findViewById(R.id.tv_confirm);
        assertEquals("确定(1)", confirm.getText().toString());
        confirm.performClick();
        ChatActivity chat = app.waitFor(ChatActivity.class, 10000);
        assertEquals("张伟", AppDriver.text(chat.findViewById(R.id.tv_midtext)));

        ((TextView) chat.findViewById(R.id.et_sendmessage)).setText("下课后来办公室");
        chat.findViewById(R.id.btn_send).performClick();
        // The server's chat record and the message log must each hold exactly this one message.
        assertTrue(app.waitUntil(() -> MessagesSupport.chat(server, "1001", "2001").size() == 1 && log().size() == 1,
                15000));
        JsonObject logged = log().get(0).getAsJsonObject();
        assertEquals("2001", logged.get("receiverId").getAsString());
        assertEquals("张伟", logged.get("receiveName").getAsString());
        // A single chat is logged as msgtype 3; the class group chat below is logged as 1.
        assertEquals(3, logged.get("msgtype").getAsInt());
        assertEquals("下课后来办公室", logged.get("content").getAsString());

        // sendAs returns the HTTP status; false sends to a person, not a group.
        assertEquals(200, MessagesSupport.sendAs(server, "2001", "1001", false, "好的，老师"));
        assertTrue(app.waitUntil(() -> AppDriver.texts(chat).contains("好的，老师"), 15000));

        chat.findViewById(R.id.ib_leftview).performClick();
        MessageActivity list = app.waitFor(MessageActivity.class, 10000);
        // The conversation row shows the peer's name and the latest message.
        assertTrue(app.waitUntil(() -> AppDriver.texts(list).contains("张伟")
                && AppDriver.texts(list).contains("好的，老师"), 10000));
    }

    @Test
    public void pullingTheContactsDownFetchesThemAgain() {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_message_layout).performClick();
        app.waitFor(MessageActivity.class, 10000).findViewById(R.id.ll_sendmessage).performClick();
        SelectContactActivity select = app.waitFor(SelectContactActivity.class, 10000);
        ExpandableListView contacts = select.findViewById(R.id.lv_contact_list);
        assertTrue(app.waitUntil(() -> MessagesSupport.groupSize(contacts, "英语三班") == 2, 15000));
        assertEquals(1, MessagesSupport.groupSize(contacts, "教师"));

        // The server changes its state on its own threads, so test edits take the same lock.
        synchronized (server) {
            // Adding student 2001 to class 13 grows 英语三班 from 2 to 3 once the contacts are fetched
            // again.
            MessagesSupport.clazz(server, 13).getAsJsonArray("students").add(2001);
        }
        AppDriver.pullDown(select.findViewById(R.id.swipe_refreshLayout));
        assertTrue(app.waitUntil(() -> MessagesSupport.groupSize(contacts, "英语三班") == 3, 15000));
    }

    @Test
    public void aContactFoundByNameOpensTheChatAtOnce() {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_message_layout).performClick();
        app.waitFor(MessageActivity.class, 10000).findViewById(R.id.ll_sendmessage).performClick();
        SelectContactActivity select = app.waitFor(SelectContactActivity.class, 10000);
        ExpandableListView contacts = select.findViewById(R.id.lv_contact_list);
        assertTrue(app.waitUntil(() -> contacts.getExpandableListAdapter().getGroupCount() > 0, 15000));

        select.findViewById(R.id.rl_search).performClick();
        ((TextView) select.findViewById(R.id.et_search)).setText("刘");
        ListView found = select.findViewById(R.id.search_listview);
        // Only one contact matches "刘".
        assertTrue(app.waitUntil(() -> found.getChildCount() == 1, 10000));
        assertTrue(AppDriver.texts(found).contains("刘洋"));
        AppDriver.tapRow(found, 0);
        ChatActivity chat = app.waitFor(ChatActivity.class, 10000);
        assertEquals("刘洋", AppDriver.text(chat.findViewById(R.id.tv_midtext)));
    }

    @Test
    public void classGroupChatFromTheClassCardReachesTheClassAndShowsItsMembersReplies() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        ChatActivity chat = app.openFromClassList(main, "英语一班", R.id.class_item_chat, ChatActivity.class);
        assertEquals("英语一班", AppDriver.text(chat.findViewById(R.id.tv_midtext)));

        ((TextView) chat.findViewById(R.id.et_sendmessage)).setText("明天交作业");
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(app.waitUntil(() -> MessagesSupport.chat(server, "1001", "class-group-11").size() == 1
                && log().size() == 1, 15000));
        // The message waits for every member of class 11 except the sender 1001.
        assertEquals("[\"1002\",\"2001\",\"2002\"]",
                MessagesSupport.chat(server, "1001", "class-group-11").get(0).getAsJsonObject().get("waiting").toString());
        JsonObject logged = log().get(0).getAsJsonObject();
        assertEquals(1, logged.get("msgtype").getAsInt());
        // The log names the class id, while the chat goes to "class-group-11".
        assertEquals("11", logged.get("receiverId").getAsString());
        assertEquals("英语一班", logged.get("receiveName").getAsString());

        assertEquals(200, MessagesSupport.sendAs(server, "2002", "class-group-11", true, "收到"));
        assertTrue(app.waitUntil(() -> AppDriver.texts(chat).contains("收到"), 15000));
        // A group reply shows its sender's name.
        assertTrue(AppDriver.texts(chat).contains("刘洋"));
        // a student of another class can't write to this class's group
        assertEquals(404, MessagesSupport.sendAs(server, "2003", "class-group-11", true, "你好"));
    }

    @Test
    public void aMessageTheServerRefusesIsMarkedFailedAndNotLogged() {
        MainActivity main = app.signIn("teacher", "123456");
        ChatActivity chat = app.openFromClassList(main, "英语二班", R.id.class_item_chat, ChatActivity.class);
        synchronized (server) {
            // With class 12 gone, the server refuses the message sent to 英语二班.
            server.state().getAsJsonArray("classes").remove(MessagesSupport.clazz(server, 12));
        }
        ((TextView) chat.findViewById(R.id.et_sendmessage)).setText("在吗");
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.texts(chat).containsAll(Arrays.asList("在吗", "发送失败")), 15000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发送失败："));
        // One more second passes, so a late log entry would be caught.
        app.run(1000);
        assertEquals(0, log().size());
    }

    @Test
    public void theClassGroupChatOpensTheClassMembers() {
        MainActivity main = app.signIn("teacher", "123456");
        ChatActivity chat = app.openFromClassList(main, "英语一班", R.id.class_item_chat, ChatActivity.class);
        chat.findViewById(R.id.ib_rightview).performClick();
        ClassDetailsActivity details = app.waitFor(ClassDetailsActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(details).containsAll(Arrays.asList("班级信息", "英语一班",
                "EN1601", "教师（2）", "学生（2）", "王老师,李老师", "张伟", "刘洋")), 15000));
    }

    @Test
    public void aStudentsMessageShowsTheRedDotAndARowThatOpensTheChatAndCanBeDeleted() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        View redPoint = main.findViewById(R.id.menu_message_unread);
        // There is no red dot before any message arrives.
        assertEquals(View.GONE, redPoint.getVisibility());
        assertEquals(200, MessagesSupport.sendAs(server, "2001", "1001", false, "老师好"));
        assertTrue(app.waitUntil(() -> redPoint.getVisibility() == View.VISIBLE, 15000));

        main.findViewById(R.id.menu_message_layout).performClick();
        // Opening the messages clears the red dot at once.
        assertEquals(View.GONE, redPoint.getVisibility());
        MessageActivity messages = app.waitFor(MessageActivity.class, 10000);
        ListView list = messages.findViewById(R.id.lv_message);
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1, 10000));
        List<String> row = AppDriver.texts(list.getChildAt(0));
        // "1" is the unread count.
        assertTrue(row.toString(), row.contains("张伟") && row.contains("老师好") && row.contains("1"));

        AppDriver.tapRow(list, 0);
        ChatActivity chat = app.waitFor(ChatActivity.class, 10000);
        assertTrue(AppDriver.texts(chat).contains("老师好"));
        chat.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(MessageActivity.class, 10000);
        // After the chat is read, the row no longer shows the count.
        assertTrue(app.waitUntil(() -> !AppDriver.texts(list.getChildAt(0)).contains("1"), 10000));

        // slid left, the row's delete button removes the conversation
        ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        assertTrue(app.waitUntil(() -> list.getChildCount() == 0, 10000));
        // Deleting the row also drops the conversation stored under the student's id.
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("2001"));
    }

    @Test
    public void aNoticeOfTheBackendIsListedFirstAndOpensTheSystemNotices() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        assertEquals(200, MessagesSupport.sendAs(server, "2002", "1001", false, "作业交了"));
        assertEquals(200, MessagesSupport.notice(server, "sys_notify_user", "1001", "期末安排", "第18周期末考试"));
        main.findViewById(R.id.menu_message_layout).performClick();
        MessageActivity messages = app.waitFor(MessageActivity.class, 10000);
        ListView list = messages.findViewById(R.id.lv_message);
        assertTrue(app.waitUntil(() -> list.getChildCount() == 2, 15000));
        // The notice row comes first even though the student's message was sent before it.
        assertTrue(AppDriver.texts(list.getChildAt(0)).containsAll(Arrays.asList("系统通知", "期末安排")));

        AppDriver.tapRow(list, 0);
        SystemMessageActivity notices = app.waitFor(SystemMessageActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(notices)
                .containsAll(Arrays.asList("系统通知", "期末安排", "第18周期末考试")), 10000));
    }

    @Test
    public void afterReadingTheNoticesTheirRowStillShowsTheNewestOne() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        long now = System.currentTimeMillis();
        // The notices are a minute apart, so their order is fixed: newest first.
        assertEquals(200, MessagesSupport.notice(server, "sys_notify_user", "1001", "开学通知", "9月1日开学", now - 60000));
        assertEquals(200, MessagesSupport.notice(server, "sys_notify_user", "1001", "放假通知", "10月1日放假", now));
        main.findViewById(R.id.menu_message_layout).performClick();
        MessageActivity messages = app.waitFor(MessageActivity.class, 10000);
        ListView list = messages.findViewById(R.id.lv_message);
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1
                && AppDriver.texts(list.getChildAt(0)).contains("放假通知"), 15000));

        AppDriver.tapRow(list, 0);
        SystemMessageActivity notices = app.waitFor(SystemMessageActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(notices).containsAll(Arrays.asList("放假通知", "开学通知")), 10000));
        List<String> texts = AppDriver.texts(notices);
        assertTrue(texts.indexOf("放假通知") < texts.indexOf("开学通知"));
        notices.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(MessageActivity.class, 10000);
        // Gives the list time to refresh before its row is read.
        app.run(500);
        // Reading the notices does not replace the row's newest notice with an older one.
        assertTrue(AppDriver.texts(list.getChildAt(0)).toString(), AppDriver.texts(list.getChildAt(0)).contains("放假通知"));
    }

    @Test
    public void aLongPressedMessageIsForwardedToAnotherContact() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        assertEquals(200, MessagesSupport.sendAs(server, "2001", "1001", false, "明天考试"));
        main.findViewById(R.id.menu_message_layout).performClick();
        MessageActivity messages = app.waitFor(MessageActivity.class, 10000);
        ListView list = messages.findViewById(R.id.lv_message);
        assertTrue(app.waitUntil(() -> list.getChildCount() == 1, 15000));
        AppDriver.tapRow(list, 0);
        ChatActivity chat = app.waitFor(ChatActivity.class, 10000);

        ListView lines = chat.findViewById(R.id.lv_chat);
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        // The first menu item forwards the message and opens the contact picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SelectContactActivity select = app.waitFor(SelectContactActivity.class, 10000);
        ExpandableListView contacts = select.findViewById(R.id.lv_contact_list);
        assertTrue(app.waitUntil(() -> contacts.getExpandableListAdapter().getGroupCount() > 0, 15000));
        assertTrue(MessagesSupport.tapContact(contacts, "刘洋"));
        // When forwarding, picking a contact opens a confirm dialog naming it and showing the
        // message.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("发送到  刘洋", AppDriver.text(prompt.findViewById(R.id.forward_name)));
        assertEquals("明天考试", AppDriver.text(prompt.findViewById(R.id.content)));
        prompt.findViewById(R.id.forward_confirm).performClick();

        ChatActivity forwarded = app.waitFor(ChatActivity.class, 10000);
        assertEquals("刘洋", AppDriver.text(forwarded.findViewById(R.id.tv_midtext)));
        // The forwarded text reaches 刘洋's chat on the server.
        assertTrue(app.waitUntil(() -> MessagesSupport.chat(server, "1001", "2002").size() == 1, 15000));
        assertEquals("明天考试", MessagesSupport.chat(server, "1001", "2002").get(0).getAsJsonObject()
                .get("body").getAsString());
    }

    private JsonArray log() {
        synchronized (server) {
            // deepCopy gives the caller a snapshot, so the server thread can go on changing the
            // log while the test reads it.
            return server.state().getAsJsonArray("messageLog").deepCopy();
        }
    }
}
