/*
 * Cordova plugin with two actions. "checkupdate" sends a broadcast carrying a fixed action string
 * and gives the page no result. "currentversion" replies with JSON holding the package's
 * versionCode and versionName. Any other action is passed to the base class.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutListener extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("checkupdate")) {
			checkUpdate();
		} else if (action.equals("currentversion")) {
			try {
				PackageInfo packageInfo = this.cordova.getActivity().getPackageManager().getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
				JSONObject versionJson = new JSONObject();
				versionJson.put("code", packageInfo.versionCode);
				versionJson.put("name", packageInfo.versionName);
				callbackContext.success(versionJson);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Both handled actions report true without calling the base class, even if the version
		// lookup failed.
		return action.equals("checkupdate") || action.equals("currentversion") || super.execute(action, args, callbackContext);
	}
	
	private void checkUpdate() {
		this.cordova.getActivity().sendBroadcast(new Intent("com.syrarel.intent.app.checkupdate"));
	}
}
