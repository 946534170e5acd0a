/*
 * Builds one row per EMConversation in the list it is given. The name and avatar come from the
 * first case that fits: a fixed system-notice id, a group, a known contact, or else the raw id
 * with a default avatar. Unread count, last-message digest and time fill the rest of the row. A
 * receiver registered on the constructor's context redraws the rows when a "contact" broadcast
 * arrives.
 */
package com.syrarel.leitea.message.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leitea.R;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.message.utils.UserUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 消息列表：系统通知、单聊和临时群聊的会话，显示头像、名称、最后一条消息、时间和未读数。
 * 联系人数据更新（广播"contact"）后刷新名称和头像，使用者在退出时注销 receiver。
 */
public class AllHistoryMessageAdapter extends ArrayAdapter<EMConversation> {

	private LayoutInflater mInflater;
	private List<EMConversation> mConversationList;

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the rows; the conversation list itself is not reloaded.
			notifyDataSetChanged();
		}
	};

	public AllHistoryMessageAdapter(Context context, int textViewResourceId, List<EMConversation> objects) {
		super(context, textViewResourceId, objects);
		// Keeps the same list object handed to the ArrayAdapter, so getMsgList returns exactly
		// what is displayed.
		mConversationList = objects;
		mInflater = LayoutInflater.from(context);
		context.registerReceiver(receiver, new IntentFilter("contact"));
	}

	public List<EMConversation> getMsgList() {
		return mConversationList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.message_all_history_item, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.history_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.history_name);
			holder.message = (TextView) convertView.findViewById(R.id.history_message);
			holder.time = (TextView) convertView.findViewById(R.id.history_time);
			holder.unread = (TextView) convertView.findViewById(R.id.history_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EMConversation conversation = getItem(position);
		String username = conversation.getUserName();
		ContactModel contact = ContactLoader.getLoader(getContext()).getContact();
		// System ids are checked first, so they never go through the group or contact lookup.
		String sysTitle = getSysTitle(username);
		if (sysTitle != null) {
			holder.name.setText(sysTitle);
			UserUtils.setSysNoticeAvatar(sysTitle, holder.avatar);
		} else if (conversation.isGroup()) {
			EMGroup group = EMGroupManager.getInstance().getGroup(username);
			// Shows "群聊" when the group is unknown or has no name.
			holder.name.setText(group != null && group.getGroupName() != null ? group.getGroupName() : "群聊");
			UserUtils.setGroupAvatar(null, holder.avatar);
		} else if (contact != null) {
			ContactUser user = contact.getContactUser(username);
			holder.name.setText(user.getName());
			UserUtils.setUserAvatar(user.getRole(), user.getSex(), holder.avatar);
		} else {
			holder.name.setText(username);
			holder.avatar.setImageResource(R.drawable.default_header_man_focus);
		}

		int unreadCount = conversation.getUnreadMsgCount();
		if (unreadCount > 0) {
			// Counts above 99 are capped: 150 shows "99+", while 7 shows "7".
			holder.unread.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}

		EMMessage lastMessage = conversation.getLastMessage();
		if (lastMessage != null) {
			// Passing the system flag lets system notices show their "title" attribute instead of
			// the body.
			holder.message.setText(getMessageDigest(lastMessage, sysTitle != null));
			holder.time.setText(getTimeString(lastMessage.getMsgTime()));
		} else {
			holder.message.setText("");
			holder.time.setText("");
		}
		return convertView;
	}

	/** 系统通知会话的标题，普通会话返回null */
	private String getSysTitle(String username) {
		// Three fixed ids map to notice titles; any other id returns null.
		if ("sys_notify_user".equals(username)) {
			return "系统通知";
		} else if ("sys_homework_user".equals(username)) {
			return "作业通知";
		} else if ("sys_exam_user".equals(username)) {
			return "考试通知";
		}
		return null;
	}

	/** 最后一条消息的摘要 */
	private String getMessageDigest(EMMessage message, boolean sysNotify) {
		// A non-empty "title" wins only for system notices; otherwise the text body or a type
		// placeholder is used, and unknown types give an empty string.
		if (sysNotify) {
			String title = message.getStringAttribute("title", "");
			if (title != null && title.length() > 0) {
				return title;
			}
		}
		if (message.getType() == EMMessage.Type.TXT) {
			return ((TextMessageBody) message.getBody()).getMessage();
		} else if (message.getType() == EMMessage.Type.IMAGE) {
			return "[图片]";
		} else if (message.getType() == EMMessage.Type.VOICE) {
			return "[语音]";
		}
		return "";
	}

	/** 今天的消息显示时间，更早的显示日期 */
	private String getTimeString(long time) {
		Calendar now = Calendar.getInstance();
		Calendar msg = Calendar.getInstance();
		msg.setTimeInMillis(time);
		String pattern;
		// Same year and day of year shows the clock time only; another day in the same year shows
		// month and day; an earlier year shows the full date.
		if (now.get(Calendar.YEAR) == msg.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR)) {
			pattern = "HH:mm";
		} else if (now.get(Calendar.YEAR) == msg.get(Calendar.YEAR)) {
			pattern = "MM-dd";
		} else {
			pattern = "yyyy-MM-dd";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView message;
		TextView time;
		TextView unread;
	}
}
