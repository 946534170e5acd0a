/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.GroupReomveListener (SDK spelling), written from the app's
 * calls: message.ClassDetailsActivity.GroupListener extends it and overrides only onUserRemoved and onGroupDestroy;
 * the other group events are of no interest to such a listener and are ignored here.
 */
package com.easemob.chat;

public abstract class GroupReomveListener implements GroupChangeListener {

    @Override
    public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
    }

    @Override
    public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
    }

    @Override
    public void onApplicationAccept(String groupId, String groupName, String accepter) {
    }

    @Override
    public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
    }

    @Override
    public void onInvitationAccpted(String groupId, String inviter, String reason) {
    }

    @Override
    public void onInvitationDeclined(String groupId, String invitee, String reason) {
    }

    @Override
    public abstract void onUserRemoved(String groupId, String groupName);

    @Override
    public abstract void onGroupDestroy(String groupId, String groupName);
}
