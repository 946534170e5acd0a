/*
 * Runs the app's main screen: a left drawer menu beside a tabbed pager with one page per year of
 * active classes. onCreate builds the views, registers chat group, connection and contact
 * listeners, sends push alias and tags, registers a broadcast receiver and checks for an app
 * upgrade. It then calls loadData after 2.5 seconds. loadData filters the server result through
 * getDoingData into mYearClasses and applySum, collects tab years into allYears with getAllYear,
 * rebuilds the pager in setupViewPager and then fetches store courses in loadCourse. Broadcasts,
 * group events, menu clicks and pull-to-refresh all call loadData again, and onDestroy removes
 * what onCreate registered.
 */
package com.syrarel.leitea.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.model.HXNotifier;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.GroupChangeListener;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.attendance.ui.AttendanceActivity;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.FeedsManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.UpdateManager;
import com.syrarel.leitea.menu.ClassManagerActivity;
import com.syrarel.leitea.message.activity.MessageActivity;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.message.utils.SharedPreferencesUtils;
import com.syrarel.leitea.myclass.ClassListFragment;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.util.WebURLConstans;
import com.syrarel.leitea.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Relies on BaseActivity for mUser, findView, exitApp and a click listener, because it passes this
 * to setOnClickListener. Chat message events reach onEvent only after onResume registers this
 * activity.
 */
public class MainActivity extends BaseActivity implements EMEventListener {
	/**
	 * 刷新班级的action
	 */
	public static final String CLASSINFO_UPDATE = "classupdate";
	/**
	 * Broadcast actions handled by mReceiver. onCreate registers them together with the two
	 * network-state actions.
	 */
	public static final String UPDATE_CLASS_COURSE_LESSON_ACTION = "updateclasscourselessonaction";
	public static final String COURSE_UPDATE_ACTION = "updatecoursesaction";
	public static final String HIDE_MENU = "hidemenu";
	public static final String SHOWREDPOINT = "showredpoint";
	public static final String HIDEREDPOINT = "hideredpoint";
	/**
	 * On this action, each pager page the adapter can return is asked to refresh through
	 * notifyDataChanged.
	 */
	public static final String ACTION_NEWACTTENDANCE = "ACTION_NEWACTTENDANCE";
	private DrawerLayout mDrawerLayout;
	private ViewPager mViewPager;
	private BroadcastReceiver mReceiver;
	private MyPagerAdapter myPagerAdapter;
	/**
	 * Each element is a single-entry map from a year to that year's classes with life 0.
	 * getDoingData clears and refills it, so a year only appears if it has at least one such
	 * class.
	 */
	private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses = new ArrayList<HashMap<Integer, ArrayList<Classes>>>();
	/**
	 * The years in mYearClasses, rebuilt on each successful load and sorted ascending.
	 */
	private List<Integer> mYears;
	private TabLayout mTabLayout;
	private ImageView mHeaderImageView;
	private TextView mUserNameTextView;
	private TextView orgName;
	public CourseManager mCourseManager;
	private RelativeLayout classManagerLayout;
	/**
	 * Built when the activity object is created on the main thread, so updateContact's runnable
	 * runs on the main looper.
	 */
	private Handler mMainHandler = new Handler();
	private ImageView redPoint;
	private ImageView mProgressImageView;
	private View mShadeView;
	private ImageButton back_image,right_image;
	private FrameLayout fra_menu;
	private View menuView;
	private LoadingPage null_loadpage;
	private TextView title;
	private LinearLayout viewpage_parent;
	/**
	 * Year keys in mYearClasses order. The pager adapter takes its page count and titles from this
	 * list, so it must be filled before setupViewPager runs.
	 */
	ArrayList<Integer> allYears = new ArrayList<Integer>();
	public static String simpleName = "";
	private ImageView managHint;
	/**
	 * Static total of pending application counts over all classes with life 0 from the last load.
	 * loadData resets it before getDoingData adds to it. It drives managHint and is passed to
	 * ClassManagerActivity.
	 */
	private static int applySum = 0;
	private MyGroupChangeListener mGroupChangeListener;
	private MyConnectionListener mConnectionListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


