/*
 * Handles account actions from the login and profile pages: handing entered credentials back to
 * the calling activity, reporting login state and user data, and broadcasting user updates.
 * ManagerFactory is checked against the current activity before any action runs. Several actions
 * end by finishing that activity.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;

import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.EscapeUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListener extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		ManagerFactory.checkManagerFactory(cordova.getActivity());
		if (action.equals("login")) {
			login(args);
		} else if (action.equals("update")) {
			// The broadcast tells receivers that the user changed, and the page's activity then
			// closes.
			Intent i = new Intent("com.syrarel.intent.updateuser");
			cordova.getActivity().sendBroadcast(i);
			cordova.getActivity().finish();
		} else if (action.equals("class")) {
			// nothing to do for this action
		} else if (action.equals("active")) {
			cordova.getActivity().finish();
		} else if (action.equals("getLoginStatus")) {
			UserInfo u = ManagerFactory.managerFactory().accountManager()
					.getUser();
			// Reports 1 when a user is held and 0 otherwise.
			callbackContext.success(u != null ? 1 : 0);
		} else if (action.equals("getUser")) {
			UserInfo u = ManagerFactory.managerFactory().accountManager()
					.getUser();
			if (u == null) {
				callbackContext.error("not logged in");
			} else {
				// The user is sent as the JSON object parsed from userJsonStr; with no user the
				// page gets an error callback instead.
				JSONObject message = new JSONObject(u.userJsonStr());
				callbackContext.success(message);
			}
		} else if (action.equals("updatepassword")) {
			UserInfo u = ManagerFactory.managerFactory().accountManager()
					.getUser();
			// The new password is the first argument. It is set on the held user object, then the
			// same update broadcast as the update action is sent and the activity closes. With no
			// arguments nothing happens.
			if (args != null && args.length() > 0) {
				u.setPassword(args.getString(0));
				Intent i = new Intent("com.syrarel.intent.updateuser");
				cordova.getActivity().sendBroadcast(i);
				cordova.getActivity().finish();
			}
		}
		return super.execute(action, args, callbackContext);
	}

	/**
	 * Passes the unescaped login name and password back as extras with result code 10 and closes
	 * the activity. An array with one element throws on the password read and only closes it, as
	 * does a null or empty array.
	 */
	private void login(JSONArray data) {
		if (data != null && data.length() > 0) {
			try {
				String loginname = EscapeUtil.unescape(data.getString(0));
				String password = EscapeUtil.unescape(data.getString(1));
				Intent i = new Intent();
				i.putExtra("loginname", loginname);
				i.putExtra("password", password);
				cordova.getActivity().setResult(10, i);
				cordova.getActivity().finish();
			} catch (JSONException e) {
				e.printStackTrace();
				cordova.getActivity().finish();
			}
		} else {
			cordova.getActivity().finish();
		}
	}

}
