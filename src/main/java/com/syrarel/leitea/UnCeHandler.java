/*
 * Uncaught-exception handler: it logs the crash, reports it through MobclickAgent, then passes it
 * to the default handler captured when it was built, or ends the program if there was none. Build
 * it before installing it as the default, since the constructor captures the previous default.
 */
package com.syrarel.leitea;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * 未捕获异常的处理：记录并上报崩溃，然后交给原来的默认处理器；没有默认处理器时结束程序
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "UnCeHandler";

	private final LEIApplication mApplication;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public UnCeHandler(LEIApplication application) {
		mApplication = application;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		// A failed report is only logged, so the crash still goes on to the handler or to
		// finishProgram.
		try {
			MobclickAgent.reportError(mApplication, ex);
		} catch (Throwable t) {
			Log.e(TAG, "report error failed", t);
		}

		if (mDefaultHandler != null && mDefaultHandler != this) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			mApplication.finishProgram();
		}
	}
}
