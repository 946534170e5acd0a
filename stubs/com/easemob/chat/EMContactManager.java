/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMContactManager, written from the app's calls
 * (MainActivity: setContactListener, removeContactListener). The app keeps its contacts on its own server (ContactLoader), not as chat
 * friends, and friend requests through a chat server are not rebuilt: the manager holds the listener that such
 * events go to.
 */
package com.easemob.chat;

public class EMContactManager {

    private static EMContactManager instance;

    /**
     * This stub only stores the listener and never calls it, unlike the SDK, which calls it on
     * contact events from the chat server.
     */
    private EMContactListener contactListener;

    private EMContactManager() {
    }

    public static synchronized EMContactManager getInstance() {
        if (instance == null) {
            instance = new EMContactManager();
        }
        return instance;
    }

    public synchronized void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }

    public synchronized void removeContactListener() {
        contactListener = null;
    }
}
