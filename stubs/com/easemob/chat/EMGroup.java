/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMGroup (the chat service can't be had), written from the
 * app's calls: getGroupId, getOwner, getMembers (the owner included, as in the SDK), getAffiliationsCount,
 * getDescription/setDescription (the app tags its temporary groups there), and the name given at creation.
 * Groups are made and changed by EMGroupManager.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {

    private final String groupId;
    private final String groupName;
    private final String owner;
    private String description;
    private final List<String> members = new ArrayList<String>();

    EMGroup(String groupId, String groupName, String description, String owner) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.description = description;
        this.owner = owner;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public synchronized String getDescription() {
        return description;
    }

    public synchronized void setDescription(String description) {
        this.description = description;
    }

    /** A copy of the member list. */
    public synchronized List<String> getMembers() {
        return new ArrayList<String>(members);
    }

    public synchronized int getAffiliationsCount() {
        return members.size();
    }

    synchronized void addMember(String username) {
        if (username != null && !members.contains(username)) {
            members.add(username);
        }
    }

    synchronized boolean hasMember(String username) {
        return members.contains(username);
    }
}
