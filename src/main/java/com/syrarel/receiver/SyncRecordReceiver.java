/*
 * Passes a course-record sync result to CourseLearnActivity.syncResult, taking the boolean extra
 * success, which is false when absent.
 */
package com.syrarel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.activity.CourseLearnActivity;

/**
 * 学习记录同步结果 (广播 com.syrarel.leiapp.action.sync_course，extra "success")，
 * 交给注册它的 CourseLearnActivity.syncResult
 */
public class SyncRecordReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean success = intent.getBooleanExtra("success", false);
		// Uses the receiving context when it is that activity, else the app's last activity. If
		// neither is a CourseLearnActivity, null included, the result is dropped.
		Object activity = context instanceof CourseLearnActivity ? context
				: LEIApplication.getInstance().getLastActivity();
		if (activity instanceof CourseLearnActivity) {
			((CourseLearnActivity) activity).syncResult(success);
		}
	}
}
