/*
 * Writes Android log lines under one shared tag and adds the signed-in user's id to log field
 * maps.
 */
package com.syrarel.leitea.util;

import android.util.Log;

import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.ManagerFactory;

import java.util.Map;

public class LogUtil {
    /**
     * 调试时打印的日志
     */
    public static void debug(String msg) {
        Log.d("leiApp", msg == null ? "null" : msg);
    }

    /**
     * 错误打印的日志
     */
    public static void err(String msg) {
        Log.e("leiApp", msg == null ? "null" : msg);
    }

    /**
     * 向日志字段中加入当前用户ID
     */
    public static void writeLog(Map<String, Object> fields) {
        AccountManager accountManager = ManagerFactory.managerFactory()
                .accountManager();
        String userID = accountManager.getUser().getUserID();
        if (StringUtil.valid(userID)) {
            // The id is stored as an Integer, so a non-numeric id throws NumberFormatException; an
            // id that StringUtil.valid rejects adds nothing.
            fields.put("userID", Integer.valueOf(userID));
        }
    }
}
