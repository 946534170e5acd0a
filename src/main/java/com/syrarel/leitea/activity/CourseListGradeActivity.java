/*
 * Lists the user's courses together with each course's grade settings and opens a grade screen for
 * the chosen course. A background thread loads the full course list, then the UI thread requests
 * the class configuration; on success only courses with a valid link and an entry in that
 * configuration are copied into the list the adapter shows. The adapter reports zero rows until
 * the configuration map arrives, so rows are never bound without it. Each row shows the cover,
 * loaded from a local file or from image bytes and downsampled to the row height, plus the title
 * and the level, pass score and answer-display setting. Tapping a row passes the course's index in
 * the full list to the grade screen; tapping a cover opens it full size.
 */
package com.syrarel.leitea.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.ClassConfig;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ImageManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseListGradeActivity extends BaseActivity{
	/**
	 * Filtered subset shown by the list; row positions index into this list, not the manager's
	 * full course list.
	 */
	private ArrayList<StoreCourse> mStoreCourses = new ArrayList<StoreCourse>();
	private GenericHeaderView header;
	private CourseListAdapter mCourseListAdapter;
	private ListView mCourseListView;
	/**
	 * Keyed by course id; setCourse reads each value's "level" as an Integer and "classconfigs" as
	 * an ArrayList of ClassConfig. It stays null until the request succeeds.
	 */
	private HashMap<String, HashMap<String, Object>> mConfigMap;
	/**
	 * Row height in pixels, from 60 dip.
	 */
	private int mCourseListViewItemHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_courselist_grade);
		// Must run before the request is started, because it creates the adapter that the success
		// callback and onResume notify.
		findView();
		mCourseListViewItemHeight = MetrisUtil.dip2Pixel(this, 60);
		header = (GenericHeaderView) findViewById(R.id.generic_header_view);
		header.setTitle(R.string.main_menu_item_courselistgrade);
		header.setBackButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CourseListGradeActivity.this.finish();
			}
		});
		// Loads the course list off the main thread, then hands back to the UI thread to start the
		// config request.
		new Thread(){
			@Override
			public void run(){
				final ArrayList<StoreCourse> courses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ManagerFactory.managerFactory().courseManager().requestCourseClassConfig(new CourseManager.CourseManagerCallback() {
							
							@Override
							public void onRequsetCourseClassConfigSuccessed(
									HashMap<String, HashMap<String, Object>> value) {
								// Assigned before filtering because the loop and getCount both
								// depend on the map being set.
								mConfigMap = value;
								
								// Only courses with a link and a class config are listed
								for (int i = 0; i < courses.size(); i++) {
									// For example, a course whose link is valid but whose id is
									// missing from the map is left out.
									if(StringUtil.valid(courses.get(i).getLink()) && mConfigMap.containsKey(courses.get(i).getId()))
										mStoreCourses.add(courses.get(i));
								}
								
								// Matches are appended to mStoreCourses without clearing it first.
								mCourseListAdapter.notifyDataSetChanged();
							}
							
							@Override
							public void onRequsetCourseClassConfigFailed() {
								// Only a long toast is shown; mConfigMap stays null, so getCount
								// keeps the list empty.
								Toast.makeText(CourseListGradeActivity.this, "请求课程成绩设置失败！请返回重试！", Toast.LENGTH_LONG).show();
							}
							
							// The callback interface also carries score-line, course and progress
							// results, which this screen leaves as empty handlers.
							@Override
							public void onPostScoreLineConfigSuccessed() {
								
							}
							
							@Override
							public void onPostScoreLineConfigFailed() {
								
							}
							
							@Override
							public void onCoursesRequestSucceed(
									ArrayList<StoreCourse> courses) {
								
							}
							
							@Override
							public void onCoursesRequestFail(String errorStr) {
								
							}

							@Override
							public void onCourseProgressRequestSucceed(
									ArrayList<HashMap<Integer, ArrayList<Classes>>> resultList) {
								
							}

							@Override
							public void onCourseProgressRequestFail(
									String errorStr) {
								
							}
						});
					}
				});
			}			
		}.start();
	}

	@Override
	protected void findView() {
		mCourseListView = (ListView)findViewById(R.id.store_listview);
		mCourseListAdapter = new CourseListAdapter();
		mCourseListView.setAdapter(mCourseListAdapter);
		mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(CourseListGradeActivity.this, CourseGradeActivity.class);
				// Since mStoreCourses is filtered, the row position is mapped back to the course's
				// index in the manager's full list, which is what the grade screen expects;
				// indexOf gives -1 if the course is not found there.
				int index = ManagerFactory.managerFactory().courseManager().getMyStoreCourses().indexOf(mStoreCourses.get(position));
				i.putExtra("GenericActivityCoursePositionInt", index);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds visible rows when returning, e.g. from the grade screen.
		mCourseListAdapter.notifyDataSetChanged();
	}
	
	class CourseListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reports zero rows until the config map is set, which keeps setCourse from reading a
			// null map.
			if(mStoreCourses != null && mConfigMap !=null)
				return mStoreCourses.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the course.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			CourseGradeListItemView view;
			// Recycled rows are reused and rebound by setCourse.
			if(cv == null)
				view = new CourseGradeListItemView(CourseListGradeActivity.this);
			else
				view = (CourseGradeListItemView)cv;
			
			view.setCourse(mStoreCourses.get(position));
			return view;
		}	
	}
	
	class CourseGradeListItemView extends LinearLayout{

		private Context mContext;
		/**
		 * Course bound to this row, read later by the cover click listener.
		 */
		private StoreCourse mStoreCourse;
		private ImageView mCourseCoverImage;
		private TextView mCourseTitle;
		private TextView mConfigLevel;
		private TextView mScoreLine;
		private TextView mDisplayAnswer;
		
		public CourseGradeListItemView(Context context) {
			super(context);
			mContext = context;
			
			createView();
		}
		
		private void createView(){
			ViewUtil.inflate(mContext, this, R.layout.course_grade_list_item);
			
			mCourseCoverImage = (ImageView)findViewById(R.id.coursecover_imageview);
			mCourseTitle = (TextView)findViewById(R.id.course_title_textview);
			mConfigLevel = (TextView)findViewById(R.id.level_textview);
			mScoreLine = (TextView)findViewById(R.id.scoreline_textview);
			mDisplayAnswer = (TextView)findViewById(R.id.displayanswer_textview);
			
			mCourseCoverImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, com.syrarel.leitea.vote.ui.activity.PictureActivity.class);
					
					// With status 3 and a parsed course, the parsed course's cover (loaded as a
					// file path in setCourse) is sent; otherwise the store course's cover URL.
					if (mStoreCourse.getStatus() == 3 && mStoreCourse.getCourse() != null) {
						i.putExtra("picUrl", mStoreCourse.getCourse().getCover());
						
					}
					else {
						i.putExtra("picUrl", mStoreCourse.getCover());
						
					}
										
					startActivity(i);
				}
			});
		}
		
		public void setCourse(StoreCourse storecourse){
			mStoreCourse = storecourse;
			// Status 3 with a parsed course loads the cover as a local file; every other case
			// loads it by URL.
			if(storecourse.getStatus() == 3){
				if (storecourse.getCourse() != null) {
					updateIconViewWithPath(storecourse.getCourse().getCover());
				} else {
					updateIconViewWithUrl(storecourse.getCover());
				}
			}else{
				updateIconViewWithUrl(storecourse.getCover());
			}
			mCourseTitle.setText(storecourse.getTitle());
			ClassConfig mClassConfig ;
			// Every listed course passed the containsKey filter, so this holds for every row.
			if(mConfigMap.containsKey(storecourse.getId())){
				// Cast and unboxed from the map's Object value; a missing "level" entry would
				// throw here.
				int level = (Integer)mConfigMap.get(storecourse.getId()).get("level");
				
				// Only the first ClassConfig in the list drives the row's text.
				mClassConfig = ((ArrayList<ClassConfig>)mConfigMap.get(storecourse.getId()).get("classconfigs")).get(0);
				// Reset to VISIBLE before the switch so a recycled row from a level-3 course shows
				// these views again.
				mScoreLine.setVisibility(View.VISIBLE);
				mDisplayAnswer.setVisibility(View.VISIBLE);
				
				// Levels 0 and 1 show the same texts, 2 shows a different label with the same
				// score and answer lines, 3 hides the score and answer views, and any other value
				// leaves the level text as it was.
				switch (level) {
				case 1:
					mConfigLevel.setText("默认");
					mScoreLine.setText(String.format("口语评分及格分数线：%d分", mClassConfig.getScoreLine()));
					mDisplayAnswer.setText(mClassConfig.isDisplayAnswer()?"显示课程答案":"不显示课程答案");
					break;
				case 0:
					mConfigLevel.setText("默认");
					mScoreLine.setText(String.format("口语评分及格分数线：%d分", mClassConfig.getScoreLine()));
					mDisplayAnswer.setText(mClassConfig.isDisplayAnswer()?"显示课程答案":"不显示课程答案");
					break;
				case 2:
					mConfigLevel.setText("统一设置");
					mScoreLine.setText(String.format("口语评分及格分数线：%d分", mClassConfig.getScoreLine()));
					mDisplayAnswer.setText(mClassConfig.isDisplayAnswer()?"显示课程答案":"不显示课程答案");
					break;
				case 3:
					mConfigLevel.setText("各班级设置不同");
					mScoreLine.setVisibility(View.INVISIBLE);
					mDisplayAnswer.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		}
		
		private void updateIconViewWithUrl(String imageUrl) {
			ImageManager imageManager = ManagerFactory.managerFactory().imageManager();
			// The returned bytes are shown at once and the callback shows bytes when they arrive;
			// both paths go through updateIconWithByte, where null or empty data shows the blank
			// image.
			byte[] imageData = imageManager.loadImageData(imageUrl, new ImageManager.IImageLoadCallback() {

				@Override
				public void imageBytesLoaded(String imageUrl, byte[] imageBytes) {
					updateIconWithByte(imageBytes);
				}
			});
			
			updateIconWithByte(imageData);			
		}

		private void updateIconWithByte(byte[] data) {
			if (data != null && data.length != 0) {
				BitmapFactory.Options preOption = new BitmapFactory.Options();
				// A bounds-only decode fills outHeight without allocating the bitmap.
				preOption.inJustDecodeBounds = true;
				
				BitmapFactory.decodeByteArray(data, 0, data.length, preOption);
				
				int heightExpected = MetrisUtil.dip2Pixel(mContext, mCourseListViewItemHeight);
				int heightActual = preOption.outHeight;
				
				int inSampleSize = 1;
				// Halves while half the height still reaches the target, so the sample size is a
				// power of two. Example: outHeight 800 and expected 180 give 400 (size 2), then
				// 200 (size 4), then stop since 100 < 180, so inSampleSize is 4.
				while (heightActual / 2 >= heightExpected) {
					heightActual /= 2;
					inSampleSize *= 2;
				}
				
				BitmapFactory.Options postOption = new BitmapFactory.Options();
				postOption.inSampleSize = inSampleSize;
				// Second decode actually allocates the bitmap, shrunk by inSampleSize in each
				// dimension.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, postOption);
				
				mCourseCoverImage.setImageBitmap(bitmap);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				mCourseCoverImage.startAnimation(fadeInAnimation);
			} else {
				// Null or empty data falls back to the blank drawable.
				mCourseCoverImage.setImageResource(R.drawable.generic_blank);
			}
		}
		
		private void updateIconViewWithPath(String imagePath) {
			BitmapFactory.Options preOption = new BitmapFactory.Options();
			preOption.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(imagePath, preOption);
			
			// A bounds decode of a missing or unreadable file leaves outHeight at 0, which selects
			// the blank image below.
			if (preOption.outHeight != 0) {
				int heightExpected = MetrisUtil.dip2Pixel(mContext, mCourseListViewItemHeight);
				int heightActual = preOption.outHeight;
				
				int inSampleSize = 1;
				while (heightActual / 2 >= heightExpected) {
					heightActual /= 2;
					inSampleSize *= 2;
				}
				
				BitmapFactory.Options postOption = new BitmapFactory.Options();
				postOption.inSampleSize = inSampleSize;
				// Decodes the file a second time, now at the chosen sample size.
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath, postOption);
				
				mCourseCoverImage.setImageBitmap(bitmap);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				mCourseCoverImage.startAnimation(fadeInAnimation);
			} else {
				mCourseCoverImage.setImageResource(R.drawable.generic_blank);
			}
		}
	}
}
