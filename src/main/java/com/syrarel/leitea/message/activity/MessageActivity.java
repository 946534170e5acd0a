/*
 * Shows the user's chat conversations in a swipe-to-delete list and opens a system-message or chat
 * screen when one is tapped. The list is reloaded on resume, after a pull-to-refresh and on every
 * chat event. Each reload goes through refresh, which asks MessageManager for conversations,
 * replaces the contents of conversationList and signals the handler. The handler then shows or
 * hides the empty view and notifies the adapter. The chat event listener is registered in each
 * onResume and removed in onDestroy.
 */
package com.syrarel.leitea.message.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.message.adapter.AllHistoryMessageAdapter;
import com.syrarel.leitea.message.manager.MessageManager;
import com.syrarel.leitea.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener,
		EMEventListener {
	private ImageButton ib_back;
	private TextView tv_title;
	private RelativeLayout ll_sendmessage;
	private LoadingPage null_msg;

	private SwipeRefreshLayout swipeRefreshLayout;
	private SwipeMenuListView lv_message;

	/**
	 * Scratch array filled only by the swipe-delete handler with the messages of the conversation
	 * being deleted.
	 */
	EMMessage[] messages = null;

	/**
	 * The same list object is given to the adapter in findView, so it is only cleared and
	 * refilled, never replaced, which lets notifyDataSetChanged show new contents.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();

	private AllHistoryMessageAdapter messageAdapter;

	private MessageManager msgManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity);
		// findView must run first because initDate attaches its listeners to lv_message, which
		// findView looks up.
		findView();
		initDate();
	}

	@Override
	public void findView() {
		ib_back = (ImageButton) findViewById(R.id.ib_leftview);
		ib_back.setImageResource(R.drawable.public_title_backview);
		tv_title = (TextView) findViewById(R.id.tv_midtext);
		null_msg = (LoadingPage) findViewById(R.id.load_view);
		ll_sendmessage = (RelativeLayout) findViewById(R.id.ll_sendmessage);
		ll_sendmessage.setOnClickListener(this);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 在这里添加刷新数据的函数
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								refresh();
								swipeRefreshLayout.setRefreshing(false);
							}
						}, 4000);
					}
				});
		
		msgManager = new MessageManager(getApplicationContext());
		// 获取listview
		lv_message = (SwipeMenuListView) findViewById(R.id.lv_message);
		messageAdapter = new AllHistoryMessageAdapter(this, 1, conversationList);
		lv_message.setAdapter(messageAdapter);
		tv_title.setText("消息通知");
		ib_back.setOnClickListener(this);
	}

	public void initDate() {

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				// Each delete button is 90 dp wide, converted to pixels for this screen.
				deleteItem.setWidth(CommonUtils.dip2px(MessageActivity.this,
						90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		lv_message.setMenuCreator(creator);
		// 侧滑删除
		lv_message
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// The creator adds exactly one menu item, so index 0 is always the delete
						// button.
						switch (index) {
						case 0:
							EMConversation tobeDeleteCons = conversationList
									.get(position);
							// The messages are copied into an array first, so removing them by id
							// does not change the sequence being looped over.
							messages = (EMMessage[]) tobeDeleteCons
									.getAllMessages().toArray(
											new EMMessage[tobeDeleteCons
													.getAllMessages().size()]);
							for (int i = 0; i < messages.length; i++) {
								tobeDeleteCons.removeMessage(messages[i]
										.getMsgId());
							}
							// After its messages are cleared, the conversation is dropped from the
							// chat manager by user name and group flag. The local list entry is
							// then removed and a refresh reloads the list.
							EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup(), false);
							messageAdapter.getMsgList().remove(position);
							messageAdapter.notifyDataSetChanged();
							refresh();
							break;
						}
						return false;
					}
				});

		lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				EMConversation conversation = (EMConversation) messageAdapter.getItem(position);
				String username = conversation.getUserName();
				Intent intent = new Intent(MessageActivity.this, SystemMessageActivity.class);
				// The three system accounts open SystemMessageActivity, and fromKey is set to that
				// account name. Any other name opens ChatActivity instead.
				if("sys_notify_user".equals(username)) {
					intent.putExtra("fromKey", "sys_notify_user");
				}else if ("sys_homework_user".equals(username)) {
					intent.putExtra("fromKey", "sys_homework_user");
				}else if ("sys_exam_user".equals(username)) {
					intent.putExtra("fromKey", "sys_exam_user");
				}else {
					intent = new Intent(MessageActivity.this,ChatActivity.class);
					// Group conversations pass chatType 2 with the name as groupId. One-to-one
					// chats pass the name as userId.
					if(conversation.isGroup()){
						intent.putExtra("chatType", 2);
						intent.putExtra("groupId", username);
					}else{
						intent.putExtra("userId", username);
					}
				}
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		case R.id.ll_sendmessage:
			intent = new Intent(this, SelectContactActivity.class);
			startActivity(intent);
			break;

		case R.id.ib_leftview:
			// When the screen was opened with a "notify" extra, MainActivity is started before
			// this screen finishes, so the back button returns the user there.
			if(getIntent().getStringExtra("notify")!=null){
				Intent notyIntent = new Intent(MessageActivity.this,MainActivity.class);
				startActivity(notyIntent);
			}
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Puts the loading page in state 1 until the handler sets its final state after the data
		// arrives.
		null_msg.showPagerView(1);
		super.onResume();
		// 注册新消息广播
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		// Reloads on every resume so that deletions or new messages from other screens show up.
		refresh();
	}

	public void refresh() {
		// The query runs inside a Runnable posted to the handler. Its callback swaps the list
		// contents and sends message 0 to redraw.
		handler.post(new Runnable() {
			public void run() {
				msgManager.getMsgNotifyConversation(new MessageManager.ConversationCallback() {
					@Override
					public void onSuccessed(List<EMConversation> cs) {
						conversationList.clear();
						conversationList.addAll(cs);
						handler.sendEmptyMessage(0);
					}
				});
				
			}
		});
	}

	/**
	 * Created when the activity is constructed, so it runs on the main thread's looper. Every
	 * message, whatever its code, refreshes the empty view and the adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (messageAdapter != null) {
				// An empty result shows the loading page in state 2. Otherwise the page is hidden
				// so the list is visible.
				if(conversationList.size()==0){
					null_msg.setVisibility(View.VISIBLE);
					null_msg.showPagerView(2);
				}else{
					null_msg.setVisibility(View.GONE);
				}
				messageAdapter.notifyDataSetChanged();
			}
		};
	};

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Each branch ends in the same full refresh, so every event type reloads the whole list.
		switch (event.getEvent()) {
		case EventNewMessage:
			EMMessage message = (EMMessage) event.getData();
			String username = null;
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				username = message.getTo();
			} else {
				username = message.getFrom();
			}

			refresh();

			break;
		case EventDeliveryAck:

			refresh();
			break;
		case EventReadAck:

			refresh();
			break;
		// add other events in case you are interested in

		case EventOfflineMessage:

			refresh();
			break;

		default:
			refresh();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		sendBroadcast(new Intent("hideredpoint"));
		// Unregisters the receiver held by the adapter and removes the chat listener before the
		// activity is torn down.
		unregisterReceiver(messageAdapter.receiver);
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onDestroy();
	}
}
