/*
 * Holds one locally stored message row of table m_message_tab, keyed by its own id column through
 * xUtils DB annotations, alongside a separate msgID, the sender, receiver and conversation IDs,
 * scope, type and text content.
 */
package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 本地保存的消息；status：0 已删除，1 已发送，2 已接收，3 未读，4 已读
 */
@Table(name = "m_message_tab")
public class Message {

	@Id(column = "id")
	private int id;
	private String content;
	private int conversationID;
	private int msgID;
	private int receiverID;
	private int scope;
	private int senderID;
	private int type;
	/**
	 * Takes one of the codes 0 to 4 from the class comment, but setStatus checks no range.
	 */
	private int status;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setConversationID(int conversationID) {
		this.conversationID = conversationID;
	}

	public int getMsgID() {
		return msgID;
	}

	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}

	public void setReceiverID(int receiverID) {
		this.receiverID = receiverID;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getSenderID() {
		return senderID;
	}

	public void setSenderID(int senderID) {
		this.senderID = senderID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
