/*
 * Provides a reusable title bar inflated from one layout. Its setters show or hide the title,
 * back, menu, finish, refresh, right-image, sync and text buttons and attach their click
 * listeners. Several setters show a control when given a listener and hide it when given null.
 * Except for the right image button, which starts invisible, starting visibility comes from the
 * layout. startLoad and stopLoad run the progress image's frame animation, and startSyncAnimation
 * spins the sync button. The default back action finishes the context, so that context must be an
 * Activity.
 */
package com.syrarel.leitea.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.util.StringUtil;

public class GenericHeaderView extends RelativeLayout {

	/**
	 * Used to inflate the layout and, in the default back action, cast to Activity and finished.
	 */
	Context mContext;

	View.OnClickListener mLeftButtonListener;
	View.OnClickListener mRightButtonListener;
	TextView mTitle;
	ImageView mMenuImageButton;
	RelativeLayout mBackImageButton;
	ImageView mRefreshCourseButton;
	ImageView mMystoreMenuImg;
	TextView mFinishTextView;

	ImageView mProgressImageView;
	private ImageButton mLeftButton;
	private ImageButton mRightButton;
	private ImageButton mSyncButton;
	private Button mButton1;

	public GenericHeaderView(Context context) {
		super(context);
		mContext = context;
		createViews();
	}

	public GenericHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		createViews();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int resID) {
		mTitle.setText(resID);
	}

	/**
	 * A null listener hides the menu image instead of leaving an old listener attached.
	 */
	public void setMenuButtonShow(View.OnClickListener clickListener) {

		if (clickListener != null) {
			mMenuImageButton.setVisibility(View.VISIBLE);
			mMenuImageButton.setOnClickListener(clickListener);
		} else {
			mMenuImageButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Varargs lets callers omit the listener. Only the first listener is used; with none, or a
	 * null array, tapping back finishes the hosting Activity.
	 */
	public void showBackButton(View.OnClickListener... backListener) {
		mBackImageButton.setVisibility(View.VISIBLE);
		if (backListener != null && backListener.length != 0) {
			mBackImageButton.setOnClickListener(backListener[0]);
		} else {
			mBackImageButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((Activity) mContext).finish();
				}
			});
		}
	}

	/**
	 * Unlike showBackButton, a null listener here hides the back control instead of installing the
	 * finish action.
	 */
	public void setBackButtonListener(View.OnClickListener listener) {
		if (listener != null) {
			mBackImageButton.setVisibility(View.VISIBLE);
			mBackImageButton.setOnClickListener(listener);
		} else {
			mBackImageButton.setVisibility(View.GONE);
		}
	}

	public RelativeLayout getBackButton() {

		return mBackImageButton;
	}

	private void createViews() {
		// Inflating with this as the root attaches the layout's views as children, so the
		// findViewById calls below find them.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.genericheaderview, this);

		mTitle = (TextView) findViewById(R.id.header_title_textview);
		mMenuImageButton = (ImageView) findViewById(R.id.menu_imageButton);
		mBackImageButton = (RelativeLayout) findViewById(R.id.back_layout);
		mRefreshCourseButton = (ImageView) findViewById(R.id.header_refresh_course_img);

		mMystoreMenuImg = (ImageView) findViewById(R.id.mystore_menu_img);
		mFinishTextView = (TextView) findViewById(R.id.finish_textview);
		mProgressImageView = (ImageView) findViewById(R.id.progress_imageview);

		mRightButton = (ImageButton) findViewById(R.id.header_right_button);
		// The right image button stays hidden until setRightButton supplies an icon and listener.
		mRightButton.setVisibility(INVISIBLE);
		mSyncButton = (ImageButton) findViewById(R.id.header_right_button_sync);
		mButton1 = (Button) findViewById(R.id.button1);
	}

	public void startLoad() {
		mProgressImageView.setVisibility(View.VISIBLE);

		// The progress image's background must be an AnimationDrawable for this cast to succeed.
		AnimationDrawable animationDrawable = (AnimationDrawable) mProgressImageView.getBackground();
		animationDrawable.start();
	}

	public void stopLoad() {
		mProgressImageView.setVisibility(View.GONE);

		AnimationDrawable animationDrawable = (AnimationDrawable) mProgressImageView.getBackground();
		animationDrawable.stop();
	}

	public void setFinishOnClickListener(View.OnClickListener listener) {
		if (listener != null) {
			mFinishTextView.setVisibility(View.VISIBLE);
			mFinishTextView.setOnClickListener(listener);
		} else {
			// INVISIBLE keeps the finish text's space in the layout, unlike the GONE used by most
			// other setters.
			mFinishTextView.setVisibility(View.INVISIBLE);
		}
	}

	public void setRefreshCourseButton(boolean visible) {

		mRefreshCourseButton.setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	/**
	 * Shows the menu image even when the listener is null.
	 */
	public void setMyStoreMenuOnClickListener(View.OnClickListener clickListener) {
		mMystoreMenuImg.setVisibility(View.VISIBLE);
		mMystoreMenuImg.setOnClickListener(clickListener);
	}

	public void showMenu(boolean isVisible) {
		if (isVisible)
			mMystoreMenuImg.setVisibility(View.VISIBLE);
		else
			mMystoreMenuImg.setVisibility(View.GONE);
	}

	/**
	 * id is a drawable resource for the button's icon; the button is shown on every call.
	 */
	public void setRightButton(int id, View.OnClickListener listener) {
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setImageResource(id);
		mRightButton.setOnClickListener(listener);
	}

	/***
	 * 动画执行
	 */
	public void startSyncAnimation(boolean isStart) {
		if (isStart) {
			float fromDegrees = 0; // 从0度开始旋转
			float toDegrees = 360; // 到360度结束（沿顺时针方向旋转一周），如果在此处需要逆时针旋转的话，则此处设置为-360

			// 指定旋转所围绕的中心
			float pivotX = mSyncButton.getWidth() / 2f;
			float pivotY = mSyncButton.getHeight() / 2f;

			RotateAnimation animation = new RotateAnimation(fromDegrees,
					toDegrees, pivotX, pivotY);

			// 设置动画执行时间
			animation.setDuration(1000);
			// Makes one turn per second and repeats until startSyncAnimation(false) clears it. The
			// linear interpolator keeps the speed constant across each repeat.
			animation.setRepeatCount(Animation.INFINITE);
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			mSyncButton.startAnimation(animation);
		} else {
			mSyncButton.clearAnimation();
		}
	}

	public void setOnSyncClick(View.OnClickListener listener) {
		mSyncButton.setVisibility(View.VISIBLE);
		mSyncButton.setOnClickListener(listener);
	}

	public void setRightButtonText(String text) {
		// When StringUtil.valid rejects the text, the text button is hidden instead of showing
		// that text.
		if (!StringUtil.valid(text))
			mButton1.setVisibility(View.GONE);
		else {
			mButton1.setVisibility(View.VISIBLE);
			mButton1.setText(text);
		}
	}

	/**
	 * Only attaches the listener; visibility is controlled by setRightButtonText.
	 */
	public void setRightButtonListener(View.OnClickListener listener) {
		mButton1.setOnClickListener(listener);
	}
}
