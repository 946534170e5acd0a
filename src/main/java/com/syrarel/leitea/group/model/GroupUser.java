/*
 * Holds one student in a group: user ID, name, student number and a leader flag. EndGroupAdapter
 * shows leaders with a prefix and a different text colour.
 */
package com.syrarel.leitea.group.model;

/**
 * 小组里的一个学生；leader 为 true 表示组长
 */
public class GroupUser {

	private int userID;

	private String name;

	private String studentID;

	private boolean leader;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStudentID() {
		return studentID;
	}

	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}

	public boolean isLeader() {
		return leader;
	}

	public void setLeader(boolean leader) {
		this.leader = leader;
	}

}
