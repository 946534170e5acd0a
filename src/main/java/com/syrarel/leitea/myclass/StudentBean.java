package com.syrarel.leitea.myclass;

/**
 * 入班/退班申请人（GET class/classApply，Gson 解析，字段名即 JSON 键）
 * status：0 申请加入，1 已同意，-2 申请退出，-1 已拒绝
 */
public class StudentBean {

	private int userID;
	private String name;
	// "1" 男，"0" 女
	private String sex;
	private int status;

	public int getUserID() {
		return userID;
	}

	public String getName() {
		return name;
	}

	public String getSex() {
		return sex;
	}

	public int getStatus() {
		return status;
	}
}
