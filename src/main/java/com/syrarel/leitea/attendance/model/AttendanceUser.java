/*
 * One student's roll-call entry, built from a server JSON object by jsonToUser. status is 1 for
 * present and 0 for absent, and setStatus lets the caller change it locally.
 */
package com.syrarel.leitea.attendance.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生的点名记录
 */
public class AttendanceUser {
	private int userID;//学生编号
	private int status;//1 已到，0 未到
	private String studentID;//学号
	private String name;//姓名

	/**
	 * 服务器返回的学生记录 {userID, status, studentID, name}
	 */
	public static AttendanceUser jsonToUser(JSONObject jsonObject) throws JSONException {
		AttendanceUser user = new AttendanceUser();
		// getInt makes a missing or non-numeric userID throw JSONException, while the other fields
		// fall back to 0 or "".
		user.userID = jsonObject.getInt("userID");
		user.status = jsonObject.optInt("status", 0);
		user.studentID = jsonObject.optString("studentID", "");
		user.name = jsonObject.optString("name", "");
		return user;
	}

	public int getUserID() {
		return userID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStudentID() {
		return studentID;
	}

	public String getName() {
		return name;
	}
}
