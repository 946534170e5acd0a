/*
 * Sends chat messages to the server and keeps a per-account local store of messages in a SQLite
 * database managed by xUtils DbUtils. One shared instance is kept and rebuilt whenever the
 * signed-in login name differs from the one it was built for, so each account uses its own
 * database file named after that login name. sendMsg records the request type before posting, and
 * handleResponse branches on it to either just log the reply or parse it into a Message. The
 * remaining methods query, insert, delete and update message rows, with the status column set to 0
 * on delete, 1 or 2 for sent or received, and 4 when marked read.
 */
package com.syrarel.leitea.message.loader;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.model.LastMessageModel;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.table.Message;
import com.syrarel.table.UserInfo;
import com.syrarel.user.loader.UserLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageLoader extends BaseLoader {

	private static MessageLoader mSingle;
	/**
	 * Request types stored in mRequestType so handleResponse knows which call the reply belongs
	 * to.
	 */
	private final int REQUEST_MESSAGE_TYPE = 1;
	private final int SEND_MESSAGE_TYPE = 2;
	/**
	 * Format templates: the first %s takes the service host and %d a message id.
	 */
	private final String REQUEST_MESSAGE_URL = "%s/message/getMsg/%d";
	private final String SEND_MESSAGE_URL = "%s/message/addNewMessage";
	private MessageLoaderCallback mCallback;
	private ReceiveMessageLoaderCallback mReceiveCallback;
	private Message mMessage;
	private DbUtils mDbUtils;
	private int mMessageId;
	private String mLoginName;
	
	/**
	 * Opens or creates the database "<loginname>_db" and the Message table; a DbException from
	 * either step escapes to the caller.
	 */
	public MessageLoader(Context context) throws DbException {
		super(context);
		String loginname = ManagerFactory.managerFactory().accountManager().getLoginName();
		mLoginName = loginname;
		mDbUtils = DbUtils.create(context, loginname + "_db");
		mDbUtils.createTableIfNotExist(Message.class);
	}

	public static MessageLoader getInstance(Context context) throws DbException {
		String loginname = ManagerFactory.managerFactory().accountManager().getLoginName();
		// TextUtils.equals treats two nulls as equal; when the account changes, a new instance
		// replaces the old one.
		if (mSingle == null || !TextUtils.equals(loginname, mSingle.mLoginName)) {
			mSingle = new MessageLoader(context);
		}

		return mSingle;
	}

	@Override
	public void handleSucceed() {

	}

	@Override
	public void handleCancel() {

	}

	@Override
	public void handleFail() {

	}

	@Override
	public void handleDestroy() {

	}

	public void setCallback(MessageLoaderCallback callback) {
		mCallback = callback;
	}

	public void setReceiveCallback(ReceiveMessageLoaderCallback callback) {
		mReceiveCallback = callback;
	}

	public void setMessageID(int msgID) {
		mMessageId = msgID;
	}

	public void sendMsg(JSONObject msgJson) {
		// The type must be set before executing so the reply is routed to the send branch of
		// handleResponse.
		mRequestType = SEND_MESSAGE_TYPE;
		mUrl = String.format(SEND_MESSAGE_URL, SERVICE_HOST);
		this.setUrl(mUrl);
		this.setToken(ManagerFactory.managerFactory().accountManager()
				.getToken());
		String postBody = msgJson.toString();
		this.executePost(postBody);

	}

	public void setMessage(Message message) {
		this.mMessage = message;
	}

	@Override
	public boolean handleResponse(String repsonse) {
		// A send reply is only logged and returns false; a request reply returns true once parsed,
		// or false if it is not valid JSON; any other type returns false.
		switch (mRequestType) {
		case SEND_MESSAGE_TYPE:
			LogUtil.err(repsonse);
			break;
		case REQUEST_MESSAGE_TYPE:
			try {
				parseAndSaveMessage(repsonse);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return false;

	}

	/**
	 * Expects one JSON object per response; status becomes 1 when the sender is the signed-in
	 * account and 2 otherwise, and Integer.parseInt throws NumberFormatException if the account's
	 * user ID is not numeric.
	 */
	private void parseAndSaveMessage(String response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response);
		Message message = new Message();
		message.setContent(JsonUtil.getString(jsonObject, "content"));
		message.setConversationID(JsonUtil.getInt(jsonObject, "conversationID"));
		message.setMsgID(JsonUtil.getInt(jsonObject, "msgID"));
		message.setReceiverID(JsonUtil.getInt(jsonObject, "receiverID"));
		message.setScope(JsonUtil.getInt(jsonObject, "scope"));
		message.setSenderID(JsonUtil.getInt(jsonObject, "senderID"));
		message.setType(JsonUtil.getInt(jsonObject, "msgType"));
		if (message.getSenderID() == Integer.parseInt(ManagerFactory.managerFactory()
				.accountManager().getAccount().getUserID())) {
			// sendMsg
			message.setStatus(1);
		} else {
			// receiveMsg
			message.setStatus(2);
		}
		// Database errors are printed and swallowed, so the response still counts as handled.
		try {
			saveOrUpdateMsg(message);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the newest message, by id descending, sent to this class by someone other than the
	 * current user with scope 0 and status 3; with no match the model is empty, and with no
	 * locally known sender it holds only content and type.
	 */
	public LastMessageModel queryLastMessageByClassID(int classID)
			throws DbException {

		LastMessageModel messageModel = new LastMessageModel();
		int userID = ManagerFactory.managerFactory().accountManager()
				.getUserId();//当前用户ID
		Message message = mDbUtils
				.findFirst(Selector
						.from(Message.class)
						.where("receiverID", "=", classID)
						.and("scope", "=", 0)
						.and("status", "=", 3)
						.and("senderID", "!=", userID)
						.orderBy("id", true));
		if (message == null) {
			return messageModel;
		}
		int sendUserID = message.getSenderID();
		UserLoader userLoader = new UserLoader(mContext);
		UserInfo userInfo = userLoader.findUserByUserID(sendUserID);
		messageModel.setMessage(message.getContent());
		messageModel.setMsgType(message.getType());
		if (userInfo == null) {
			return messageModel;
		}
		messageModel.setSendUserName(userInfo.getUserName());
		messageModel.setUserRole(userInfo.getRole());
		return messageModel;
	}

	public void queryMessages() {

	}

	public void addMessage(Message message) throws DbException {
		mDbUtils.save(message);
	}

	/**
	 * Hard delete: every row of the conversation is removed.
	 */
	public void delConversationByID(int conversationID) throws DbException {
		mDbUtils.delete(Message.class,
				WhereBuilder.b("conversationID", "=", conversationID));
	}

	/**
	 * Soft delete: the row stays and only its status column is rewritten to 0.
	 */
	public void delMessage(Message message) throws DbException {
		message.setStatus(0);
		mDbUtils.update(message, "status");
	}

	public void updateStatus(Message message) throws DbException {
		mDbUtils.update(message, "status");
	}

	public void updateClassMessageReaded(int classID) throws DbException {
		// Sets status 4 on every row whose receiverID equals the class id, whatever its current
		// status; for class 7 all rows with receiverID 7 change.
		mDbUtils.execNonQuery("update m_message_tab set status = " + 4
				+ " where receiverID = " + classID);
	}

	/**
	 * Same as the class version but keyed on the sender, so all rows from that user become status
	 * 4.
	 */
	public void updateUserMessageReaded(int sendUserID) throws DbException {
		mDbUtils.execNonQuery("update m_message_tab set status = " + 4
				+ " where senderID = " + sendUserID);
	}

	private void saveOrUpdateMsg(Message message) throws DbException {
		Selector selector = Selector.from(Message.class).where(
				"msgID", "=", message.getMsgID());
		if (mDbUtils.count(selector) > 0) {

		}
	}

	public interface MessageLoaderCallback {

		void onSendSuccessed();

		void onSendFailed();

	}

	public interface ReceiveMessageLoaderCallback {

		void onReceiveSuccessed();

		void onReceiveFailed();
	}

}
