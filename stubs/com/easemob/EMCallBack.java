/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.EMCallBack (the chat service can't be had), written from the
 * app's calls: every anonymous implementation (LoginActivity, SplashActivity, MainActivity, MessageManager)
 * overrides these three methods.
 */
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
