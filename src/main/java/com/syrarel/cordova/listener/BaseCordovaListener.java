/*
 * Abstract base for plugins that offers history navigation and ways to call a named page function
 * with data. The three typed callback methods all funnel into exec, which posts a javascript: URL
 * to the web view's thread. goBack and goForward here act at once on the caller's thread,
 * finishing the activity when there is no history.
 */
package com.syrarel.cordova.listener;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseCordovaListener extends CordovaPlugin {
	
	protected void goBack() {
    	if (webView.canGoBack()) {
    		webView.goBack();
    	} else {
    		cordova.getActivity().finish();
    	}
    }
 
	protected void goForward() {
		if (webView.canGoForward()) {
			webView.goForward();
		}
    }
    
	protected void callbackJsonObj(final JSONObject data, final String callbackFunction) {
		exec(callbackFunction, data);
    }
	
	protected void callbackJsonArray(final JSONArray data,final String callbackFunction) {
    		exec(callbackFunction, data);
	}
    
    protected void callbackString(final String data, final String callbackFunction) {
		exec(callbackFunction, data);
    }
    
    /**
     * The data is turned into a string and quoted. For example, callbackFunction "onData" with the
     * object {"a":1} loads javascript:onData("{\"a\":1}"), so the page function receives a string
     * rather than an object.
     */
    private void exec(final String callbackFunction, final Object data) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				// Pass the data as an escaped JS string literal
				webView.loadUrl("javascript:" + callbackFunction + "(" + JSONObject.quote(String.valueOf(data)) + ")");
			}
		});
    }
    
    /**
     * The string is loaded as given, so it needs its own "javascript:" prefix to run as script.
     */
    protected void sendJsMethod(final String jsMethod) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(jsMethod);
			}
		});
    }
}
