/*
 * Stores and reads boolean message-reminder flags in one app preferences file, which both static
 * methods open on first use and then share through one cached handle.
 */
package com.syrarel.leitea.message.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存储共享的文件
 */
public class SharedPreferencesUtils {

	private static String WHCONFIG = "messagCconfig";
	private static SharedPreferences sp;
	
	
//保存消息提醒
	public static void saveMsgRed(Context context, String key, boolean value) {
		// The first call from either method creates the shared handle; mode 0 is
		// Context.MODE_PRIVATE.
		if (sp == null)
			sp = context.getSharedPreferences(WHCONFIG, 0);
		// commit() writes synchronously and returns only after the value is saved.
		sp.edit().putBoolean(key, value).commit();
	}


//获取消息提醒
	public static boolean getMsgRed(Context context, String key,
			boolean defValue) {
		if (sp == null)
			sp = context.getSharedPreferences(WHCONFIG, 0);
		return sp.getBoolean(key, defValue);
	}
	
	
	
	
	
}
