/*
 * Opens one conversation, either with a user or with a group, and keeps a ListView in step with
 * it. onCreate works out the target id from the intent, then gets the conversation. It sends any
 * cards still waiting in that conversation, and may forward one text message. Every screen update
 * goes through refresh(), which rebuilds the shared messages list from the conversation and
 * redraws the list. Send callbacks and new-message events can arrive away from the UI thread, so
 * they post refresh() to it. The event listener is registered only between onResume and onPause.
 */
package com.syrarel.leitea.message.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.manager.MessageManager;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天界面：与一个用户（chatType 1，extra "userId"）或一个群（chatType 2，extra "groupId"，
 * 或班级 "class" 的 Classes.getGroupID()）的会话。列出会话中的消息（含测验、投票卡片），
 * 经 MessageManager 发送文字；打开时发出会话中尚未发送的卡片，有 "forward_msg_id" 时转发该条文字消息。
 * 群聊标题栏右侧打开班级信息（班级群）或群组详情（临时群）；长按文字消息可转发给联系人。
 */
public class ChatActivity extends BaseActivity implements EMEventListener {
	/**
	 * Value 1 reads the "userId" extra; any other value takes the group branch in onCreate.
	 */
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;

	/**
	 * Five minutes in milliseconds (300000). A row shows a time header only when its message is
	 * more than this after the previous one: 10:00 then 10:06 gets a header, 10:00 then 10:04 does
	 * not.
	 */
	private static final long TIME_GAP = 5 * 60 * 1000;

	private ImageButton ib_back;
	private TextView tv_title;
	private ListView lv_chat;
	private EditText et_sendmessage;

