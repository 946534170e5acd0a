/*
 * Sends analytics events to MobclickAgent from a background IntentService thread. Intents with
 * action ACTION_MobclickAgent carry either a string-to-string map under "map" or a plain "action"
 * string extra. In the map, the "action" entry names the event and the remaining entries become
 * its attributes. For the speech-evaluator start-failure event, the map is first filled in with
 * device info, user ID, storage state and a locale and network summary.
 */
package com.syrarel.leitea.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;

public class AppService extends IntentService {

	public static final String ACTION_MobclickAgent = "ACTION_MobclickAgent";

	public static final String MobclickAgent_KEY = "map";

	/**
	 * Maps NetworkInfo subtype names to readable generation labels; a name not listed is reported
	 * unchanged. The map is static and shared by all instances.
	 */
	public static HashMap<String, String> netInfoMap = new HashMap<String, String>();

	static {
		netInfoMap.put("GPRS", "2G");
		netInfoMap.put("EDGE", "2G");
		netInfoMap.put("UMTS", "WCDMA 联通3G");
		netInfoMap.put("CDMA", "2G 电信");
		netInfoMap.put("EVDO_0", "3G");
		netInfoMap.put("EVDO_A", "3G");
		netInfoMap.put("1xRTT", "2G");
		netInfoMap.put("LTE", "4G");
		netInfoMap.put("GPRS", "2G");
	}

	public AppService(String name) {
		super(name);
	}

	public AppService() {
		super("AppService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = conMan.getActiveNetworkInfo();

		// Intents with any other action are ignored.
		if (intent.getAction().equals(ACTION_MobclickAgent)) {
			if (intent.hasExtra(MobclickAgent_KEY)) {
				HashMap<String, String> content = (HashMap<String, String>) intent.getExtras().get(
						MobclickAgent_KEY);
				// The "action" entry is removed so that it is sent only as the event ID, not also
				// as an attribute.
				String action = content.get("action");
				content.remove("action");

				if ("SpeechEvaluator_EVENT_ID_START_FAIL".equals(action)) {
					String msg = content.get("errMsg");
					String code = content.get("errCode");
					// errMsg is rebuilt as device info, error code and the original message joined
					// by "|", e.g. "info|1001|timeout".
					msg = LEIApplication.getInstance().getInfo() + "|" + code + "|" + msg;
					content.put("errMsg", msg);
					content.put("mobileInfo", LEIApplication.getInstance().getInfo());
					content.put("userID", ManagerFactory.managerFactory().accountManager()
							.getUserId() + "");
					Locale mLocale = locale();
					String localeInfo;
					if (mLocale == null) {
						localeInfo = "unkown";
					} else {
						localeInfo = mLocale.getCountry();
					}
					content.put("sdcardVisible",
							Environment.getExternalStorageState().equals(
									android.os.Environment.MEDIA_MOUNTED)
									+ "");
					if (mNetworkInfo != null) {
						String networkSubTypeName;
						if (netInfoMap.containsKey(mNetworkInfo.getSubtypeName())) {
							networkSubTypeName = netInfoMap.get(mNetworkInfo.getSubtypeName());
						} else {
							networkSubTypeName = mNetworkInfo.getSubtypeName();
						}
						// Added only when there is an active network. An LTE mobile link in a US
						// locale gives "US|MOBILE|4G".
						content.put("netinfo+location", localeInfo + "|"
								+ mNetworkInfo.getTypeName() + "|" + networkSubTypeName);
					}
				} else if ("COURSE_PARSE_EXCEPTION".equals(action)) {
				}
				MobclickAgent.onEvent(this, action, content);
			} else {
				String action = intent.getStringExtra("action");
				MobclickAgent.onEvent(this, action);
			}
		}

	}

	/**
	 * Reads the locale from the system settings configuration and falls back to
	 * Locale.getDefault() when reading throws or gives null.
	 */
	private Locale locale() {
		Locale mLocale = null;
		try {
			Configuration mConfiguration = new Configuration();
			Settings.System.getConfiguration(getContentResolver(), mConfiguration);
			if (mConfiguration != null) {
				mLocale = mConfiguration.locale;
			}
		} catch (Exception e) {
			LogUtil.err("fail to read user config locale");
		}
		if (mLocale == null) {
			mLocale = Locale.getDefault();
		}
		return mLocale;
	}
}
