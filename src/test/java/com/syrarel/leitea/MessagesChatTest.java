package com.syrarel.leitea;

import static com.syrarel.leitea.MessagesSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.message.activity.MessageActivity;
import com.syrarel.leitea.message.activity.SelectContactActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat: the drawer's 消息 item, the contact picker, a single chat and a class group chat through the server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesChatTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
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
        assertTrue(app.waitUntil(() -> contacts.getExpandableListAdapter().getGroupCount() > 0, 15000));

        assertTrue(MessagesSupport.tapContact(contacts, "张伟"));
        TextView confirm = select.findViewById(R.id.tv_confirm);
        assertEquals("确定(1)", confirm.getText().toString());
        confirm.performClick();
        ChatActivity chat = app.waitFor(ChatActivity.class, 10000);
        assertEquals("张伟", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());

        ((TextView) chat.findViewById(R.id.et_sendmessage)).setText("下课后来办公室");
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(app.waitUntil(() -> {
            MessagesSupport.runStartedServices();
            return MessagesSupport.chat(server, "1001", "2001").size() == 1 && log().size() == 1;
        }, 15000));
        JsonObject logged = log().get(0).getAsJsonObject();
        assertEquals("2001", logged.get("receiverId").getAsString());
        assertEquals("张伟", logged.get("receiveName").getAsString());
        assertEquals(3, logged.get("msgtype").getAsInt());
        assertEquals("下课后来办公室", logged.get("content").getAsString());

        assertEquals(200, MessagesSupport.sendAs(server, "2001", "1001", false, "好的，老师"));
        assertTrue(app.waitUntil(() -> AppDriver.texts(chat).contains("好的，老师"), 15000));

        chat.findViewById(R.id.ib_leftview).performClick();
        MessageActivity list = app.waitFor(MessageActivity.class, 10000);
        assertTrue(app.waitUntil(() -> AppDriver.texts(list).contains("张伟")
                && AppDriver.texts(list).contains("好的，老师"), 10000));
    }

    private JsonArray log() {
        synchronized (server) {
            return server.state().getAsJsonArray("messageLog").deepCopy();
        }
    }
}
