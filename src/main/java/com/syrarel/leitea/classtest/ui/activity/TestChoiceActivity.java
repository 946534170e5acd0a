/*
 * Shows the current user's courses and tags as a list. A teacher taps one of them as the source of
 * questions for a class test, and the choice goes on to the unit-picking screen. onCreate binds
 * the views and sets up the listeners once. Each onResume shows the loading page and, if the
 * network is up, calls getTestList, whose callback fills the shared mCourseList and picks between
 * the list and the loading or empty page through showPage. Two pull-to-refresh views start the
 * same fetch: one inside the loading page and one around the list. Tapping a row puts that single
 * row into a ReleaseModifyTestBean and passes it, with the class, to TestChoiceUnitActivity.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.CourseList;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;
import com.syrarel.leitea.classtest.ui.adapter.Test_Choice_ListView_Adapter;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.util.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TestChoiceActivity extends BaseActivity implements AbsListView.OnScrollListener {

    private int CourseID;
    private ImageButton ibLeft;//回退键
    private TextView midTitle;//标题
    private ListView test_course_listView;//课程展示列表
    private Test_Choice_ListView_Adapter adapter;
    /**
     * Created once in initData and reused for every tap, so it only ever carries the most recent
     * choice.
     */
    private ReleaseModifyTestBean releaseTest;
    private Classes mClass;

    //课程列表数据，供Adapter使用
    private List<CourseList.CourseAndTagsEntity> mCourseList = new ArrayList<>();

    //网络加载页面
    private LoadingPage nullload_view;
    /**
     * Pull-to-refresh inside the loading page, used while the list itself is hidden; it gets the
     * same four colours as the list's refresh view.
     */
    private SwipeRefreshLayout nullRefresh;//初始页面刷新事件
    //刷新页面
    private SwipeRefreshLayout swipeRefreshLayout;//刷新页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_choise);
        findView();
        // initData uses the views bound by findView, so this order is required; the first fetch
        // happens in onResume, not here.
        initData();


    }

    @Override
    protected void findView() {
        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        midTitle = (TextView) findViewById(R.id.tv_midtext);
        test_course_listView = (ListView) findViewById(R.id.test_course_listView);
        ibLeft.setOnClickListener(this);
        //初始化页面
        nullload_view = (LoadingPage) findViewById(R.id.test_choice_load_view);
        nullRefresh = nullload_view.getNullRefresh();
        nullRefresh.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20, R.color.color_ffc974, R.color.color_38c6f7);
        //刷新页面
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.test_choice_refreshLayouts);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20, R.color.color_ffc974, R.color.color_38c6f7);

    }

    @Override
    public void initData() {
        //获取本页面传过去的全局变量
        mClass = (Classes) getIntent().getExtras().get("myClass");
        midTitle.setText("选择课程");
        ibLeft.setImageResource(R.drawable.public_title_backview);

        // The adapter starts with the empty list, and rows appear only after a successful
        // getTestList.
        adapter = new Test_Choice_ListView_Adapter(this, mCourseList);
        test_course_listView.setAdapter(adapter);

        //初始化数据
        releaseTest = new ReleaseModifyTestBean();
        // Declared final because the click listener captures it; the bean holds this same list,
        // and each tap refills it.
        final List<ReleaseModifyTestBean.QuestionFromEntity> questionFrom = new ArrayList<>();
        releaseTest.setQuestionFrom(questionFrom);

        Log.i("dd", mCourseList.size() + "");
        test_course_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TestChoiceActivity.this, TestChoiceUnitActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("courseTitle", mCourseList.get(position).getTitle());
                // Type 1 rows are sent as courseId and type 2 rows as tagId; any other type sends
                // neither key, only the title and type. The next screen takes the type from the
                // bean's question source, not from this extra.
                if (mCourseList.get(position).getType() == 1) {
                    bundle.putInt("courseId", mCourseList.get(position).getId());
                } else if (mCourseList.get(position).getType() == 2) {
                    bundle.putInt("tagId", mCourseList.get(position).getId());
                }

                bundle.putInt("type", mCourseList.get(position).getType());


                ReleaseModifyTestBean.QuestionFromEntity questionFromEntity = new ReleaseModifyTestBean.QuestionFromEntity();
                questionFromEntity.setId(mCourseList.get(position).getId());
                questionFromEntity.setType(mCourseList.get(position).getType());

                // Clearing first keeps exactly one source in the bean. For example, tapping course
                // 5, coming back and tapping tag 9 sends only {id 9, type 2}, and the next screen
                // reads element 0.
                questionFrom.clear();
                questionFrom.add(questionFromEntity);
                releaseTest.setQuestionFrom(questionFrom);

                // The bean is serialized into the intent, so the next screen gets its own copy.
                bundle.putSerializable("ReleaseTestBean", releaseTest);
                intent.putExtras(bundle);
                intent.putExtra("myClass", mClass);
                startActivity(intent);
            }
        });

        //全网络加载页面刷新UI事件
        nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //加载数据到数组
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (CommonUtils.isNetWorkConnected(TestChoiceActivity.this)) {
                            getTestList();
                        } else {
                            ToastUtil.showToast(TestChoiceActivity.this, TestChoiceActivity.this.getString(R.string.networkerror));
                        }
                        //停止刷新动画
                        nullRefresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        //刷新页面刷新UI事件
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When online, the spinner is stopped by getTestList's success or failure
                // callback; when offline, no callback runs, so it is stopped here.
                if (CommonUtils.isNetWorkConnected(TestChoiceActivity.this)) {
                    getTestList();
                } else {
                    ToastUtil.showToast(TestChoiceActivity.this, TestChoiceActivity.this.getString(R.string.networkerror));
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();


        // Runs every time the screen becomes visible, so returning from the unit screen shows the
        // loading page and fetches again.
        showPage(1);

        if (CommonUtils.isNetWorkConnected(this)) {
            //获取课程列表
            getTestList();
            // Sets the text that showPage(2) displays when the result is empty; the offline branch
            // sets the network error text for that same page instead.
            nullload_view.setEmpText("还没有发起过随堂测验~~~");
        } else {
            ToastUtil.showToast(this, this.getString(R.string.networkerror));
            showPage(2);
            nullload_view.setEmpText(this.getString(R.string.networkerror));
        }


    }

    /**
     * 列表、加载页面、空页面或网络错误页面
     *
     * @param index 0 列表；1 加载页面；2 空页面或网络错误页面
     */
    private void showPage(int index) {
        // Index 0 shows the list and hides the loading page. Any other value hides the list and
        // shows the loading page: view 1 for index 1, and view 2 for anything else (for example, 5
        // gives view 2).
        LoadingPage page = nullload_view;
        if (index == 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            if (page.getVisibility() == View.VISIBLE) {
                page.setVisibility(View.GONE);
            }
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            page.setVisibility(View.VISIBLE);
            if (index == 1) {
                page.showPagerView(1);
            } else {
                page.showPagerView(2);
            }
        }
    }

    /*****
     * 按钮事件接口
     *****/
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            //左上回退键
            case R.id.ib_leftview:
                this.finish();
                break;
            default:
                break;
        }
    }

    //获取课程列表
    public void getTestList() {
        // Fetches courses and tags for mUser's id through TestManager; the result arrives only
        // through the callback below.
        new TestManager(this).managerGetCourseList(mUser.getUserID(), new TestManager.CourseListManagerCallback() {
            @Override
            public void requestCourseListSuccessed(CourseList bean) {
                swipeRefreshLayout.setRefreshing(false);
                List<CourseList.CourseAndTagsEntity> mCourseAndTag = bean.getCourseAndTags();

                // A non-empty result replaces the rows and shows the list. An empty result shows
                // page 2 but leaves mCourseList as it was, so any older rows stay in the hidden
                // adapter.
                if (mCourseAndTag.size() != 0) {
                    showPage(0);
                    mCourseList.clear();
                    mCourseList.addAll(mCourseAndTag);
                    adapter.notifyDataSetChanged();
                } else {
                    showPage(2);
                }
                Log.i("dd", mCourseList.size() + "");
            }

            @Override
            public void requestCourseListFailed() {
                swipeRefreshLayout.setRefreshing(false);
                // A failed fetch keeps earlier rows on screen. For example, after a load of 3
                // rows, a failed refresh still shows those 3; with no rows, the empty or error
                // page shows.
                showPage(mCourseList.isEmpty() ? 2 : 0);
            }
        });
    }

    /**
     * 监听AbsListView滑动状态
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {


    }

    /**
     * 监听AbsListView页面滑动事件
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


    }

    /**
     * 设置刷新状态，停止刷新时延迟一秒执行
     */
    public void setRefreshing(boolean refereshing) {
        // Stopping waits 1000 ms and is skipped if the activity is finishing by then; starting
        // applies at once.
        if (!refereshing) {
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
    }
}
