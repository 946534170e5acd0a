/*
 * Runs the login screen. It checks that the name and password fields are not empty, shows a fading
 * progress overlay and passes the credentials to AccountManager.performLogin. On failure the
 * overlay is hidden and an alert shows the error. On success a background thread moves the user's
 * chat SDK session over to the logged-in user ID while MainActivity opens at once. The
 * showZhezhaoceng flag is set and cleared by showProgressView and hideProgressView, and onKeyDown
 * reads it, so Back dismisses the overlay during a login instead of leaving the app.
 */
package com.syrarel.leitea.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

public class LoginActivity extends BaseActivity 
{	
	private GenericHeaderView mGenericHeaderView;
	private EditText mLoginNameEditText;
	private EditText mLoginPasswordEditText;
	private Button mLoginConfirmButton;
	private boolean mInitilized;
	private RelativeLayout mLoginProgressBarLayout;
	private ProgressBar mLoginProgressBar;
	/**
	 * True between showProgressView and hideProgressView; onKeyDown uses it to tell "cancel the
	 * overlay" from "exit the app".
	 */
	private boolean showZhezhaoceng;
	/**
	 * Any message dispatched here opens MainActivity and finishes this screen, whatever the
	 * message holds.
	 */
	private Handler mLoginHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg)
		{
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			LoginActivity.this.startActivity(intent);
			LoginActivity.this.finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginactivity);
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(R.string.login_activity_title));
		mLoginNameEditText = (EditText) findViewById(R.id.login_name_text_edit);
		mLoginPasswordEditText = (EditText) findViewById(R.id.login_password_text_edit);
		mLoginConfirmButton = (Button) findViewById(R.id.login_confirm_button);
		mLoginProgressBarLayout = (RelativeLayout) findViewById(R.id.login_progress_bar_layout);
		mLoginProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
		// The keyboard opens on the name field straight away, so the user can type without tapping
		// first.
		CommonUtils.showSoftKeyboard(mLoginNameEditText);
		
		mLoginConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Final because the chat login error callback further down puts this typed name
				// into its report.
				final String loginName = mLoginNameEditText.getText().toString();
				String loginPassword = mLoginPasswordEditText.getText().toString();
				
				// Only an exactly empty field is rejected; a name of "  " passes this check and
				// goes on to performLogin.
				if (loginName.equals("")) {
					ToastUtil.showToast(LoginActivity.this, "请输入用户名！");
				} else if (loginPassword.equals("")) {
					ToastUtil.showToast(LoginActivity.this, "请输入密码！");
				} else {
					// The keyboard is hidden before the overlay fades in, so it does not cover the
					// progress view.
					CommonUtils.hideSoftKeyboard(LoginActivity.this);
					showProgressView();

					AccountManager accountManager = ManagerFactory.managerFactory()
							.accountManager();
					accountManager.performLogin(loginName, loginPassword,
							new AccountManager.AccountManagerCallback() {
								@Override
								public void onLoginFail(String error) {
									hideProgressView();

									String message;
									// A null error is shown as the no-connection message; any
									// non-null text is shown as it is.
									if (error == null) {
										message = getResources().getString(
												R.string.login_error_message_no_connection);
									} else
										message = error;

									AlertDialog.Builder builder = new AlertDialog.Builder(
											LoginActivity.this);
									builder.setMessage(message);
									builder.setTitle(R.string.login_error_title);
									builder.setPositiveButton(R.string.dialog_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The flag is cleared again here; a new fade-out
													// starts only if the layout is still VISIBLE.
													hideProgressView();
													dialog.dismiss();
												}
											});

									builder.create().show();
								}

								@Override
								public void onTagsSuccessed(Set<String> mTags) {

								}

								@Override
								public void onTagsFail(String error) {

								}
								@Override
								public void onLoginSucceed() {
									
									// The chat logout and login run off the UI thread; the
									// navigation below does not wait for them.
									new Thread(){
										@Override
										public void run() {
								           // The chat account name is the numeric user ID as a
								           // string, e.g. ID 42 gives "42", not the name that was
								           // typed.
								           final String  _loginName = ""+  ManagerFactory.managerFactory().accountManager().getUser().getUserID();
								            // Any chat session already logged in is ended first;
								            // an exception there is only reported to analytics,
								            // and the login still goes ahead.
								            try{
								            	if(EMChat.getInstance().isLoggedIn()){
								            		EMChatManager.getInstance().logout(null);
								            	}
								            }catch(Exception ex){
								            	MobclickAgent.reportError(getBaseContext(), ex);
								            }
								          
								            // The chat login uses the fixed "CHAT_PASSWORD"
								            // constant for every user; only its error path does
								            // anything.
								            EMChatManager.getInstance().login(_loginName, "CHAT_PASSWORD", new  EMCallBack() {
												
												@Override
												public void onSuccess() {
												}
												
												@Override
												public void onProgress(int arg0, String arg1) {
												}
												
												@Override
												public void onError(int arg0, String arg1) {
													// The report carries the SDK error code and message
													// plus the typed login name, e.g. code 2 and message
													// "x" with name "amy" give "errorCode:2\t msg:x\t
													// loginname:amy".
													String msg=String.format("errorCode:%d\t msg:%s\t loginname:%s",arg0,arg1,loginName);
													MobclickAgent.reportError(getBaseContext(), new Exception(msg));
													}
											});
										}
									}.start();

									// MainActivity starts at once, and finishing removes the login
									// screen so Back from MainActivity does not lead here.
									Intent intent = new Intent(LoginActivity.this,MainActivity.class);
									LoginActivity.this.startActivity(intent);
									LoginActivity.this.finish();
								}

								@Override
								public void onUserUpdateSucceed(String msg) {
									
								}

								@Override
								public void onUserUpdateFail(String msg) {
									
								}
							});
				}
			}
		});
	}
	
	/**
	 * Returns true when the active network is connected or connecting; returns false when there is
	 * no ConnectivityManager or no active network.
	 */
	@Override
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null)
				return networkInfo.isConnectedOrConnecting();
		}
		
		return false;
	}
	
	@Override
	public void findView() 
	{
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back while the overlay shows only hides it and the keyboard; this code makes no call to
		// stop the login that is under way.
		if (showZhezhaoceng&&keyCode==KeyEvent.KEYCODE_BACK){
			hideProgressView();
			CommonUtils.hideSoftKeyboard(LoginActivity.this);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK){
			CommonUtils.hideSoftKeyboard(LoginActivity.this);
			LEIApplication.exitApp();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	private void showProgressView()
	{
		// The flag is set before the visibility check, so it becomes true even when no fade-in is
		// started.
		showZhezhaoceng=true;
	    // Clearing first cancels a fade that is still running, such as a fade-out started by an
	    // earlier hideProgressView.
	    mLoginProgressBarLayout.clearAnimation();

	    // The fade-in runs only from INVISIBLE; the listener makes the layout VISIBLE when the
	    // animation starts.
	    if (mLoginProgressBarLayout.getVisibility() == View.INVISIBLE) 
	    {   
	        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	        fadeInAnimation.setAnimationListener(new ProgressViewAnimationListener(true));
	        mLoginProgressBarLayout.startAnimation(fadeInAnimation);
	    }
	}
	
	private void hideProgressView() 
	{
		showZhezhaoceng=false;
		mLoginProgressBarLayout.clearAnimation();
		
		// The layout stays VISIBLE for the whole fade-out; the listener sets INVISIBLE only when
		// the animation ends.
		if (mLoginProgressBarLayout.getVisibility() == View.VISIBLE) 
		{
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			
			fadeOutAnimation.setAnimationListener(new ProgressViewAnimationListener(false));
			mLoginProgressBarLayout.startAnimation(fadeOutAnimation);
		}
	}
	
	/**
	 * Changes the overlay's visibility at the right moment of a fade: at the start of a fade-in,
	 * so it can be seen, and at the end of a fade-out, so the fade plays first.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener 
	{
		ProgressViewAnimationListener(boolean isShow)
		{
			mIsShow = isShow;
		}
		
		@Override
		public void onAnimationStart(Animation animation) 
		{
			if (mIsShow) 
			{
				mLoginProgressBar.setVisibility(View.VISIBLE);
				mLoginProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) 
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (!mIsShow) 
			{
				mLoginProgressBar.setVisibility(View.INVISIBLE);
				mLoginProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
		
		boolean mIsShow;
	}
}
