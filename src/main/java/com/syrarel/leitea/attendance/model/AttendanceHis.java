/*
 * Plain data holder for one attendance session: its id, its creation time and the list of
 * per-student results. The getter returns the stored list itself, so changes a caller makes to it
 * show up in this object.
 */
package com.syrarel.leitea.attendance.model;

import java.util.ArrayList;

/**
 * 考勤记录实体类
 */
public class AttendanceHis {
	private int attendanceID;//考勤编号
	private long createDate;//考勤发起时间
	private ArrayList<AttendanceUser> attendanceUsers;//学生考勤记录集合

	public int getAttendanceID() {
		return attendanceID;
	}

	public void setAttendanceID(int attendanceID) {
		this.attendanceID = attendanceID;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public ArrayList<AttendanceUser> getAttendanceUsers() {
		return attendanceUsers;
	}

	public void setAttendanceUsers(ArrayList<AttendanceUser> attendanceUsers) {
		this.attendanceUsers = attendanceUsers;
	}

}
