/*
 * Stands in for android.support.v7.app.AppCompatActivity (appcompat-v7, not served here), written
 * from the app's calls: BaseActivity, VideoPlayActivity and VoteStyleActivity extend it and use only
 * what r7's FragmentActivity already has (getSupportFragmentManager, lifecycle callbacks).
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
