/*
 * Holds one grouping session parsed from server JSON, used both in the list and in the details
 * view. Field names must match the JSON keys, so if a field is renamed it keeps its default value
 * after parsing.
 */
package com.syrarel.leitea.group.model;

import java.util.ArrayList;

/**
 * 一次分组：分组列表（Gson 按字段名解析）和分组详情都用它，
 * 字段名就是服务器 JSON 的键：groupID, groupName, createDate, groupUserses
 */
public class GroupModel {

	private int groupID;

	private String groupName;

	/**
	 * A numeric timestamp; ShakeGroupAdapter treats 0 or less as missing and shows no date.
	 */
	private long createDate;

	/**
	 * Null when the JSON lacks this key; both adapters check for that case.
	 */
	private ArrayList<GroupUsers> groupUserses;

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public ArrayList<GroupUsers> getGroupUserses() {
		return groupUserses;
	}

	public void setGroupUserses(ArrayList<GroupUsers> groupUserses) {
		this.groupUserses = groupUserses;
	}

}
