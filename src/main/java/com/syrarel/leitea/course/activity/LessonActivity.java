/*
 * Shows a course's lessons as a deck of swipeable cards, with a page indicator that tracks the top
 * card and marks finished and in-progress lessons. mLessons is a rotated copy of the course's
 * lesson list whose element 0 is the top card, and mCurrent is that card's position in the
 * unrotated order. The swipe callbacks rotate the list and move mCurrent together, and onDestroy
 * saves mCurrent per course so that onCreate can restore the same rotation. onResume reloads study
 * progress into mLessonLearnProgress, which both the indicator and every card read. Each card is a
 * LessonItemView that moves one lesson through download, pause, extraction and study, sharing
 * LessonManager objects through a pool keyed by course id and lesson index.
 */
package com.syrarel.leitea.course.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.leitea.courseparse.LearnProgress;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.LessonManager;
import com.syrarel.leitea.manager.LessonManager.LessonManagerCallback;
import com.syrarel.leitea.manager.LessonManagerPool;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.record.dao.StudyRecordDao;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.FileUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.TimeUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.GenericHeaderView;
import com.syrarel.leitea.view.PageControlView;
import com.syrarel.leitea.view.ViewFactory;
import com.syrarel.leitea.widget.AnimationProgressView;
import com.syrarel.leitea.widget.flingswipe.SwipeFlingAdapterView;
import com.syrarel.leitea.widget.flingswipe.SwipeFlingAdapterView.OnItemClickListener;
import com.syrarel.leitea.widget.flingswipe.SwipeFlingAdapterView.onFlingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Expects a "storeId" extra naming a store course known to the course manager, because onCreate
 * reads that course's lesson list without a null check.
 */
public class LessonActivity extends BaseActivity {

	private SwipeFlingAdapterView flingContainer;
	/**
	 * Rotated copy of the course's lessons, so element 0 is always the card on top of the deck.
	 */
	private ArrayList<Lesson> mLessons;
	private LessonAdapter mAdapter;
	/**
	 * Position of the top card in the course's unrotated lesson order; it wraps within 0..size-1
	 * and is saved per course in onDestroy.
	 */
	private int mCurrent = 0;

	private PageControlView mIndicator;
	private GenericHeaderView mGenericHeaderView;
	private StoreCourse mStoreCourse;
	private BroadcastReceiver mSyncResultReceiver;
	/**
	 * Course position handed to the menu and lesson-activities screens so they can find this
	 * course again.
	 */
	private int mStoreCoursePosition;
	private ImageView mFirstRemindImageView;
	/**
	 * Preference key that stays true until the first-use hint image has been dismissed once.
	 */
	private final String REMIND_IMAGE = "lessonactivity_remind_4.0";
	/**
	 * Study progress keyed by lesson index, reloaded on every onResume and read by the cards when
	 * they bind.
	 */
	private HashMap<Integer, LearnProgress> mLessonLearnProgress;

