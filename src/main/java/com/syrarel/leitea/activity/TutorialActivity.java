/*
 * Displays a pager of full-screen images with a circle page indicator and a start button that
 * slides in. onCreate builds one ImageView per drawable in mImageDrawables; it holds one image
 * when SplashActivity starts this screen with the extra set, and none otherwise. findView then
 * connects the pager, the adapter and the indicator. The back key and the start button both finish
 * this screen.
 */
package com.syrarel.leitea.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.leitea.R;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class TutorialActivity extends BaseActivity {

	private ViewPager mViewPager;

	private PageIndicator mIndicator;

	private ImageView mStartButton;

	private ArrayList<View> views = new ArrayList<View>();

	private boolean mFromSplash;

	/**
	 * Empty by default, so the page loop and the adapter handle zero pages when the screen is not
	 * opened from the splash.
	 */
	private int[] mImageDrawables = new int[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorialactivity);
		mFromSplash = getIntent().getBooleanExtra(
				"TutorialActivitySplashBool", false);
		if (mFromSplash) {
			mImageDrawables = new int[] { R.drawable.tutorial_1 };
		}
		// Each image is stretched with FIT_XY to fill its page.
		for (int i = 0; i < mImageDrawables.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(mImageDrawables[i]);
			views.add(imageView);
		}
		CommonUtils.notificationBarView(this, R.color.efefef_color);
		findView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void findView() {
		mStartButton = (ImageView) findViewById(R.id.tutorial_start_button);
		mStartButton.setVisibility(View.GONE);
		mStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new MyPageAdapter());
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		Animation animationIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		// The slide-in runs for 1000 ms, overriding any duration set in the animation resource.
		animationIn.setDuration(1000);
		mStartButton.setVisibility(View.VISIBLE);
		mStartButton.startAnimation(animationIn);
	}

	/**
	 * Pages are built once and stored in views. instantiateItem adds the stored view and returns
	 * that same object, which lets isViewFromObject match by identity. destroyItem removes the
	 * view from the pager without discarding it.
	 */
	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views != null ? views.size() : 0;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object arg2) {
			((ViewPager) collection).removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

}
