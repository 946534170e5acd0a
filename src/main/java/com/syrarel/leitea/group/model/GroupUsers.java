/*
 * Plain holder that pairs a group index with its list of GroupUser members; the setter stores the
 * given list reference as is.
 */
package com.syrarel.leitea.group.model;

import java.util.ArrayList;

public class GroupUsers {

	private int groupIndex;

	private ArrayList<GroupUser> groupMember;

	public int getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	public ArrayList<GroupUser> getGroupMember() {
		return groupMember;
	}

	public void setGroupMember(ArrayList<GroupUser> groupMember) {
		this.groupMember = groupMember;
	}

}
