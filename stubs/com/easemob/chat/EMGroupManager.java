/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMGroupManager (the chat service can't be had), written
 * from the app's calls: createPublicGroup, addUsersToGroup, exitAndDeleteGroup, deleteLocalGroup, getGroup,
 * getGroupFromServer, getAllGroups, addGroupChangeListener and removeGroupChangeListener.
 * Two tables, in the app's process: the groups the chat service holds (every group made here), and the groups this
 * device has loaded, which getGroup and getAllGroups answer from. Signing in loads the user's groups, signing out
 * forgets them, getGroupFromServer loads one. The owner's exitAndDeleteGroup dissolves a group; as in the SDK the
 * owner's own group listeners hear onGroupDestroy too.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class EMGroupManager {

    private static EMGroupManager instance;

    private final AtomicLong lastGroupId = new AtomicLong(System.currentTimeMillis());
    private final Map<String, EMGroup> serverGroups = new Hashtable<String, EMGroup>();
    private final Map<String, EMGroup> localGroups = new Hashtable<String, EMGroup>();
    private final List<GroupChangeListener> groupChangeListeners = new CopyOnWriteArrayList<GroupChangeListener>();

    private EMGroupManager() {
    }

    public static synchronized EMGroupManager getInstance() {
        if (instance == null) {
            instance = new EMGroupManager();
        }
        return instance;
    }

    /** The new group holds its owner (the signed-in user) and the given members. */
    public EMGroup createPublicGroup(String groupName, String desc, String[] members, boolean needApprovalRequired)
            throws EaseMobException {
        // needApprovalRequired is ignored in this stub, unlike the SDK, where it makes joining the
        // public group need the owner's approval.
        String owner = signedInUser();
        EMGroup group = new EMGroup(String.valueOf(lastGroupId.incrementAndGet()), groupName, desc, owner);
        group.addMember(owner);
        for (String member : members) {
            group.addMember(member);
        }
        serverGroups.put(group.getGroupId(), group);
        localGroups.put(group.getGroupId(), group);
        return group;
    }

    public void addUsersToGroup(String groupId, String[] newMembers) throws EaseMobException {
        signedInUser();
        EMGroup group = serverGroup(groupId);
        for (String member : newMembers) {
            group.addMember(member);
        }
        localGroups.put(groupId, group);
    }

    /** Only the owner may dissolve a group: it goes from the service and from here, with its conversation. */
    public void exitAndDeleteGroup(String groupId) throws EaseMobException {
        String user = signedInUser();
        EMGroup group = serverGroup(groupId);
        if (!user.equals(group.getOwner())) {
            throw new EaseMobException("only the owner can delete group " + groupId);
        }
        serverGroups.remove(groupId);
        localGroups.remove(groupId);
        EMChatManager.getInstance().deleteConversation(groupId, true, true);
        for (GroupChangeListener listener : groupChangeListeners) {
            listener.onGroupDestroy(groupId, group.getGroupName());
        }
    }

    public void deleteLocalGroup(String groupId) {
        if (groupId != null) {
            localGroups.remove(groupId);
        }
    }

    /** The loaded group, or null. */
    public EMGroup getGroup(String groupId) {
        return groupId == null ? null : localGroups.get(groupId);
    }

    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        EMGroup group = serverGroup(groupId);
        localGroups.put(groupId, group);
        return group;
    }

    public List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(localGroups.values());
    }

    public void addGroupChangeListener(GroupChangeListener listener) {
        if (!groupChangeListeners.contains(listener)) {
            groupChangeListeners.add(listener);
        }
    }

    public void removeGroupChangeListener(GroupChangeListener listener) {
        groupChangeListeners.remove(listener);
    }

    /** On sign-in the groups the user belongs to are loaded; on sign-out (null) none. */
    void loadJoinedGroups(String username) {
        synchronized (serverGroups) {
            localGroups.clear();
            if (username != null) {
                for (EMGroup group : serverGroups.values()) {
                    if (group.hasMember(username)) {
                        localGroups.put(group.getGroupId(), group);
                    }
                }
            }
        }
    }

    private String signedInUser() throws EaseMobException {
        String user = EMChatManager.getInstance().getCurrentUser();
        if (user == null) {
            throw new EaseMobException("not logged in");
        }
        return user;
    }

    private EMGroup serverGroup(String groupId) throws EaseMobException {
        EMGroup group = groupId == null ? null : serverGroups.get(groupId);
        if (group == null) {
            throw new EaseMobException("group " + groupId + " not found");
        }
        return group;
    }
}
