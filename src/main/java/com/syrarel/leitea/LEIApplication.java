/*
 * Sets up process-wide services when the app starts and holds state that the rest of the app reads
 * through static fields and getters. onCreate starts the push, speech and chat helpers, reads the
 * DBVersion meta-data and package info, installs a default uncaught-exception handler, then parses
 * an XML resource of database scripts grouped by version. Activities register in the static ctxs
 * list through addActivity and removeActivity, and the exit, home, lookup and dialog methods walk
 * that list. makeTskBaseDir needs a logged-in user from the account manager and fills appBaseDir
 * and mCacheDir, which getBaseDir reads later.
 */
package com.syrarel.leitea;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.applib.DemoHXSDKHelper;
import com.iflytek.cloud.SpeechUtility;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A class of LEIApplication
 * A class of LEIApplication get information from and deal with the application
 */
public final class LEIApplication extends Application {

	private PackageInfo mPackageInfo;
	/**
	 * Maps a database version number to the "value" strings of its text nodes in registration
	 * order; stays null when the dbversion_script resource cannot be found.
	 */
	private HashMap<Integer, List<String>> mDBVersionScriptMap;
	private static LEIApplication mInstance;
	public static String devicetoken;
	public static File appBaseDir;
	public static boolean sdAvailable;
	public static File mCacheDir;
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();

	private static LEIApplication globalContext = null;
	/**
	 * Every registered activity in the order it was added; static, so all callers share it, and
	 * access to it is not synchronized.
	 */
	public static ArrayList<Activity> ctxs = new ArrayList<Activity>();
	PendingIntent restartIntent;

	public static NetworkInfo mNetworkInfo;
	private static BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig bigPicDisplayConfig;
	public static int DBVERSION;
	
	
	/**
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		SpeechUtility.createUtility(this,"appid=" + "YOUR_IFLYTEK_APPID");
		// mInstance here and globalContext below both hold this object, so getApplication and
		// getInstance return the same value once onCreate has run.
		mInstance=this;
		hxSDKHelper.onInit(this);

		globalContext = this;
		PackageManager pm = getPackageManager();
		try {
			// Unboxing the meta-data value into an int requires that the manifest declare
			// DBVersion as an integer; if the package lookup fails, only the stack trace is
			// printed and mPackageInfo stays null.
			DBVERSION=(int) pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.get("DBVersion");
			mPackageInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The Settings.Secure ANDROID_ID string is used as the device token.
		devicetoken = Settings.Secure.getString(
				LEIApplication.this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// getInstance works here only because globalContext was assigned above; moving that
		// assignment below this line would hand the handler null.
		UnCeHandler catchExcep = new UnCeHandler(
				LEIApplication.getInstance());
		Thread.setDefaultUncaughtExceptionHandler(catchExcep);	
		loadDBConfig();
	}

	public PackageInfo getPackInfo(){
		return mPackageInfo;
	}
	
	public HashMap<Integer, List<String>> getDBVersionScriptsMap(){
		return mDBVersionScriptMap;
	}
	
	private void loadDBConfig() {
		// Looks up the resource first under the Java package of this class and then under the
		// application package; if neither has it, the method returns and the map stays null.
		int id = getResources().getIdentifier("dbversion_script", "xml", getClass().getPackage().getName());
		if (id == 0) {
			id = getResources().getIdentifier("dbversion_script", "xml", getPackageName());
			if (id == 0) {
				return;
			}
		}
		
		mDBVersionScriptMap = new HashMap<Integer, List<String>>();
		XmlResourceParser xml = getResources().getXml(id);
		int eventType = -1;
		int dbVersion = -1;
		// eventType starts at -1, so the first pass only advances the parser. A script start tag
		// sets the current version and makes sure its list exists, each text tag appends its value
		// to that list, and the script end tag clears the version again. Example: script
		// version="3" holding text values A and B gives {3=[A, B]}, and a second script tag with
		// version 3 appends to the same list. The version attribute must parse as an integer.
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			if (eventType == XmlResourceParser.START_TAG) {
				String strNode = xml.getName();
				if (strNode.equals("script")) {
					dbVersion = Integer.valueOf(xml.getAttributeValue(null,"version"));
					if (mDBVersionScriptMap.get(dbVersion) == null) {
						mDBVersionScriptMap.put(dbVersion, new ArrayList<String>());
					}	
				}else if (strNode.equals("text")) {
					String script = xml.getAttributeValue(null, "value");
					mDBVersionScriptMap.get(dbVersion).add(script);
				}
			}else if (eventType == XmlResourceParser.END_TAG) {
				if(xml.getName().equals("script")){
					dbVersion = -1;
				}
			}
			
			try {
				// Parse and IO errors are only printed; the loop then checks eventType again.
				eventType = xml.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * plus dir
	 */
	public void makeTskBaseDir() {
		File temp = null;
		// Yields the external "syrarel" directory path, or null when external storage is not
		// usable.
		String str = makeDir();
		if (str != null) {
			temp = new File(str + "/leitea");
			if (!temp.exists()) {
				if (temp.mkdir()) {
					sdAvailable = true;
				}
			} else {
				sdAvailable = true;
			}

			// Builds the layout syrarel/leitea/<loginName>/cache, creating missing levels;
			// getUser() must return a user here. sdAvailable is set true when a directory exists
			// or is created and is never reset to false in this method.
			File temp2 = new File(temp,
					ManagerFactory.managerFactory().accountManager().getUser().getLoginName());
			if (!temp2.exists()) {
				if (temp2.mkdir()) {
					sdAvailable = true;
				}
			} else {
				sdAvailable = true;
			}
			appBaseDir = temp2;
			File temp3 = new File(appBaseDir.getAbsolutePath() + "/cache");
			if (!temp3.exists()) {
				temp3.mkdir();
			}
			mCacheDir = temp3;
		} else {
			// Without external storage, the per-user folder goes under the internal cache dir, and
			// the cache dir itself is used if mkdir fails; appBaseDir is left unchanged in this
			// branch.
			File temp2 = new File(getCacheDir(), ManagerFactory.managerFactory().accountManager().getUser().getLoginName());
			if (!temp2.exists()) {
				if (temp2.mkdir()) {
					mCacheDir = temp2;
				} else {
					mCacheDir = getCacheDir();
				}
			} else {
				mCacheDir = temp2;
			}
		}

	}

