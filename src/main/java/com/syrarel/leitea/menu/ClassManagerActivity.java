/*
 * Shows a class-management screen with a badge for the pending application count, and sends the
 * user to either the archived-class list or the application list. Each navigation handler starts
 * its target and then finishes this screen, so pressing back from the target skips it.
 */
package com.syrarel.leitea.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.myclass.ClassAllApActivity;
import com.syrarel.leitea.myclass.ClassArchiveActivity;

/**
 * 班级管理Activity
 */
public class ClassManagerActivity extends Activity {

	private TextView applyCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_manager);
		applyCount = (TextView) findViewById(R.id.apply_count);

		Intent intent = getIntent();
		// A missing extra reads as 0, which hides the badge; any non-zero count, for example 3, is
		// shown as the text "3".
		int applySum = intent.getIntExtra("applySum", 0);

		if (applySum != 0) {
			applyCount.setVisibility(View.VISIBLE);
			applyCount.setText(applySum + "");
		} else {
			applyCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the screen without starting anything.
	 */
	public void click(View v) {
		finish();
	}

	// 已归档班级
	public void archiveclass(View view) {
		Intent intent = new Intent(ClassManagerActivity.this, ClassArchiveActivity.class);
		startActivity(intent);
		finish();
	}

	// 申请列表
	public void apply(View view) {
		Intent intent = new Intent(ClassManagerActivity.this, ClassAllApActivity.class);
		startActivity(intent);
		finish();
	}
}
