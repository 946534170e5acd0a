/*
 * Stands in for the Easemob demo's helper module class com.easemob.applib.DemoHXSDKHelper (demo source, not to be
 * had), written from the app's calls: LEIApplication makes one (new DemoHXSDKHelper()), calls onInit(this) and
 * logout(EMCallBack). This app's part: the new-message notice opens the message list (MessageActivity, which
 * reads the "notify" extra to go back to MainActivity).
 */
package com.easemob.applib;

import android.content.Intent;

import com.easemob.applib.controller.HXSDKHelper;
import com.syrarel.leitea.message.activity.MessageActivity;

public class DemoHXSDKHelper extends HXSDKHelper {

    @Override
    protected Intent getNotificationIntent() {
        Intent intent = new Intent(appContext, MessageActivity.class);
        intent.putExtra("notify", "notify");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
