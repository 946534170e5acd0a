/*
 * Plain holder for a message text, its type code, the sender's name and the sender's role, filled
 * only through setters.
 */
package com.syrarel.leitea.message.model;

/**
 * 班级最近一条未读消息
 */
public class LastMessageModel {

	private String message;
	private int msgType;
	private String sendUserName;
	private int userRole;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}

	public void setUserRole(int userRole) {
		this.userRole = userRole;
	}
}
