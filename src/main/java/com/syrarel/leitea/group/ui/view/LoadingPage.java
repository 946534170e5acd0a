/*
 * Shows one of two panes inside a FrameLayout: a progress view while loading, or a pull-to-refresh
 * container holding an image and a message for the error and empty states. init inflates the
 * layout, caches the child views and starts in the loading state. showPagerView then toggles
 * visibility and picks the message, and mState lets setEmpText refresh the text only while the
 * empty pane is showing. Pull-to-refresh stays disabled until a caller fetches the
 * SwipeRefreshLayout through getNullRefresh.
 */
package com.syrarel.leitea.group.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;

/**
 * 加载页面：数据加载中显示进度，无数据或加载失败时显示图片和提示文字，
 * 提示页面可下拉刷新（刷新监听由使用者通过 getNullRefresh() 设置）。
 */
public class LoadingPage extends FrameLayout {

	/** 加载失败 */
	public static final int STATE_ERROR = 0;
	/** 正在加载 */
	public static final int STATE_LOADING = 1;
	/** 无数据 */
	public static final int STATE_EMPTY = 2;

	private View mLoadingView;
	private SwipeRefreshLayout mNullRefresh;
	private ImageView mImageView;
	private TextView mTextView;
	/**
	 * Default empty-state message; setEmpText turns null into an empty string, so showPagerView
	 * never receives null from here.
	 */
	private String mEmpText = "暂无数据";
	private int mState = STATE_LOADING;

	public LoadingPage(Context context) {
		super(context);
		init(context);
	}

	public LoadingPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadingPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.loading_page_layout, this, true);
		mLoadingView = findViewById(R.id.loading_page_loading);
		mNullRefresh = (SwipeRefreshLayout) findViewById(R.id.loading_page_refresh);
		mImageView = (ImageView) findViewById(R.id.loading_page_image);
		mTextView = (TextView) findViewById(R.id.loading_page_text);
		mImageView.setImageResource(R.drawable.remind_img_myzhx);
		mTextView.setText(mEmpText);
		// 没有人取刷新控件时，下拉不起作用
		mNullRefresh.setEnabled(false);
		// Starting in the loading state also sets mState, so a later setEmpText leaves the visible
		// text alone until STATE_EMPTY is shown.
		showPagerView(STATE_LOADING);
	}

	/**
	 * 切换显示内容：0 加载失败，1 正在加载，2 无数据
	 */
	public void showPagerView(int state) {
		mState = state;
		if (state == STATE_LOADING) {
			mLoadingView.setVisibility(View.VISIBLE);
			mNullRefresh.setVisibility(View.GONE);
		} else {
			mLoadingView.setVisibility(View.GONE);
			mNullRefresh.setVisibility(View.VISIBLE);
			// Any state other than STATE_LOADING and STATE_ERROR, including values outside 0-2,
			// shows the empty message; the same image is used for both error and empty.
			mTextView.setText(state == STATE_ERROR ? "数据加载失败，请稍后重试" : mEmpText);
		}
	}

	/**
	 * 设置无数据时的提示文字
	 */
	public void setEmpText(String text) {
		mEmpText = text == null ? "" : text;
		if (mState == STATE_EMPTY) {
			mTextView.setText(mEmpText);
		}
	}

	/**
	 * 设置无数据时的提示图片
	 */
	public void setImage(int resId) {
		mImageView.setImageResource(resId);
	}

	/**
	 * 提示页面的下拉刷新控件
	 */
	public SwipeRefreshLayout getNullRefresh() {
		// Each call re-enables pulling, so fetching the control is what turns refresh on.
		mNullRefresh.setEnabled(true);
		return mNullRefresh;
	}
}
