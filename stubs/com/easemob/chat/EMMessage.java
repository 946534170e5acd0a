/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMMessage (the chat service can't be had), written from the
 * app's calls: createSendMessage/createReceiveMessage, type, chat type, from/to (setReceipt), msgId, time, one body,
 * String/int attributes (the test and vote cards, the system notices of table.SysNotify) with the getters'
 * EaseMobException, and Parcelable (MessageManager puts a sent message into the MessageService intent).
 * toJson/fromJson are the form EMChatManager and the chat service (ChatServer) exchange messages in.
 * status and direct are public fields as in the SDK; EMChatManager and EMConversation keep them up to date.
 */
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage implements Parcelable {

    public enum Type {
        /**
         * Only these four message types exist here, while the SDK's Type also has VIDEO, LOCATION
         * and FILE. In this stub, Type.valueOf on one of those names throws
         * IllegalArgumentException.
         */
        TXT, IMAGE, VOICE, CMD
    }

    public enum ChatType {
        Chat, GroupChat
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    private static final AtomicLong LAST_ID = new AtomicLong();

    private final Type type;
    private ChatType chatType = ChatType.Chat;
    public Direct direct;
    public Status status = Status.CREATE;
    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    /** A received message stays unread until its conversation is reset. */
    boolean unread;
    private MessageBody body;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgTime = System.currentTimeMillis();
        this.msgId = newMsgId(msgTime);
    }

    /** Ids grow with the time, and never repeat within the process. */
    private static String newMsgId(long now) {
        long last;
        long next;
        do {
            last = LAST_ID.get();
            next = Math.max(last + 1, now);
        } while (!LAST_ID.compareAndSet(last, next));
        return String.valueOf(next);
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.to = EMChatManager.getInstance().getCurrentUser();
        message.unread = true;
        return message;
    }

    public String getMsgId() {
        return msgId;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    /** The receiver: a user name for a Chat message, a group id for a GroupChat message. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    /**
     * Only String and int attributes can be set and read in this stub, while the SDK also takes
     * boolean, JSON object and JSON array attributes with their own getters.
     */
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key) throws EaseMobException {
        Object value = attributes.get(key);
        if (!(value instanceof String)) {
            throw new EaseMobException("attribute " + key + " not found or not a string");
        }
        return (String) value;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public int getIntAttribute(String key) throws EaseMobException {
        Object value = attributes.get(key);
        if (!(value instanceof Integer)) {
            throw new EaseMobException("attribute " + key + " not found or not an int");
        }
        return (Integer) value;
    }

    /** The conversation this message belongs to: the group, or the other user of a single chat. */
    String conversationId() {
        if (chatType == ChatType.GroupChat || direct == Direct.SEND) {
            return to;
        }
        return from;
    }

    /** The message as the chat service takes it. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("msgId", msgId);
        json.put("from", from);
        json.put("to", to);
        json.put("chatType", chatType.name());
        json.put("type", type.name());
        json.put("body", body != null ? body.value() : "");
        json.put("time", msgTime);
        json.put("attributes", new JSONObject(attributes));
        return json;
    }

    /** A message the chat service delivered to the signed-in user. */
    static EMMessage fromJson(JSONObject json) throws JSONException {
        EMMessage message = createReceiveMessage(Type.valueOf(json.getString("type")));
        message.msgId = json.getString("msgId");
        message.from = json.getString("from");
        message.to = json.getString("to");
        message.chatType = ChatType.valueOf(json.getString("chatType"));
        message.msgTime = json.getLong("time");
        String text = json.optString("body", "");
        switch (message.type) {
        case TXT:
            message.body = new TextMessageBody(text);
            break;
        case CMD:
            message.body = new CmdMessageBody(text);
            break;
        case IMAGE:
            message.body = new ImageMessageBody(text);
            break;
        case VOICE:
            message.body = new VoiceMessageBody(text);
            break;
        }
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = attributes.get(key);
                message.attributes.put(key, value instanceof Number ? ((Number) value).intValue() : String.valueOf(value));
            }
        }
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(chatType.name());
        out.writeString(direct.name());
        out.writeString(status.name());
        out.writeString(msgId);
        out.writeString(from);
        out.writeString(to);
        out.writeLong(msgTime);
        out.writeInt(unread ? 1 : 0);
        out.writeInt(body != null ? 1 : 0);
        if (body != null) {
            out.writeString(body.value());
        }
        out.writeMap(attributes);
    }

    public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {

        @Override
        public EMMessage createFromParcel(Parcel in) {
            EMMessage message = new EMMessage(Type.valueOf(in.readString()), Direct.SEND);
            message.chatType = ChatType.valueOf(in.readString());
            message.direct = Direct.valueOf(in.readString());
            message.status = Status.valueOf(in.readString());
            message.msgId = in.readString();
            message.from = in.readString();
            message.to = in.readString();
            message.msgTime = in.readLong();
            message.unread = in.readInt() == 1;
            if (in.readInt() == 1) {
                String value = in.readString();
                switch (message.type) {
                case TXT:
                    message.body = new TextMessageBody(value);
                    break;
                case CMD:
                    message.body = new CmdMessageBody(value);
                    break;
                case IMAGE:
                    message.body = new ImageMessageBody(value);
                    break;
                case VOICE:
                    message.body = new VoiceMessageBody(value);
                    break;
                }
            }
            in.readMap(message.attributes, EMMessage.class.getClassLoader());
            return message;
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
