/*
 * Manages join and exit applications for one class taken from the intent's AllApplyBean. loadDate
 * fetches the class's applicants into mStudentsList, and setRefresh filters them by status for the
 * current tab into the list the adapter shows. It also swaps between the list layout and an
 * empty-state layout. Tab taps only re-filter, whereas the approve-all and refuse-all buttons send
 * one bulk request for the current tab, broadcast "classupdate" and fetch again. The adapter's
 * count callback also triggers a fetch.
 */
package com.syrarel.leitea.myclass;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassApplyListActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView title;
	private TextView join_tab; // 加班
	private TextView exit_tab;// 退班

	private View left_line1, left_line2;// 切换lintab下面下边线
	private View rig_line2, rig_line1;

	private LinearLayout cunApply_rel;
	private TextView new_apply_count;// 有多个新的申请数量
	private Button all_ok, all_no;
	private MyClassManager myClassManager;
	private ListView applyListView;
	private SwipeRefreshLayout swipeRefreshLayout, emptyswipeRefreshLayout;
	private AllApplyBean applyBean;
	private ClassApplyListAdapter classAppListAdapter;
	private StudentManager studentManager;
	/**
	 * "1" is the join tab and "0" the exit tab; the value picks the filter in setRefresh and is
	 * sent to onAllApply as the application type.
	 */
	private String currTab = "1";// 入班为 1 离班为 0

	private ImageView emptyImage;
	private TextView emptyText;

	/**
	 * Replaced by reference on each successful fetch; both tab filters read from it.
	 */
	private List<StudentBean> mStudentsList = new ArrayList<StudentBean>();
	/**
	 * The same instance was given to the adapter's constructor, so the filters clear and refill it
	 * in place rather than reassigning it.
	 */
	private List<StudentBean> applyJoinList = new ArrayList<StudentBean>();
	private List<StudentBean> applyExitList = new ArrayList<StudentBean>();
	/**
	 * Created on first use by getJoinApply or getExitApplyy; setRefresh reads joinList or
	 * exitClassList only after the matching filter has run.
	 */
	private List<StudentBean> joinList, agreejon, exitClassList, refused;

	/**
	 * Status codes compared with StudentBean.getStatus(): 0 pending join, -2 pending exit, 1
	 * agreed, -1 refused.
	 */
	private static int JOINCLASS = 0;
	private static int EXITNCLASS = -2;
	private static int AGREE = 1;
	private static int REFUSED = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_applylist);
		// Obtained before findView and initData because the bulk buttons use it through onClick.
		myClassManager = ManagerFactory.managerFactory().myClassManager();
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		join_tab = (TextView) findViewById(R.id.join_text);
		exit_tab = (TextView) findViewById(R.id.exit_text);

		left_line1 = findViewById(R.id.left_line1);
		left_line2 = findViewById(R.id.left_line2);
		rig_line2 = findViewById(R.id.rig_line2);
		rig_line1 = findViewById(R.id.rig_line1);

		cunApply_rel = (LinearLayout) findViewById(R.id.apply_cun_rel);
		new_apply_count = (TextView) findViewById(R.id.new_applycount);
		all_ok = (Button) findViewById(R.id.all_ok_bt);
		all_no = (Button) findViewById(R.id.all_no_bt);
		applyListView = (ListView) findViewById(R.id.apply_list);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// After 4000 ms it starts loadDate and stops the spinner straight away, not when
				// the fetch's callback arrives.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						loadDate();
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 4000);
			}
		});

		emptyswipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.empty_refreshLayout);
		emptyswipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);

		emptyswipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						loadDate();
						emptyswipeRefreshLayout.setRefreshing(false);
					}
				}, 4000);

			}
		});

		emptyImage = (ImageView) findViewById(R.id.empty_image);
		emptyText = (TextView) findViewById(R.id.empty_text);

		back_view.setOnClickListener(this);
		join_tab.setOnClickListener(this);
		exit_tab.setOnClickListener(this);
		all_ok.setOnClickListener(this);
		all_no.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		title.setText("申请");
		back_view.setImageResource(R.drawable.public_title_backview);
		// Must be present, since every fetch and bulk request uses its class ID.
		applyBean = (AllApplyBean) getIntent().getSerializableExtra("applyBean");
		classAppListAdapter = new ClassApplyListAdapter(this, applyBean,
				applyJoinList);
		applyListView.setAdapter(classAppListAdapter);

		classAppListAdapter
				.adapterApplyCount(new ClassApplyListAdapter.ApplyCountListener() {

					@Override
					public void getApplyCount(int count) {
						// The banner appears only above two; for example, a count of 3 shows "共 3
						// 个新申请", while 2 hides it.
						if (count > 2) {
							cunApply_rel.setVisibility(View.VISIBLE);
							new_apply_count.setText("共 " + count + " 个新申请");
						} else {
							cunApply_rel.setVisibility(View.GONE);
						}
						loadDate();
					}
				});

		loadDate();
	}

	public void loadDate() {

		// Fetched from the factory on each call rather than stored once in onCreate.
		studentManager = ManagerFactory.managerFactory().studentManager();
		studentManager.getStudentApplyList(mUser.getUserID(), ""
				+ applyBean.getClassID(),
				new StudentManager.StudentManagerCallBack() {

					@Override
					public void getStudentApplySuccessed(
							List<StudentBean> studentsList) {
						mStudentsList = studentsList;
						setRefresh();
					}

					// A failed fetch leaves the lists, the visible layout and any running spinner
					// unchanged.
					@Override
					public void getStudentApplyFailed() {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.join_text:// 入班的切换
			// Acts only on a real switch, so tapping the current tab does nothing.
			if (!currTab.equals("1")) {
				rig_line1.setVisibility(View.GONE);
				rig_line2.setVisibility(View.VISIBLE);
				left_line1.setVisibility(View.VISIBLE);
				left_line2.setVisibility(View.GONE);
				join_tab.setTextColor(getResources()
						.getColor(R.color.color_4dc1e8));
				exit_tab.setTextColor(getResources()
						.getColor(R.color.color_666666));
				currTab = "1";
				setRefresh();
			}
			break;
		case R.id.exit_text:// 离班的切换
			if (!currTab.equals("0")) {
				rig_line1.setVisibility(View.VISIBLE);
				rig_line2.setVisibility(View.GONE);
				left_line1.setVisibility(View.GONE);
				left_line2.setVisibility(View.VISIBLE);
				exit_tab.setTextColor(getResources().getColor(
						R.color.color_4dc1e8));
				join_tab.setTextColor(getResources().getColor(
						R.color.color_666666));
				currTab = "0";
				setRefresh();
			}
			break;
		case R.id.ib_leftview:// 返回
			finish();
			break;
		case R.id.all_ok_bt:
			CommonUtils.showLoadingDialog(this);
			// "1" approves and "0" refuses, and currTab limits the request to join or exit
			// applications.
			setAllApply("1");
			break;
		case R.id.all_no_bt:
			CommonUtils.showLoadingDialog(this);
			setAllApply("0");
			break;
		}
	}

	private void setAllApply(String status) {

		myClassManager.onAllApply(mUser.getUserID(), applyBean.getClassID()
				+ "", status, currTab,
				new MyClassManager.MyClassApplyCallBack() {

					@Override
					public void onOneApplySuccessed() {
					}

					@Override
					public void onOneApplyFailed(String errMsg) {
					}

					@Override
					public void onAllApplySuccessed() {
						// Closes the dialog opened in onClick, tells broadcast receivers that
						// class data changed, and then fetches the updated list.
						CommonUtils.dialog.dismiss();
						sendBroadcast(new Intent("classupdate"));
						loadDate();
					}

					@Override
					public void onAllApplyFailed(String errMsg) {

						CommonUtils.dialog.dismiss();
						CommonUtils.showErrmsg(errMsg, "请检查网络!",
								ClassApplyListActivity.this);
					}
				});
	}

	/**
	 * 加班申请
	 * */
	private void getJoinApply() {
		// Lists pending join requests before agreed ones; for example, statuses [1, 0, -1, 0] give
		// joinList two rows, agreejon one, and applyJoinList [0, 0, 1].
		applyJoinList.clear();

		if (joinList == null) {
			joinList = new ArrayList<StudentBean>();

		} else {
			joinList.clear();

		}

		if (agreejon == null) {
			agreejon = new ArrayList<StudentBean>();
		} else {
			agreejon.clear();
		}

		// Statuses -1 and -2 are not shown on the join tab.
		for (StudentBean item : mStudentsList) {
			if (item.getStatus() == AGREE) {// 已同意入班
				agreejon.add(item);
			} else if (item.getStatus() == JOINCLASS) {//申请加班
				joinList.add(item);
			}
		}
		applyJoinList.addAll(joinList);
		applyJoinList.addAll(agreejon);
	}

	private void getExitApplyy() {
		applyExitList.clear();
		if (exitClassList == null) {
			exitClassList = new ArrayList<StudentBean>();
		} else {
			exitClassList.clear();
		}

		if (refused == null) {
			refused = new ArrayList<StudentBean>();
		} else {
			refused.clear();
		}
		// Mirrors the join filter: pending exits (-2) come first, then refused rows (-1); statuses
		// 0 and 1 are left out.
		for (StudentBean item : mStudentsList) {
			if (item.getStatus() == REFUSED) {// 已拒绝
				refused.add(item);
			} else if (item.getStatus() == EXITNCLASS) {//申请退班
				exitClassList.add(item);
			}
		}
		applyExitList.addAll(exitClassList);
		applyExitList.addAll(refused);

	}

	/**
	 * Exactly one of the two refresh layouts is visible and enabled, so only the visible one can
	 * start a pull-to-refresh.
	 */
	private void setRefresh() {
		switch (currTab) {
		case "1":
			getJoinApply();
			if (applyJoinList.size() > 0) {

				swipeRefreshLayout.setVisibility(View.VISIBLE);
				swipeRefreshLayout.setEnabled(true);

				emptyswipeRefreshLayout.setVisibility(View.GONE);
				emptyswipeRefreshLayout.setEnabled(false);
				emptyswipeRefreshLayout.setRefreshing(false);

				// Counts only pending requests, so agreed rows never raise the banner.
				if (joinList.size() > 2) {
					cunApply_rel.setVisibility(View.VISIBLE);
					new_apply_count.setText("共 " + joinList.size() + " 个新申请");
				} else {
					cunApply_rel.setVisibility(View.GONE);
				}

			} else {

				emptyswipeRefreshLayout.setVisibility(View.VISIBLE);
				emptyswipeRefreshLayout.setEnabled(true);

				swipeRefreshLayout.setVisibility(View.GONE);
				swipeRefreshLayout.setEnabled(false);
				swipeRefreshLayout.setRefreshing(false);

				emptyImage.setImageResource(R.drawable.remind_img_dzhh);
				emptyText.setText("暂时没有加班申请");
			}

			// The adapter is updated even when the list is empty so that rows from the previous
			// tab or fetch disappear.
			classAppListAdapter.setNotify(applyJoinList);

			break;
		case "0":
			getExitApplyy();

			if (applyExitList.size() > 0) {

				swipeRefreshLayout.setVisibility(View.VISIBLE);
				swipeRefreshLayout.setEnabled(true);

				emptyswipeRefreshLayout.setVisibility(View.GONE);
				emptyswipeRefreshLayout.setEnabled(false);
				emptyswipeRefreshLayout.setRefreshing(false);

				// Uses only pending exits, so refused rows do not count toward the banner.
				if (exitClassList.size() > 2) {
					cunApply_rel.setVisibility(View.VISIBLE);
					new_apply_count.setText("共 " + exitClassList.size() + " 个新申请");
				} else {
					cunApply_rel.setVisibility(View.GONE);
				}

			} else {

				emptyswipeRefreshLayout.setVisibility(View.VISIBLE);
				emptyswipeRefreshLayout.setEnabled(true);

				swipeRefreshLayout.setVisibility(View.GONE);
				swipeRefreshLayout.setEnabled(false);
				swipeRefreshLayout.setRefreshing(false);
				emptyImage.setImageResource(R.drawable.remind_img_dzhh);
				emptyText.setText("暂时没有退班申请");
			}
			// Passes the exit list to the same adapter that holds applyJoinList from its
			// constructor.
			classAppListAdapter.setNotify(applyExitList);

			break;
		}
	}

}
