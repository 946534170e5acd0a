/*
 * Holds the logged-in account, including its token and password, with the organisation in the
 * nested Org class. It is Serializable so the whole object, Org included, can be saved and
 * restored. userJsonStr builds a JSON string of the account for the web layer, leaving out the
 * password and push tags.
 */
package com.syrarel.leitea.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashSet;

/**
 * 当前登录的账号（AccountManager 持有，序列化保存在 ACache "UserInfo"）
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userID;
	private String token;
	private String loginName;
	private String password;
	private String name;
	private int sex;
	private int role;
	private String email;
	private String telphone;
	private String studentID;
	/**
	 * Starts as an empty Org, so getOrg returns non-null unless setOrg(null) is called;
	 * userJsonStr checks for that case.
	 */
	private Org org = new Org();
	/**
	 * Null until setPushTags is called. It has no getter here, and HashSet is Serializable, so the
	 * tags are saved along with the account.
	 */
	private HashSet<String> pushTags;

	/**
	 * 账号所属的机构
	 */
	public static class Org implements Serializable {

		private static final long serialVersionUID = 1L;

		private int orgID;
		private String orgName;

		public int getOrgID() {
			return orgID;
		}

		public void setOrgID(int orgID) {
			this.orgID = orgID;
		}

		public String getOrgName() {
			return orgName;
		}

		public void setOrgName(String orgName) {
			this.orgName = orgName;
		}
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getStudentID() {
		return studentID;
	}

	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}

	public Org getOrg() {
		return org;
	}

	public void setOrg(Org org) {
		this.org = org;
	}

	public void setPushTags(HashSet<String> pushTags) {
		this.pushTags = pushTags;
	}

	/**
	 * 网页（cordova UserListener getUser）使用的用户信息，键与登录接口返回的一致，不含密码
	 */
	public String userJsonStr() {
		JSONObject obj = new JSONObject();
		try {
			try {
				// Sends the ID as a JSON number when it parses as an int, so "42" becomes 42;
				// otherwise, such as for "u42", it sends the original string. A null userID also
				// fails to parse and falls through to the string branch.
				obj.put("userID", Integer.parseInt(userID));
			} catch (NumberFormatException e) {
				obj.put("userID", userID);
			}
			// A null String value is not stored here, because JSONObject.put with null removes the
			// key, so absent fields simply don't appear in the output.
			obj.put("token", token);
			obj.put("loginName", loginName);
			obj.put("name", name);
			obj.put("sex", sex);
			obj.put("role", role);
			obj.put("email", email);
			obj.put("telphone", telphone);
			obj.put("studentID", studentID);
			if (org != null) {
				JSONObject orgObj = new JSONObject();
				orgObj.put("orgID", org.getOrgID());
				orgObj.put("orgName", org.getOrgName());
				obj.put("org", orgObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
