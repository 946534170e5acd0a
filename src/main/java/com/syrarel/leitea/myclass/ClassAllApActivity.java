/*
 * Shows, for the signed-in user, one row per class with its count of join and exit applications,
 * fetched through StudentManager.getAllApplyList. onCreate binds the views and listeners, and
 * onResume then shows the loading page and fetches again. The two pull-to-refresh layouts lead to
 * the same fetch. A successful result replaces mAllApplyList and is passed to ClassAllApAdapter,
 * while a failure shows the loading page's error state over the list. Tapping a row opens
 * ClassApplyListActivity with that row's bean.
 */
package com.syrarel.leitea.myclass;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.group.ui.view.LoadingPage;

import java.util.ArrayList;
import java.util.List;

public class ClassAllApActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView mid_title;

	private ListView allapplylistview;

	private ClassAllApAdapter classAllApAdapter;

	/**
	 * Starts empty and is replaced by reference on each successful fetch; the adapter gets the
	 * same reference, so a tapped row's position indexes straight into this list.
	 */
	private List<AllApplyBean> mAllApplyList = new ArrayList<AllApplyBean>();
	private SwipeRefreshLayout swipeRefreshLayout;
	private SwipeRefreshLayout nullRefresh;
	private LoadingPage loadingPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classallaplist);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		mid_title = (TextView) findViewById(R.id.tv_midtext);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);
		loadingPage = (LoadingPage) findViewById(R.id.loading_pager);
		allapplylistview = (ListView) findViewById(R.id.allapplylistview);
		classAllApAdapter = new ClassAllApAdapter(this);
		allapplylistview.setAdapter(classAllApAdapter);
		// Pull-to-refresh inside the loading page, which lets the user reload while the loading or
		// error page covers the list.
		nullRefresh = loadingPage.getNullRefresh();
		nullRefresh.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);

	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		mid_title.setText("加退班申请");
		loadingPage.setEmpText("可以尝试下拉刷新当前页面获取数据!");

		back_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 在头部下拉刷新
		nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// This layout waits 3000 ms before fetching, while the list's own refresh fetches
				// at once; either spinner keeps turning until a callback clears it.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						getAllApplyData();
					}
				}, 3000);

			}
		});

		// 在头部下拉刷新
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				getAllApplyData();

			}
		});

		// 设置班级列表item监听
		allapplylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ClassAllApActivity.this,
						ClassApplyListActivity.class);
				// The bean goes in as an extra and ClassApplyListActivity reads it back with
				// getSerializableExtra under the same "applyBean" key.
				intent.putExtra("applyBean", mAllApplyList.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including return from the detail screen, so counts reflect
		// decisions made there.
		loadingPage.showPagerView(1);
		getAllApplyData();
	}

	public void getAllApplyData() {
		new StudentManager(this).getAllApplyList(mUser.getUserID(),
				new StudentManager.AllApplyManagerCallBack() {

					@Override
					public void getAllApplySuccessed(List<AllApplyBean> mList) {

						// Both spinners are stopped whichever one started the fetch, because the
						// callback cannot tell which one did.
						nullRefresh.setRefreshing(false);
						swipeRefreshLayout.setRefreshing(false);
						loadingPage.setVisibility(View.GONE);
						mAllApplyList = mList;
						classAllApAdapter.setRefre(mAllApplyList);

					}

					@Override
					public void getAllApplyFailed() {

						nullRefresh.setRefreshing(false);
						swipeRefreshLayout.setRefreshing(false);
						loadingPage.setVisibility(View.VISIBLE);
						// Leaves the previous rows in the adapter; the loading page is only laid
						// over them.
						loadingPage.showPagerView(2);

					}
				});
	}
}
