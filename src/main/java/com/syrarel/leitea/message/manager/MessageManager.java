/*
 * Wraps the chat SDK for this app's messaging: it sends messages, builds ad-hoc group chats, lists
 * conversations and reads and stores system notices. Temporary groups are told apart from other
 * groups by TEMP_GROUP_DESC in the group description, which createConversation writes and
 * isTempGroup checks. After a successful send, the message is handed to MessageService so it can
 * be logged. The asynchronous methods do SDK work on a new thread and post the result to a Handler
 * built on the caller's thread, so callbacks run there and the caller needs a Looper. System
 * notices are imported as received messages from fixed sender IDs, and getSysNotify later reads
 * them back by that sender ID.
 */
package com.syrarel.leitea.message.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.manager.BaseManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.service.MessageService;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.table.SysNotify;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 通讯模块管理类
 * 
 */
public class MessageManager extends BaseManager {
	/**
	 * Marker written into a group description to flag a temporary group. A class ID may follow it
	 * after "|", and isTempGroup finds the marker anywhere in the description with indexOf.
	 */
	private static final String TEMP_GROUP_DESC = "syrarel_lei_temp_group";

	public MessageManager(Context context) {
		super(context);
	}

	/**
	 * A message with no valid recipient is rejected before the SDK is called, with error code 1.
	 * Otherwise SDK success, error and progress are forwarded to the callback.
	 */
	public void sendMessage(final EMMessage msg, final SendMessageCallback callback) {
		String to = msg.getTo();
		if (!StringUtil.valid(to)) {
			callback.onError(1, "班级关系未维护到环信！");
		} else {
			EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {

				@Override
				public void onSuccess() {
					callback.onSuccess();

					// Logging starts only after a successful send. The message travels as a
					// parcelable extra under "msg", the key MessageService reads.
					mContext.startService(new Intent(mContext, MessageService.class).putExtra("msg", msg));
				}

				@Override
				public void onError(int code, String error) {
					callback.onError(code, error);
					// Failures also go to analytics, with the code and the text joined by a
					// newline.
					MobclickAgent.reportError(mContext, new Exception(code + "\n" + error));
				}

				@Override
				public void onProgress(int progress, String status) {
					callback.onProgress(progress, status);
				}
			});
		}
	}

	/**
	 * 创建聊天群
	 * 
	 * @param usernames
	 *            参与聊天的成员帐号
	 */
	public void createConversation(final List<String> usernames, final ChatGroupCallback callback, final String classID, final String... groupID) {
		// The Handler is created on the calling thread, so both callbacks run on it. A message
		// with what 0 carries the group, and what 1 signals failure.
		final Handler handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 0:
					callback.onCreateGroupSuccessed((EMGroup) msg.obj);
					break;
				case 1:
					callback.onCreateGroupFailed();
					break;
				default:
					break;
				}

			}
		};
		// Moves the blocking SDK group calls off the calling thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					StringBuffer nickNames = new StringBuffer();
					ContactModel contact = ContactLoader.getLoader(mContext).getContact();
					for (int i = 0; i < usernames.size(); i++) {
						nickNames.append(contact.getNickName(usernames.get(i)) + "、");
						if (i == 2)
							break;
					}
					String[] members = new String[usernames.size()];
					for (int i = 0; i < usernames.size(); i++) {
						members[i] = usernames.get(i);
					}

					String nickName = nickNames.substring(0, nickNames.length() - 1) + "等" + usernames.size() + "人";
					EMGroup group;
					// When a group ID is passed, the users join that existing group instead of a
					// new one being made. The description with the marker and class ID is set on
					// the local group, and the group is sent a "groupChange" command.
					if (groupID != null && groupID.length > 0) {
						String _groupID = groupID[0];
						EMGroupManager.getInstance().addUsersToGroup(_groupID, members);
						group = EMGroupManager.getInstance().getGroup(_groupID);

						if (classID != null) {
							group.setDescription(TEMP_GROUP_DESC + "|" + classID);
						}

						sendGroupChangeNotify(_groupID);
					} else {
						// A new group gets the marker as its description, followed by "|classID"
						// when a class ID is given, so isTempGroup will accept it.
						if (classID != null) {
							group = EMGroupManager.getInstance().createPublicGroup(nickName, TEMP_GROUP_DESC + "|" + classID, members, false);
						} else {
							group = EMGroupManager.getInstance().createPublicGroup(nickName, TEMP_GROUP_DESC, members, false);
						}
					}
					Message msg = Message.obtain();
					msg.obj = group;
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (EaseMobException e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * 向群发送更新群信息通知
	 */
	public void sendGroupChangeNotify(String groupID) {
		// Builds a group command message whose body holds only the action "groupChange". The send
		// result is ignored in all three callbacks.
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
		String action = "groupChange";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(groupID);
		cmdMsg.addBody(cmdBody);
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String error) {
			}
		});
	}

	/**
	 * 将用户添加到群聊中
	 * 
	 * @param usernames
	 *            添加用户
	 */
	public void addUserToGroup(List<String> usernames, ChatGroupCallback callback, String classID, String groupID) {
		// Takes the same path as createConversation with one group ID, so the users are added to
		// that group and no new group is made.
		createConversation(usernames, callback, classID, groupID);
	}

	/**
	 * 删除会话
	 */
	public void deleteGroup(final String groupID) {
		// A temporary group is left and deleted through the SDK, and an SDK error is printed and
		// dropped. Any other group is only removed locally.
		if (isTempGroup(groupID)) {
			try {
				EMGroupManager.getInstance().exitAndDeleteGroup(groupID);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		} else {
			EMGroupManager.getInstance().deleteLocalGroup(groupID);
		}
	}

	/**
	 * 获取会话列表
	 */
	public List<EMConversation> getMsgNotifyConversation() {
		// Runs synchronously, and isTempGroup may query the server for an uncached group, so the
		// call can block. It keeps private chats, temporary group chats and the "sys_notify_user"
		// conversation, and drops all other groups.
		List<EMConversation> returnConversations = new ArrayList<EMConversation>();
		Hashtable<String, EMConversation> conversationTables = EMChatManager.getInstance().getAllConversations();
		// Iterates a clone, so changes the SDK makes to its own table during the loop do not
		// disturb the iterator.
		Hashtable<String, EMConversation> conversationTables1 = (Hashtable<String, EMConversation>) conversationTables.clone();
		Iterator<String> its = conversationTables1.keySet().iterator();
		while (its.hasNext()) {
			String string = its.next();
			EMConversation conversation = conversationTables1.get(string);
			// The temporary-group test runs first. The system notice conversation is then inserted
			// at index 0, ahead of the others.
			if (conversation.isGroup() && isTempGroup(string)) {
				returnConversations.add(conversation);
			} else if (string.equals("sys_notify_user")) {
				returnConversations.add(0, conversation);
			} else if (!conversation.isGroup()) {
				returnConversations.add(conversation);
			}
		}
		// Sorts by last message time, newest first. Pairs that involve "sys_notify_user", or a
		// conversation with no last message, compare as equal.
		Collections.sort(returnConversations, new Comparator<EMConversation>() {
			public int compare(EMConversation lhs, EMConversation rhs) {
				if (lhs.getUserName().equals("sys_notify_user") || rhs.getUserName().equals("sys_notify_user")) {
					return 0;
				}

				if (rhs.getLastMessage() != null && lhs.getLastMessage() != null) {
					return Long.compare(rhs.getLastMessage().getMsgTime(), lhs.getLastMessage().getMsgTime());
				} else {
					return 0;
				}
			}
		});
		return returnConversations;
	}

	/**
	 * 获取会话列表
	 */
	public void getMsgNotifyConversation(final ConversationCallback callback) {
		// Applies the same filtering and sorting as the synchronous overload, but on a new thread.
		// The list is returned through a Handler on the calling thread.
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				callback.onSuccessed((List<EMConversation>) msg.obj);
			}
		};
		new Thread() {
			@Override
			public void run() {
				List<EMConversation> returnConversations = new ArrayList<EMConversation>();
				Hashtable<String, EMConversation> conversationTables = EMChatManager.getInstance().getAllConversations();
				Hashtable<String, EMConversation> conversationTables1 = (Hashtable<String, EMConversation>) conversationTables.clone();
				Iterator<String> its = conversationTables1.keySet().iterator();
				while (its.hasNext()) {
					String string = its.next();
					EMConversation conversation = conversationTables1.get(string);
					if (conversation.isGroup() && isTempGroup(string)) {
						returnConversations.add(conversation);
					} else if (string.equals("sys_notify_user")) {
						returnConversations.add(0, conversation);
					} else if (!conversation.isGroup()) {
						returnConversations.add(conversation);
					}
				}
				Collections.sort(returnConversations, new Comparator<EMConversation>() {
					public int compare(EMConversation lhs, EMConversation rhs) {
						if (lhs.getUserName().equals("sys_notify_user") || rhs.getUserName().equals("sys_notify_user")) {
							return 0;
						}

						if (rhs.getLastMessage() != null && lhs.getLastMessage() != null) {
							return Long.compare(rhs.getLastMessage().getMsgTime(), lhs.getLastMessage().getMsgTime());
						} else {
							return 0;
						}
					}
				});
				// The list rides in obj, and the handler casts it back.
				handler.sendMessage(Message.obtain(handler, 0, returnConversations));
			}
		}.start();
	}

	/**
	 * 获取系统通知列表
	 */
	public void getSysNotify(final SysNotifyCallback callback, final String from) {
		// The worker thread fills this list before it posts to the handler, which then passes it
		// to the callback.
		final List<SysNotify> notifies = new ArrayList<SysNotify>();
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				callback.onGetSysNotifySuccessed(notifies);
			}
		};
		new Thread() {
			@Override
			public void run() {
				// The conversation is looked up by sender ID, such as the fixed senders that
				// addSysNotify uses.
				EMConversation sysConversation = EMChatManager.getInstance().getConversation(from);
				if (sysConversation != null) {
					// Sorts a copy of the messages, newest first.
					List<EMMessage> messages = new ArrayList<EMMessage>(sysConversation.getAllMessages());
					Collections.sort(messages, new Comparator<EMMessage>() {
						public int compare(EMMessage lhs, EMMessage rhs) {
							return Long.compare(rhs.getMsgTime(), lhs.getMsgTime());
						}
					});

					for (EMMessage emMessage : messages) {
						SysNotify notify = null;
						try {
							// A message that fails conversion is printed and skipped.
							notify = SysNotify.messageToNotify(emMessage);
						} catch (EaseMobException e1) {
							e1.printStackTrace();
						}

						if (notify != null) {
							notifies.add(notify);
						}
					}
					sysConversation.resetUnreadMsgCount();
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Checks the locally cached group first and asks the server only when the cache has none, so
	 * this can block on network. It returns true only when the description contains the marker. An
	 * unknown group, a failed lookup or an empty description all give false.
	 */
	public static boolean isTempGroup(String groupID) {
		boolean result = false;
		EMGroup group = EMGroupManager.getInstance().getGroup(groupID);
		if (group == null) {
			try {
				group = EMGroupManager.getInstance().getGroupFromServer(groupID);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}

		if (group != null) {
			String desc = group.getDescription();
			if (StringUtil.valid(desc)) {
				if (desc.indexOf(TEMP_GROUP_DESC) != -1) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 添加系统通知消息
	 * 
	 * @param notify
	 */
	public void addSysNotify(SysNotify notify) {
		// Stores a notice as an incoming text message from a fixed sender, chosen by type: 2 gives
		// "sys_homework_user", 3 gives "sys_exam_user", and any other type gives
		// "sys_notify_user". The receiver is the logged-in login name. Title, content, ID, type
		// and open URL are kept as attributes. The message time is the notice date, so the notice
		// sorts by when it was issued.
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		if (notify.getType() == 2) {
			msg.setFrom("sys_homework_user");
		} else if (notify.getType() == 3) {
			msg.setFrom("sys_exam_user");
		} else {
			msg.setFrom("sys_notify_user");
		}
		msg.setReceipt(ManagerFactory.managerFactory().accountManager().getLoginName());
		msg.addBody(new TextMessageBody(notify.getContent()));
		msg.setAttribute("title", notify.getTitle());
		msg.setAttribute("content", notify.getContent());
		msg.setAttribute("id", notify.getContentID());
		msg.setMsgTime(notify.getNotifyDate().getTime());
		msg.setAttribute("type", notify.getType());
		msg.setAttribute("openUrl", notify.getOpenUrl());
		EMChatManager.getInstance().importMessage(msg, true);
	}

	/**
	 * 创建聊天回调函数
	 * 
	 * 
	 */
	public static interface ChatGroupCallback {
		/**
		 * Receives the created or updated group on the thread that called createConversation.
		 */
		public void onCreateGroupSuccessed(EMGroup group);

		public void onCreateGroupFailed();
	}

	public static interface ReceiveMessageCallback {
		public void onReceiveSuccessed();

		public void onReceiveFailed();
	}

	/**
	 * getSysNotify reports through onGetSysNotifySuccessed, and passes an empty list when the
	 * conversation is missing.
	 */
	public static interface SysNotifyCallback {
		public void onGetSysNotifySuccessed(List<SysNotify> notifies);

		public void onGetSysNotifyFailed();
	}

	/**
	 * 获取会话回调函数
	 */
	public static interface ConversationCallback {
		/**
		 * The list holds private chats, temporary groups and the system notice conversation,
		 * sorted by sendMessage time.
		 */
		public void onSuccessed(List<EMConversation> conversations);
	}

	/**
	 * 发送消息的回调函数
	 * 
	 * 
	 */
	public abstract static interface SendMessageCallback {
		/**
		 * sendMessage passes code 1 when the recipient is missing. Any other code comes from the
		 * SDK.
		 */
		public abstract void onSuccess();

		public abstract void onError(int code, String error);

		public abstract void onProgress(int progress, String status);
	}
}
