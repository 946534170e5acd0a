/*
 * Stands in for the Easemob demo's helper module class com.easemob.applib.controller.HXSDKHelper (demo source, not
 * to be had), written from the app's calls: getInstance() and getNotifier() (MainActivity, BaseActivity), and
 * onInit(Context) / logout(EMCallBack) through LEIApplication's DemoHXSDKHelper.
 * The helper made or initialised last is the one getInstance() answers; onInit makes its notifier, which opens
 * the screen the app's helper names.
 */
package com.easemob.applib.controller;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.applib.model.HXNotifier;
import com.easemob.chat.EMChatManager;

public abstract class HXSDKHelper {

    private static HXSDKHelper me;

    protected Context appContext;
    private HXNotifier notifier;

    public HXSDKHelper() {
        me = this;
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    public synchronized void onInit(Context context) {
        me = this;
        appContext = context.getApplicationContext();
        notifier = new HXNotifier(appContext, getNotificationIntent());
    }

    public HXNotifier getNotifier() {
        return notifier;
    }

    /** Signs out of the chat service and clears the new-message notice. */
    public void logout(EMCallBack callback) {
        if (notifier != null) {
            notifier.reset();
        }
        EMChatManager.getInstance().logout(callback);
    }

    /** The screen a tap on the new-message notice opens. */
    protected abstract Intent getNotificationIntent();
}
