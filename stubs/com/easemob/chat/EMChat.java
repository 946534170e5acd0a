/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.EMChat (the chat service can't be had), written from the
 * app's calls: isLoggedIn() (LoginActivity, SplashActivity, MainActivity) and setAppInited() (MainActivity, once
 * its listeners are in place: from then on EMChatManager hands events to them, the ones that came before too).
 */
package com.easemob.chat;

public class EMChat {

    private static EMChat instance;

    private volatile boolean appInited;

    private EMChat() {
    }

    public static synchronized EMChat getInstance() {
        if (instance == null) {
            instance = new EMChat();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    public void setAppInited() {
        appInited = true;
        EMChatManager.getInstance().deliverPendingEvents();
    }

    boolean isAppInited() {
        return appInited;
    }
}
