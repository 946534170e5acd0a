/*
 * Cordova plugin that lets page script move through the web view's history, close the activity, or
 * open ChatActivity for a user id. Through "backurl" it can also store a URL that
 * WebActivity.onKeyDown loads on the next key press, and through "onback" it can load a URL at
 * once. That URL lives in a static field, so it is shared across plugin instances and with the
 * activity.
 */
package com.syrarel.cordova.listener;

import android.content.Context;
import android.content.Intent;

import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.util.StringUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppListener extends CordovaPlugin {

	/**
	 * Set by "backurl" and cleared either by "onback" or once WebActivity loads it.
	 */
	public static String callbackUrl;
	
	public AppListener() {
	}

	public AppListener(Context context) {
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("back")) {
			goBack();
		} else if (action.equals("forward")) {
			goForward();
		} else if (action.equals("finish")) {
			this.cordova.getActivity().finish();
		} else if (action.equals("backurl")) {
			// args.getString(0) throws JSONException when the argument is missing.
			callbackUrl = args.getString(0);
		} else if (action.equals("onback")) {
			String url = args.getString(0);
			// Only a valid URL is loaded and returns true; otherwise the action falls through to
			// the base execute.
			if (StringUtil.valid(url)) {
				this.webView.loadUrl(url);
				callbackUrl = null;
				return true;
			}
		} else if (action.equals("sendMsg")){
			sendMsg(args.getInt(0));
		}
		// Apart from a valid "onback", every action, handled or not, returns whatever the base
		// execute returns.
		return super.execute(action, args, callbackContext);
	}
	
	protected void goBack() {
	    		// The history check and the navigation are posted, so they run on the web view's
	    		// thread rather than on the caller's.
	    		this.webView.post(new Runnable() {
					@Override
					public void run() {
						if (webView.canGoBack()) {
							webView.goBack();
						} else {
							cordova.getActivity().finish();
						}
					}
				});
	    }
	 
	protected void goForward() {
	    		this.webView.post(new Runnable() {
					@Override
					public void run() {
						if (webView.canGoForward()) {
							webView.goForward();
						}
					}
				});
    }
	
	private void sendMsg(int userID){
	    Intent intent = new Intent(cordova.getActivity(), ChatActivity.class);
	    // The id is passed as a string, so 42 becomes "42".
	    intent.putExtra("userId", "" + userID);
	    this.cordova.getActivity().startActivity(intent);
	}   
}
