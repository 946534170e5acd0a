/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMConversation (the chat service can't be had), written from
 * the app's calls: the messages with one user or one group (getAllMessages, getLastMessage, addMessage,
 * removeMessage), getUserName (the user name or group id), isGroup, and the unread count (resetUnreadMsgCount
 * marks all read; getUnreadMsgCount for the conversation lists). Conversations are made by EMChatManager.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final String username;
    private boolean group;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unreadMsgCount;

    EMConversation(String username, boolean group) {
        this.username = username;
        this.group = group;
    }

    public String getUserName() {
        return username;
    }

    public boolean isGroup() {
        return group;
    }

    /** The conversation's own list, oldest first (as the SDK, callers may sort it in place). */
    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Adds a message once (by msgId); a group message makes this a group conversation. */
    public synchronized void addMessage(EMMessage message) {
        for (EMMessage old : messages) {
            if (old.getMsgId().equals(message.getMsgId())) {
                return;
            }
        }
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            group = true;
        }
        messages.add(message);
        if (message.unread) {
            unreadMsgCount++;
        }
    }

    public synchronized void removeMessage(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            EMMessage message = messages.get(i);
            if (message.getMsgId().equals(msgId)) {
                messages.remove(i);
                if (message.unread) {
                    unreadMsgCount--;
                }
                return;
            }
        }
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public synchronized void resetUnreadMsgCount() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
        unreadMsgCount = 0;
    }

    synchronized void clear() {
        messages.clear();
        unreadMsgCount = 0;
    }
}