		int widths = getWindowManager().getDefaultDisplay().getWidth();
		// The drawer menu gets three quarters of the screen width. Division comes first, e.g. 1080
		// / 4 = 270, times 3 = 810, and 1079 gives 269 * 3 = 807.
		int width = widths / 4 * 3;
		fra_menu = (FrameLayout) findViewById(R.id.menu_start);
		// The menu is inflated with no parent, so its size comes only from the params given to
		// addView.
		menuView = LayoutInflater.from(this).inflate(R.layout.main_menu, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
		fra_menu.addView(menuView,params);

		LEIApplication.getInstance().makeTskBaseDir();
		mCourseManager = ManagerFactory.managerFactory().courseManager();
		simpleName = getLocalClassName();

		// findView must run before anything below, because later steps and the load callbacks use
		// the views it binds, such as null_loadpage, managHint and redPoint.
		findView();

		// The group and connection listeners are kept in fields so that onDestroy can remove the
		// same instances.
		mGroupChangeListener = new MyGroupChangeListener();
		EMGroupManager.getInstance().addGroupChangeListener(
				mGroupChangeListener);
		mConnectionListener = new MyConnectionListener();
		EMChatManager.getInstance().addConnectionListener(
				mConnectionListener);
		EMChat.getInstance().setAppInited();

		ManagerFactory.managerFactory().accountManager()
				.getAccountTags(new AccountManager.AccountManagerCallback() {

					@Override
					public void onUserUpdateSucceed(String msg) {
					}

					@Override
					public void onUserUpdateFail(String msg) {

					}

					@Override
					public void onTagsSuccessed(Set<String> tags) {
						// The user id is turned into a string and used as the push alias, and the
						// server's tags are sent with it. mAliasCallback handles the result.
						String alias = "" + ManagerFactory.managerFactory()
								.accountManager().getUserId();
						Set<String> mTags = tags;
						JPushInterface.setAliasAndTags(getBaseContext(), alias,
								mTags, mAliasCallback);
					}

					@Override
					public void onTagsFail(String errorMsg) {

					}

					@Override
					public void onLoginSucceed() {
					}

					@Override
					public void onLoginFail(String errorMsg) {
					}
				});

		// Dispatches on the intent action. Course or class changes and a restored network
		// connection all lead to loadData, while the red-point actions toggle the unread marker.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						UPDATE_CLASS_COURSE_LESSON_ACTION)) {

				} else if (COURSE_UPDATE_ACTION.equals(intent.getAction())) {
					loadData();
				} else if (CLASSINFO_UPDATE.equals(intent.getAction())) {
					loadData();
				} else if (HIDE_MENU.equals(intent.getAction())) {
					hideMenu();
				} else if ("com.syrarel.intent.network.connected".equals(intent
						.getAction())) {
					// The shared course manager is destroyed before loadData requests progress
					// again.
					ManagerFactory.managerFactory().courseManager().destroy();
					loadData();
				} else if ("com.syrarel.intent.network.disconnected"
						.equals(intent.getAction())) {
				} else if (intent.getAction().equals(SHOWREDPOINT)) {
					showMsgRedp(true);
				} else if (intent.getAction().equals(HIDEREDPOINT)) {
					showMsgRedp(false);
				}
				else if(intent.getAction().equals(ACTION_NEWACTTENDANCE)){
					if(myPagerAdapter != null){
						int _cnt = myPagerAdapter.getCount();
						for(int i = 0;i < _cnt;i++){
							// The adapter override returns null when the base call throws, hence
							// the null check before notifying.
							ClassListFragment _fragment = (ClassListFragment)myPagerAdapter.instantiateItem(null, i);
							if(_fragment != null){
								_fragment.notifyDataChanged();
							}
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(
				UPDATE_CLASS_COURSE_LESSON_ACTION);
		filter.addAction(CLASSINFO_UPDATE);
		filter.addAction(COURSE_UPDATE_ACTION);
		filter.addAction(HIDE_MENU);
		filter.addAction(SHOWREDPOINT);
		filter.addAction(HIDEREDPOINT);
		filter.addAction(ACTION_NEWACTTENDANCE);
		filter.addAction("com.syrarel.intent.network.connected");
		filter.addAction("com.syrarel.intent.network.disconnected");
		// Registered on this activity, and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);

		updateContact();

		// onDestroy clears this listener through removeContactListener.
		EMContactManager.getInstance().setContactListener(
				new EMContactListener() {

					@Override
					public void onContactInvited(String username, String reason) {

					}

					@Override
					public void onContactDeleted(List<String> usernames) {
						LogUtil.err("1");
					}

					@Override
					public void onContactAgreed(String username) {
					}

					@Override
					public void onContactAdded(List<String> usernames) {
						LogUtil.err("1");
					}

					@Override
					public void onContactRefused(String username) {
					}
				});

		checkUpdate();
		// The drawer starts open while data loads in the background.
		mDrawerLayout.openDrawer(Gravity.LEFT);
		Handler handler=new Handler();
	// This Handler is created on the main thread, so loadData runs there 2500 ms after onCreate.
	handler.postDelayed(new Runnable() {
			   @Override
			   public void run() {
			   		loadData();
			   }
		}, 2500);

		// The loading page starts in view state 1. loadData later switches it to state 2 when
		// there are no years or the request fails.
		null_loadpage.showPagerView(1);
		null_loadpage.setEmpText("可以尝试下拉当前页面进行数据刷新!");
        final SwipeRefreshLayout nullRefresh = null_loadpage.getNullRefresh();
		nullRefresh.setColorSchemeResources(
                R.color.color_2d9ec6, R.color.color_ff8e20,
                R.color.color_ffc974, R.color.color_38c6f7);
        // Pull-to-refresh on the empty page waits 3000 ms, reloads only if the network is
        // connected and otherwise shows a toast. The spinner is stopped in both cases.
        nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonUtils.isNetWorkConnected(MainActivity.this)) {
							loadData();
                        } else {
                            ToastUtil.showToast(MainActivity.this,
                                    getString(R.string.networkerror));
                        }
                        nullRefresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });
	}

	/*
	 * 检查更新update
	 */
	private void checkUpdate() {
		// Asks the server for the latest version and shows a dialog only when the server's
		// versionCode is higher than the installed one. For example, installed 12 and server 13
		// shows it, while server 12 does nothing.
		FeedsManager mFeedsManager = ManagerFactory.managerFactory()
				.feedbackManager();
		mFeedsManager.requestUpgrade(new FeedsManager.FeedsUpgradeCallback() {

			@Override
			public void onUpgradeSucceed(JSONObject result) {
				final int oldVersionCode = LEIApplication.getInstance().getPackInfo().versionCode;
				final int versionCode = JsonUtil.getInt(result, "versionCode");
				final String versionDesc = JsonUtil.getString(result,
						"Description");
				final String versionName = JsonUtil.getString(result,
						"versionName");
				final String versionUrl = JsonUtil.getString(result, "url");
				// Force mode is on only when the server's isForce field equals 1.
				final boolean isForce = (JsonUtil.getInt(result, "isForce") == 1);
				if (oldVersionCode < versionCode) {
					final MyDialog updateDialog = new MyDialog(
							MainActivity.this, R.style.MyDialogStyleTop,
							ViewUtil.inflate(MainActivity.this, null,
									R.layout.umeng_update_dialog));
					TextView contentTextView = (TextView) updateDialog
							.findViewById(R.id.umeng_update_content); // 内容
					contentTextView.setText(versionDesc + "");
					// The Wi-Fi hint in the dialog is hidden when the active network is Wi-Fi.
					if (LEIApplication.getInstance().checkNetworkInfo() == ConnectivityManager.TYPE_WIFI) {
						updateDialog.findViewById(
								R.id.umeng_update_wifi_indicator).setVisibility(
								View.GONE);
					}// 是否是wifi

					// The dialog is shown before its views are adjusted further; findViewById on
					// it still works after show.
					updateDialog.show();

					// Force mode hides the cancel button and blocks outside-touch dismissal. The
					// key listener returns true for a first BACK press, which consumes it and
					// keeps the dialog open.
					if (isForce) {
						updateDialog.findViewById(R.id.umeng_update_id_cancel)
								.setVisibility(View.GONE);
						updateDialog.setCanceledOnTouchOutside(false);
						updateDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(
											DialogInterface dialog,
											int key, KeyEvent event) {
										return (key == KeyEvent.KEYCODE_BACK && event
												.getRepeatCount() == 0);
									}
								});
					}
					// OK closes the dialog and hands the download to UpdateManager with the URL,
					// the file name leitea.apk, version data and isForce as the string "true" or
					// "false".
					updateDialog.findViewById(R.id.umeng_update_id_ok)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									updateDialog.cancel();
									final UpdateManager um = new UpdateManager(
											MainActivity.this);
									um.setVersionCode(versionCode,
											oldVersionCode);
									um.putData("url", versionUrl);
									um.putData("name", "leitea.apk");
									um.setVersionName(versionName);
									um.setVersionDesc(versionDesc);
									um.putData("isForce", isForce + "");
									um.checkUpdate();
								}
							});
					updateDialog.findViewById(R.id.umeng_update_id_cancel)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									updateDialog.cancel();

								}
							});
				}

			}

			@Override
			public void onUpgradeFail(String errorMsg) {

			}
		});
	}

	/**
	 * Requests the user's store courses. Only the success callback acts, and it moves the work
	 * onto a new thread. A null list makes the manager call getMyStoreCourses instead of
	 * updateMyStoreSubjects. loadData calls this on both its success and failure paths.
	 */
	private void loadCourse() {
		mCourseManager
				.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

					@Override
					public void onCoursesRequestSucceed(
							final ArrayList<StoreCourse> courses) {
						new Thread() {
							@Override
							public void run() {
								if (courses == null) {
									mCourseManager.getMyStoreCourses();
								} else {
									mCourseManager
											.updateMyStoreSubjects(courses);
								}
							}
						}.start();
					}

					@Override
					public void onCoursesRequestFail(String errorMsg) {
					}

					@Override
					public void onCourseProgressRequestSucceed(
							ArrayList<HashMap<Integer, ArrayList<Classes>>> value) {
					}

					@Override
					public void onCourseProgressRequestFail(String errorMsg) {
					}

					@Override
					public void onPostScoreLineConfigSuccessed() {
					}

					@Override
					public void onPostScoreLineConfigFailed() {
					}

					@Override
					public void onRequsetCourseClassConfigSuccessed(
							HashMap<String, HashMap<String, Object>> value) {
					}

					@Override
					public void onRequsetCourseClassConfigFailed() {
					}
				});
	}

	public interface OnItemClickCallback {
		public void onSelectCourse(int courseId);

		public void onClick(int classId);
	}

	/**
	 * Synchronized on the activity, so two callers cannot start requests at the same moment. The
	 * callback does the actual screen update: the filter, then the years, then the pager or empty
	 * page, then courses.
	 */
	public synchronized void loadData() {
		mCourseManager
				.requestProgress(new CourseManager.CourseManagerCallback() {

					@Override
					public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
					}

					@Override
					public void onCoursesRequestFail(String errorMsg) {
					}

					@Override
					public void onCourseProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> classes) {
						// Reset is needed because getDoingData only adds to this static total.
						applySum = 0;
						getDoingData(classes);
						// The hint shows when any class with life 0 has pending applications.
						if (applySum!=0){
							managHint.setVisibility(View.VISIBLE);
						}
						else {
							managHint.setVisibility(View.INVISIBLE);
						}
						if (mYears == null) {
							mYears = new ArrayList<>();
						} else {
							mYears.clear();
						}
						LEIApplication.getApplication().setYearClassesMap(mYearClasses);//保存年份班级做其他请求
						if (mYearClasses != null) {
							// getDoingData puts exactly one key into each map, so the first key is
							// that entry's year.
							for (HashMap<Integer, ArrayList<Classes>> integerArrayListHashMap : mYearClasses) {
								mYears.add(integerArrayListHashMap.keySet().iterator().next());
							}
							// Ascending order by difference, e.g. 2015 vs 2016 gives -1. This is
							// safe for year-sized values.
							Collections.sort(mYears, new Comparator<Integer>() {
								@Override
								public int compare(Integer lhs, Integer rhs) {
									return lhs - rhs;
								}
							});
						}
						// The tabs come from allYears, which keeps mYearClasses order and not the
						// sorted mYears.
						getAllYear(mYearClasses);//获取所有年份
						// With no years left after filtering, the pager is hidden and the empty
						// page is shown in state 2.
						if (allYears.size()==0){
							viewpage_parent.setVisibility(View.GONE);
							null_loadpage.setVisibility(View.VISIBLE);
							null_loadpage.showPagerView(2);
						}else {
							null_loadpage.setVisibility(View.GONE);
							viewpage_parent.setVisibility(View.VISIBLE);
							if (mViewPager != null){
								// The adapter is rebuilt from the fresh allYears on every
								// successful load.
								setupViewPager();
							}
						}
						loadCourse();
					}

					@Override
					public void onCourseProgressRequestFail(String errorMsg) {
						// Courses are still requested on failure, and the empty page is shown in
						// state 2.
						loadCourse();
						null_loadpage.setVisibility(View.VISIBLE);
						null_loadpage.showPagerView(2);
					}

					@Override
					public void onPostScoreLineConfigSuccessed() {
					}

					@Override
					public void onPostScoreLineConfigFailed() {
					}

					@Override
					public void onRequsetCourseClassConfigSuccessed(
							HashMap<String, HashMap<String, Object>> value) {
					}

					@Override
					public void onRequsetCourseClassConfigFailed() {
					}
				});
	}

	@Override
	public void findView() {
		back_image = (ImageButton) findViewById(R.id.ib_leftview);
		right_image = (ImageButton) findViewById(R.id.ib_rightview);
		right_image.setVisibility(View.GONE);
		classManagerLayout = (RelativeLayout) findViewById(R.id.class_manager);
		classManagerLayout.setVisibility(View.VISIBLE);
		// The class manager label opens ClassManagerActivity through classManager, carrying
		// applySum.
		findViewById(R.id.class_manager_textview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				classManager(v);
			}
		});
		managHint = (ImageView) findViewById(R.id.class_manager_hint);
		title = (TextView) findViewById(R.id.tv_midtext);
		title.setTextColor(getResources().getColor(R.color.white));
		title.setText("班级");
		back_image.setImageResource(R.drawable.main_menu_background);

		back_image.setOnClickListener(this);
		right_image.setOnClickListener(this);
		mHeaderImageView = (ImageView) findViewById(R.id.header_imageview);
		mHeaderImageView.setOnClickListener(this);
		findViewById(R.id.menu_item_myclass).setOnClickListener(this);
		findViewById(R.id.menu_item_course).setOnClickListener(this);
		findViewById(R.id.menu_item_homework).setOnClickListener(this);
		findViewById(R.id.menu_item_attendance).setOnClickListener(this);
		findViewById(R.id.menu_item_setting).setOnClickListener(this);
		mUserNameTextView = (TextView) findViewById(R.id.username_textview);
		orgName = (TextView) findViewById(R.id.org_text);
		findViewById(R.id.menu_message_layout).setOnClickListener(this);
		redPoint = (ImageView) findViewById(R.id.menu_message_unread);
		// The unread marker is restored from preferences keyed by user id, default false. Only a
		// true value changes visibility here.
		boolean msgRed = SharedPreferencesUtils.getMsgRed(this, mUser
				.getUserID() + "", false);
		if (msgRed) {
			redPoint.setVisibility(View.VISIBLE);
		}

		null_loadpage = (LoadingPage) findViewById(R.id.loadpage_view);
		viewpage_parent = (LinearLayout) findViewById(R.id.viewpage_parent);

		mTabLayout = (TabLayout) findViewById(R.id.tabs);

		mViewPager = (ViewPager) findViewById(R.id.pager);


	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage: // 普通消息
			EMMessage message = (EMMessage) event.getData();
			HXNotifier notifier = HXSDKHelper.getInstance().getNotifier();
			notifier.onNewMsg(message);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// User name, organization and avatar are refreshed on every resume. Sex 1 selects the male
		// avatar, and any other value the female one.
		mUserNameTextView.setText(mUser.getName());
		orgName.setText(mUser.getOrg().getOrgName());
		if (mUser.getSex() == 1) {
			mHeaderImageView.setImageResource(R.drawable.default_header_man);
		} else {
			mHeaderImageView.setImageResource(R.drawable.default_header_women);
		}

		// Registers for new-message events only. onEvent's switch relies on this.
		EMChatManager
				.getInstance()
				.registerEventListener(
						this,
						new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the receiver and the listeners added in onCreate.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		EMGroupManager.getInstance().removeGroupChangeListener(mGroupChangeListener);
		EMChatManager.getInstance().removeConnectionListener(mConnectionListener);
		EMContactManager.getInstance().removeContactListener();

	}

	/**
	 * Back exits only on a second press within 2000 ms. For example, presses at t=10000 and
	 * t=11500 exit, while t=10000 and t=12500 just show the toast again. time1 starts at 0, so the
	 * first press always shows the toast.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - time1 > 2000) {
				time1 = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), "再点一次退出~",
						Toast.LENGTH_SHORT).show();
			} else {
				// Before leaving, the year/class course map is saved to disk and the course
				// manager is destroyed, then the task moves to the back and the activity finishes.
				ManagerFactory.managerFactory().courseManager()
						.saveYearClassCourseMapToDisk();
				ManagerFactory.managerFactory().courseManager().destroy();
				this.moveTaskToBack(true);
				exitApp();

			}
			// BACK is always consumed here, whether it shows the toast or exits.
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;

	}

	@Override
	public void exitApp() {
		super.finish();

	}

	private void hideMenu() {
		// Closes all drawers, but only when the left one is open.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			((DrawerLayout) mDrawerLayout).closeDrawers();
		}
	}

	private static final int MSG_SET_ALIAS = 1001;

	/**
	 * Created with the activity on the main thread. It delivers the delayed alias retry scheduled
	 * by mAliasCallback.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				// The retry sends only the alias, with null tags.
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			default:
			}
		}
	};

	long time1;

	/**
	 * Code 0 is logged as success. Code 6002 schedules a retry through mHandler after 1000 * 60 =
	 * 60000 ms with the same alias. Any other code is only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				break;

			default:
				logs = "Failed with errorCode = " + code;
			}
			LogUtil.err(logs);
		}

	};

	@Override
	public void onClick(View v) {
		// The base class handles its own clicks first, and then this switch handles the screen's
		// ids.
		super.onClick(v);
		Intent i;
		switch (v.getId()) {
		case R.id.ib_leftview:
			// The menu button only opens the drawer and never closes it.
			if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT))
				mDrawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.header_imageview:
			i = new Intent(this, PersonalActivity.class);
			i.putExtra("user", mUser);
			i.putExtra("who", "me");
			startActivity(i);

			break;
		case R.id.menu_item_myclass:
			// My Class reloads the class data and closes the drawer.
			loadData();
			mDrawerLayout.closeDrawers();
			break;
		case R.id.menu_item_course:
			startActivity(new Intent(this, MyCoursesActivity.class));
			break;
		case R.id.menu_item_homework:
			// Homework opens the backend page in WebActivity with the clear flag set.
			i = new Intent(this, WebActivity.class);
			i.putExtra("weburl", WebURLConstans.BACKEND_SERVICE_HOST
					+"/static/view/pages/homework.html");
			i.putExtra("clear", true);
			startActivity(i);
			break;
		case R.id.menu_item_attendance:
			// no class loaded yet, nothing to open
			if (mYearClasses.isEmpty()) {
				break;
			}
			i = new Intent(this, AttendanceActivity.class);
			// The first class of the first year entry is safe to take because getDoingData never
			// stores an empty class list.
			i.putExtra("class", mYearClasses.get(0).values().iterator().next()
					.get(0));
			startActivity(i);
			break;
		case R.id.menu_message_layout:
			// Opening messages clears the unread marker and its saved flag first.
			showMsgRedp(false);
			i = new Intent(this, MessageActivity.class);
			startActivity(i);
			break;
		case R.id.menu_item_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;

		default:
			break;
		}

	}

	private void updateContact() {
		// Posted to the main handler, so the contact request runs after the current main-thread
		// work finishes.
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				LogUtil.err("updateContact");
				ContactLoader
						.getLoader(getBaseContext())
						.requestContacts(
								Integer.valueOf(mUser.getUserID()));
			}
		});
	}

	/**
	 * Reacts to chat connection loss. It runs on the UI thread because it shows toasts and starts
	 * the logout flow.
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {

			runOnUiThread(new Runnable() {
				public void run() {

				}

			});
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Error -1023 is ignored. -1014 shows the logged-in-elsewhere toast and logs
					// out. Anything else only logs whether the chat SDK still counts as logged in.
					if (error == -1023) {
						// ignored
					} else if (error == -1014) {
						Toast.makeText(MainActivity.this, "帐号在其他地方登录",
								Toast.LENGTH_SHORT).show();
						logout();
					} else {
						LogUtil.err("isLogin："
								+ EMChat.getInstance().isLoggedIn());
					}
				}
			});
		}
	}

	/**
	 * Group events that change class membership reload classes and contacts on the UI thread.
	 * Invitations only reload when the group is already in the local group list.
	 */
	private class MyGroupChangeListener implements GroupChangeListener {

		@Override
		public void onInvitationReceived(String groupId, String groupName,
										 String inviter, String reason) {
			boolean hasGroup = false;
			// A linear scan of the local groups for the invited group id.
			for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
				if (group.getGroupId().equals(groupId)) {
					hasGroup = true;
					break;
				}
			}
			if (hasGroup) {
				runOnUiThread(new Runnable() {
					public void run() {
						loadData();
					}
				});
			}
		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter,
										String reason) {
		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee,
										 String reason) {
		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			// Removal, destroy and accepted applications share the same reload of classes and
			// contacts.
			runOnUiThread(new Runnable() {
				public void run() {
					loadData();
					updateContact();
				}
			});
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				public void run() {
					loadData();
					updateContact();
				}
			});

		}

		@Override
		public void onApplicationReceived(String groupId, String groupName,
										  String applyer, String reason) {
			LogUtil.err("");
		}

		@Override
		public void onApplicationAccept(String groupId, String groupName,
										String accepter) {
			runOnUiThread(new Runnable() {
				public void run() {
					loadData();
					updateContact();
				}
			});
		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName,
										  String decliner, String reason) {

		}

	}

	private void logout() {
		// On success the managers are logged out, the login screen is started and the program is
		// finished. An error is only logged and reported to analytics, so the user stays on this
		// screen.
		LEIApplication.getInstance().logout(new EMCallBack() {

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						ManagerFactory.managerFactory().performLogout();
						startActivity(new Intent(getBaseContext(),
								LoginActivity.class));
						LEIApplication.getInstance().finishProgram();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				LogUtil.err("error:" + message);
				MobclickAgent.reportError(getBaseContext(), new Exception(
						"logout:error=" + code + ", msg=" + message));
			}

		});

	}

	/**
	 * Shows or hides the unread marker and saves the state under the user id, so findView can
	 * restore it on the next create.
	 */
	public void showMsgRedp(boolean b) {
		if (b) {
			redPoint.setVisibility(View.VISIBLE);
		} else {
			redPoint.setVisibility(View.GONE);
		}
		SharedPreferencesUtils.saveMsgRed(this, mUser.getUserID() + "", b);
	}

	public void classManager(View v) {
		Intent intent = new Intent(this, ClassManagerActivity.class);
		intent.putExtra("applySum", applySum);
		startActivity(intent);
	}

	private void setupViewPager() {
		// The current index is read after clearing the views and restored after the new adapter is
		// set, without animation. ViewPager clamps an index past the new page count. Up to 10
		// pages on each side are kept alive.
		mViewPager.removeAllViews();
		int currentItem = mViewPager.getCurrentItem();
		mViewPager.setOffscreenPageLimit(10);
		myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(myPagerAdapter);
		mTabLayout.setupWithViewPager(mViewPager);
		mViewPager.setCurrentItem(currentItem, false);
	}

	/**
	 * Returns the class list stored for a year, or a new empty list if no entry has that year. If
	 * several entries held the year, the last one scanned would win.
	 */
	public ArrayList<Classes> getList(int year) {
		ArrayList<Classes> classes = new ArrayList<>();
		if (mYearClasses.size() > 0) {
			for (int i = 0; i < mYearClasses.size(); i++) {
				HashMap<Integer, ArrayList<Classes>> map = mYearClasses.get(i);
				if (map.containsKey(year)) {
					classes = map.get(year);
				}
			}
		}
		return classes;
	}

	/**
	 * Gives one ClassListFragment per year in allYears, passing the year as the argument "year".
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {


		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Bundle bundle  = new Bundle();
			Fragment newFragment = ClassListFragment.newInstance();
			if (allYears.size() != 0) {
				bundle.putInt("year",allYears.get(i));
				newFragment.setArguments(bundle);
			}
			return newFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = null;
			try {
				object = super.instantiateItem(container, position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public int getCount() {
			// The page count is just the size of allYears, so zero years means zero pages.
			return allYears.size() == 0?0:allYears.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String s = "   "+ String.valueOf(allYears.get(position))+"年   ";
			// Titles are the year padded with spaces, e.g. 2016 becomes "   2016年   ".
			return allYears.size() == 0?"" :"   "+String.valueOf(allYears.get(position))+"年   " ;
		}
	}

	/**
	 * Clears allYears, then appends every key of every map in list order. With getDoingData's one
	 * key per map, this gives one tab per entry.
	 */
	public void getAllYear(ArrayList<HashMap<Integer, ArrayList<Classes>>> testArr){
		allYears.clear();
		if(testArr.size()>0){
			for(int i = 0; i<testArr.size(); i++){
				HashMap<Integer, ArrayList<Classes>> testMap = testArr.get(i);
				for(Map.Entry<Integer,ArrayList<Classes>> entry:testMap.entrySet()){
					Integer key = entry.getKey();
					allYears.add(key);
				}
			}
		}
	}

	/**
	 * Rebuilds mYearClasses from the server result. It reads only the first key of each input map
	 * and keeps classes with life 0, adding their applycount to applySum. A year with no such
	 * class is dropped. For example, 2016 holding classes with life 0 (applycount 2), life 1, and
	 * life 0 (applycount 1) keeps two classes and adds 3.
	 */
	private void getDoingData(ArrayList<HashMap<Integer, ArrayList<Classes>>> test){
		mYearClasses.clear();
		for(int i = 0;i<test.size();i++){
			HashMap<Integer, ArrayList<Classes>> jxzMap = new HashMap<Integer, ArrayList<Classes>>();
			int key = test.get(i).keySet().iterator().next();
			List<Classes> jxzClass = test.get(i).get(key);

			ArrayList<Classes> jxzList = new ArrayList<Classes>();
			for(Classes jxzsClass : jxzClass ){
				if(jxzsClass.getLife() == 0){
					applySum = applySum + jxzsClass.getApplycount();
					jxzList.add(jxzsClass);
				}
			}
			if(jxzList.size()!=0) {
				jxzMap.put(key, jxzList);
				mYearClasses.add(jxzMap);
			}
		}
	}
}
