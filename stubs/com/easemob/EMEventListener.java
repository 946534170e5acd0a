/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.EMEventListener, written from the app's calls
 * (MainActivity, MessageActivity implement onEvent and register through EMChatManager.registerEventListener).
 */
package com.easemob;

public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