	/**
	 * plus dir
	 */
	private String makeDir() {
		// Returns the path only when storage is mounted and the directory already exists or can be
		// created.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = new File(Environment.getExternalStorageDirectory()
					.toString() + "/syrarel");
			if (f.exists()) {
				return f.getAbsolutePath();
			}
			if (f.mkdir()) {
				return f.getAbsolutePath();
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * finish program
	 */
	public void finishProgram() {
		// Finishes every registered activity, then killProcess ends the process at once, so no
		// lifecycle code runs after it.
		for (Activity ctx : ctxs) {
			if (ctx != null) {
				ctx.finish();
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * finish all activities except the main one
	 */
	public void goHome() {
		// Instances of MainActivity are kept, leaving it as the screen the user returns to.
		for (Activity ctx : ctxs) {
			if (ctx != null && !(ctx instanceof MainActivity)) {
				ctx.finish();
			}
		}
	}

	/**
	 * remove activity from the list
	 */
	public void removeActivity(Activity activity) {
		ctxs.remove(activity);
	}

	/**
	 * add activity
	 */
	public void addActivity(Activity activity) {
		ctxs.add(activity);
	}

	/**
	 * gain share
	 */
	public SharedPreferences getSharePref(String userName) {
		// With an account manager, the prefs file name gets the user ID appended: userName
		// "settings" and ID 42 give "settings_42", which keeps each user's settings in a separate
		// file.
		AccountManager manager = ManagerFactory.managerFactory().accountManager();
		if (manager == null) {
			return getSharedPreferences(userName, MODE_PRIVATE);
		} else {
			return getSharedPreferences(userName + "_"
					+ manager.getUser().getUserID(), MODE_PRIVATE);
		}
	}

	/**
	 * check network
	 */
	public int checkNetworkInfo() {
		// Wi-Fi takes precedence over mobile: returns 1 when Wi-Fi is connected, 2 when mobile is
		// connected, 11 when Wi-Fi is connecting, 12 when mobile is connecting, and -1 otherwise.
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State mobile = null;
		try {
			// If the mobile lookup throws, for example when getNetworkInfo returns null, mobile
			// stays null and neither mobile check can match.
			mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState();
		} catch (Exception e) {

		}
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (NetworkInfo.State.CONNECTED == wifi) {
			return 1;
		}

		if (NetworkInfo.State.CONNECTED == mobile) {
			return 2;
		}

		if (NetworkInfo.State.CONNECTING == wifi) {
			return 11;
		}

		if (NetworkInfo.State.CONNECTING == mobile) {
			return 12;
		}

		return -1;
	}

	/**
	 * gain phone information
	 */
	public String getInfo() {

		// Joins the device model and brand, each after a fixed label.
		String mtype = android.os.Build.MODEL;
		String mtyb = android.os.Build.BRAND;
		return "\u624b\u673a\u578b\u53f7\uff1a" + mtype+ "\u624b\u673a\u54c1\u724c\uff1a" + mtyb;
	}

	/**
	 * gain mac address 
	 */
	public String getMacAddress() {
		
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAdd = wifiInfo.getMacAddress();
		Log.i("text", "\u624b\u673amacAdd:" + macAdd);
		
		return macAdd;
	}

	/**
	 * open set
	 */
	public void openSetting() {
		// Starts the system Settings activity through an explicit component; NEW_TASK is required
		// because it is started from the application context, not from an activity.
		ComponentName componentName = new ComponentName("com.android.settings",
				"com.android.settings.Settings");
		Intent intent = new Intent();
		intent.setComponent(componentName);
		intent.setAction("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * gain application 
	 */
	public static LEIApplication getInstance() {
		return globalContext;
	}

	/**
	 * @param act class name of the activity
	 */
	public boolean hasFocusActivity(String act) {
		
		// Compares fully qualified class names of registered activities; this checks registration
		// in ctxs, not window focus.
		for (Activity activity : ctxs) {
			if (activity.getClass().getName().equals(act)) {
				return true;
			}
		}
		
		return false;
	}

	public Activity getLastActivity(){
		if(ctxs==null||ctxs.size()==0){
			return null;
		}
		// Returns the activity added most recently that is still in the list.
		return ctxs.get(ctxs.size()-1);
	}
	
	public boolean hasFocusActivity(Class<?> clazz) {
		for (Activity activity : ctxs) {
			// Exact class match only, so a subclass of clazz does not count.
			if (activity.getClass() == clazz) {
				return true;
			}
		}
		return false;
	}

	public void logout(EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}

	/**
	 * Creates one BitmapUtils on first use; the static synchronized lock stops two concurrent
	 * first calls from building two. It needs getInstance to be set, so it must run after
	 * onCreate.
	 */
	public synchronized static BitmapUtils getBitmapUtils() {
		if (mBitmapUtils == null) {
			mBitmapUtils = new BitmapUtils(LEIApplication.getInstance());
			
		}
		return mBitmapUtils;
	}

	public String getBaseDir() {

		// The external base dir is returned only when it has been set and storage is still
		// mounted; otherwise the internal cache dir path is used.
		if(appBaseDir!=null&&Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return appBaseDir.getAbsolutePath();
		}else{
			return getCacheDir().toString();
		}
	
	}

	public static LEIApplication getApplication(){
		return mInstance;
	}

	public void showGpsDialog() {
		if (ctxs == null || ctxs.size() == 0) {
			return;
		}
		// The dialog is attached to the last registered activity, and the OK button closes
		// CommonUtils.dialog before opening location settings.
		Dialog tempDialog = CommonUtils.getDialog(ctxs.get(ctxs.size()-1));
		TextView titleView = (TextView) tempDialog
				.findViewById(R.id.forward_name);
		titleView.setText("\u8bf7\u6253\u5f00GPS\u5f00\u5173 \u4ee5\u4fbf\u4e8e\u66f4\u51c6\u786e\u5b9a\u4f4d\u60a8\u7684\u4f4d\u7f6e");
		TextView _okBtn = (TextView) tempDialog
				.findViewById(R.id.forward_confirm);
		_okBtn.setText("\u786e\u5b9a");
		_okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CommonUtils.dialog.dismiss();
				goGpsSetting();

			}
		});

	}

	/**
	 * Tries the location settings screen first and falls back to general settings if nothing
	 * handles it; a second failure is ignored.
	 */
	private void goGpsSetting() {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getBaseContext().startActivity(intent);
		} catch (ActivityNotFoundException ex) {

			// fall back to the general settings
			intent.setAction(Settings.ACTION_SETTINGS);
			try {
				getBaseContext().startActivity(intent);
			} catch (Exception e) {
			}

		}
	}

	public void showRecordAccessDialog() {
		if (ctxs == null || ctxs.size() == 0) {
			return;
		}
		// This dialog uses the first registered activity. It hides the double_but view and shows
		// the content text and the single ikonwn button.
		Dialog temp = CommonUtils.getDialog(ctxs.get(0));
		TextView titleView = (TextView) temp.findViewById(R.id.forward_name);
		titleView.setText("\u5f55\u97f3\u5931\u8d25\u63d0\u793a");
		temp.findViewById(R.id.double_but).setVisibility(View.GONE);
		TextView _content = (TextView) temp.findViewById(R.id.content);
		_content.setVisibility(View.VISIBLE);
		_content.setAutoLinkMask(Linkify.WEB_URLS);
		_content.setLinksClickable(true);
		_content.setText(getClickableHtml("\u5f55\u97f3\u6743\u9650\u672a\u6388\u6743\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6253\u5f00\u5e94\u7528\u7684\u5f55\u97f3\u6743\u9650<a href=\"http://help.example/?p=2733\">\u5982\u4f55\u6253\u5f00\u6743\u9650</a>\uff1b\u6216\u60a8\u7684\u58f0\u97f3\u592a\u5c0f\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5\u3002"));
		Linkify.addLinks(_content, Linkify.WEB_URLS);
		_content.setMovementMethod(LinkMovementMethod.getInstance());
		TextView button = (TextView) temp.findViewById(R.id.ikonwn);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CommonUtils.dialog.dismiss();
			}
		});
	}

	/**
	 * Adds a ClickableSpan over the same range and with the same flags as the given URLSpan. A
	 * click opens WebActivity with the link in the "weburl" extra and dismisses the dialog.
	 */
	private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder,
			final URLSpan urlSpan) {
		int start = clickableHtmlBuilder.getSpanStart(urlSpan);
		int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
		int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
		ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View view) {

				Intent intent = new Intent(getBaseContext(), WebActivity.class);
				intent.putExtra("weburl", urlSpan.getURL());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				CommonUtils.dialog.dismiss();
			}

		};
		clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
	}

	private CharSequence getClickableHtml(String string) {

		// Example: an anchor inside the HTML becomes one URLSpan on its visible text, and the loop
		// gives that range an in-app click handler.
		Spanned spannedHtml = Html.fromHtml(string);
		SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(
				spannedHtml);
		URLSpan[] urls = clickableHtmlBuilder.getSpans(0,
				spannedHtml.length(), URLSpan.class);
		for (final URLSpan span : urls) {
			setLinkClickable(clickableHtmlBuilder, span);
		}
		return clickableHtmlBuilder;
	}

	/**
	 * Per-year class lists stored for other screens; null until setYearClassesMap is called.
	 */
	private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClassesMap;

	public ArrayList<HashMap<Integer, ArrayList<Classes>>> getYearClassesMap() {
		return mYearClassesMap;
	}

	public void setYearClassesMap(
			ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClassesMap) {
		this.mYearClassesMap = mYearClassesMap;
	}

	public static void exitApp() {
		// Unlike finishProgram, this has no null check and ends the process with System.exit(0).
		for (Activity activity : ctxs) {
			activity.finish();
		}
		System.exit(0);
	}
	
	public synchronized BitmapDisplayConfig getBigPicDisplayConfig() {
		// Built once and reused. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and
		// images are capped at screen size and faded in from alpha 0.1 to 1.0 over 500 ms.
		if (bigPicDisplayConfig != null) {
			return bigPicDisplayConfig;
		}
		bigPicDisplayConfig = new BitmapDisplayConfig();
		bigPicDisplayConfig.setShowOriginal(true);
		bigPicDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
		bigPicDisplayConfig.setBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(this));
		AlphaAnimation fadeImage=new AlphaAnimation(0.1f,1.0f);
		fadeImage.setDuration(500);
		bigPicDisplayConfig.setAnimation(fadeImage);
		return bigPicDisplayConfig;
	}
}
