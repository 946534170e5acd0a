/*
 * Shows the user's archived classes in a list with pull-to-refresh. onCreate binds the views, sets
 * up the title, the empty page and both refresh listeners, and then requests course progress. The
 * success callback keeps only the classes whose life is 1 and sorts them by creation date. It then
 * shows either the list or the empty page. archiveList is the same object the adapter draws, so it
 * is cleared and refilled in place before notifyDataSetChanged. The adapter calls the public
 * getClassData again after a class is unarchived.
 */
package com.syrarel.leitea.myclass;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.manager.CourseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Package: com.syrarel.leitea.myclass
 * Description: 归档班级
 */
public class ClassArchiveActivity extends BaseActivity {
	private ImageButton back_view;
	private TextView mid_title;
	private SwipeRefreshLayout swipeRefreshLayout,nullRefresh;
	private ListView archiveListview;
	private LoadingPage loadingPage;
	/**
	 * Handed to the adapter by reference, so it must only be changed in place; assigning a new
	 * list would leave the adapter drawing the old one.
	 */
	private ArrayList<Classes> archiveList = new ArrayList<Classes>();
	private ClassArchiveAdapter classArchiveAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classarchive);
		findView();
		initData();
		getClassData();
	}

	@Override
	protected void findView() {
		back_view=(ImageButton) findViewById(R.id.ib_leftview);
		mid_title=(TextView) findViewById(R.id.tv_midtext);
		swipeRefreshLayout=(SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
		loadingPage=(LoadingPage) findViewById(R.id.loading_pager);
		archiveListview=(ListView) findViewById(R.id.archive_listview);
		// The adapter constructor casts its context to ClassArchiveActivity, so this activity must
		// be the one passed.
		classArchiveAdapter = new ClassArchiveAdapter(this,archiveList);
		archiveListview.setAdapter(classArchiveAdapter);
		// The swipe layout inside the loading page; initData adds a listener to it, so it has to
		// be fetched here first.
		nullRefresh=loadingPage.getNullRefresh();
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		mid_title.setText("归档班级");
		// Page view 1 stays visible until the first response; both callbacks switch to view 2.
		loadingPage.showPagerView(1);
		loadingPage.setEmpText("可以尝试下拉刷新当前页面获取数据!");
		loadingPage.setImage(R.drawable.remind_img_myzhx);
		
		back_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nullRefresh.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);
		nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull on the empty page waits 3000 ms before requesting; its spinner runs until
				// a callback stops it.
				new Handler().postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	getClassData();
					    }
					  }, 3000);
			}
		});
		
		swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getClassData();
			}
		});
	}
	
	/**
	 * 获取数据
	 * 
	 */
	public void getClassData() {
		// A new CourseManager is made on each call, so each refresh sends its own request.
		CourseManager courseManager = new CourseManager(this);
		courseManager.requestProgress(new CourseManager.CourseManagerCallback() {

			@Override
			public void onCourseProgressRequestSucceed(
					ArrayList<HashMap<Integer, ArrayList<Classes>>> val) {
				getArchiveClass(val);
				// An empty result after filtering shows the empty page; otherwise the page is
				// hidden and the list is redrawn.
				if (archiveList.size() == 0) {
					loadingPage.setVisibility(View.VISIBLE);
					loadingPage.showPagerView(2);
				} else {
					loadingPage.setVisibility(View.GONE);
					classArchiveAdapter.notifyDataSetChanged();
				}
				// Both spinners are stopped whichever layout started the refresh.
				swipeRefreshLayout.setRefreshing(false);
				nullRefresh.setRefreshing(false);
			}

			@Override
			public void onCourseProgressRequestFail(String errMsg) {
				swipeRefreshLayout.setRefreshing(false);
				nullRefresh.setRefreshing(false);
				// archiveList is not touched on failure, and the loading page is shown over
				// whatever it still holds.
				loadingPage.setVisibility(View.VISIBLE);
				loadingPage.showPagerView(2);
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

			@Override
			public void onCoursesRequestSucceed(
					ArrayList<StoreCourse> courses) {
			}

			@Override
			public void onCoursesRequestFail(String errorMessage) {
			}
		});
	}

	// 获取归档的班级
	public void getArchiveClass(ArrayList<HashMap<Integer, ArrayList<Classes>>> classes) {
		// Cleared first so that repeated refreshes do not add the same classes twice.
		archiveList.clear();
		for(int i=0;i<classes.size();i++){
			HashMap<String, ArrayList<Classes>> jxzClasses = new HashMap<String, ArrayList<Classes>>();
			// Only one entry per map is read, the first key the iterator returns; any other keys
			// are ignored, and an empty map makes next() throw NoSuchElementException.
			int key = classes.get(i).keySet().iterator().next();
			List<Classes> jxzClass = classes.get(i).get(key);
			for (Classes jClass : jxzClass) {
				// Only classes whose life equals 1 count as archived here.
				if(jClass.getLife() == 1){
					archiveList.add(jClass);
				}
			}
		}
		
		// Ascending by creation date, oldest first; for example, dates 300, 100 and 200 end in the
		// order 100, 200, 300.
		Collections.sort(archiveList, new Comparator<Classes>() {
			public int compare(Classes lhs, Classes rhs) {
				return lhs.getCreateDate() < rhs.getCreateDate() ? -1
						: (lhs.getCreateDate() == rhs.getCreateDate() ? 0 : 1);
			}
		});
	}
}
