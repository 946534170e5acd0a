/*
 * Base for the app's activities. It fixes portrait orientation and registers each instance with
 * the application and with a static list. It also fetches the current user and forwards resume and
 * pause to the push and analytics SDKs. onCreate adds to the static list and onDestroy removes,
 * both under the list's lock; this lets finishAll close every live activity and lets exitApp then
 * end the process. Toasts are posted through a Handler created with the activity, so showMsg can
 * be called from any thread. It also offers shared helpers for the keyboard, a remind dialog, a
 * cached large-image display config and a loading dialog.
 */
package com.syrarel.leitea.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.easemob.applib.controller.HXSDKHelper;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.message.activity.MessageActivity;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.service.AppService;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
	protected long mTimeOutTime = 3000;

	public UserInfo mUser;
	/**
	 * Set in onResume and cleared in onPause, so it holds the currently resumed instance or null.
	 */
	private static BaseActivity mForegroundActivity = null;
	/**
	 * Shared by all instances and guarded by synchronizing on the list itself.
	 */
	private static final List<BaseActivity> mActivities = new LinkedList<BaseActivity>();
	protected Dialog mDialog;
	protected final int TOAST_SHORT = Toast.LENGTH_SHORT;
	protected final int TOAST_LONG = Toast.LENGTH_LONG;
	private Toast mToast;
	/**
	 * Built with no Looper argument, so it delivers on the thread that created the activity. Each
	 * message carries the toast text in obj and the Toast duration in what.
	 */
	private Handler mHander = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			String _msg = (String) msg.obj;
			mToast = Toast.makeText(BaseActivity.this.getBaseContext(), _msg,
					msg.what);
			mToast.show();
		}
	};

	private BitmapDisplayConfig bigPicDisplayConfig;

	protected MyDialog progressDialog;

	protected abstract void findView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Registration here is undone in onDestroy, so the static list holds only created, not yet
		// destroyed activities.
		LEIApplication.getInstance().addActivity(this);
		synchronized (mActivities) {
			mActivities.add(this);
		}
		// Runs before the account manager is read on the next line.
		ManagerFactory.checkManagerFactory(this);
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		CommonUtils.notificationBarView(this,R.color.header_background_color);
	}

	/**
	 * 通过service处理友盟统计
	 * 
	 * @param actionName
	 */
	public void Mobclick(String actionName){
		// Hands the analytics event to AppService instead of reporting it here; the event name
		// travels as the "action" extra.
		Intent intent = new Intent(this,AppService.class);
		intent.setAction("ACTION_MobclickAgent");
		intent.putExtra("action", actionName);
		startService(intent);
	}

	@Override
	protected void onResume() {
		mForegroundActivity = this;
		super.onResume();
		/**
		 * 统计Activity的周期
		 */
		JPushInterface.onResume(this);
	    MobclickAgent.onResume(this);
		// Only ChatActivity and MessageActivity reset the chat notifier when they come to the
		// front.
		if(	this instanceof ChatActivity 
				|| 	this instanceof MessageActivity){
			//上一次通知栏信息置空
			HXSDKHelper.getInstance().getNotifier().reset();
		}

	}

	@Override
	protected void onPause() {
		mForegroundActivity = null;
		super.onPause();
		/**
		 * 统计Activity的周期
		 */
		JPushInterface.onPause(this);
	  MobclickAgent.onPause(this);
	}

	protected void onDestroy() {

		// Undoes both registrations from onCreate before super.onDestroy runs.
		LEIApplication.getInstance().removeActivity(this);
		synchronized (mActivities) {
			mActivities.remove(this);
		}
		super.onDestroy();
	};

	@Override
	public void onClick(View view) {

	}

	public void hideKeyBoard() {
		ViewUtil.hideKeyBoard(BaseActivity.this);
	}

	public void hideKeyBoard(View mEditText) {
		ViewUtil.hideKeyBoard(mEditText);
	}

	public void showKeyBoard(View mEditText) {
		ViewUtil.showKeyBoard(mEditText);
	}

	@TargetApi(11)
	protected View getRemindDialog() {
		View view = ViewUtil.inflate(this, null,
				R.layout.commen_remind_dialog_layout);
		AlertDialog.Builder dialog = null;
		// API levels above 11 get the Holo light builder; level 11 and below use the default one.
		if (Build.VERSION.SDK_INT > 11) {
			dialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			dialog = new AlertDialog.Builder(this);
		}

		dialog.setView(view);
		view.findViewById(R.id.close_imageview).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancels whatever mDialog holds, which is the dialog created below, since
						// the click can only come after show.
						mDialog.cancel();
					}
				});
		mDialog = dialog.create();
		mDialog.show();
		// Returns the inflated view so callers can fill in its content after the dialog is already
		// showing.
		return view;
	}

	protected void initView() {

	}

	protected void initData() {

	}

	/**
	 * 退出所有打开的activity
	 */
	public static void finishAll() {
		// Copies the list under the lock and finishes outside it. This way onDestroy's removals
		// never change the list being walked, and the lock is not held while finish runs.
		List<BaseActivity> copy;
		synchronized (mActivities) {
			copy = new ArrayList<BaseActivity>(mActivities);
		}
		for (BaseActivity activity : copy) {
			activity.finish();
		}
	}

	/**
	 * 应用程序完全退出方法
	 */
	public void exitApp() {

		// Every registered activity is asked to finish before the process is killed.
		finishAll();
		// 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前，
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void showMsg(String msg, int DurationTime) {
		// Empty or invalid text is dropped and no toast appears; the duration, such as
		// TOAST_SHORT, rides in what.
		if (StringUtil.valid(msg)) {
			Message _msg = Message.obtain();
			_msg.what = DurationTime;
			_msg.obj = msg;
			mHander.sendMessage(_msg);
		}

	}

	public void showMsg(int msg, int DurationTime) {
		String _msg = getResources().getString(msg);
		showMsg(_msg, DurationTime);
	}

	/**
	 * 检查网络是否可用
	 * 
	 * @return
	 */
	public boolean isNetworkAvailable() {
		boolean result = false;

		ConnectivityManager connectManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo netInfo = connectManager.getActiveNetworkInfo();
			if (netInfo != null) {
				result = netInfo.isConnectedOrConnecting();
			}
		}
		return result;
	}

	public boolean getBooleanSharedPre(String key) {
		// Reads from the "BankAppSharedPreference" store and returns true when the key is absent.
		return LEIApplication.getInstance()
				.getSharePref("BankAppSharedPreference").getBoolean(key, true);
	}

	/**
	 * 获得大的imageView要显示的图片
	 * 
	 * @return
	 */
	public synchronized BitmapDisplayConfig getBigPicDisplayConfig() {
		// Built on the first call and then cached for the activity's life; synchronized so two
		// threads cannot both build it.
		if (bigPicDisplayConfig != null) {
			return bigPicDisplayConfig;
		}
		bigPicDisplayConfig = new BitmapDisplayConfig();
		bigPicDisplayConfig.setShowOriginal(true);
		bigPicDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
		// Caps decoded size at the screen size and uses RGB_565, two bytes per pixel. Images fade
		// in from 0.1 to full opacity over 500 ms.
		bigPicDisplayConfig.setBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(this));
		AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
		animation.setDuration(500);
		bigPicDisplayConfig.setAnimation(animation);
		return bigPicDisplayConfig;
	}

	public void showProgressDialog() {
		// Reuses the held dialog if there is one, so repeated calls do not stack dialogs.
		if (progressDialog == null) {
			progressDialog = new MyDialog(BaseActivity.this,
					R.style.myDialogTheme, ViewUtil.inflate(BaseActivity.this,
							null, R.layout.commen_load_layout), new int[] {});
		}
		progressDialog.show();
	}

	public void hideProgressDialog() {
		// Does nothing while the activity is finishing. After cancel the field is cleared, so the
		// next show inflates a new dialog.
		if (!BaseActivity.this.isFinishing() && progressDialog != null
				&& progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}
}
