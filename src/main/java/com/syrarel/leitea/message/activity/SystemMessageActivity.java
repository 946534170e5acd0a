/*
 * Shows the SysNotify list of one system conversation, chosen by the "fromKey" extra, which also
 * sets the title. initData resets that conversation's unread count, builds the list and adapter,
 * and loads the notifications through MessageManager.getSysNotify. The success callback sets both
 * the activity's list and the adapter's list to the returned list, then redraws. Pull-to-refresh
 * waits 4 seconds and reloads through the same path. findView must run before initData, which
 * writes into the title view.
 */
package com.syrarel.leitea.message.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.message.adapter.SysMessageAdapter;
import com.syrarel.leitea.message.manager.MessageManager;
import com.syrarel.table.SysNotify;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {
    /**
     * Serves both as the conversation ID for EMChatManager and as the key passed to getSysNotify.
     */
    private String fromKey;
    private EMConversation conversation;
    private ImageButton ib_back;
    private TextView title;
    private ListView list_msg;
    private SysMessageAdapter sysMessageAdapter;
    private List<SysNotify> messages;
    private MessageManager msgManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_sys_activity);
        // Created before initData because getMsg uses it.
        msgManager = new MessageManager(this);
        findView();
        initData();
    }

    @Override
    public void findView() {
        ib_back = (ImageButton) findViewById(R.id.ib_leftview);
        ib_back.setImageResource(R.drawable.public_title_backview);
        title = (TextView) findViewById(R.id.tv_midtext);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
                R.color.color_ff8e20, R.color.color_ffc974,
                R.color.color_38c6f7);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Waits 4000 ms, then reloads and stops the spinner.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                }, 4000);
            }

        });

        ib_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        fromKey = getIntent().getStringExtra("fromKey");
        // Only the two listed keys have their own titles; any other key, including null, gets the
        // "考试通知" title.
        if ("sys_notify_user".equals(fromKey))
            title.setText("系统通知");
        else if ("sys_homework_user".equals(fromKey))
            title.setText("作业通知");
        else
            title.setText("考试通知");
        conversation = EMChatManager.getInstance().getConversation(fromKey);
        // Opening the screen counts every message in this conversation as read.
        conversation.resetUnreadMsgCount();
        list_msg = (ListView) findViewById(R.id.lv_sys_messagelist);
        messages = new ArrayList<SysNotify>();
        getMsg();
        sysMessageAdapter = new SysMessageAdapter(this, messages);
        list_msg.setAdapter(sysMessageAdapter);
    }

    public void refresh() {
        // Clears the current list so the screen empties at once; a successful reload then puts a
        // new list in its place.
        messages.clear();
        getMsg();
        if (sysMessageAdapter != null)
            sysMessageAdapter.notifyDataSetChanged();
    }

    private void getMsg() {
        msgManager.getSysNotify(new MessageManager.SysNotifyCallback() {

            @Override
            public void onGetSysNotifySuccessed(List<SysNotify> notifies) {
                // Assigning the same list object to both fields keeps the activity and the adapter
                // in step for later clears and redraws.
                SystemMessageActivity.this.messages = notifies;
                SystemMessageActivity.this.sysMessageAdapter.messages = notifies;
                SystemMessageActivity.this.sysMessageAdapter
                        .notifyDataSetChanged();
            }

            @Override
            public void onGetSysNotifyFailed() {

            }
        }, fromKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