	private int chatType;
	/**
	 * User id or group id; it keys the conversation and is matched against incoming events in
	 * onEvent.
	 */
	private String toChatUsername;
	/**
	 * Null for a temporary group; getChatTitle may fill it by group-id lookup, and onClick then
	 * uses it to choose which details screen to open.
	 */
	private Classes clazz;
	private EMConversation conversation;
	private MessageManager msgManager;
	private ChatAdapter adapter;
	/**
	 * Snapshot of the conversation that the adapter and the long-press handler index by position;
	 * only refresh() replaces its contents.
	 */
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_chat_activity);

		// A missing "chatType" extra means a single chat.
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		if (chatType == CHATTYPE_SINGLE) {
			toChatUsername = getIntent().getStringExtra("userId");
		} else {
			clazz = (Classes) getIntent().getSerializableExtra("class");
			// A "class" extra takes priority over a plain "groupId" extra.
			toChatUsername = clazz != null ? clazz.getGroupID() : getIntent().getStringExtra("groupId");
		}
		// Without a usable id the screen closes at once; the return keeps the rest of setup from
		// running with no conversation.
		if (!StringUtil.valid(toChatUsername)) {
			ToastUtil.showToast(this, "班级关系未维护到环信！");
			finish();
			return;
		}

		msgManager = new MessageManager(getApplicationContext());
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		// findView must run before refresh(), because refresh() uses the adapter and the ListView
		// it creates.
		findView();
		refresh();

		// 测验、投票界面加入会话的卡片在这里发出
		for (EMMessage message : new ArrayList<EMMessage>(conversation.getAllMessages())) {
			// Walks a copy of the conversation's list and picks only outgoing messages still in
			// CREATE status, meaning added but not yet sent.
			if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.CREATE) {
				send(message);
			}
		}

		String forwardMsgId = getIntent().getStringExtra("forward_msg_id");
		// Skipped when the activity is re-created with saved state, so the same message is not
		// forwarded twice.
		if (forwardMsgId != null && savedInstanceState == null) {
			EMMessage forwardMsg = EMChatManager.getInstance().getMessage(forwardMsgId);
			// An unknown id or a non-text message forwards nothing.
			if (forwardMsg != null && forwardMsg.getType() == EMMessage.Type.TXT) {
				sendText(((TextMessageBody) forwardMsg.getBody()).getMessage());
			}
		}
	}

	@Override
	protected void findView() {
		ib_back = (ImageButton) findViewById(R.id.ib_leftview);
		ib_back.setImageResource(R.drawable.public_title_backview);
		ib_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_midtext);
		tv_title.setText(getChatTitle());
		lv_chat = (ListView) findViewById(R.id.lv_chat);
		adapter = new ChatAdapter();
		lv_chat.setAdapter(adapter);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.btn_send).setOnClickListener(this);
		// The details button is shown and wired only for group chats.
		if (chatType == CHATTYPE_GROUP) {
			View details = findViewById(R.id.ib_rightview);
			details.setVisibility(View.VISIBLE);
			details.setOnClickListener(this);
		}
		lv_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final EMMessage message = messages.get(position);
				// Card messages (those with an "addflag" attribute) and non-text messages get no
				// menu; returning false leaves the long press unconsumed.
				if (message.getType() != EMMessage.Type.TXT || message.getStringAttribute("addflag", null) != null) {
					return false;
				}
				new AlertDialog.Builder(ChatActivity.this).setItems(new String[] { "转发" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ChatActivity.this, SelectContactActivity.class);
								// Only the message id is passed; a chat opened with this extra
								// looks the message up again in onCreate and resends its text.
								intent.putExtra("forward_msg_id", message.getMsgId());
								startActivity(intent);
							}
						}).show();
				return true;
			}
		});
	}

	/**
	 * Single chat returns the contact nickname. A group returns the class name if the group id
	 * maps to a class, otherwise the group's name, and "群聊" if the group is unknown.
	 */
	private String getChatTitle() {
		if (chatType == CHATTYPE_SINGLE) {
			return getNickName(toChatUsername);
		}
		if (clazz == null) {
			clazz = ManagerFactory.managerFactory().courseManager().getClassesByGroupID(toChatUsername);
		}
		if (clazz != null) {
			return clazz.getClassname();
		}
		EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
		return group != null ? group.getGroupName() : "群聊";
	}

	private String getNickName(String username) {
		ContactModel contact = ContactLoader.getLoader(this).getContact();
		// Falls back to the raw username when contact data is not loaded.
		return contact != null ? contact.getNickName(username) : username;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.ib_rightview:
			Intent intent;
			// Class groups open class details; other groups open group details by group id.
			if (clazz != null) {
				intent = new Intent(this, ClassDetailsActivity.class);
				intent.putExtra(ClassDetailsActivity.GROUP_KEY, clazz);
			} else {
				intent = new Intent(this, GroupDetailsActivity.class);
				intent.putExtra("groupname", toChatUsername);
			}
			startActivity(intent);
			break;
		case R.id.btn_send:
			String content = et_sendmessage.getText().toString();
			// Whitespace-only input is rejected, but the text is sent untrimmed.
			if (content.trim().length() == 0) {
				ToastUtil.showToast(this, "请输入消息内容");
			} else {
				sendText(content);
				et_sendmessage.setText("");
			}
			break;
		default:
			break;
		}
	}

	private void sendText(String content) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		if (chatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(content));
		message.setReceipt(toChatUsername);
		// Adding to the conversation before sending lets the refresh inside send() show the new
		// message straight away in its in-progress state.
		conversation.addMessage(message);
		send(message);
	}

	private void send(EMMessage message) {
		msgManager.sendMessage(message, new MessageManager.SendMessageCallback() {
			@Override
			public void onSuccess() {
				// The callback may come off the UI thread, so list updates are posted to it.
				runOnUiThread(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void onError(int code, final String error) {
				runOnUiThread(new Runnable() {
					public void run() {
						ToastUtil.showToast(ChatActivity.this, "发送失败：" + error);
						refresh();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// Runs right after the send starts, so the row can show "发送中…" before either callback
		// fires.
		refresh();
	}

	private void refresh() {
		// Viewing the conversation clears its unread count, which the conversation list displays.
		conversation.resetUnreadMsgCount();
		messages.clear();
		messages.addAll(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
		// Scrolls to the newest message; with an empty list the selection index is -1.
		lv_chat.setSelection(messages.size() - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens only while in the foreground; the refresh() that follows picks up anything that
		// arrived while paused.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		refresh();
	}

	@Override
	protected void onPause() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onPause();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		EMMessage message = (EMMessage) event.getData();
		// Group messages are matched by their recipient (the group id), single messages by their
		// sender; events for other conversations are ignored.
		String username = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
		if (toChatUsername.equals(username)) {
			runOnUiThread(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	}

	private class ChatAdapter extends BaseAdapter {
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM月dd日 HH:mm");

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.message_chat_item, parent, false);
				holder = new ViewHolder();
				holder.row = (LinearLayout) convertView.findViewById(R.id.ll_chat_row);
				holder.time = (TextView) convertView.findViewById(R.id.tv_chat_time);
				holder.name = (TextView) convertView.findViewById(R.id.tv_chat_name);
				holder.bubble = convertView.findViewById(R.id.ll_chat_bubble);
				holder.cardFlag = (TextView) convertView.findViewById(R.id.tv_chat_card_flag);
				holder.content = (TextView) convertView.findViewById(R.id.tv_chat_content);
				holder.cardItem = (TextView) convertView.findViewById(R.id.tv_chat_card_item);
				holder.cardOptions = (TextView) convertView.findViewById(R.id.tv_chat_card_options);
				holder.status = (TextView) convertView.findViewById(R.id.tv_chat_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			EMMessage message = messages.get(position);
			// Own messages are right-aligned on a light blue bubble; incoming ones are
			// left-aligned on white.
			boolean mine = message.direct == EMMessage.Direct.SEND;
			holder.row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			holder.bubble.setBackgroundColor(mine ? 0xFFC9EEFB : Color.WHITE);

			long msgTime = message.getMsgTime();
			// The first row always shows the time.
			if (position == 0 || msgTime - messages.get(position - 1).getMsgTime() > TIME_GAP) {
				holder.time.setText(timeFormat.format(new Date(msgTime)));
				holder.time.setVisibility(View.VISIBLE);
			} else {
				holder.time.setVisibility(View.GONE);
			}

			// Sender names appear only on incoming group messages.
			if (!mine && message.getChatType() == EMMessage.ChatType.GroupChat) {
				holder.name.setText(getNickName(message.getFrom()));
				holder.name.setVisibility(View.VISIBLE);
			} else {
				holder.name.setVisibility(View.GONE);
			}

			String flag = message.getStringAttribute("addflag", null);
			// Test and vote cards show a label, title and item; the "options2" line appears only
			// when that attribute exists.
			if ("test_start_flag".equals(flag) || "vote_start_flag".equals(flag)) {
				holder.cardFlag.setText("test_start_flag".equals(flag) ? "随堂测验" : "投票");
				holder.cardFlag.setVisibility(View.VISIBLE);
				holder.content.setText(message.getStringAttribute("addattribute_title", ""));
				holder.cardItem.setText(message.getStringAttribute("addattribute_item", ""));
				holder.cardItem.setVisibility(View.VISIBLE);
				String options2 = message.getStringAttribute("options2", null);
				holder.cardOptions.setText(options2);
				holder.cardOptions.setVisibility(options2 != null ? View.VISIBLE : View.GONE);
			} else {
				holder.cardFlag.setVisibility(View.GONE);
				holder.cardItem.setVisibility(View.GONE);
				holder.cardOptions.setVisibility(View.GONE);
				// Image messages show a placeholder, and every type other than text or image is
				// labelled as voice.
				if (message.getType() == EMMessage.Type.TXT) {
					holder.content.setText(((TextMessageBody) message.getBody()).getMessage());
				} else if (message.getType() == EMMessage.Type.IMAGE) {
					holder.content.setText("[图片]");
				} else {
					holder.content.setText("[语音]");
				}
			}

			// The sending and failed markers appear only on own messages.
			if (mine && message.status == EMMessage.Status.INPROGRESS) {
				holder.status.setText("发送中…");
				holder.status.setVisibility(View.VISIBLE);
			} else if (mine && message.status == EMMessage.Status.FAIL) {
				holder.status.setText("发送失败");
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	private static class ViewHolder {
		LinearLayout row;
		TextView time;
		TextView name;
		View bubble;
		TextView cardFlag;
		TextView content;
		TextView cardItem;
		TextView cardOptions;
		TextView status;
	}
}
