/*
 * Stands in for the Easemob demo's helper module class com.easemob.applib.model.HXNotifier (demo source, not to be
 * had), written from the app's calls: onNewMsg(EMMessage) (MainActivity, on EventNewMessage) and reset()
 * (BaseActivity, when ChatActivity or MessageActivity comes to the front).
 * The new-message notice goes through Android's NotificationManager: one notice that counts the messages and
 * senders since the last reset, in the demo's words; a tap opens the helper's screen. The app's screens hear of
 * it through the broadcast "showredpoint" (MainActivity shows the red dot of its 消息 item).
 */
package com.easemob.applib.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.easemob.chat.EMMessage;

import java.util.HashSet;
import java.util.Set;

public class HXNotifier {

    private static final int NOTIFY_ID = 341;
    private static final String CHANNEL_ID = "hx_new_message";

    private final Context appContext;
    private final Intent launchIntent;
    private final NotificationManager notificationManager;
    private int notificationNum;
    private final Set<String> fromUsers = new HashSet<String>();

    public HXNotifier(Context appContext, Intent launchIntent) {
        this.appContext = appContext;
        this.launchIntent = launchIntent;
        this.notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public synchronized void onNewMsg(EMMessage message) {
        String from = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
        notificationNum++;
        fromUsers.add(from);

        String ticker;
        switch (message.getType()) {
        case IMAGE:
            ticker = from + "发来一张图片";
            break;
        case VOICE:
            ticker = from + "发来一段语音";
            break;
        default:
            ticker = from + "发来一条消息";
            break;
        }
        String text = fromUsers.size() + "个联系人，发来了" + notificationNum + "条消息";
        CharSequence title = appContext.getPackageManager().getApplicationLabel(appContext.getApplicationInfo());

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "新消息", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(appContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appContext);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, NOTIFY_ID, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setWhen(message.getMsgTime())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFY_ID, builder.build());
        appContext.sendBroadcast(new Intent("showredpoint"));
    }

    /** Clears the notice and its counts. */
    public synchronized void reset() {
        notificationNum = 0;
        fromUsers.clear();
        notificationManager.cancel(NOTIFY_ID);
    }
}
