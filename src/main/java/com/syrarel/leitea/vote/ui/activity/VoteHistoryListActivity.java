/*
 * Lists a class's votes page by page with pull-to-refresh and opens a vote's detail on tap.
 * onCreate binds views and listeners, onPostCreate shows any cached list for the class, and
 * onResume asks VoteManager for page 1, whose success replaces whatever is shown. Scrolling to the
 * last row requests the next page of REQUEST_COUNT items while the loaded count differs from the
 * server's totalSize. nextPage, totalSize and mVoteAllList are shared by the scroll listener and
 * the request callbacks, and showPage switches between the list and the LoadingPage's loading or
 * empty view.
 */
package com.syrarel.leitea.vote.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.vote.manager.VoteManager;
import com.syrarel.leitea.vote.model.VoteBean;
import com.syrarel.leitea.vote.model.VoteDetailBean;
import com.syrarel.leitea.vote.ui.adapter.VoteHistoryListAdapter;

import java.util.ArrayList;
import java.util.List;

public class VoteHistoryListActivity extends BaseActivity implements AbsListView.OnScrollListener {
    private ACache aCache;
    private ImageButton back_view;
    private ImageView addView;
    private TextView title;
    private ListView vote_listview;
    /**
     * Read from the myClass extra in findView; its class id keys every request and the cache
     * entry.
     */
    public Classes mClass;
    private VoteHistoryListAdapter voteHistoryListAdapter;
    private List<VoteBean.ListEntity> mVoteAllList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout nullRefresh;
    private LoadingPage nullload_view;
    /**
     * Page size sent with every list request.
     */
    private static final int REQUEST_COUNT = 20;
    /**
     * Total count from the last successful response; paging stops once the list holds exactly this
     * many.
     */
    private int totalSize;
    /**
     * Last page requested; incremented before a scroll-triggered load and stepped back when that
     * load fails.
     */
    int nextPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_votehistorylist);
        findView();
        initData();
    }

    @Override
    protected void findView() {
        back_view = (ImageButton) findViewById(R.id.ib_leftview);
        title = (TextView) findViewById(R.id.tv_midtext);
        nullload_view = (LoadingPage) findViewById(R.id.load_view);
        nullRefresh = nullload_view.getNullRefresh();
        nullRefresh.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20,
                R.color.color_ffc974, R.color.color_38c6f7);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20,
                R.color.color_ffc974, R.color.color_38c6f7);
        // The intent must carry myClass; later requests dereference it without checks.
        mClass = (Classes) getIntent().getExtras().get("myClass");
        vote_listview = (ListView) findViewById(R.id.vote_listview);
        voteHistoryListAdapter = new VoteHistoryListAdapter(this, mVoteAllList);
        vote_listview.setAdapter(voteHistoryListAdapter);
        addView = (ImageView) findViewById(R.id.fab);
        addView.setOnClickListener(this);
        back_view.setOnClickListener(this);
        // The activity itself is the scroll listener, which drives loading of further pages.
        vote_listview.setOnScrollListener(this);

    }

    @Override
    protected void initData() {
        super.initData();
        aCache = ACache.get(this);
        back_view.setImageResource(R.drawable.public_title_backview);
        title.setText("投票");
        nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The empty view's spinner waits 3000 ms before reloading page 1, then stops
                // whatever the network check found.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonUtils.isNetWorkConnected(VoteHistoryListActivity.this)) {
                            getVoteList(REQUEST_COUNT, 1, false);
                        } else {
                            ToastUtil.showToast(VoteHistoryListActivity.this, getString(R.string.networkerror));
                        }
                        nullRefresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtils.isNetWorkConnected(VoteHistoryListActivity.this)) {
                    getVoteList(REQUEST_COUNT, 1, false);
                } else {
                    // Without network the spinner still stops, after setRefreshing's 2000 ms
                    // delay.
                    setRefreshing(false);
                    ToastUtil.showToast(VoteHistoryListActivity.this, getString(R.string.networkerror));
                }
            }
        });
        vote_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mVoteAllList directly, since the adapter was given this same
                // list.
                int voteId = mVoteAllList.get(position).getVote().getId();
                getVoteDetail(voteId + "");
            }
        });
    }


    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Turns the spinner on after a 358 ms delay, while the cached list below is shown at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(true);
            }
        }, 358);
        // Cache key is voteOldList plus the class id, e.g. voteOldList35 for class 35; a missing
        // entry leaves the list empty until the network reply.
        VoteBean voteBean = (VoteBean) aCache.getAsObject("voteOldList" + mClass.getClassID());
        if (voteBean != null) {
            List<VoteBean.ListEntity> list = voteBean.getList();
            if (list.size() > 0) {
                mVoteAllList.addAll(list);
                voteHistoryListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so page 1 is reloaded each time, including after
        // coming back from the detail or choose screens.
        if (CommonUtils.isNetWorkConnected(VoteHistoryListActivity.this)) {
            getVoteList(REQUEST_COUNT, 1, false);
            // Empty-view text differs by whether the network was available.
            nullload_view.setEmpText("还没有发起过投票~~~");
        } else {
            setRefreshing(false);
            ToastUtil.showToast(VoteHistoryListActivity.this, getString(R.string.networkerror));
            nullload_view.setEmpText(getString(R.string.networkerror));
        }

    }

    /**
     * 加载视图 0为list视图,1为加载视图，2为空视图
     */
    private void showPage(int position) {
        // 0 shows the list and hides the LoadingPage; any other value hides the list and shows the
        // LoadingPage, with every value other than 1 treated as 2.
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
            case R.id.fab:
                // Opens VoteChooseActivity with the current class under the class extra; no result
                // is awaited, and onResume reloads page 1 on return.
                Intent intent = new Intent(this, VoteChooseActivity.class);
                intent.putExtra("class", mClass);
                startActivity(intent);
                break;
            case R.id.ib_leftview:
                finish();
                break;
        }
    }


    public void getVoteList(int pageSize, final int pageNum, boolean is_refresh) {
        if (is_refresh) {
            // Only resets the page counter; the request below still uses the pageNum argument.
            nextPage = 1;
        }
        VoteManager voteManager = new VoteManager(VoteHistoryListActivity.this);
        voteManager.getVoteList(mClass.getClassID() + "", pageSize + "", pageNum + "", mUser.getUserID(), new VoteManager.VoteManagerCallBack() {
            @Override
            public void requestAllVoteListSuccessed(VoteBean voteBean) {
                totalSize = voteBean.getTotalSize();
                List<VoteBean.ListEntity> list = voteBean.getList();
                // A page-1 reply replaces the list, dropping cached or earlier pages and resetting
                // the counter.
                if (pageNum == 1) {
                    mVoteAllList.clear();
                    nextPage = 1;
                }
                if (list.size() > 0) {
                    mVoteAllList.addAll(list);
                    voteHistoryListAdapter.notifyDataSetChanged();
                    if (pageNum == 1) {
                        // Jumps back to the top only for a fresh first page, so appended pages
                        // keep the scroll position.
                        vote_listview.setSelection(0);
                    }
                }
                setRefreshing(false);
                if (mVoteAllList.size() == 0) {
                    showPage(2);
                } else {
                    showPage(0);
                }
            }

            @Override
            public void requestAllVoteListFailed() {
                // Rolls the counter back only when the failed page is the latest one requested,
                // e.g. a failed page 3 with nextPage 3 leaves nextPage 2, so the next scroll to
                // the end asks for page 3 again.
                if (pageNum > 1 && pageNum == nextPage) {
                    nextPage--;
                }
                voteHistoryListAdapter.notifyDataSetChanged();
                setRefreshing(false);
                if (mVoteAllList.size() == 0) {
                    showPage(2);
                }
                showPage(0);
                ToastUtil.showToast(VoteHistoryListActivity.this, "请求数据失败!");
            }
        });

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // True when the final loaded row is on screen.
        boolean in_end = vote_listview.getLastVisiblePosition() == mVoteAllList.size() - 1 ? true : false;
        // The refreshing check allows one load at a time, and since setRefreshing(false) waits
        // 2000 ms, no new page is asked for before then. Example: totalSize 45 with 20 rows loaded
        // requests page 2, then page 3 at 40 rows, then stops at 45.
        if (!swipeRefreshLayout.isRefreshing() && in_end && totalSize != mVoteAllList.size() && CommonUtils.isNetWorkConnected(VoteHistoryListActivity.this)) {
            setRefreshing(true);
            nextPage++;
            getVoteList(REQUEST_COUNT, nextPage, false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * 设置刷新
     */
    public void setRefreshing(boolean isRefreshing) {
        // Stopping is delayed 2000 ms and skipped once the activity is finishing; starting takes
        // effect at once.
        if (!isRefreshing) {
            swipeRefreshLayout.postDelayed(new Runnable() { // 延迟两秒，取消刷新
                @Override
                public void run() {
                    if (!isFinishing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        if (mVoteAllList.size() == 0) {
                            // Shows the empty view if the list is still empty when the spinner
                            // stops.
                            showPage(2);
                        }
                    }
                }
            }, 2000);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * 获取投票详情
     */
    public void getVoteDetail(String voteId) {
        // The dialog stays up until one of the two callbacks below hides it.
        CommonUtils.showLoadingDialog(this);
        VoteManager voteManager = new VoteManager(VoteHistoryListActivity.this);
        voteManager.getVoteDetail(voteId, mClass.getClassID() + "", mUser.getUserID(), new VoteManager.VoteDetailManagerCallBack() {
            @Override
            public void requestVoteDetailSuccessed(VoteDetailBean voteDetailBean) {
                Intent intent = new Intent(VoteHistoryListActivity.this, VoteitemDetailActivity.class);
                // Passes the fetched detail under votedebe and the class under class.
                intent.putExtra("votedebe",voteDetailBean);
                intent.putExtra("class",mClass);
                startActivity(intent);
                CommonUtils.hideLoadingDialog();
            }

            @Override
            public void requestVoteDetailFailed() {
                ToastUtil.showToast(VoteHistoryListActivity.this, "请求数据失败!");
                CommonUtils.hideLoadingDialog();
            }
        });
    }


}
