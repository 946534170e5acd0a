/*
 * Settings screen backed by one private preferences file that stores a Wi-Fi flag and a font size
 * index (0 to 2). The toggle and the font dialog write to those keys, and setFontSize shows the
 * stored size as a label. Logout ends the session, opens login and finishes the main activity and
 * this screen. The remaining handlers open other screens, help pages or a phone call.
 */
package com.syrarel.leitea.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {

    private TextView mFontSizeTextView;
    private GenericHeaderView mHeaderView;
    /**
     * Opened in onCreate before findView, because the listeners set up there read and write it.
     */
    private SharedPreferences mSharedPref;

    private ToggleButton mWifiSwitch;

    /**
     * Holds the font choice while the dialog is open; onChooseFontSize resets it to the stored
     * value.
     */
    private int tempInt = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity_layout);

        // All keys below share this file, so other code that reads these settings has to use the
        // same name.
        this.mSharedPref = getSharedPreferences("BankAppSharedPreference", MODE_PRIVATE);

        findView();

        setFontSize();

        // The Wi-Fi flag defaults to true when nothing is stored yet.
        boolean isWifiChecked = this.mSharedPref.getBoolean("BankAppSharedPreferenceKeySettingWifi", true);
        // The listener is already attached, so when this changes the toggle's state it fires and
        // writes the same value back.
        this.mWifiSwitch.setChecked(isWifiChecked);

        this.mHeaderView.setBackButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.mHeaderView.setTitle(R.string.main_menu_setting_title);

    }

    @Override
    public void findView() {
        this.mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        this.mFontSizeTextView = (TextView) findViewById(R.id.fontsize_textview);

        this.mWifiSwitch = (ToggleButton) findViewById(R.id.wifi_choose_togglebutton);

        this.mWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Each toggle change is committed on a new thread so the synchronous commit does
                // not block the UI.
                new Thread() {

                    @Override
                    public void run() {
                        SettingActivity.this.mSharedPref.edit().putBoolean("BankAppSharedPreferenceKeySettingWifi", isChecked).commit();
                    }
                }.start();
            }

        });

        findViewById(R.id.item_exit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The application's list of tracked activities is scanned below to find the main
                // screen.
                ArrayList<Activity> ctxs = LEIApplication.ctxs;

                // The session is logged out before the login screen starts.
                ManagerFactory.managerFactory().performLogout();

                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                startActivity(intent);

                // Only activities whose local class name equals MainActivity.simpleName are
                // finished. Other tracked activities stay open.
                for (Activity ctx : ctxs) {
                    if (MainActivity.simpleName.equals(ctx.getLocalClassName()))
                        ctx.finish();
                }

                // This screen finishes as well, so only the newly started login screen stays.
                finish();
            }
        });

    }

    /**
     * Maps the stored index to a label: 0 small, 1 medium (also the default), 2 large. Any other
     * value leaves the text unchanged.
     */
    private void setFontSize() {
        int fontsize = this.mSharedPref.getInt("BankAppSharedPreferenceKeySettingFont", 1);

        switch (fontsize) {
            case 0:
                this.mFontSizeTextView.setText("小");
                break;
            case 1:
                this.mFontSizeTextView.setText("中");
                break;
            case 2:
                this.mFontSizeTextView.setText("大");
                break;
        }
    }

    public void courseGrade(View view) {
        startActivity(new Intent(this, CourseListGradeActivity.class));

    }

    public void onAboutClick(View v) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void feedback(View v) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);

    }

    public void function(View v) {
        // Opens a help page in WebActivity with the clear flag set to true.
        Intent intent = new Intent(this, com.syrarel.cordova.WebActivity.class);
        intent.putExtra("weburl", "http://help.example/?page_id=2313");
        intent.putExtra("clear", true);
        startActivity(intent);
    }

    public void faq(View v) {
        // Same as function but opens the FAQ help page.
        Intent intent = new Intent(this, com.syrarel.cordova.WebActivity.class);
        intent.putExtra("weburl", "http://help.example/?page_id=2329");
        intent.putExtra("clear", true);
        startActivity(intent);
    }

    public void onCall(View v) {
        // ACTION_CALL dials the number from the telphone string resource directly, without the
        // dialer confirmation step.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.telphone)));
        startActivity(intent);
    }

    public void clearCourses(View v) {
        Intent intent = new Intent(this, DownloadsClearActivity.class);
        startActivity(intent);
    }

    @TargetApi(11)
    public void onChooseFontSize(View v) {
        int fontsize = this.mSharedPref.getInt("BankAppSharedPreferenceKeySettingFont", 1);
        // start from the stored size so confirming without a new choice keeps it
        this.tempInt = fontsize;

        AlertDialog.Builder builder;

        // Only API levels above 11 get the Holo light theme; the others use the default builder.
        if (Build.VERSION.SDK_INT > 11) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        // The checked item starts at the stored index, which must be a valid position in the
        // fontsize array.
        builder.setTitle("设置字体大小")
                .setSingleChoiceItems(R.array.fontsize, fontsize, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the tapped index; nothing is saved until the user confirms.
                        SettingActivity.this.tempInt = which;
                    }
                })
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saves the chosen index and refreshes the label straight away. Example:
                        // choosing the third item stores 2 and shows "大".
                        SettingActivity.this.mSharedPref.edit()
                                .putInt("BankAppSharedPreferenceKeySettingFont", SettingActivity.this.tempInt).commit();
                        setFontSize();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    // Cancel saves nothing, so the stored size and the label stay as they were.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
