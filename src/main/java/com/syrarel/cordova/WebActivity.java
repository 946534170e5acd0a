/*
 * Hosts a Cordova web view that loads the URL passed in the launching intent, covering it with a
 * loading dialog that shows an animated GIF until the page reports it has finished. The dialog is
 * built only on the first onResume and is cancelled on "onPageFinished" or when the splash screen
 * is removed. When a page fails, or has finished while the network check returns -1, every child
 * of root is replaced by a retry layout whose button puts the web view back and reloads it. Key
 * presses first check the static AppListener.callbackUrl that page script can set, so the plugin
 * and this activity share that state.
 */
package com.syrarel.cordova;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ant.liao.GifView;
import com.syrarel.cordova.listener.AppListener;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;

public class WebActivity extends CordovaActivity {

	public static final String URL_KEY = "weburl";
	public static final String CLEAR_CACHE_KEY = "clear";
	private MyDialog mLoadingDialog;
	private GifView mLoadingView;
	private boolean mClearCache;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the extra is already in the intent while the base class
		// runs its set-up.
		getIntent().putExtra("splashscreen", R.color.white);
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(URL_KEY);
		mClearCache = getIntent().getBooleanExtra(CLEAR_CACHE_KEY, false);
		super.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shows the dialog only while mLoadingView is null; it stays set afterwards, so later
		// resumes show nothing.
		loadingAnim();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
		// Forwards the pause and resume lifecycle to the web view by name, using reflection.
		qzCallHiddenWebViewMethod("onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
		qzCallHiddenWebViewMethod("onPause");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Applies to any key code, not only back: while a callback URL is set, the press loads it,
		// clears it so the next press is handled normally, and is reported as consumed.
		if (StringUtil.valid(AppListener.callbackUrl)) {
			this.appView.loadUrl(AppListener.callbackUrl);
			AppListener.callbackUrl = null;
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void removeSplashScreen() {
		super.removeSplashScreen();
		// Nulled after cancelling so that a later call, or the page-finished branch, does not
		// cancel it again.
		if(mLoadingDialog != null){
			mLoadingDialog.cancel();
			mLoadingDialog = null;
		}
	}
	
	@Override
	public Object onMessage(String id, Object data) { 
	    // Once the activity is finishing, the message goes straight to the base class without
	    // touching views.
	    if(this.isFinishing()){
	    	return super.onMessage(id, data);
	    }
	    // The empty branches only stop those ids from reaching the later checks; every message
	    // still falls through to super.onMessage at the end.
	    if ("splashscreen".equals(id)) {
	    } else if ("spinner".equals(id)) {
	    } else if ("onPageFinished".equals(id)) {
	        super.removeSplashScreen();
	        if(mLoadingDialog != null){
				mLoadingDialog.cancel();
				mLoadingDialog = null;
			}
	        spinnerStop();
	        this.appView.setVisibility(View.VISIBLE);
	        // Even after a page finishes, a network check of -1 swaps the content for the retry
	        // view.
	        if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
	        	while(this.root.getChildCount() > 0){
		        	this.root.removeViewAt(0);
				}
	        	addRemindView();
			}
	    } else if("onPageStarted".equals(id)){
	    } else if(id.equals("onReceivedError")){
	    	// Removes every child of root, including the web view, so the retry layout is left as
	    	// the only child.
	    	while(this.root.getChildCount() > 0){
	        	this.root.removeViewAt(0);
			}
	    	addRemindView();
	    }
		
		return super.onMessage(id, data);
	}

	private void addRemindView() {
		// Inflated with no parent; the layout params are supplied when it is added to root.
		View view = ViewUtil.inflate(getBaseContext(), null, R.layout.web_connect_fail_layout);
		view.findViewById(R.id.refresh_page_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 0 is the retry view, which is root's only child after the clearing loop;
				// the web view takes its place before reloading.
				WebActivity.this.root.removeViewAt(0);
				WebActivity.this.root.addView(WebActivity.this.appView);
				WebActivity.this.appView.reload();
			}
		});
		
		// The cast binds before the multiplication, so the dimension is truncated and then
		// doubled. For example, a 1280 px display with a 48.6 px header gives 1280 - 48*2 = 1184.
		int height = this.getWindowManager().getDefaultDisplay().getHeight() - (int)getResources().getDimension(R.dimen.header_height) * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		
		this.root.addView(view, params);
	}
	
	private void loadingAnim() {
		if (mLoadingView == null) {
			RelativeLayout r = new RelativeLayout(this);
			r.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			View middleView = new View(this);
			// The id lets the ABOVE and BELOW rules below refer to this spacer.
			middleView.setId(1);
			// A thin spacer centred in the parent; the GIF sits just above it and the text just
			// below, so the pair straddles the vertical centre.
			RelativeLayout.LayoutParams middleViewRllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MetrisUtil.pixel2Dip(this, 1));
			middleViewRllp.addRule(RelativeLayout.CENTER_IN_PARENT);
			middleView.setLayoutParams(middleViewRllp);
			r.addView(middleView);
			
			mLoadingView = new GifView(this);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rllp.addRule(RelativeLayout.ABOVE, middleView.getId());
			mLoadingView.setLayoutParams(rllp);
			mLoadingView.setGifImage(R.drawable.loading);
			r.addView(mLoadingView);
			
			TextView loadTextView = new TextView(this);
			RelativeLayout.LayoutParams loadTextViewRllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			loadTextViewRllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			loadTextViewRllp.addRule(RelativeLayout.BELOW, middleView.getId());
			loadTextView.setLayoutParams(loadTextViewRllp);
			loadTextView.setText("加载中,请稍等...");
			loadTextView.setTextColor(Color.GRAY);
			loadTextView.setTextSize(14f);
			r.addView(loadTextView);
			
			
			mLoadingDialog = new MyDialog(this, R.style.attendanceDialogTheme, r, new int[] {});
			// Back in the dialog cancels it and closes the activity; returning false leaves the
			// key unconsumed.
			mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.cancel();
								finish();
							}
							return false;
						}
					});
			mLoadingDialog.show();
		}
	}
	
	// Invokes a public no-argument WebView method (e.g. onResume/onPause) by reflection
	private void qzCallHiddenWebViewMethod(String methodName) {
	    if (appView != null) {
	    }
	    try {
	        // getMethod finds only public methods, inherited ones included. Any failure, such as a
	        // missing method or a null or non-WebView appView, is caught and only printed.
	        Method method = WebView.class.getMethod(methodName);
	        method.invoke(appView);
	    } catch (Exception e) {
	        e.printStackTrace();

	    }
	}
}
