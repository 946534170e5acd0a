/*
 * Holds one class-membership row of table c_classuser_tab, keyed by its own id column through
 * xUtils DB annotations. It ties an int classID to a userID stored as text, with the member's type
 * and status.
 */
package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 本地保存的班级与成员关系
 */
@Table(name = "c_classuser_tab")
public class ClassUser {

	@Id(column = "id")
	private int id;
	private int classID;
	private String userID;
	private int userType;
	// 成员在班级中的状态（ClassUserLoader.updateClassUserStatus 更新）
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getClassID() {
		return classID;
	}

	public void setClassID(int classID) {
		this.classID = classID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}
}
