/*
 * Shows a small menu for one course and routes each button to a detail screen, closing itself
 * afterwards. The course position arrives as an Intent extra and is forwarded to the glossary,
 * mark and note screens. A touch that ends on the activity itself, rather than on a button, also
 * closes the menu.
 */
package com.syrarel.leitea.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.syrarel.leitea.R;

public class MyStoreCourseMenuItemActivity extends Activity {
	private int mStoreCoursePosition;
	
	private String courseID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystorecoursedetail_menu_item_layout);
		
		Intent intent = getIntent();
		// Defaults to -1 when the launcher gave no position, and that value is forwarded
		// unchanged.
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches not consumed by a child view reach here, so lifting a finger on empty space
		// dismisses the menu.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		}
		
		return super.onTouchEvent(event);
	}
	/**
	 * 成绩册
	 */
	public void score(View view) {
		// Unlike the other handlers, this one passes no course position to the target screen.
		Intent intent = new Intent(this, ScoreActivity.class);
		startActivity(intent);
		this.finish();
	}
	/**
	 * 词汇表
	 */
	public void glosarry(View view) {
		Intent intent = new Intent(this, GlosarryActivity.class);
		intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
		startActivity(intent);
		this.finish();
	}

	public void mark(View view) {
		Intent intent = new Intent(this, MarkActivity.class);
		intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
		startActivity(intent);
		this.finish();
	}
	/**
	 * 笔记
	 */
	public void note(View view) {
		Intent intent = new Intent(this, NoteActivity.class);
		intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
		startActivity(intent);
		this.finish();
	}
}
