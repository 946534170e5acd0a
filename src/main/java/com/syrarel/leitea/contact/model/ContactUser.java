/*
 * Holds one contact from the contact list response, tied to a group by groupID; it is Serializable
 * so it can be stored together with the ContactGroup that holds it.
 */
package com.syrarel.leitea.contact.model;

import java.io.Serializable;

/**
 * 联系人（GET message/getSelPeopleList 的 users 项）
 */
public class ContactUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private int userID;
    private int groupID;
    private String name;
    private String userName;
    /**
     * Has a setter but no getter here; the value is still written out whenever the object is
     * serialized.
     */
    private String studentID;
    private int role;
    // 1 男，0 女
    private int sex;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setStudentID(String studentID) {
        this.studentID = studentID;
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
}
