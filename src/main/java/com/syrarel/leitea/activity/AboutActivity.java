/*
 * Shows the installed app version on the About screen and lets the user open a feature page or ask
 * the server for an upgrade. checkVersion sends the request through the feedback manager. Its
 * callback then shows either an update dialog that can hand off to UpdateManager, or a notice that
 * nothing newer exists. A broadcast receiver runs the same check whenever the app-update action is
 * broadcast. It is registered in onCreate and unregistered in onDestroy, so the check can start
 * from a button or from elsewhere in the app.
 */
package com.syrarel.leitea.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.core.IntentAction;
import com.syrarel.leitea.manager.FeedsManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.UpdateManager;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.util.WebURLConstans;
import com.syrarel.leitea.view.GenericHeaderView;
import com.syrarel.leitea.widget.MyDialog;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;
	private TextView mVersionName;
	// 功能介绍页面的检查更新 (AboutListener checkupdate)
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Passes a null view because checkVersion never reads its argument.
			checkVersion(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_layout);
		findView();
		
		mHeaderView.setTitle(R.string.setting_about_title);
		mHeaderView.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Prefixes the installed version name with "V ", so a version name of 1.0 is shown as "V
		// 1.0".
		mVersionName.setText(String.format("V %s", LEIApplication.getInstance().getPackInfo().versionName));
		registerReceiver(mUpdateReceiver, new IntentFilter(IntentAction.APP_UPDATE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registerReceiver call in onCreate for this instance.
		unregisterReceiver(mUpdateReceiver);
	}
	
	protected void findView() {
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mVersionName = (TextView) findViewById(R.id.versionname_textview);
	}

	public void versionFunction(View view) {
		// Opens the feature-introduction page in WebActivity, passing its URL under the "weburl"
		// extra along with a true "clear" extra.
		Intent webIntent = new Intent(this, WebActivity.class);
		webIntent.putExtra("weburl",WebURLConstans.HTML_VERSION_FUNCTION);
		webIntent.putExtra("clear", true);
		this.startActivity(webIntent);
	}

	@TargetApi(11)
	public void checkVersion(View view) {
		ManagerFactory.managerFactory().feedbackManager().requestUpgrade(new FeedsManager.FeedsUpgradeCallback() {

			@Override
			public void onUpgradeSucceed(JSONObject json) {
				// Compares the installed versionCode with the server's. For example, installed 5
				// and server 6 shows the update dialog, while a server code of 5 or lower shows
				// the no-upgrade notice.
				int oldVersionCode = LEIApplication.getInstance()
						.getPackInfo().versionCode;

				final int versionCode = JsonUtil.getInt(json, "versionCode");
				final String versionUrl = JsonUtil.getString(json, "url");
				final String versionName = JsonUtil.getString(json, "versionName");
				final String versionDesc = JsonUtil.getString(json, "Description");
				// Only an isForce value of 1 makes the update forced; any other value lets the
				// user dismiss the dialog.
				final boolean isForce = JsonUtil.getInt(json, "isForce") == 1 ? true : false;
				
				if (oldVersionCode < versionCode) {
					final MyDialog updateDialog = new MyDialog(AboutActivity.this, R.style.MyDialogStyleTop,
							ViewUtil.inflate(AboutActivity.this, null, R.layout.umeng_update_dialog), new int[] {});
					
					((TextView) updateDialog.findViewById(R.id.umeng_update_content)).setText(versionDesc+"");
			        // The Wi-Fi hint stays visible unless checkNetworkInfo returns 1.
			        if(LEIApplication.getInstance().checkNetworkInfo()==1){
			        	//隐藏wifi提示
			        	updateDialog.findViewById(R.id.umeng_update_wifi_indicator).setVisibility(View.GONE);
			        }
					updateDialog.show();
					
					//设置强制更新
					if(isForce){
						// When forced, outside touches and the first back-key event are consumed,
						// so neither dismisses the dialog; the cancel button below also does
						// nothing in that case.
						updateDialog.setCanceledOnTouchOutside(false);
						updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,
									KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK
										&& event.getRepeatCount() == 0) {
									return true;	//拦截后退键的点击
								}
								return false;
							}
						});
					}

					updateDialog.findViewById(R.id.umeng_update_id_ok).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Closes the dialog, then hands UpdateManager the server and installed
							// codes, download URL, file name leitea.apk, name and description;
							// checkUpdate does the rest.
							updateDialog.cancel();
							UpdateManager um = new UpdateManager(
									AboutActivity.this);
							um.setVersionCode(versionCode, oldVersionCode);
							um.putData("url", versionUrl);
							um.putData("name", "leitea.apk");
							um.setVersionName(versionName);
							um.setVersionDesc(versionDesc);
							um.checkUpdate();
						}
					});

					updateDialog.findViewById(R.id.umeng_update_id_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!isForce) {
								updateDialog.cancel();
							}
						}
					});
					
				} else if (oldVersionCode >= versionCode) {
					AlertDialog.Builder ad = null;
					// Only API levels above 11 get the Holo light theme; level 11 itself takes the
					// plain builder.
					if (Build.VERSION.SDK_INT > 11) {
						ad = new AlertDialog.Builder(
								AboutActivity.this,
								AlertDialog.THEME_HOLO_LIGHT);
					} else {
						ad = new AlertDialog.Builder(
								AboutActivity.this);
					}
					ad.setMessage(R.string.main_menu_option_upgrade_none_message);
					ad.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									dialog.dismiss();
								}
							});
					ad.create().show();
				}
			}

			@Override
			public void onUpgradeFail(String errorResult) {

				// An invalid or empty error string is reported as already being on the latest
				// version; otherwise the server's error text is shown.
				if(!StringUtil.valid(errorResult)){
					Toast.makeText(AboutActivity.this, "已经是最新版本:)",Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(AboutActivity.this, errorResult,Toast.LENGTH_LONG).show();
				}
			}

		});
	}
}
