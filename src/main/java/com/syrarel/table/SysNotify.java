/*
 * Holds one system notification as a row of the s_sysnotify_tab table, mapped through xUtils
 * annotations, and builds one from an Easemob chat message. messageToNotify copies the message's
 * id, title, content, type and openUrl attributes and its time into a new instance. isWebActivity
 * then decides from type and openUrl whether the notice carries a page to open.
 */
package com.syrarel.table;

import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.syrarel.leitea.util.StringUtil;

import java.util.Date;

@Table(name = "s_sysnotify_tab")
public class SysNotify {
	/**
	 * Primary key column; messageToNotify leaves it at 0, because the message's own id goes into
	 * contentID instead.
	 */
	@Id(column = "id")
	private int id;
	private String title;
	private int type;
	
	private Date notifyDate;
	private int status;

	//消息内容
	private String content;//content 是页面展示用的内容
	private String contentID;
	private String openUrl;
	
	public String getOpenUrl() {
		return openUrl;
	}

	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContentID() {
		return contentID;
	}
	public void setContentID(String contentID) {
		this.contentID = contentID;
	}
	public Date getNotifyDate() {
		return notifyDate;
	}
	public void setNotifyDate(Date notifyDate) {
		this.notifyDate = notifyDate;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**构造函数**/
	
	public SysNotify() {
	}
	
	/**
	 * True only when type is 2, 3, 4 or greater than 8 and StringUtil.valid accepts openUrl; for
	 * example type 9 with a link gives true, while type 5 with a link gives false.
	 */
	public boolean isWebActivity() {
		if((type == 2 || type == 3 || type == 4 || type > 8) && StringUtil.valid(openUrl))//如果是活动，有链接
			return true;
		return false;
	}
	
	/**
	 * Title and content fall back to empty strings, but id, type and openUrl use the one-argument
	 * reads with no fallback, and any EaseMobException they raise goes to the caller; status stays
	 * 0.
	 */
	public static SysNotify messageToNotify(EMMessage msg) throws EaseMobException {
		SysNotify notify = new SysNotify();
		notify.setContentID(msg.getStringAttribute("id"));
		notify.setTitle(msg.getStringAttribute("title",""));//这里的title是页面展示用的标题
		notify.setContent(msg.getStringAttribute("content",""));//这里的content是页面展示用的内容
		notify.setType(msg.getIntAttribute("type"));//这里的type是消息类型
		notify.setOpenUrl(msg.getStringAttribute("openUrl"));
		// getMsgTime is used as epoch milliseconds, which is what the Date(long) constructor
		// expects.
		notify.setNotifyDate(new Date(msg.getMsgTime()));
		return notify;
	}

}
