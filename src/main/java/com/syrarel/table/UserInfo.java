/*
 * Holds one other user's profile as a row of table u_user_tab, mapped through xUtils DB
 * annotations, with role, sex and contact fields read and written through plain accessors.
 */
package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 本地保存的其他用户（班级成员）信息
 */
@Table(name = "u_user_tab")
public class UserInfo {

	/**
	 * These are the codes the class declares for role, but setRole accepts any int.
	 */
	public static final int ROLE_TEA = 8;
	public static final int ROLE_STU = 9;

	/**
	 * Unlike ClassUser and Message, the key here is the user's own userID, so each userID has at
	 * most one row.
	 */
	@Id(column = "userID")
	private int userID;
	private String userName;
	private String name;
	private String email;
	private String remark;
	private int role;
	private int sex;
	private String studentID;
	/**
	 * With no column annotation, xUtils takes the column name from the field name, so renaming
	 * telphone or any other field changes the table schema.
	 */
	private String telphone;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getStudentID() {
		return studentID;
	}

	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
}
