/*
 * Serializable value object that describes one class as a flat record of counts, identifiers,
 * approval flags and text fields. Each field has a getter and setter pair, and toString renders
 * the fields for logging. No setter checks or converts its input, so null strings or negative
 * counts are stored and returned as given.
 */
package com.syrarel.leitea.entity;

import java.io.Serializable;

public class Classes implements Serializable {
	/**
	 * Serialized instances carry this value, so changing it makes previously serialized Classes
	 * objects fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private int students;
	/**
	 * rePractice, showAnswer and joinClassApproval are strings while exitClassApproval is an int,
	 * so a caller setting these flags has to follow each field's own type.
	 */
	private String rePractice;
	private String showAnswer;
	private String zzhxl;
	private String joinClassApproval;
	private int activityid;
	private int classID;
	private String classname;
	private int applycount;
	private String code;
	private int exitClassApproval;
	/**
	 * coursesID and groupID are strings while classID and userID are ints, and no conversion
	 * happens between them.
	 */
	private String coursesID;
	private int userID;
	private String title;
	private int life;
	private String year;
	/**
	 * createDate is a long rather than an int, so values beyond the int range fit.
	 */
	private long createDate;
	/**
	 * The field name starts with a capital letter and the setter's parameter has the same name,
	 * which is why setInzht must assign through this.Inzht.
	 */
	private String Inzht;
	private String groupID;

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public void setStudents(int students) {
		this.students = students;
	}

	public void setRePractice(String rePractice) {
		this.rePractice = rePractice;
	}

	public void setShowAnswer(String showAnswer) {
		this.showAnswer = showAnswer;
	}

	public void setZzhxl(String zzhxl) {
		this.zzhxl = zzhxl;
	}

	public void setJoinClassApproval(String joinClassApproval) {
		this.joinClassApproval = joinClassApproval;
	}

	public void setActivityid(int activityid) {
		this.activityid = activityid;
	}

	public void setClassID(int classID) {
		this.classID = classID;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public void setApplycount(int applycount) {
		this.applycount = applycount;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setExitClassApproval(int exitClassApproval) {
		this.exitClassApproval = exitClassApproval;
	}

	public void setCoursesID(String coursesID) {
		this.coursesID = coursesID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLife(int life) {
		this.life = life;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public void setInzht(String Inzht) {
		this.Inzht = Inzht;
	}

	public int getStudents() {
		return students;
	}

	public String getRePractice() {
		return rePractice;
	}

	public String getShowAnswer() {
		return showAnswer;
	}

	public String getZzhxl() {
		return zzhxl;
	}

	public String getJoinClassApproval() {
		return joinClassApproval;
	}

	public int getActivityid() {
		return activityid;
	}

	public int getClassID() {
		return classID;
	}

	public String getClassname() {
		return classname;
	}

	public int getApplycount() {
		return applycount;
	}

	public String getCode() {
		return code;
	}

	public int getExitClassApproval() {
		return exitClassApproval;
	}

	public String getCoursesID() {
		return coursesID;
	}

	public int getUserID() {
		return userID;
	}

	public String getTitle() {
		return title;
	}

	public int getLife() {
		return life;
	}

	public String getYear() {
		return year;
	}

	public long getCreateDate() {
		return createDate;
	}

	public String getInzht() {
		return Inzht;
	}

	@Override
	public String toString() {
		// Puts string fields in single quotes and prints numbers bare, so a null classname shows
		// as classname='null'. groupID is not included, so two objects that differ only in group
		// print the same.
		return "Classes{" +
				"students=" + students +
				", rePractice='" + rePractice + '\'' +
				", showAnswer='" + showAnswer + '\'' +
				", zzhxl='" + zzhxl + '\'' +
				", joinClassApproval='" + joinClassApproval + '\'' +
				", activityid=" + activityid +
				", classID=" + classID +
				", classname='" + classname + '\'' +
				", applycount=" + applycount +
				", code='" + code + '\'' +
				", exitClassApproval=" + exitClassApproval +
				", coursesID='" + coursesID + '\'' +
				", userID=" + userID +
				", title='" + title + '\'' +
				", life=" + life +
				", year='" + year + '\'' +
				", createDate=" + createDate +
				", Inzht='" + Inzht + '\'' +
				'}';
	}
}
