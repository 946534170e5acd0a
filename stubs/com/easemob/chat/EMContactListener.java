/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMContactListener, written from the app's calls
 * (MainActivity's anonymous implementation overrides these five methods).
 */
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {

    void onContactAdded(List<String> usernames);

    void onContactDeleted(List<String> usernames);

    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
