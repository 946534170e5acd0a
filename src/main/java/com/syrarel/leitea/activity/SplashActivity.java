/*
 * Shows a full-screen splash, then sends the user to the tutorial, the login screen or the main
 * screen. onCreate records the start time and, when the stored database version is older, calls
 * the app update for a signed-in user. Each time the window gains focus, onWindowFocusChanged
 * either opens the tutorial on first run or posts message 0 to mCheckAccountHandler. That handler
 * re-logs the saved account in and makes sure the chat SDK is logged in as the same user. Every
 * path that succeeds then posts message 2, which opens the main screen once the splash has been
 * visible for at least mTimeOutTime.
 */
package com.syrarel.leitea.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

public class SplashActivity extends BaseActivity {
	/**
	 * Stored under the "startcode" preference once the tutorial has been launched;
	 * onWindowFocusChanged compares against it to tell a first run from later ones.
	 */
	public static final int STARTCODE = 1;
	/**
	 * Runs on the main thread. Message 2 means the account and chat logins are finished. Any other
	 * value, which is 0 as posted by onWindowFocusChanged, starts the account check.
	 */
	private Handler mCheckAccountHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				// Keep the splash visible for at least mTimeOutTime, then open the main screen
				mEndTime = System.currentTimeMillis();
				// Example: if mStartTime is 1000 and mEndTime is 1800, time is 800; with
				// mTimeOutTime at 2000 the thread sleeps 1200 ms more.
				int time = (int) (mEndTime - mStartTime);
				try {
					if (time < mTimeOutTime) {
						Thread.sleep(mTimeOutTime - time);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class);
				startActivity(intent);
				SplashActivity.this.finish();
			} else {
				AccountManager accountManager = ManagerFactory
						.managerFactory().accountManager();
				SharedPreferences accountPrefere = getSharedPreferences(
						"BankAppSharedPreference", MODE_PRIVATE);
				String accountToken = accountPrefere.getString(
						"BankAppSharedPreferenceKeyAccountToken", null);
				// A user with a valid token counts as signed in; without one, the last branch
				// opens the login screen.
				if (accountManager.getUser() != null
						&& StringUtil.valid(accountManager.getUser().getToken())) {
					String loginName = accountManager.getUser()
							.getLoginName();
					String loginPassword = accountManager.getUser()
							.getPassword();
					// When offline, the login is skipped and the main screen opens directly with
					// the cached user.
					if (isNetworkAvailable()) {
						accountManager.performLogin(loginName, loginPassword,
								new AccountManager.AccountManagerCallback() {

									@Override
									public void onUserUpdateSucceed(String msg) {

									}

									@Override
									public void onUserUpdateFail(String msg) {

									}

									@Override
									public void onTagsSuccessed(Set<String> mTags) {
									}

									@Override
									public void onTagsFail(String error) {
									}

									// Every path through this method ends by posting message 2
									// from a chat callback, either directly or after a fresh chat
									// login.
									@Override
									public void onLoginSucceed() {
										// Make sure the chat service is logged in as the current user
										if (EMChat.getInstance().isLoggedIn()) {
											// Compares the chat SDK's current user with mUser's
											// ID; if they match, no new chat login is needed.
											if (EMChatManager.getInstance()
													.getCurrentUser()
													.equals(mUser.getUserID())) {
												mCheckAccountHandler
														.sendEmptyMessage(2);
											} else {
												// Logs out the other chat user with no callback
												// before logging in again as mUser.
												EMChatManager.getInstance()
														.logout(null);
												// The chat login runs on a new thread and reports
												// back only through the handler.
												new Thread() {
													@Override
													public void run() {
														String _loginName = mUser
																.getUserID();
														EMChatManager.getInstance()
																.login(_loginName,
																		"<chat-password>",
																		new EMCallBack() {

																			@Override
																			public void onSuccess() {
																				mCheckAccountHandler
																						.sendEmptyMessage(2);
																			}

																			@Override
																			public void onError(
																					int arg0,
																					String arg1) {
																				// A failed chat login still posts message 2, so the
																				// user reaches the main screen; the error code and
																				// message are sent to the analytics agent.
																				mCheckAccountHandler
																						.sendEmptyMessage(2);
																				MobclickAgent
																						.reportError(
																								getBaseContext(),
																								new Exception(
																										"errorCode:"
																												+ arg0
																												+ "   msg:"
																												+ arg1));
																			}

																			@Override
																			public void onProgress(
																					int arg0,
																					String arg1) {

																			}
																		});
													}
												}.start();
											}
										} else {
											// Same login as the mismatch branch, used when the
											// chat SDK has no user logged in at all.
											new Thread() {
												@Override
												public void run() {
													String _loginName = mUser
															.getUserID();
													EMChatManager
															.getInstance()
															.login(_loginName,
																	"<chat-password>",
																	new EMCallBack() {

																		@Override
																		public void onSuccess() {
																			mCheckAccountHandler
																					.sendEmptyMessage(2);
																		}

																		@Override
																		public void onError(
																				int arg0,
																				String arg1) {
																			mCheckAccountHandler
																					.sendEmptyMessage(2);
																			MobclickAgent
																					.reportError(
																							getBaseContext(),
																							new Exception(
																									"errorCode:"
																											+ arg0
																											+ "   msg:"
																											+ arg1));
																		}

																		@Override
																		public void onProgress(
																				int arg0,
																				String arg1) {

																		}
																	});
												}
											}.start();
										}
									}

									@Override
									public void onLoginFail(String error) {
										// Both branches open the login screen and close the
										// splash, so a null error and a non-null one are handled
										// alike.
										if (error == null) {
											Intent intent = new Intent(
													SplashActivity.this,
													LoginActivity.class);
											startActivity(intent);
											SplashActivity.this.finish();
										} else {
											Intent intent = new Intent(
													SplashActivity.this,
													LoginActivity.class);
											startActivity(intent);
											SplashActivity.this.finish();
										}
									}
								});
					} else {
						Intent intent = new Intent(SplashActivity.this,
								MainActivity.class);
						startActivity(intent);
						SplashActivity.this.finish();
					}
				} else {
					Intent intent = new Intent(SplashActivity.this,
							LoginActivity.class);
					startActivity(intent);
					SplashActivity.this.finish();
				}
			}
		}

	};

	private RelativeLayout mSplashProgressBarLayout;

	private ProgressBar mSplashProgressBar;

	private long mStartTime;

	private long mEndTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window features must be set before setContentView, and here they are set even before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashactivity);
		// Start of the minimum display time that handler message 2 measures against.
		mStartTime = System.currentTimeMillis();
		try {
			SharedPreferences dbSp = LEIApplication.getInstance()
					.getSharedPreferences("db_shared_preference",
							Context.MODE_PRIVATE);
			int newVersion = LEIApplication.DBVERSION;
			int oldVersion = dbSp.getInt("DBVersion", 0);
			// A stored value of 0 means no version was ever saved. Example: stored 3 and DBVERSION
			// 4 runs the update, then saves 4, so it does not run again on the next start.
			if (oldVersion == 0 || newVersion > oldVersion) {
				UserInfo userInfo = ManagerFactory.managerFactory()
						.accountManager().getUser();
				// updateApp is called only for a user with a valid ID, but the new version is
				// saved in either case.
				if (userInfo != null
						&& StringUtil.valid(userInfo.getUserID())) {
					ManagerFactory.managerFactory().updateApp();
				}
				SharedPreferences.Editor dbEdit = dbSp.edit();
				dbEdit.putInt("DBVersion", newVersion);
				dbEdit.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mSplashProgressBarLayout = (RelativeLayout) findViewById(R.id.splash_progress_bar_layout);
		mSplashProgressBar = (ProgressBar) findViewById(R.id.splash_progress_bar);
		CommonUtils.notificationBarView(this, R.color.color_f7f7f7);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing the splash while the
		// check is running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Focus comes back when TutorialActivity finishes, so after the tutorial this method runs
	 * again and now takes the account-check branch.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			SharedPreferences accountPrefere = getSharedPreferences(
					"BankAppSharedPreference", MODE_PRIVATE);
			String turorialVersion = accountPrefere.getString(
					"BankAppSharedPreferenceKeyTurorialVersion2.0.3", null);
			int runCode = accountPrefere.getInt("startcode", -1);
			if (turorialVersion != null && runCode == STARTCODE) {
				// Removes any pending message 0 first, so repeated focus changes leave only one
				// delayed check queued.
				mCheckAccountHandler.removeMessages(0);
				mCheckAccountHandler.sendEmptyMessageDelayed(0, 300);
			} else {
				// First start: remember it and show the tutorial
				accountPrefere.edit().putInt("startcode", STARTCODE).commit();
				accountPrefere
						.edit()
						.putString(
								"BankAppSharedPreferenceKeyTurorialVersion2.0.3",
								"1").commit();
				accountPrefere.edit().commit();
				Intent intent = new Intent(this, TutorialActivity.class);
				intent.putExtra("TutorialActivitySplashBool", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Returns false when there is no connectivity service or no active network; a connecting
	 * network counts as available.
	 */
	@Override
	public boolean isNetworkAvailable() {
		boolean isNetworkAvailable = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				isNetworkAvailable = networkInfo.isConnectedOrConnecting();
			}
		}

		return isNetworkAvailable;
	}

	@Override
	protected void findView() {

	}

	/**
	 * Fades the progress layout in only when it is INVISIBLE; clearAnimation first stops any fade
	 * that is still running.
	 */
	private void showProgressView() {
		mSplashProgressBarLayout.clearAnimation();
		if (mSplashProgressBarLayout.getVisibility() == View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(
					SplashActivity.this, android.R.anim.fade_in);
			animation.setAnimationListener(new ProgressViewAnimationListener(
					true));
			mSplashProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * Fades out only when the layout is VISIBLE; the listener hides the views once the fade ends.
	 */
	private void hideProgressView() {
		mSplashProgressBarLayout.clearAnimation();
		if (mSplashProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(
					SplashActivity.this, android.R.anim.fade_out);
			animation.setAnimationListener(new ProgressViewAnimationListener(
					false));
			mSplashProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * mIsShow selects the end action: false hides the bar and its layout, while true does nothing
	 * when the animation ends.
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mSplashProgressBar.setVisibility(View.INVISIBLE);
				mSplashProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * Each of these lifecycle overrides only delegates to the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
