/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.EMConnectionListener, written from the app's calls
 * (MainActivity.MyConnectionListener, added through EMChatManager.addConnectionListener).
 */
package com.easemob;

public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int error);
}
