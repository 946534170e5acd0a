/*
 * Indexes contact groups and their users so callers can look them up by group id, by user-id
 * string or by display-name search. addGroup keeps an ordered list plus a map by id. addGroupUser
 * attaches a user to its group and records the user in two maps: usernameMapUser is keyed by the
 * user id as a string, and _usernameMapUser by userName. getUserId, getNickName and getContactUser
 * match their argument against the user-id keys. findByName scans the userName-keyed map. The
 * model is Serializable, so the whole graph can be stored in a cache.
 */
package com.syrarel.leitea.contact.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Description: 封装下的聊天对象数据，更方便使用
 */
public class ContactModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int ADMIN = 1;
    public static final int TEA = 2;
    public static final int CLASS = 3;

    private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, ContactGroup> groupMap = new HashMap<Integer, ContactGroup>();
    // keyed by userID as string
    private HashMap<String, ContactUser> usernameMapUser = new HashMap<String, ContactUser>();

    private HashMap<String, ContactUser> _usernameMapUser = new HashMap<String, ContactUser>();

    /**
     * A group whose id is already present is ignored, so the first group with that id wins.
     */
    public void addGroup(ContactGroup group) {
        if (!groupMap.containsKey(group.getGroupID())) {
            this.groups.add(group);
            this.groupMap.put(group.getGroupID(), group);
        }
    }

    /**
     * The user is indexed even when its group is unknown. A later user with the same id or
     * userName replaces the earlier map entry.
     */
    public void addGroupUser(int groupID, ContactUser user) {
        if (groupMap.containsKey(groupID)) {
            groupMap.get(groupID).addUser(user);
        }
        _usernameMapUser.put(user.getUserName(), user);
        usernameMapUser.put(user.getUserID() + "", user);
    }

    public ContactGroup getGroupById(int groupID) {
        return groupMap.containsKey(groupID) ? groupMap.get(groupID) : null;
    }

    public int getUserId(String username) {
        // The lookup key is the user-id string, so "42" returns 42; an unknown key returns -1.
        return usernameMapUser.containsKey(username) ? usernameMapUser.get(username).getUserID() : -1;
    }

    public ArrayList<ContactGroup> getGroups() {
        return groups;
    }

    public String getNickName(String username) {
        // Falls back to the key itself when no user matches.
        return usernameMapUser.containsKey(username) ? usernameMapUser.get(username).getName() : username;
    }

    public ContactUser getContactUser(String username) {
        ContactUser user;
        if (usernameMapUser.containsKey(username)) {
            user = usernameMapUser.get(username);
        } else {
            // An unknown key gets a fresh placeholder: an unknown-user name, id -1 and sex 1. The
            // placeholder is not added to either map.
            user = new ContactUser();
            user.setName("未知用户");
            user.setUserID(-1);
            user.setUserName(username);
            user.setSex(1);
        }
        return user;
    }

    /**
     * Matches names by a case-insensitive substring, so "li" finds "Li Ming", and an empty query
     * matches every user. The results follow HashMap iteration order, which is not fixed.
     */
    public List<ContactUser> findByName(String name) {
        List<ContactUser> findUsers = new ArrayList<ContactUser>();
        Iterator<String> its = _usernameMapUser.keySet().iterator();
        while (its.hasNext()) {
            String string = its.next();
            if (_usernameMapUser.get(string).getName().toLowerCase().indexOf(name.toLowerCase()) != -1) {
                findUsers.add(_usernameMapUser.get(string));
            }
        }
        return findUsers;
    }
}
