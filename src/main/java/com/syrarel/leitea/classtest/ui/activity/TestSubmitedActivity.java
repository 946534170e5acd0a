/*
 * Shows a class's tests in a paged list for the teacher, loading 20 at a time through TestManager
 * and switching between the list and a LoadingPage placeholder. onCreate finds the views, reads
 * the "myClass" extra in initData and attaches the adapter to testListBeanListEntity, the list
 * that the request callbacks fill and the item click handler reads. onResume reloads page 1
 * whenever the screen returns to the front, pull-to-refresh does the same, and reaching the last
 * row asks for nextPage. The callbacks in getTestList move nextPage back after an empty or failed
 * page and pick, via showPage, which view is visible.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.TestListBean;
import com.syrarel.leitea.classtest.ui.adapter.Test_publish_ListView_Adapter;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.util.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 教师端 课堂测验界面
 */
public class TestSubmitedActivity extends BaseActivity implements
        AbsListView.OnScrollListener {
    private ImageButton ibLeft;
    private TextView midTitle;
    private LoadingPage nullload_view;// 无内容时的加载页面.
    private ListView test_publish_ListView;
    private SwipeRefreshLayout swipeRefreshLayout;// 下拉刷新的view.
    private RelativeLayout test_submit_click;// 布置测试
    /**
     * Filled in place by the getTestList callbacks and read by position when a row is tapped.
     */
    private List<TestListBean.ListEntity> testListBeanListEntity = new ArrayList<>();
    private Test_publish_ListView_Adapter adapter;
    private int totalSize;
    private static final int REQUEST_COUNT = 20;// 设置每页请求个数
    private Classes mClass;
    /**
     * Page number of the latest load-more request: it starts at 1, goes up before each
     * scroll-triggered load and comes back down when that page is empty or fails.
     */
    private int nextPage = 1;// 下一个请求
    private SwipeRefreshLayout nullRefresh;// 空页面刷新控件.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_submit);
        // findView must run before initData, which uses midTitle, nullRefresh and the list view
        // found here.
        findView();
        initData();
        adapter = new Test_publish_ListView_Adapter(this, testListBeanListEntity);
        test_publish_ListView.setAdapter(adapter);
        ibLeft.setOnClickListener(this);
        test_submit_click.setOnClickListener(this);
        test_publish_ListView.setOnScrollListener(this);
    }

    @Override
    protected void findView() {
        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        midTitle = (TextView) findViewById(R.id.tv_midtext);
        nullload_view = (LoadingPage) findViewById(R.id.test_submit_load_view);
        // The empty-page refresh control belongs to the LoadingPage, so it can only be read after
        // nullload_view is found.
        nullRefresh = nullload_view.getNullRefresh();
        nullRefresh.setColorSchemeResources(R.color.color_2d9ec6,
                R.color.color_ff8e20, R.color.color_ffc974,
                R.color.color_38c6f7);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.test_submit_refreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
                R.color.color_ff8e20, R.color.color_ffc974,
                R.color.color_38c6f7);
        test_publish_ListView = (ListView) findViewById(R.id.test_publish_ListView);
        test_submit_click = (RelativeLayout) findViewById(R.id.test_submit_click);
    }

    @Override
    public void initData() {
        midTitle.setText("测验");
        ibLeft.setImageResource(R.drawable.public_title_backview);
        // The starting intent must carry extras holding a Classes under "myClass"; its class ID
        // goes into every list request and the object is passed on to the detail and choice
        // screens.
        mClass = (Classes) getIntent().getExtras().get("myClass");
        nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The empty-page refresh waits 3000 ms before checking the network and loading
                // page 1, then stops its spinner at the end of that delay rather than when the
                // request returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonUtils.isNetWorkConnected(TestSubmitedActivity.this)) {
                            getTestList(REQUEST_COUNT, 1, false);
                        } else {
                            ToastUtil.showToast(TestSubmitedActivity.this, getString(R.string.networkerror));
                        }
                        nullRefresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtils.isNetWorkConnected(TestSubmitedActivity.this)) {
                    getTestList(REQUEST_COUNT, 1, false);
                } else {
                    ToastUtil.showToast(TestSubmitedActivity.this, getString(R.string.networkerror));
                }
            }
        });
        test_publish_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Started tests open TestDatailsClassActivity and the others TestDetailsActivity,
                // both with the test id and the class; position indexes the data list directly,
                // which holds because no header rows are added to the list view.
                if (testListBeanListEntity.get(position).isStarted()) {
                    Intent intent = new Intent(TestSubmitedActivity.this, TestDatailsClassActivity.class);
                    intent.putExtra("TestId", testListBeanListEntity.get(position).getId());
                    intent.putExtra("myClass", mClass);
                    startActivity(intent);
                } else {
                    Intent intent1 = new Intent(TestSubmitedActivity.this, TestDetailsActivity.class);
                    intent1.putExtra("TestId", testListBeanListEntity.get(position).getId());
                    intent1.putExtra("myClass", mClass);
                    startActivity(intent1);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the list and shows the placeholder in pager view 1 before the request; the
        // callbacks later switch to showPage(0) or showPage(2).
        showPage(1);
        if (CommonUtils.isNetWorkConnected(this)) {
            getTestList(REQUEST_COUNT, 1, false);
            nullload_view.setEmpText("暂无测验，快去发布吧~");
        } else {
            ToastUtil.showToast(this, getString(R.string.networkerror));
            // With no network the placeholder goes to pager view 2 and its empty text becomes the
            // network error message.
            showPage(2);
            nullload_view.setEmpText(getString(R.string.networkerror));
        }
    }

    /**
     * 0 shows the list and hides the placeholder; any other value hides the list and shows the
     * placeholder, with 1 passed on as 1 and every other value as 2, so showPage(5) acts like
     * showPage(2).
     */
    private void showPage(int position) {
        if (position == 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            if (nullload_view.getVisibility() == View.VISIBLE) {
                nullload_view.setVisibility(View.GONE);
            }
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            nullload_view.setVisibility(View.VISIBLE);
            if (position == 1) {
                nullload_view.showPagerView(1);
            } else {
                nullload_view.showPagerView(2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.test_submit_click:
                if (testListBeanListEntity.size() == 0) {
                    Intent intent = new Intent(TestSubmitedActivity.this, TestChoiceActivity.class);
                    intent.putExtra("myClass", mClass);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(TestSubmitedActivity.this, TestChoiceActivity.class);
                    intent.putExtra("myClass", mClass);
                    startActivity(intent);
                }
                break;
            case R.id.ib_leftview:
                finish();
                break;
        }
    }

    /**
     * 获取测验列表
     */
    public void getTestList(int pageSize, final int pageNum,
                            boolean is_refresh) {
        // Every caller in this activity passes false, so paging is reset instead by the pageNum ==
        // 1 branch of the success callback.
        if (is_refresh) {
            nextPage = 1;
        }
        TestManager testManager = new TestManager(this);
        // User ID, class ID, page number and page size are all sent as strings built by
        // concatenating with "".
        testManager.managerGetTestList("" + mUser.getUserID(), "" + mClass.getClassID(), "" + pageNum, "" + pageSize,
                new TestManager.TestListManagerCallback() {

                    @Override
                    public void requestSuccessed(TestListBean testListBean) {
                        List<TestListBean.ListEntity> list = testListBean.getList();
                        // Page 1 replaces the content: the list is cleared and nextPage reset, so
                        // scrolling after a refresh asks for page 2 again.
                        if (pageNum == 1) {
                            testListBeanListEntity.clear();
                            nextPage = 1;
                        }
                        // Example: after page 3, a scroll sets nextPage to 4 and page 4 comes back
                        // empty, so nextPage returns to 3 and the next scroll asks for 4 again;
                        // the nextPage == pageNum test skips this when a newer request has already
                        // moved nextPage.
                        if (list.size() == 0 && pageNum > 1 && nextPage == pageNum) {
                            nextPage = pageNum - 1;
                        }
                        if (list.size() > 0) {
                            testListBeanListEntity.addAll(list);
                            adapter.notifyDataSetChanged();
                            // Only the first page scrolls back to the top, so appending later
                            // pages keeps the reader's position.
                            if (pageNum == 1) {
                                test_publish_ListView.setSelection(0);
                            }
                        }
                        setRefreshing(false);
                        // The choice uses the whole accumulated list, so an empty later page keeps
                        // the list on screen.
                        if (testListBeanListEntity.size() == 0) {
                            showPage(2);
                        } else {
                            showPage(0);
                        }
                    }

                    @Override
                    public void requestFailed() {
                        // Same rollback as an empty page; a failed page 1 keeps the rows already
                        // shown because clearing only happens on success.
                        if (pageNum > 1 && nextPage == pageNum) {
                            nextPage = pageNum - 1;
                        }
                        adapter.notifyDataSetChanged();
                        setRefreshing(false);
                        if (testListBeanListEntity.size() == 0) {
                            showPage(2);
                        } else {
                            showPage(0);
                        }
                        ToastUtil.showToast(TestSubmitedActivity.this, "请求数据失败!");
                    }
                });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Called on every scroll state change; isRefreshing acts as the guard so that a second
        // load-more is not started while the spinner is on.
        boolean lastItemVisible = test_publish_ListView.getLastVisiblePosition() == (testListBeanListEntity.size() - 1);
        if (!swipeRefreshLayout.isRefreshing() && lastItemVisible) {
            // Turning the spinner on before the request is what blocks duplicate requests; both
            // callbacks turn it off through setRefreshing(false).
            setRefreshing(true);
            nextPage++;
            getTestList(REQUEST_COUNT, nextPage, false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * 处理刷新控件的显示 isShow true显示，false不显示
     */
    public void setRefreshing(boolean isShow) {
        // Hiding is delayed by 1000 ms and skipped once the activity is finishing; during that
        // second isRefreshing is still true, so scrolling to the end cannot start another page
        // load.
        if (!isShow) {
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, 1000);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
    }
}
