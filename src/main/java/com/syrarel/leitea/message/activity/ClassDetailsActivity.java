/*
 * Shows one class's name, code, teacher names, role counts and two avatar grids, for the Classes
 * object passed under GROUP_KEY. onCreate builds the views and adapters, registers a group
 * listener and shows a loading dialog. onResume asks UserManager to fetch the members, then to
 * query them grouped by role into mUsersMap, and posts to mHandler. mHandler fills the labels,
 * refreshes both adapters, sizes the grids and dismisses the dialog. The adapters read mTeasList
 * and mStusList, which stay null, and so report zero items, until the handler has run.
 */
package com.syrarel.leitea.message.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMGroupManager;
import com.easemob.chat.GroupReomveListener;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.myclass.MyClassManager;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.GenericHeaderView;
import com.syrarel.table.UserInfo;
import com.syrarel.user.manager.UserManager;

import java.util.HashMap;
import java.util.List;

/**
 * 班级详情
 */
public class ClassDetailsActivity extends BaseActivity {
	/**
	 * Intent extra key under which the launching screen must put the Classes object.
	 */
	public static final String GROUP_KEY = "group";

	private TextView mTeaCount;
	private TextView mStuCount;
	private TextView mClassName;
	private TextView mClassCode;
	private TextView mTeaName;

	private GridView mTeaGridView;
	private GridView mStuGridView;

	private BaseAdapter mTeaListAdapter;
	private BaseAdapter mStuListAdapter;

	private MyClassManager mClassManager;
	private UserManager mUserManager;

	private List<UserInfo> mTeasList;
	private List<UserInfo> mStusList;

	private Classes clazz;

	/**
	 * Member lists keyed by role. The map stays null until the first load succeeds, which is what
	 * keeps onResume from reloading on later resumes.
	 */
	private HashMap<Integer, List<UserInfo>> mUsersMap;

	private Button mExitClassButton;

	private GenericHeaderView mHeaderView;

