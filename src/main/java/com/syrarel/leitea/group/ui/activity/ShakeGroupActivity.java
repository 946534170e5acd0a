/*
 * Lists the groups of the class passed in the "myClass" extra one page at a time, and opens a
 * group's result when it is tapped. load requests page mPage from GroupManager. The success
 * callback rebuilds dataList for page 1 and appends for later pages, then adds or removes a "more"
 * footer; that footer increments mPage and loads again. onResume resets to page 1 every time the
 * screen shows, and pull-to-refresh does the same after a delay. On failure mPage is stepped back,
 * and the loading view appears only when no data is held.
 */
package com.syrarel.leitea.group.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.manager.GroupManager;
import com.syrarel.leitea.group.model.GroupModel;
import com.syrarel.leitea.group.ui.adapter.ShakeGroupAdapter;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ShakeGroupActivity extends BaseActivity {
	private ImageButton back_view;
	private LinearLayout newgroup_rel;
	private TextView title;
	private ListView groupListView;
	private ShakeGroupAdapter shakeGroupAdapter;
	private LoadingPage loadingPage;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * The next page to request, starting at 1. The footer button raises it, and onResume and
	 * refresh reset it.
	 */
	private int mPage = 1;
	private boolean mLoading;

	private View mFooterView;
	private Button mMoreImageView;

	/**
	 * Created on the first successful load; item clicks index into it by list position.
	 */
	private List<GroupModel> dataList;
	private Classes mClass;
	private List<String> arrList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake_group);
		findView();
		initData();
	}
	
	@Override
	protected void findView() {
		back_view=(ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		newgroup_rel = (LinearLayout) findViewById(R.id.ll_newgroup);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20, R.color.color_ffc974, R.color.color_38c6f7);
		groupListView = (ListView) findViewById(R.id.grouplist);
		shakeGroupAdapter = new ShakeGroupAdapter(this);
		groupListView.setAdapter(shakeGroupAdapter);
		back_view.setOnClickListener(this);
		newgroup_rel.setOnClickListener(this);
		loadingPage = (LoadingPage) findViewById(R.id.load_view);
		loadingPage.setImage(R.drawable.remind_img_dzhh);
		// Inflated once here, then added to or removed from the list in load's success callback.
		mFooterView = ViewUtil.inflate(this, null, R.layout.commentactivity_commentlistview_more_item);
		mMoreImageView = (Button) mFooterView.findViewById(R.id.listview_more_imagebutton);
		mMoreImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Advances the page before loading. onGetFailed steps it back if the request
				// fails, so pressing the button again retries the same page.
				mPage++;
				load();
			}
		});
	}
	@Override
	protected void initData() {
		super.initData();
		back_view.setImageResource(R.drawable.public_title_backview);
		title.setText("分组");
		mClass = (Classes) getIntent().getExtras().get("myClass");
		//set swipe listener
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Waits 4000 ms before reloading page 1, and stops the spinner right after load()
				// is called rather than in its callback.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mPage = 1;
						load();
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 4000);
			}
		});
		//groupListView set listener
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupModel groupModel = (GroupModel) dataList.get(position);
				Intent intent = new Intent(ShakeGroupActivity.this, EndGroupActivity.class);
				intent.putExtra("groupID", groupModel.getGroupID());
				// Passes the class on so EndGroupActivity can hand it back when it reopens this
				// screen.
				intent.putExtra("myClass",mClass);
				startActivity(intent);
			}
		});
	}
	/**
	 * 请求显示数据
	 */
	private void load() {
		GroupManager groupManager = new GroupManager(this);
		// The user ID string from BaseActivity is parsed as an int; a non-numeric ID makes
		// Integer.parseInt throw NumberFormatException.
		groupManager.getGroupList(Integer.parseInt(mUser.getUserID()),
				mClass.getClassID(), mPage,
				new GroupManager.GroupManagerCallback() {
					@Override
					public void requestGroupModelsSuccessed(
							ArrayList<GroupModel> groupModels) {
						if (dataList == null) {
							dataList = new ArrayList<GroupModel>();
						}
						// Page 1 replaces the list instead of appending, so a refresh or onResume
						// does not duplicate entries.
						if (mPage == 1) {
							dataList.clear();
						}
						dataList.addAll(groupModels);
						// A page of exactly 20 is taken as a sign that more may follow. For
						// example, if page 1 returns 20 the footer is added, and if page 2 then
						// returns 7 those rows are appended and the footer removed. The
						// footer-count checks keep it from being added twice.
						if (null != groupModels && groupModels.size() == 20
								&& groupListView.getFooterViewsCount() == 0) {
							groupListView.addFooterView(mFooterView);
						} else if (groupListView.getFooterViewsCount() > 0 && (null == groupModels || groupModels.size() != 20)) {
							groupListView.removeFooterView(mFooterView);
						}
						
						shakeGroupAdapter.setNotify(dataList);
						loadingPage.setVisibility(View.GONE);
					}

					@Override
					public void requestGroupModelSuccessed(GroupModel groupModel) {
					}

					@Override
					public void updateGroupSuccessed() {

					}

					@Override
					public void createGroupSuccessed(int groupID) {

					}
					@Override
					public void onGetFailed(String msg) {
						// Undoes the footer's increment; page 1 is never lowered.
						if (mPage > 1) {
							mPage--;
						}
						if(msg == null || msg.equals("")){
							msg = "获取分组数据失败!";
						}
						// This exact message selects an inviting empty text; any other message
						// gets a generic one.
						if(msg.equals("没有分组信息!")){
							loadingPage.setEmpText("分组功能很棒的,来试一试吧!");
						}else{
							loadingPage.setEmpText("无法获取分组信息!");
						}
						ToastUtil.showToast(ShakeGroupActivity.this, ""+msg);
						// Rows loaded earlier stay on screen after a failed later page, and only
						// the toast is shown.
						if(dataList == null || dataList.size() == 0){
							showLoadPage(2);
						}
					}
			});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_newgroup: //新建分组
			Intent intent = new Intent(this, CreateGroupActivity.class);
			// The class is passed under the key "clazz" here, not "myClass".
			intent.putExtra("clazz", mClass);
			startActivity(intent);
			break;
		case R.id.ib_leftview: // 左侧返回键
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		// Runs on every resume, including a return from EndGroupActivity or CreateGroupActivity,
		// so the list is requested again from page 1 each time.
		showLoadPage(1);
		mPage = 1;
		load();
		super.onResume();
	}
	/**
	 * 传进来枚举值，控制加载页面显示内容
	 */
	public void showLoadPage(int index){
		// The view is made visible first, because a successful load hides it.
		loadingPage.setVisibility(View.VISIBLE);
		loadingPage.showPagerView(index);
	}
	
}