	/**
	 * Lesson indexes with some study time but under 100% progress, rebuilt in onResume for the
	 * indicator.
	 */
	private List<Integer> mLearningIndexs = new ArrayList<Integer>();
	/**
	 * Lesson indexes at 100% progress, rebuilt in onResume for the indicator.
	 */
	private List<Integer> mFinishIndexs = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_layout);
		this.mStoreCoursePosition = getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);

		String storeId = getIntent().getStringExtra("storeId");
		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getStoreCourse(storeId);
		// The course manager's index for this course replaces any value taken from the intent, and
		// this is the value later passed to other screens.
		mStoreCoursePosition = ManagerFactory.managerFactory().courseManager()
				.getCourseIndex(mStoreCourse);
		// ArrayList.clone is shallow, so rotating this copy leaves the course's own list order
		// alone, while status changes made on the shared Lesson objects are still seen through the
		// course.
		mLessons = (ArrayList<Lesson>) mStoreCourse.getCourse().getLessons()
				.clone();
		if (mLessons != null && mLessons.size() > 0) {
			SharedPreferences preferences = getSharedPreferences(getClass()
					.getSimpleName(), MODE_PRIVATE);
			// The saved value is the mCurrent from the last visit to this course; with nothing
			// saved, the first lesson's own index is used.
			int index = preferences.getInt("lastIndex_"
					+ mStoreCourse.getId(), mLessons.get(0).getIndex());
			// Rotates the list left by the saved count. For example, with five lessons and a saved
			// index of 2, the order [0,1,2,3,4] becomes [2,3,4,0,1], so the third lesson is on top
			// and mCurrent is 2.
			if (index != 0) {
				ArrayList<Lesson> tempLessons = new ArrayList<Lesson>();
				for (int i = 0; i < index; i++) {
					tempLessons.add(mLessons.get(0));
					mLessons.remove(0);
				}
				mLessons.addAll(tempLessons);
			}
			mCurrent = index;
		}

		mIndicator = (PageControlView) findViewById(R.id.indicator);
		// The indicator has one page per lesson and highlights mCurrent, so its pages follow the
		// unrotated order rather than the rotated deck.
		mIndicator.setTotalPage(mLessons.size());
		mIndicator.setCurrentPage(mCurrent);
		mIndicator.setFinishColor(Color.rgb(158, 220, 106));
		mIndicator.setLearningColor(Color.rgb(255, 201, 117));
		mIndicator.setSpacing(MetrisUtil.dip2Pixel(this.getBaseContext(), 5));
		mIndicator.setHighlightColor(getResources().getColor(R.color.white));
		mIndicator.setBackgroundColor(Color.rgb(213, 213, 213));

		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.showBackButton();
		mGenericHeaderView.setTitle(String.format("单元(%d)", mLessons.size()));
		mGenericHeaderView.setRightButton(R.drawable.selector_more,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(),
								MyStoreCourseMenuItemActivity.class);
						intent.putExtra(
								"GenericActivityCoursePositionInt",
								mStoreCoursePosition);
						startActivity(intent);
					}
				});

		flingContainer = (SwipeFlingAdapterView) findViewById(R.id.frame);
		mAdapter = new LessonAdapter();
		flingContainer.setAdapter(mAdapter);
		// itemPosition points into the rotated list, so the lesson's own index is sent rather than
		// the position.
		flingContainer.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClicked(int itemPosition, Object dataObject) {
				Intent intent = new Intent(getBaseContext(),
						LessonActivitiesActivity.class);
				intent.putExtra(
						"GenericActivityCoursePositionInt",
						mStoreCoursePosition);
				intent.putExtra(
						"GenericActivityCourseLessonPositionInt",
						mLessons.get(itemPosition).getIndex());
				startActivity(intent);
			}
		});

		flingContainer.setFlingListener(new onFlingListener() {

			@Override
			public void removeFirstObjectInAdapter() {
			}

			// A left swipe moves the top card to the back of the list and steps mCurrent forward,
			// wrapping at the end. With five lessons and mCurrent at 4, mCurrent becomes 0.
			@Override
			public void onLeftCardExit(Object dataObject) {
				if (mCurrent == mLessons.size() - 1) {
					mCurrent = 0;
				} else {
					mCurrent++;
				}
				mIndicator.setCurrentPage(mCurrent);
				Lesson lesson = mLessons.get(0);
				mLessons.remove(lesson);
				mLessons.add(lesson);
				mAdapter.notifyDataSetChanged();
			}

			// A right swipe brings the last card to the front and steps mCurrent back, wrapping at
			// the start. With five lessons and mCurrent at 0, mCurrent becomes 4.
			@Override
			public void onRightCardExit(Object dataObject) {
				if (mCurrent == 0) {
					mCurrent = mLessons.size() - 1;
				} else {
					mCurrent--;
				}
				mIndicator.setCurrentPage(mCurrent);

				Lesson lesson = mLessons.get(mLessons.size() - 1);
				mLessons.remove(lesson);
				mLessons.add(0, lesson);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onAdapterAboutToEmpty(int itemsInAdapter) {

			}

			@Override
			public void onScroll(float scrollProgressPercent) {
			}

		});

		mFirstRemindImageView = (ImageView) findViewById(R.id.first_remind_imageview);
		showFirstRemind();

		// When the course-sync broadcast arrives, the header's sync animation is stopped whatever
		// the broadcast reports.
		mSyncResultReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				intent.getBooleanExtra("success", false);
				mGenericHeaderView.startSyncAnimation(false);

			}
		};
		IntentFilter filter = new IntentFilter("com.syrarel.leiapp.action.sync_course");
		registerReceiver(mSyncResultReceiver, filter);

	}

	@Override
	protected void findView() {
	}
	
	/**
	 * Shows the hint image only while the preference flag is still true, which is also its
	 * default.
	 */
	private void showFirstRemind() {
		SharedPreferences pref = LEIApplication.getInstance().getSharePref(getClass().getSimpleName());
		if (pref.getBoolean(REMIND_IMAGE, true)) {
			mFirstRemindImageView.setVisibility(View.VISIBLE);
			mFirstRemindImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mFirstRemindImageView.setVisibility(View.GONE);
				}
			});

			// A view keeps only one click listener, so this registration replaces the previous
			// one, and a tap goes through hideFirstRemind, which also saves the dismissal.
			mFirstRemindImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideFirstRemind();
				}
			});
		}
	}
	
	/**
	 * Acts only while the hint is visible: it saves the flag as false with a synchronous commit,
	 * then hides the image, so the hint does not return on later visits.
	 */
	private void hideFirstRemind() {
		if (mFirstRemindImageView.getVisibility() != View.GONE) {
			SharedPreferences pref = LEIApplication.getInstance().getSharePref(getClass().getSimpleName());
			pref.edit().putBoolean(REMIND_IMAGE, false).commit();
			mFirstRemindImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFinishIndexs.clear();
		mLearningIndexs.clear();
		// The course id string is parsed as an Integer, so a non-numeric id throws here.
		mLessonLearnProgress = StudyRecordDao
				.getInstance(LessonActivity.this.getBaseContext()).getLessonsProgress(Integer.valueOf(mStoreCourse.getId()));
		// Uses the course's own unrotated list, because the progress keys are lesson indexes and
		// are used as positions in that list.
		List<Lesson> lessons = mStoreCourse.getCourse().getLessons();

		if (mLessonLearnProgress != null) {
			Iterator<Integer> iter = mLessonLearnProgress.keySet().iterator();
			while (iter.hasNext()) {
				Integer integer = iter.next();
				LearnProgress pro  = mLessonLearnProgress.get(integer);
				pro.calc(lessons.get(integer).getPageSize());
				// Sorts each lesson with progress into one bucket: 100% counts as finished,
				// otherwise any study time counts as learning, and a lesson with zero study time
				// is left out of both.
				if (pro.getProgress() == 100) {
					mFinishIndexs.add(integer);
				} else if (pro.getStudyTime() > 0) {
					mLearningIndexs.add(integer);
				}
			}
			mIndicator.setLearningIndexs(mLearningIndexs);
			mIndicator.setFinishIndexs(mFinishIndexs);
			mIndicator.update();
		}
		// Rebinds every card so it shows the freshly loaded progress.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLessons != null && mLessons.size() > 0) {
			SharedPreferences preferences = getSharedPreferences(getClass()
					.getSimpleName(), MODE_PRIVATE);
			Editor editor = preferences.edit();
			// Saves the top card's position so the next onCreate rotates the deck back to it.
			editor.putInt("lastIndex_" + mStoreCourse.getId(),
					mCurrent).commit();
		}
		if (mSyncResultReceiver != null) {
			unregisterReceiver(mSyncResultReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same course menu as the header's right button; the event
		// is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent(this.getBaseContext(),
					MyStoreCourseMenuItemActivity.class);
			intent.putExtra(
					"GenericActivityCoursePositionInt",
					this.mStoreCoursePosition);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	class LessonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLessons == null ? 0 : mLessons.size();
		}

		/**
		 * Returns the position itself rather than the Lesson, so the item-click dataObject is an
		 * Integer.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given, which means a card may still show leftover state
		 * from another lesson until setLesson resets it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LessonItemView lessonItemView = null;
			if (convertView == null) {
				lessonItemView = new LessonItemView(getBaseContext());
			} else {
				lessonItemView = (LessonItemView) convertView;
			}
			lessonItemView.setLesson(mLessons.get(position));
			// Layout params are set only the first time a view is built: it fills the container,
			// is centred, and has 10dp side margins.
			if (lessonItemView.getLayoutParams() == null) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;

				params.leftMargin = MetrisUtil.dip2Pixel(getBaseContext(), 10);
				params.rightMargin = params.leftMargin;
				lessonItemView.setLayoutParams(params);
			}
			return lessonItemView;
		}

	}

	/**
	 * One lesson card. It registers itself as the LessonManager callback for its lesson, so the
	 * download manager can report progress, completion, failure and extraction straight to the
	 * card.
	 */
	class LessonItemView extends FrameLayout implements
			LessonManagerCallback {

		private TextView mTitleTextView;
		private Lesson mLesson;

		private Button mDownloadAndStartStudyButton;
		private TextView mStudyTime;
		private TextView mProgress;
		private TextView mScore;
		private AnimationProgressView mProgressView;
		private AnimationProgressView mScoreProgressView;
		private LinearLayout mProgressLaoyout;

		private RelativeLayout mDownloadProgressLayout;
		private LinearLayout mNotDownloadLayout;
		private TextView mDownloadProgressTextView;
		private TextView mDownloadingTextView;
		private ImageView mLessonNotDownloadRemindImageView;

		public LessonItemView(Context context) {
			super(context);
			createView();
		}

		private void createView() {
			ViewUtil.inflate(getBaseContext(), this,
					R.layout.lesson_item_layout);
			this.mProgressView = (AnimationProgressView) findViewById(R.id.course_progress_progressview);
			this.mScoreProgressView = (AnimationProgressView) findViewById(R.id.course_score_progressview);
			this.mDownloadProgressLayout = (RelativeLayout) findViewById(R.id.lesson_download_progress_layout);
			this.mDownloadProgressTextView = (TextView) findViewById(R.id.lesson_download_progress_textview);
			this.mDownloadingTextView = (TextView) findViewById(R.id.lesson_downloading_textview);
			this.mLessonNotDownloadRemindImageView = (ImageView) findViewById(R.id.lesson_nodownload_remind_imageview);
			this.mTitleTextView = (TextView) findViewById(R.id.lesson_title_textview);
			this.mProgressLaoyout = (LinearLayout) findViewById(R.id.progress_layout);
			this.mNotDownloadLayout = (LinearLayout) findViewById(R.id.not_download_remind_linearlayout);
			this.mDownloadAndStartStudyButton = (Button) findViewById(R.id.downloadAndStart_button);

			this.mProgress = (TextView) findViewById(R.id.progress_textview);
			this.mStudyTime = (TextView) findViewById(R.id.studytime_textview);
			this.mScore = (TextView) findViewById(R.id.score_textview);
			// Branches on the lesson's status as the callbacks set it: 0 means not downloaded or
			// failed, 1 means downloaded, 2 means downloading, 3 means paused and 5 means
			// extracting. Status 5 has no branch here.
			this.mDownloadAndStartStudyButton.setOnClickListener(new OnClickListener() {
				@TargetApi(11)
				@Override
				public void onClick(View v) {
					if (mLesson == null) {
						return;
					}
					// The Wi-Fi-only download setting is on unless it has been stored as false.
					boolean settingWifi = LessonActivity.this
							.getSharedPreferences("BankAppSharedPreference",
									Context.MODE_PRIVATE).getBoolean(
									"BankAppSharedPreferenceKeySettingWifi", true);
					// Before starting, checks for any network and whether the course's limit date
					// has expired. Off Wi-Fi with the setting on, it asks first and downloads only
					// if the user confirms.
					if (mLesson.getStatus() == 0) {

						if (!isNetworkAvailable()) {
							showMsg(R.string.package_download_none_network_message, Toast.LENGTH_SHORT);
							return;
						}
						java.util.Date limit = mStoreCourse.getLimit();
						if (DateUtil.isExpire(limit)) {
							showMsg("该课程已过期，暂不能下载！", Toast.LENGTH_SHORT);
							return;
						}
						if (settingWifi && LEIApplication.getInstance().checkNetworkInfo() != ConnectivityManager.TYPE_WIFI) {
							AlertDialog.Builder builder = ViewFactory.createDialogBuilder(
									LessonActivity.this,
									3,
									"",
									getResources().getString(
											R.string.package_download_none_wifi_confirm),
									-1);
							builder.setPositiveButton("下载",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
											int which) {
											startDownload();
										}
									});
							builder.setNegativeButton("先不下载",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							if (!LessonActivity.this.isFinishing()) {
								builder.create().show();
							}
						} else {
							startDownload();
						}
					} else if (mLesson.getStatus() == 2) {
						pauseDownload();
					} else if (mLesson.getStatus() == 3) {
						if (!isNetworkAvailable()) {
							showMsg(R.string.package_download_none_network_message, Toast.LENGTH_SHORT);
							return;
						}
						java.util.Date limit = mStoreCourse.getLimit();
						if (DateUtil.isExpire(limit)) {
							showMsg("该课程已过期，暂不能下载！", Toast.LENGTH_SHORT);
							return;
						}
						if (settingWifi && LEIApplication.getInstance().checkNetworkInfo() != ConnectivityManager.TYPE_WIFI) {
							AlertDialog.Builder builder = ViewFactory.createDialogBuilder(
									LessonActivity.this,
									3,
									"",
									getResources().getString(
											R.string.package_download_none_wifi_confirm),
									-1);
							builder.setPositiveButton("下载",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
											int which) {
											startDownload();
										}
									});
							builder.setNegativeButton("先不下载",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							if (!LessonActivity.this.isFinishing()) {
								builder.create().show();
							}
						} else {
							resumeDownload();
						}
					} else if (mLesson.getStatus() == 1) {
						Intent intent = new Intent(getBaseContext(),
								LessonActivitiesActivity.class);
						intent.putExtra(
								"GenericActivityCoursePositionInt",
								mStoreCoursePosition);
						intent.putExtra(
								"GenericActivityCourseLessonPositionInt",
								mLesson.getIndex());
						startActivity(intent);
						return;
					}
					// Rebinds every card so each one redraws from its lesson's current status. The
					// Wi-Fi dialog is still open at this point, so this runs before the user
					// answers it.
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		public void setLesson(Lesson lesson) {
			this.mLesson = lesson;
			
			// Builds the lesson's extracted image folder under the space directory, using the user
			// id, the course id and a two-digit lesson number counted from 1. For example, lesson
			// index 0 gives lesson-01/image/.
			String sourseFile = String.format(
					"%s/course_extract_%s_%s/lesson-%02d/"
					+ "image/", ApplicationUtil
					.getSpaceDirectory(getBaseContext()), LessonActivity.this.mUser.getUserID()
							+ "", LessonActivity.this.mStoreCourse.getId(),
					lesson.getIndex() + 1);
			
			// 如果状态是下载完成的，判断本地是否存在
			if (mLesson.getStatus() == 1) {
				// A lesson marked downloaded whose files fail the check is reset to 0, so the card
				// offers the download again.
				if (!FileUtil.validLessonResourse(sourseFile)) {
					mLesson.setStatus(0);
				}
			}
			
			// Pooled managers are keyed "courseId-lessonIndex". If a download for this lesson is
			// running, it now reports to the card that is showing the lesson.
			if (LessonManagerPool.getInstance().hasLessonManager(
					LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex())) {
				LessonManagerPool.getInstance()
					.getLessonManager(LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex())
					.setLessonManagerCallback(this);
			}

			mTitleTextView.setText((lesson.getIndex() + 1) + " " + lesson.getTitle());
			// Status 4 is shown and handled the same as not downloaded.
			if (mLesson.getStatus() == 4) {
				mLesson.setStatus(0);
			}
			// recycled views may still carry the disabled state of the extracting status
			this.mDownloadAndStartStudyButton.setEnabled(true);
			if (mLesson.getStatus() == 0) {
				this.mNotDownloadLayout.setVisibility(View.VISIBLE);
				this.mLessonNotDownloadRemindImageView.setVisibility(View.VISIBLE);
				this.mDownloadProgressLayout.setVisibility(View.GONE);
				this.mDownloadingTextView.setText("还未下载本单元的音视频文件");
				this.mProgressLaoyout.setVisibility(View.GONE);
				this.mDownloadAndStartStudyButton.setText("下载音视频");
			} else if (mLesson.getStatus() == 2) {
				this.mNotDownloadLayout.setVisibility(View.VISIBLE);
				this.mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
				this.mDownloadProgressLayout.setVisibility(View.VISIBLE);
				// Percent and byte counts come from the Lesson's own progress fields, which the
				// download keeps up to date.
				this.mDownloadProgressTextView.setText(mLesson.getProgress() + "%");
				this.mDownloadingTextView.setText(String.format("正在下载 %s/%s", 
						FileUtil.getFileSize(mLesson.getCurrent()), FileUtil.getFileSize(mLesson.getLength())));
				this.mProgressLaoyout.setVisibility(View.GONE);
				this.mDownloadAndStartStudyButton.setText("暂停");
			} else if (mLesson.getStatus() == 3) {
				this.mNotDownloadLayout.setVisibility(View.VISIBLE);
				this.mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
				this.mDownloadProgressLayout.setVisibility(View.VISIBLE);
				this.mDownloadProgressTextView.setText(mLesson.getProgress() + "%");
				this.mDownloadingTextView.setText(String.format("已暂停 %s/%s", 
						FileUtil.getFileSize(mLesson.getCurrent()), FileUtil.getFileSize(mLesson.getLength())));
				this.mProgressLaoyout.setVisibility(View.GONE);
				this.mDownloadAndStartStudyButton.setText("继续下载");
			} else if (mLesson.getStatus() == 1) {
				this.mNotDownloadLayout.setVisibility(View.GONE);
				this.mProgressLaoyout.setVisibility(View.VISIBLE);
				this.mDownloadAndStartStudyButton.setText("继续学习");
				// The progress record is recalculated against the lesson's page size before its
				// percentage is shown. Progress and score each turn green at exactly 100 and stay
				// orange below that.
				if (mLessonLearnProgress != null
						&& mLessonLearnProgress.containsKey(mLesson.getIndex())) {
					LearnProgress learnProgress = mLessonLearnProgress
							.get(mLesson.getIndex());
					learnProgress.calc(mLesson.getPageSize());

					this.mProgress.setText(String.format("%d%%",
							learnProgress.getProgress()));
					this.mStudyTime.setText("累计学习时间: "
							+ TimeUtil.secondToString(learnProgress.getStudyTime()));
					this.mScore.setText(learnProgress.getScore() + "");
					if (learnProgress.getScore() == 100) {
						this.mScoreProgressView.setCricleProgressColor(
								getResources().getColor(R.color.green));
					} else {
						this.mScoreProgressView.setCricleProgressColor(
								Color.rgb(255, 136, 0));
					}
					if (learnProgress.getProgress() == 100) {
						this.mProgressView.setCricleProgressColor(
								getResources().getColor(R.color.green));
					} else {
						this.mProgressView.setCricleProgressColor(
								Color.rgb(255, 136, 0));
					}

					this.mProgressView.setProgress(learnProgress.getProgress());
					this.mScoreProgressView.setProgress(learnProgress.getScore());
					// A record with zero study time still shows the start label instead of the
					// continue label.
					if (learnProgress.getStudyTime() == 0) {
						this.mDownloadAndStartStudyButton.setText("开始学习");
					}
				} else {
					this.mDownloadAndStartStudyButton.setText("开始学习");
					this.mProgress.setText("0%");
					this.mScore.setText("0");
					this.mScoreProgressView.setCricleProgressColor(Color.rgb(255, 136, 0));
					this.mProgressView.setCricleProgressColor(Color.rgb(255, 136, 0));
					this.mProgressView.setProgress(0);
					this.mScoreProgressView.setProgress(0);
					this.mStudyTime.setText("累计学习时间: " + "00:00:00");
				}

			} else if (mLesson.getStatus() == 5) {
				this.mNotDownloadLayout.setVisibility(View.VISIBLE);
				this.mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
				this.mDownloadProgressLayout.setVisibility(View.VISIBLE);
				this.mDownloadProgressTextView.setText("100%");
				this.mDownloadingTextView.setText("正在解压...");
				this.mDownloadAndStartStudyButton.setText("解压中");
				// The button stays disabled while extracting, so taps are ignored until a later
				// status rebinds the card and enables it again.
				this.mDownloadAndStartStudyButton.setEnabled(false);
				this.mProgressLaoyout.setVisibility(View.GONE);
			}
		}

		/**
		 * Switches the card to the preparing state at once, before any callback arrives. The
		 * lesson's status changes only when the manager calls back.
		 */
		private void startDownload() {
			Mobclick("LESSON_DOWNLOAD_BEGIN");
			this.mDownloadAndStartStudyButton.setText("暂停");
			this.mNotDownloadLayout.setVisibility(View.VISIBLE);
			this.mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
			this.mDownloadProgressLayout.setVisibility(View.VISIBLE);
			this.mDownloadingTextView.setText("准备下载");

			// If a manager for this lesson is already pooled, it just reattaches this card as the
			// callback instead of starting a second request.
			if (LessonManagerPool.getInstance().hasLessonManager(
				LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex())) {
				LessonManagerPool.getInstance()
						.getLessonManager(LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex())
						.setLessonManagerCallback(this);
			} else {
				// A new manager is started and pooled only while the pool accepts more downloads;
				// otherwise the user sees the concurrent-download limit message.
				if (LessonManagerPool.getInstance().canAddDownload()) {
					LessonManager lessonManager = new LessonManager(getBaseContext());
					lessonManager.requestLesson(mStoreCourse, mLesson, this);
					LessonManagerPool.getInstance().addLessonManager(lessonManager);
				} else {
					showMsg("最多支持三个单元同时下载！", Toast.LENGTH_SHORT);
				}
			}
		}

		private void pauseDownload() {
			// At 100% the download has finished and extraction is under way, so a pause is refused
			// and the user is told it is extracting.
			if (mLesson.getProgress() == 100) {
				showMsg("正在解压中...", Toast.LENGTH_SHORT);
			} else {
				Mobclick("LESSON_DOWNLOAD_PAUSE");
				// The lesson's manager is taken out of the pool and the status is set to paused. A
				// later resume then finds no pooled manager and falls back to startDownload.
				if (LessonManagerPool.getInstance().hasLessonManager(
						LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex())) {
					LessonManagerPool.getInstance().removeLessonManager(LessonActivity.this.mStoreCourse.getId() + 
							"-" + mLesson.getIndex());
				}
				mLesson.setStatus(3);
			}
		}

		private void resumeDownload() {
			// Checks the pool's capacity first, so resuming fails with the limit message even when
			// this lesson's own manager is still pooled.
			if (!LessonManagerPool.getInstance().canAddDownload()) {
				showMsg("最多支持三个单元同时下载！", Toast.LENGTH_SHORT);
				return;
			}
			if (LessonManagerPool.getInstance().hasLessonManager(
					LessonActivity.this.mStoreCourse.getId() + "-"+ mLesson.getIndex())) {
				LessonManagerPool.getInstance().getLessonManager(
						LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex()).resume();
			} else {
				startDownload();
			}
		}

		@Override
		public void onLessonRequestFinish() {
			mLesson.setStatus(1);
			if (LessonManagerPool.getInstance()
					.hasLessonManager(LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex())) {
				LessonManagerPool.getInstance().removeLessonManager(
						LessonActivity.this.mStoreCourse.getId() + "-" + mLesson.getIndex());
			}
			mDownloadAndStartStudyButton.setText("开始学习");
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLessonRequestProcess(int percentage) {
			mLesson.setStatus(2);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLessonRequestFail(String msg) {
			if (LessonManagerPool.getInstance().hasLessonManager(LessonActivity.this.mStoreCourse.getId() + "-"
					+ mLesson.getIndex())) {
				LessonManagerPool.getInstance().removeLessonManager(LessonActivity.this.mStoreCourse.getId()
						+ "-" + mLesson.getIndex());
			}
			showMsg(msg, Toast.LENGTH_SHORT);
			mLesson.setStatus(0);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onExtracting() {
			mLesson.setStatus(5);
			mAdapter.notifyDataSetChanged();
		}
	}

}
