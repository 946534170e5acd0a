/*
 * Turns JPush custom messages into an in-app broadcast. A JSON payload whose type is "attendance"
 * is resent as action attendanceUser with its integer userID extra, and other types are ignored.
 */
package com.syrarel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush 自定义消息 (cn.jpush.android.intent.MESSAGE_RECEIVED)：学生签到 {"type":"attendance","userID":..}
 * 转为广播 attendanceUser (extra "userID")，交给点名中的 Attendance1Activity
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject message = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			if ("attendance".equals(message.getString("type"))) {
				// A missing or non-numeric userID throws JSONException here, so nothing is sent.
				context.sendBroadcast(new Intent("attendanceUser").putExtra("userID", message.getInt("userID")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