	private GroupListener mGroupListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_detail_layout);

		// If this extra is absent, clazz is null and onResume loads nothing.
		clazz = (Classes) getIntent().getSerializableExtra(GROUP_KEY);

		mTeaCount = (TextView) findViewById(R.id.tea_textview);
		mStuCount = (TextView) findViewById(R.id.stu_textview);
		mClassName = (TextView) findViewById(R.id.class_name_textview);
		mClassCode = (TextView) findViewById(R.id.class_code_textview);
		mTeaName = (TextView) findViewById(R.id.class_teaname_textview);

		mTeaGridView = (GridView) findViewById(R.id.tea_gridview);
		mStuGridView = (GridView) findViewById(R.id.stu_gridview);

		mTeaListAdapter = new TeaListAdapter();
		mTeaGridView.setAdapter(mTeaListAdapter);

		mStuListAdapter = new StuListAdapter();
		mStuGridView.setAdapter(mStuListAdapter);
		
		TextView tvMidText = (TextView) findViewById(R.id.tv_midtext);
		tvMidText.setText("班级信息");
		
		ImageButton back_view = (ImageButton) findViewById(R.id.ib_leftview);
		back_view.setImageResource(R.drawable.public_title_backview);
		back_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				
			}
		});

		// 监听群组变化，弹出加载框
		mGroupListener = new GroupListener();
		// Registered here and removed in onDestroy, so the listener does not outlive the screen.
		EMGroupManager.getInstance().addGroupChangeListener(mGroupListener);
		// The dialog is closed by mHandler on success, or by the failure callbacks below.
		CommonUtils.showLoadingDialog(ClassDetailsActivity.this);

	}

	@Override
	protected void findView() {

	}

	@Override
	protected void onDestroy() {
		if (mGroupListener != null) {
			EMGroupManager.getInstance().removeGroupChangeListener(mGroupListener);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mClassManager == null) {
			mClassManager = new MyClassManager(getBaseContext());
		}
		if (clazz != null) {
			mClassName.setText(clazz.getClassname());
			mClassCode.setText(clazz.getCode());
			// A load runs at most until it succeeds. A failure leaves mUsersMap null, so the next
			// onResume tries again.
			if (mUsersMap == null) {
				mUserManager = new UserManager(getBaseContext());
				// Two steps: requestUsers fetches the members for the class ID, and only after it
				// succeeds does queryClassUsers build the role-keyed map.
				mUserManager.requestUsers(clazz.getClassID(), new UserManager.Callback() {

					@Override
					public void onRequestUsersSuccessed(List<UserInfo> users) {
						mUserManager.queryClassUsers(clazz.getClassID(), new UserManager.UsersMapCallback() {

							@Override
							public void onGetUsersMapSuccessed(HashMap<Integer, List<UserInfo>> usersMap) {

								mUsersMap = usersMap;
								// Hands the result to mHandler, which was created with the
								// activity, so the view updates run on the main thread's looper.
								mHandler.sendEmptyMessage(0);

							}
						});
					}

					@Override
					public void onRequestUserSuccessed(UserInfo user) {

					}

					@Override
					public void onRequestUsersFailed() {
						// On failure the dialog is hidden and the grids stay empty, because the
						// lists remain null.
						CommonUtils.hideLoadingDialog();
					}

					@Override
					public void onRequestUserFailed() {

					}

					@Override
					public void onDbException(DbException e) {
						CommonUtils.hideLoadingDialog();
					}
				});
			}
		}
	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message runs the refresh
	 * whatever its what value.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Both role keys are read here. The size calls below require each role to be present
			// in the map.
			mTeasList = mUsersMap.get(UserInfo.ROLE_TEA);
			mStusList = mUsersMap.get(UserInfo.ROLE_STU);
			mTeaCount.setText(String.format("教师（%d）", mTeasList.size()));
			mStuCount.setText(String.format("学生（%d）", mStusList.size()));
			// Joins the teacher names with commas and trims the trailing one. For example,
			// "Li,Wang," becomes "Li,Wang", and an empty list leaves "".
			String names = "";
			for (UserInfo ui : mTeasList) {
				names += ui.getName() + ",";
			}
			if (names.length() > 0) {
				names = names.substring(0, names.length() - 1);
			}
			mTeaName.setText(names);
			// The adapters are notified before the grids are resized, so the height is computed
			// from the new counts.
			mTeaListAdapter.notifyDataSetChanged();
			mStuListAdapter.notifyDataSetChanged();
			setGridViewHeight(mTeaGridView);
			setGridViewHeight(mStuGridView);

			// Closes the shared dialog through the CommonUtils.dialog field.
			CommonUtils.dialog.dismiss();

		}
	};

	/**
	 * Closes this screen when the current user is removed from this class's chat group, or when
	 * that group is dissolved.
	 */
	class GroupListener extends GroupReomveListener {

		@Override
		// 当前用户被管理员移除出群组
		public void onUserRemoved(String groupId, String groupName) {
			// Group callbacks hop to the UI thread before finishing the activity.
			runOnUiThread(new Runnable() {
				public void run() {
					// Events for other groups are ignored; only this class's group ID triggers
					// finish.
					if (clazz.getGroupID().equals(groupId)) {
						finish();
					}

				}
			});
		}

		@Override
		// 群组被解散
		// 当前用户和群管理员都会收到此回调，然后做相应的处理
		public void onGroupDestroy(String groupId, String groupName) {
			// 群被解散
			runOnUiThread(new Runnable() {
				public void run() {
					if (clazz.getGroupID().equals(groupId)) {
						finish();
					}
				}
			});
		}

	}

	class TeaListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports zero items before the first load, when the list is still null.
			return (mTeasList == null) ? 0 : mTeasList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the UserInfo.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled view is cast straight to UserView, because this grid only ever creates
			// UserView cells.
			UserView userView = null;
			if (view == null) {
				userView = new UserView(getBaseContext());
			} else {
				userView = (UserView) view;
			}
			UserInfo ui = mTeasList.get(position);
			userView.setUser(ui);
			return userView;
		}
	}

	class StuListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (mStusList == null) ? 0 : mStusList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			UserView userView = null;
			if (view == null) {
				userView = new UserView(getBaseContext());
			} else {
				userView = (UserView) view;
			}
			UserInfo ui = mStusList.get(position);
			userView.setUser(ui);
			return userView;
		}
	}

	/**
	 * One grid cell: an avatar image and a name, both filled by setUser.
	 */
	class UserView extends RelativeLayout {

		private ImageView mHeaderImageView;
		private TextView mName;

		public UserView(Context context) {
			super(context);
			// Inflates the item layout into this view first, so that createView can find its
			// children.
			ViewUtil.inflate(getBaseContext(), this, R.layout.class_detail_user_item_view_layout);
			createView();
		}

		private void createView() {
			mHeaderImageView = (ImageView) findViewById(R.id.imageView1);
			mName = (TextView) findViewById(R.id.textView1);
		}

		public void setUser(UserInfo user) {
			mName.setText(user.getName());
			// The icon depends on role and sex. For a student, sex 1 picks the male icon and any
			// other value picks the female one; every other role uses the header icons, split the
			// same way.
			if (user.getRole() == UserInfo.ROLE_STU) {
				if (user.getSex() == 1){
					mHeaderImageView.setImageResource(R.drawable.int_stu_male);
				}else{
					mHeaderImageView.setImageResource(R.drawable.int_stu_famale);
				}
			} else {
				if (user.getSex() == 1){
					mHeaderImageView.setImageResource(R.drawable.default_header_man_focus);
				}else{
					mHeaderImageView.setImageResource(R.drawable.default_header_women_focus);
				}
			}
		}
	}

	// 按每行5个计算行数，设置GridView高度
	private void setGridViewHeight(GridView gridView) {
		// Sets the grid height explicitly from the adapter's item count, using rows of 5 at 106dp
		// each.
		ListAdapter meal_listadapter = gridView.getAdapter();
		if (meal_listadapter != null) {
			int totalHeight = 0;
			int count = meal_listadapter.getCount();
			// Rows are ceil(count / 5), with at least one row. For example, 12 gives 12 % 5 = 2,
			// so 12 / 5 + 1 = 3 rows; 10 gives 2 rows; 0 gives 1 row.
			if (count <= 5) {
				count = 1;
			} else {
				if (count % 5 > 0) {
					count = count / 5 + 1;
				} else {
					count = count / 5;
				}
			}
			// 106dp per row, converted to pixels for the device. Three rows give 3 × the pixel
			// value of 106dp.
			totalHeight = count * MetrisUtil.dip2Pixel(getBaseContext(), 106);
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			params.height = totalHeight;
			gridView.setLayoutParams(params);
		}
	}

}
