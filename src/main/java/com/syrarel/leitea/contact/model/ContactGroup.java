/*
 * Holds one group from the contact list response: an ID, a type code (per the class comment, 1 is
 * administrators, 2 is teachers and any other value is a class), a name, and the users added to it
 * one at a time through addUser.
 */
package com.syrarel.leitea.contact.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人分组（GET message/getSelPeopleList 的 groups 项）：1 管理员，2 教师，其余为班级
 */
public class ContactGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private int groupID;
    private int groupType;
    private String name;
    /**
     * Starts as an empty list, never null, so addUser and getUsers work before any user is added;
     * getUsers returns this same list, so a caller's changes to it show up here too.
     */
    private List<ContactUser> users = new ArrayList<ContactUser>();

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addUser(ContactUser user) {
        users.add(user);
    }

    public List<ContactUser> getUsers() {
        return users;
    }
}
