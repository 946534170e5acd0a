/*
 * Shows the user's courses in a CoursesListView inside a swipe-to-refresh layout, with an
 * empty-state panel. onCreate must call findView before initData, because initData fills
 * mCourseListView and registers a receiver that uses it. When a COURSE_CHANGED_ACTION broadcast
 * arrives, the receiver asks the course manager for the courses again and redraws the list on
 * success. onLoaded shows the list or the empty panel depending on whether the course manager
 * holds any courses, then fades the list in.
 */
package com.syrarel.leitea.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.courses.CoursesListView;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCoursesActivity extends BaseActivity {
	
	
	private CoursesListView mCourseListView;
	/**
	 * Set and read only through the accessors below; this class never fills either map itself.
	 */
	private HashMap<Integer, Bitmap> mMyStoreCourseListViewImageBitmaps;
	private HashMap<String, ArrayList<Integer>> mMyStoreCourseListViewItemImageLoadMap;
	private SwipeRefreshLayout swipeRefreshLayout;
	private FrameLayout empty_fra;
	private ImageView emptyImage;
	private TextView emptyText;
	private BroadcastReceiver updateCourseReceiver;
	
	private BroadcastReceiver mCoursesUpdateReceiver;
	
	/**
	 * The same constant is used for the receiver's IntentFilter and for the check inside
	 * onReceive.
	 */
	public static final String COURSE_CHANGED_ACTION = "course_changed_action";
	
	
	public HashMap<Integer, Bitmap> getmMyStoreCourseListViewImageBitmaps() {
		return mMyStoreCourseListViewImageBitmaps;
	}
	
	
	
	public void setmMyStoreCourseListViewImageBitmaps(
			HashMap<Integer, Bitmap> mMyStoreCourseListViewImageBitmaps) {
		this.mMyStoreCourseListViewImageBitmaps = mMyStoreCourseListViewImageBitmaps;
	}
	
	
	
	public HashMap<String, ArrayList<Integer>> getmMyStoreCourseListViewItemImageLoadMap() {
		return mMyStoreCourseListViewItemImageLoadMap;
	}
	
	
	
	public void setmMyStoreCourseListViewItemImageLoadMap(
			HashMap<String, ArrayList<Integer>> mMyStoreCourseListViewItemImageLoadMap) {
		this.mMyStoreCourseListViewItemImageLoadMap = mMyStoreCourseListViewItemImageLoadMap;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.tea_mycourses_activity);
		// findView must run first; initData calls showAll on the list view that findView looks up.
		findView();
		initData();
	}

	@Override
	protected void findView() {
		ImageButton back_image=(ImageButton) findViewById(R.id.ib_leftview);
		back_image.setImageResource(R.drawable.public_title_backview);
		TextView title=(TextView) findViewById(R.id.tv_midtext);
		title.setTextColor(getResources().getColor(R.color.white));
		title.setText(R.string.main_menu_courses_title);
		back_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyCoursesActivity.this.finish();
			}
		});
		
		mCourseListView = (CoursesListView) findViewById(R.id.course_listview);
		 swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		
		 
		 // The refresh spinner cycles through these four colors.
		 swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,R.color.color_ff8e20,R.color.color_ffc974,R.color.color_38c6f7);
		
		 swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The Handler is created on the UI thread, so after 4000 ms the list reloads and
				// the spinner stops there, whatever else has happened meanwhile.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mCourseListView.showAll();
						swipeRefreshLayout.setRefreshing(false);
						
					}
				}, 4000);
				
			}
		});
		
		empty_fra = (FrameLayout) findViewById(R.id.empty_fra);
		emptyImage = (ImageView) findViewById(R.id.empty_image); 
		emptyText = (TextView) findViewById(R.id.empty_text);
	}
	
	@Override
	protected void initData() {
		super.initData();
		// The first showAll runs here, before any refresh or broadcast.
		mCourseListView.showAll();

		updateCourseReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter lets only this action through; the check also keeps out any other
				// intent.
				if (COURSE_CHANGED_ACTION.equals(intent.getAction())) {
					// A new request goes out for each broadcast; only a successful reply redraws
					// the list, and every other callback is left empty.
					ManagerFactory
					.managerFactory()
					.courseManager()
					.requestMyStoreCourses(
							new CourseManager.CourseManagerCallback() {
									@Override
									public void onCoursesRequestFail(String error) {}
									@Override
									public void onCoursesRequestSucceed(ArrayList<StoreCourse> mCourses) {
										mCourseListView.showAll();
										return;
									}
									@Override
									public void onCourseProgressRequestFail(String errorMessage) {}
									@Override
									public void onCourseProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> mCourseProgressData) {}
									@Override
									public void onPostScoreLineConfigSuccessed() {
										
									}
									@Override
									public void onPostScoreLineConfigFailed() {
										
									}
									@Override
									public void onRequsetCourseClassConfigSuccessed(
											HashMap<String, HashMap<String, Object>> hashMap) {
										
									}
									@Override
									public void onRequsetCourseClassConfigFailed() {
										
									}
								});
				}	
			}
		};
		IntentFilter mainFilter = new IntentFilter(COURSE_CHANGED_ACTION);
		// The receiver is registered once, here, for as long as this activity runs.
		registerReceiver(updateCourseReceiver, mainFilter);
	}
	
	public void onLoaded() {
		// With zero courses the swipe layout is removed from the layout and the panel shows the
		// no-active-course text and image; otherwise the panel is hidden and the list shown.
		if(ManagerFactory.managerFactory().courseManager().getMyStoreCourses().size() == 0) {
			empty_fra.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setVisibility(View.GONE);
			emptyText.setText(R.string.remind_no_courseactive);
			emptyImage.setImageResource(R.drawable.remind_img_cc);
		}
		else {
			empty_fra.setVisibility(View.GONE);
			swipeRefreshLayout.setVisibility(View.VISIBLE);
		}
		
		// The fade-in runs in both cases, even when the list has just been made GONE.
		Animation fadeInAnimation = AnimationUtils.loadAnimation(this.getBaseContext(), android.R.anim.fade_in);
		mCourseListView.startAnimation(fadeInAnimation);
	}
}
