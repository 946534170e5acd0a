/*
 * Turns a message that was just sent into a JSON chat log record and hands it to
 * MessageLoader.sendMsg. MessageManager.sendMessage starts this service after each successful
 * send. The receiver ID and name depend on the chat type. A private chat uses the contact's user
 * ID and nickname. A temporary group uses its members' user IDs and nicknames, joined with commas.
 * Any other group uses the matching class ID and contact group name, falling back to the raw ID. A
 * DbException abandons the record.
 */
package com.syrarel.leitea.message.service;

import android.app.IntentService;
import android.content.Intent;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.contact.model.ContactGroup;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.loader.MessageLoader;
import com.syrarel.leitea.message.manager.MessageManager;
import com.syrarel.leitea.util.StringUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息发送服务，用于发送消息成功后记录聊天日志
 * 
 */
public class MessageService extends IntentService {

	/**
	 * The public no-argument constructor lets the platform create the service. The name labels its
	 * worker thread.
	 */
	public MessageService() {
		super("messageservice");
	}

	public MessageService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Reads the message under the same "msg" key that MessageManager uses.
		EMMessage msg = intent.getParcelableExtra("msg");
		try {
			ContactModel contact = ContactLoader.getLoader(getBaseContext()).getContact();
			String to = msg.getTo();
			EMMessage.Type type = msg.getType();
			String from = ManagerFactory.managerFactory().accountManager().getUserId() + "";
			EMMessage.ChatType chatType = msg.getChatType();
			long msgTime = msg.getMsgTime();
			JSONObject msgObj = new JSONObject();
			try {
				String receiverName = null;
				msgObj.put("senderId", from);
				String receiverId = getReceiver(msg);
				msgObj.put("receiverId", receiverId);
				msgObj.put("senderName", ManagerFactory.managerFactory().accountManager().getAccount().getName());
				msgObj.put("sendtime", msgTime);
				
				// msgFileType is 0 for text, 1 for voice and 2 for image. Voice and image records
				// store the remote URL as their content. Other types get no content or file type.
				if (type == EMMessage.Type.TXT) {
					msgObj.put("content", ((TextMessageBody) msg.getBody()).getMessage());
					msgObj.put("msgFileType", 0);
				} else if (type == EMMessage.Type.VOICE) {
					msgObj.put("content", ((VoiceMessageBody) msg.getBody()).getRemoteUrl());
					msgObj.put("msgFileType", 1);
				} else if (type == EMMessage.Type.IMAGE) {
					msgObj.put("content", ((ImageMessageBody) msg.getBody()).getRemoteUrl());
					msgObj.put("msgFileType", 2);
				}
				
				// msgtype is 3 for a private chat, 2 for a temporary group and 1 for any other
				// group.
				if (chatType == EMMessage.ChatType.Chat) {
					msgObj.put("msgtype", 3);
					receiverName = contact.getNickName(to);
				} else if (chatType == EMMessage.ChatType.GroupChat) {
					if (MessageManager.isTempGroup(to)) {
						msgObj.put("msgtype", 2);
						// Joins every member's nickname with a trailing comma, for example "A,B,".
						// Unlike getReceiver, this list includes the sender.
						if (StringUtil.valid(to) && EMGroupManager.getInstance().getGroup(to) != null) {
							List<String> usernames = EMGroupManager.getInstance().getGroup(to).getMembers();
							StringBuffer names = new StringBuffer();
							for (int i = 0; i < usernames.size(); i++) {
								names.append(contact.getNickName(usernames.get(i))).append(",");
							}
							receiverName = names.toString();
						}
					} else {
						msgObj.put("msgtype", 1);
						// The group name is used when receiverId parses as an integer that matches
						// a contact group. Otherwise receiverId itself becomes the name.
						if (StringUtil.valid(receiverId)) {
							ContactGroup group = null;
							if (StringUtil.valid(receiverId)) {
								try {
									group = contact.getGroupById(Integer.valueOf(receiverId));
								} catch (NumberFormatException e) {
									group = null;
								}
							}
							if (group != null) {
								receiverName = group.getName();
							} else {
								receiverName = receiverId;
							}
						}
					}
				}
				
				msgObj.put("receiveName", receiverName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MessageLoader.getInstance(getBaseContext()).sendMsg(msgObj);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a private chat, returns the contact's user ID as text. For a temporary group, returns
	 * the user IDs of the other members, each followed by a comma, for example "12,15,". It skips
	 * the logged-in login name and any ID of -1, and returns an empty string when the group is not
	 * cached. For any other group, it returns the class ID linked to the group ID, or the group ID
	 * itself.
	 */
	private String getReceiver(EMMessage msg) throws DbException {
		ContactModel contact = ContactLoader.getLoader(getBaseContext()).getContact();
		String result = null;
		if (msg.getChatType() == EMMessage.ChatType.Chat) {
			int userID = contact.getUserId(msg.getTo());
			result = userID + "";
		} else {
			UserInfo userInfo = ManagerFactory.managerFactory().accountManager().getAccount();
			if (MessageManager.isTempGroup(msg.getTo())) {
				EMGroup emGroup = EMGroupManager.getInstance().getGroup(msg.getTo());
				List<String> members = emGroup != null ? emGroup.getMembers() : null;
				StringBuffer receivers = new StringBuffer();
				
				if (members != null) {
					for (String string : members) {
						if (userInfo.getLoginName().equals(string)) {
							continue;
						}
						int userID = contact.getUserId(string);
						if (userID != -1) {
							receivers.append(userID + "").append(",");
						}
					}
				}
				
				result = receivers.toString();
			} else {
				// The lookup uses the trimmed group ID, but the fallback returns it untrimmed.
				Classes clazz = ManagerFactory.managerFactory().courseManager().getClassesByGroupID(msg.getTo().trim());
				
				if (clazz != null) {
					result = clazz.getClassID() + "";
				} else {
					result = msg.getTo();
				}
			}
		}
		return result;
	}

}
