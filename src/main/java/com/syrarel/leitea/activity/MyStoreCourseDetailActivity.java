/*
 * Shows one purchased course from the user's store list and manages its downloads: the
 * whole-course package goes through the pool of package managers, and single lessons go through
 * per-row download threads. onCreate looks up the course by the position passed in the launch
 * intent, fills the detail tab, and then shows the directory or the detail view depending on the
 * course status. Lesson rows are views kept in a per-course list shared through LessonManagerPool.
 * While any lesson is not yet downloaded, row 0 is a select-all bar. A static queue keyed by
 * course id holds waiting and running rows, and startThreadDownload starts at most three of its
 * first entries. Each row's download thread reports through a Handler that updates the row, the
 * queue and the running count, and persists lesson state.
 */
package com.syrarel.leitea.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ImageManager;
import com.syrarel.leitea.manager.LessonManagerPool;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.PackageManager;
import com.syrarel.leitea.manager.PackageManagerPool;
import com.syrarel.leitea.manager.RecordManager;
import com.syrarel.leitea.record.model.Course;
import com.syrarel.leitea.record.model.Lesson;
import com.syrarel.leitea.record.model.Page;
import com.syrarel.leitea.record.model.Section;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.DownloadUtil;
import com.syrarel.leitea.util.ImageUtil;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.TimeUtil;
import com.syrarel.leitea.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for a single store course. mStoreCourse is replaced after a package finishes and when a
 * lesson page returns, so members read it through the field each time and see the refreshed
 * object.
 */
public class MyStoreCourseDetailActivity extends BaseActivity {
    /**
     * Fetched from CourseManager by mStoreCoursePosition in onCreate, and fetched again when a
     * package download finishes and when returning from a lesson page.
     */
    private StoreCourse mStoreCourse = null;

    private GenericHeaderView mGenericHeaderView = null;

    private ImageView mCoverImageView = null;

    private TextView mTitleTextView = null;

    private TextView mIntroductionTitleTextView = null;

    private TextView mIntroductionTextView = null;

    private TextView mObjectiveTitleTextView = null;

    private TextView mObjectiveTextView = null;

    /**
     * Pixel size of the cover box, converted from the dip constants in onCreate; the cover bitmap
     * is sampled and outlined to this size.
     */
    private int mStoreImageViewItemWidth = 0;

    private int mStoreImageViewItemHeight = 0;

    private int mStoreImageViewItemOutlineWidth = 0;

    // download
    private LinearLayout mDownloadStartLayout = null;

    private LinearLayout mDownloadProgressLayout = null;

    private Button mDownloadStartButton = null;

    private ProgressBar mDownloadProgressBar = null;

    private TextView mDownloadProgressTextView = null;

    private TextView mDownloadSizeTextView = null;

    private TextView mDownloadStatusTextView = null;

    private ImageButton mDownloadProgressButton = null;

    /**
     * Cover box size in dip. MetrisUtil.dip2Pixel converts it to pixels once in onCreate, so these
     * constants are not used anywhere else.
     */
    private static final int STORE_COURSE_IMAGE_ITEM_WIDTH_DIP = 85;

    private static final int STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP = 85;

    private static final int STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP = 1;
    // 累计学习时间
    private long mCountStudyTime;
    private TextView mCountTime;

    private RelativeLayout mCourseDetail;

    private RelativeLayout mCourseDir;

    private TextView mCourseDetailTextView;

    private TextView mCourseDirTextView;

    /**
     * Lesson list. showCourseDir moves it into the directory container each time the directory is
     * shown for a status-3 course.
     */
    private ListView mWaitForDownloadLinearLayout;

    private ScrollView mCourseDetailScrollView;

    /**
     * Directory tab container. It holds either the lesson list or the no-unit placeholder, and its
     * children are removed before each swap.
     */
    private FrameLayout mCourseDirScrollView;

    private FrameLayout mCourseDetailFrameLayout;

    /**
     * Frame with the lesson download controls. It is visible while some lesson is not yet
     * downloaded and hidden once isDownloadedAll is true.
     */
    private FrameLayout mCourseDirFrameLayout;

    private ImageView mCourseDetailImageView;

    private ImageView mCourseDirImageView;

    private Button mDownloadButton;

    private Button mCancelAllDownloadButton;

    private Animation fadeInAnimation;

    private Animation fadeOutAnimation;

    /**
     * Static, so the queue outlives this activity and every instance shares it. Entries are keyed
     * by course id and hold rows in the order they were queued; startThreadDownload walks this
     * order to choose which rows run.
     */
    public static Map<String, List<LessonItemView>> mQueue = new HashMap<String, List<LessonItemView>>();// 下载队列

    /**
     * Rows of the lesson list. Index 0 is a SelectAllView until every lesson is downloaded, so
     * lesson n is at index n; after that row is removed, lesson n is at index n-1. The list comes
     * from LessonManagerPool, so rows and their threads are reused by later instances for the same
     * course.
     */
    private List<View> mChilds;

    private RelativeLayout updateLayout1;

    private RelativeLayout downloadOkRemind;

    private Button iknowButton;

    private boolean mUpdateCheckNeeded;

    /**
     * Created only the first time a status-3 directory is shown, which is why onResume checks it
     * for null.
     */
    private DownloadLessonListViewAdapter mDownloadAdapter;

    /**
     * Sets up both tabs and the header download controls, then draws the cover, texts and download
     * state. The course must be resolvable from the intent position, because nearly every step
     * reads mStoreCourse.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mystorecoursedetailactivity);
        mChilds = new ArrayList<View>();
        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mStoreImageViewItemWidth = MetrisUtil.dip2Pixel(this, STORE_COURSE_IMAGE_ITEM_WIDTH_DIP);
        mStoreImageViewItemHeight = MetrisUtil
                .dip2Pixel(this, STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP);
        mStoreImageViewItemOutlineWidth = MetrisUtil.dip2Pixel(this,
                STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP);

        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        Intent launchIntent = getIntent();
        // Falls back to -1 when the extra is missing. The same position is passed on to the menu
        // and lesson activities so they look up the same course.
        mStoreCoursePosition = launchIntent.getIntExtra(
                "GenericActivityCoursePositionInt", -1);

        mStoreCourse = ManagerFactory.managerFactory().courseManager()
                .getMyStoreCourse(mStoreCoursePosition);

        // 显示任务计时
        mCountTime = (TextView) findViewById(R.id.count_studytime);

        // The header back button does what the hardware back key does: it detaches the package
        // callback and saves the course before finishing.
        mGenericHeaderView.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releasePackageManager();
                finish();
            }
        });
        mGenericHeaderView.setTitle(getResources().getString(
                R.string.store_course_detail_activity_title));

        mCourseDetailTextView = (TextView) findViewById(R.id.course_detail_textview);
        mCourseDetailScrollView = (ScrollView) findViewById(R.id.course_detail_scrollview);
        mCourseDetailFrameLayout = (FrameLayout) findViewById(R.id.course_detail_framelayout);

        mCourseDirTextView = (TextView) findViewById(R.id.course_dir_textview);
        mCourseDirScrollView = (FrameLayout) findViewById(R.id.course_dir_scrollview);
        mWaitForDownloadLinearLayout = (ListView) findViewById(R.id.wait_for_download_listview);

        mCourseDirFrameLayout = (FrameLayout) findViewById(R.id.course_dir_framelayout);

        mDownloadButton = (Button) findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(this);

        mCourseDetail = (RelativeLayout) findViewById(R.id.course_detail_relativeLayout);
        mCourseDir = (RelativeLayout) findViewById(R.id.course_dir_relativeLayout);

        mCourseDetailImageView = (ImageView) findViewById(R.id.course_detail_imageView1);
        mCourseDirImageView = (ImageView) findViewById(R.id.course_dir_imageView1);
        mCancelAllDownloadButton = (Button) findViewById(R.id.cancel_all_button);
        mCancelAllDownloadButton.setOnClickListener(this);
        mCancelAllDownloadButton.setEnabled(true);
        
        // Detail tab: highlights its own label and shows the detail scroll view. It hides every
        // directory view, including the download controls frame.
        mCourseDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCourseDetailTextView.setTextColor(MyStoreCourseDetailActivity.this.getResources()
                        .getColor(R.color.orange));
                mCourseDirTextView.setTextColor(MyStoreCourseDetailActivity.this.getResources()
                        .getColor(R.color.black_color));

                mCourseDetailScrollView.setVisibility(View.VISIBLE);
                mCourseDetailFrameLayout.setVisibility(View.GONE);
                mCourseDetailImageView.setVisibility(View.VISIBLE);

                mCourseDirScrollView.setVisibility(View.GONE);
                mCourseDirFrameLayout.setVisibility(View.GONE);
                mCourseDirImageView.setVisibility(View.GONE);
            }
        });

        updateLayout1 = (RelativeLayout) findViewById(R.id.update_layout1);
        downloadOkRemind = (RelativeLayout) findViewById(R.id.download_text_ok_remind);
        iknowButton = (Button) findViewById(R.id.i_know_button1);
        // Dismissing the reminder hides the reminder layouts and the detail frame, then fills in
        // the accumulated study time.
        iknowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadOkRemind.setVisibility(View.GONE);
                updateLayout1.setVisibility(View.GONE);
                mCourseDetailFrameLayout.setVisibility(View.GONE);
                createOther();
            }
        });

        // The directory tab goes through the shared onClick, which handles it together with the
        // download and cancel-all buttons.
        mCourseDir.setOnClickListener(this);

        // course info
        mCoverImageView = (ImageView) findViewById(R.id.course_icon_imageview);

        mTitleTextView = (TextView) findViewById(R.id.course_title_text_view);

        mIntroductionTitleTextView = (TextView) findViewById(R.id.course_introduction_title_text_view);

        mIntroductionTextView = (TextView) findViewById(R.id.course_introduction_text_view);

        mObjectiveTitleTextView = (TextView) findViewById(R.id.course_objective_title_text_view);

        mObjectiveTextView = (TextView) findViewById(R.id.course_objective_text_view);

        // The directory is the first tab shown. For courses whose status is not 3, this shows the
        // no-unit placeholder and the detail frame instead of a lesson list.
        showCourseDir(false);

        // cover image
        ImageManager imageManager = ManagerFactory.managerFactory().imageManager();

        // Returns cached bytes when it has them. Otherwise the cover arrives later through
        // mImageLoadCallback, which scales it the same way.
        byte[] imageData = imageManager
                .loadImageData(mStoreCourse.getCover(), mImageLoadCallback);
        if (imageData != null && imageData.length != 0) {
            BitmapFactory.Options preOption = new BitmapFactory.Options();
            // The first decode reads only the dimensions, so the sample size can be chosen without
            // building a full-size bitmap.
            preOption.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, preOption);

            int outHeight = mStoreImageViewItemHeight;

            int inSampleSize = 1;
            // Halves the height while the halved value still reaches the target. For a 1000 px
            // cover and a 170 px target, 500 and 250 pass and 125 fails, so inSampleSize becomes 4
            // and the decoded height is about 250.
            while ((preOption.outHeight / 2) >= outHeight) {
                preOption.outHeight /= 2;
                inSampleSize *= 2;
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, option);
            // The view shows b, not bitmap; bitmap is recycled once b has been drawn from it.
            Bitmap b = ImageUtil.getOutlineBitmap(mStoreImageViewItemWidth,
                    mStoreImageViewItemHeight, mStoreImageViewItemOutlineWidth, -3223858, bitmap);

            if (bitmap != null) {
                bitmap.recycle();
            }

            mCoverImageView.setImageBitmap(b);
            mCoverImageView.startAnimation(fadeInAnimation);
        }

        // title
        mTitleTextView.setText(mStoreCourse.getTitle());
        // introduction
        mIntroductionTitleTextView.setText(R.string.store_course_introduction_title);

        mObjectiveTitleTextView.setText(R.string.store_course_objective_title);

        String introduction = mStoreCourse.getIntroduction();
        // A missing or empty text hides both the heading and the body, so no empty section is
        // shown.
        if (introduction == null || introduction.equals("")) {
            mIntroductionTitleTextView.setVisibility(View.GONE);
            mIntroductionTextView.setVisibility(View.GONE);
        } else {
            mIntroductionTextView.setText(introduction);
            mIntroductionTitleTextView.setVisibility(View.VISIBLE);
            mIntroductionTextView.setVisibility(View.VISIBLE);
        }

        // objective
        String objective = mStoreCourse.getObjective();

        if (objective == null || objective.equals("")) {
            mObjectiveTitleTextView.setVisibility(View.GONE);
            mObjectiveTextView.setVisibility(View.GONE);
        } else {
            mObjectiveTextView.setText(objective);
            mObjectiveTitleTextView.setVisibility(View.VISIBLE);
            mObjectiveTextView.setVisibility(View.VISIBLE);
        }

        // download button
        mDownloadStartLayout = (LinearLayout) findViewById(R.id.course_download_button_layout);
        mDownloadProgressLayout = (LinearLayout) findViewById(R.id.course_download_progress_layout);

        mDownloadStartButton = (Button) findViewById(R.id.course_download_button);
        mDownloadStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the directory container before either branch runs.
                mCourseDirScrollView.removeAllViews();
                // Status 3 is the state in which updateCourseStatus labels this button as learn.
                // On that branch, only an expired course produces anything, namely a message with
                // the expiry date.
                if (mStoreCourse.getStatus() == 3) {
                    // 有过期时间
                    Date recordDate = mStoreCourse.getCourse().getExpireDate();
                    Date nowDate = new Date();
                    // A negative compareTo result means the expiry date lies before now.
                    if (recordDate.compareTo(nowDate) < 0) {
                        String dateString = DateUtil.toDateString(recordDate);
                        String errorMessage = String.format(getResources().getString(
                                R.string.my_store_course_expired_message), dateString);

                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG)
                                .show();
                    }

                } else {
                    // Passing true makes handlePackageDownload start a request only if none is
                    // pooled for this course, and switch the header into progress mode.
                    performPackageDownload(true);
                }
            }
        });

        mDownloadProgressBar = (ProgressBar) findViewById(R.id.course_download_progress_progress_bar);

        mDownloadProgressTextView = (TextView) findViewById(R.id.course_download_progress_text_view);

        mDownloadSizeTextView = (TextView) findViewById(R.id.course_download_size_text_view);

        mDownloadStatusTextView = (TextView) findViewById(R.id.course_download_status_text_view);

        mDownloadProgressButton = (ImageButton) findViewById(R.id.course_download_control_button);
        mDownloadProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without further action when the space check fails; any message comes
                // from ApplicationUtil.
                if (ApplicationUtil.checkSpaceAvailability(getApplicationContext()) == false) {
                    return;
                }

                PackageManagerPool packageManagerPool = ManagerFactory.managerFactory()
                        .packageManagerPool();
                // A pooled manager means the package is downloading, so the press pauses it: below
                // 97 percent the request is cancelled and the manager dropped. At 97 or more,
                // shown as extracting or finishing by updateDownloadStatusView, the press does
                // nothing.
                if (packageManagerPool.hasPackageManager(mStoreCourse) == true) {
                    if (mStoreCourse.getProgress() < 97) {
                        PackageManager packageManager = packageManagerPool
                                .getPackageManager(mStoreCourse);
                        packageManager.cancelPackageRequest();
                        packageManagerPool.removePackageManager(mStoreCourse);

                        mDownloadProgressButton
                                .setBackgroundResource(R.drawable.course_download_progress_resume);
                        clearDownloadStatusView();
                    }
                } else {
                    // No pooled manager means the download is paused. Passing false makes
                    // handlePackageDownload create a new manager and request while the progress
                    // layout stays as it is.
                    performPackageDownload(false);
                }
            }
        });
        // Sets the header controls from the course status and reattaches the callback if an
        // earlier instance left a download running.
        updateCourseStatus();
    }

    /**
     * 累计学习时间
     */
    private void countStudyTime()
    // 根据recordid去拿数据 遍历找 page
    {
        // Sums page study time over the record course whose key matches this course id. For each
        // lesson key i it reads the section stored under that same key i and adds every page's
        // value; pages of 30 and 90 give 120, which TimeUtil.secondToString treats as seconds.
        mCountStudyTime = 0;

        HashMap<Integer, Course> record = RecordManager.getRecordCourse();
        // The record map is keyed by Integer, so the string id is parsed. A record must exist for
        // this course, because its lessons are read straight away.
        Course course = record.get(Integer.valueOf(mStoreCourse.getId()));

        HashMap<Integer, Lesson> lessons = course.getLessons();
        for (Integer i : lessons.keySet()) {
            HashMap<Integer, Page> pages = ((Section) lessons.get(i).getSections().get(i)).getPages();
            for (Integer g : pages.keySet()) {
                Page page = pages.get(g);
                mCountStudyTime += page.getPageStudyTime();
            }
        }
        String time = TimeUtil.secondToString(mCountStudyTime);
        mCountTime.setVisibility(View.VISIBLE);
        mCountTime.setText(String.format(getResources().getString(R.string.count_studytime), time));
    }

    /**
     * Shared refresh of the study time line. It runs after the reminder is dismissed, after a
     * package finishes, and on resume of status-3 courses.
     */
    private void createOther() {

        countStudyTime();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes state that other screens may have changed. It recomputes study time for status-3
     * courses and rebuilds the row of the lesson that was just opened.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only status-3 courses get the study time line; for other courses the header menu is
        // hidden.
        if (mStoreCourse.getStatus() == 3) {
            createOther();
        } else {
            mGenericHeaderView.showMenu(false);
        }
        // Set when a row title opened a lesson page. The course is reloaded so the rebuilt row
        // reads the lesson's current status and records.
        if (isLearned) {
            isLearned = false;

            mStoreCourse = ManagerFactory.managerFactory().courseManager()
                    .getMyStoreCourse(mStoreCoursePosition);

            // The row index is the lesson index plus one because row 0 is the select-all bar. When
            // mChilds holds exactly one row per lesson, that bar has been removed, so the index is
            // used unchanged. Example: lesson 2 of 5 goes to row 3 when there are 6 rows, and to
            // row 2 when there are 5.
            int i = mTempPosition + 1;
            if (mChilds.size() == mStoreCourse.getCourse().getLessons().size()) {
                i = mTempPosition;
            }
            com.syrarel.leitea.courseparse.Lesson lesson = mStoreCourse.getCourse().getLessons().get(mTempPosition);
            // Only a downloaded lesson (status 1) gets a new row, which shows learning progress
            // recomputed from records. Rows in any other state keep their download views.
            if (lesson.getStatus() == 1) {
                LessonItemView liv = new LessonItemView(this, lesson, mTempPosition + 1);
                mChilds.set(i, liv);
            }
            mDownloadAdapter.notifyDataSetChanged();

            // Logs the accumulated study time with the course title and id. The value is the one
            // createOther has just computed when the course has status 3.
            Map<String, Object> data = new HashMap<String, Object>();
            String customerCode = mStoreCourse.getTitle();

            data.put("operationType", 39);
            data.put("operationContent", "累计学习时间");
            data.put("title", customerCode);
            data.put("countTime", mCountStudyTime);
            data.put("id", mStoreCourse.getId());
            LogUtil.writeLog(data);
        }
        else if (mDownloadAdapter != null) {

            // Without a lesson return, the list is only redrawn, so rows whose state changed while
            // another screen was in front are drawn again.
            mDownloadAdapter.notifyDataSetChanged();
        }

        if (mUpdateCheckNeeded == true) {
            mUpdateCheckNeeded = false;

            mGenericHeaderView.showMenu(false);
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void findView() {

    }

    /**
     * Maps course status to the header: 0 hides both layouts, 1 offers download, 2 shows progress,
     * and any other value offers learning.
     */
    private void updateCourseStatus() {
        int status = mStoreCourse.getStatus();

        if (status == 0) {
            mDownloadStartLayout.setVisibility(View.GONE);
            mDownloadProgressLayout.setVisibility(View.GONE);
        } else if (status == 1) {
            mDownloadStartLayout.setVisibility(View.VISIBLE);
            mDownloadProgressLayout.setVisibility(View.GONE);
            mDownloadStartButton.setText(R.string.my_store_course_download);
        } else if (status == 2) {
            mDownloadStartLayout.setVisibility(View.GONE);
            mDownloadProgressLayout.setVisibility(View.VISIBLE);

            int progress = mStoreCourse.getProgress();
            mDownloadProgressBar.setProgress(progress);
            mDownloadProgressTextView.setText(String.format("%d%%", progress));
            mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));

            PackageManagerPool packageManagerPool = ManagerFactory.managerFactory()
                    .packageManagerPool();
            // A pooled manager here means a download started before this screen opened. Its
            // callback is pointed at this instance so progress reaches these views.
            if (packageManagerPool.hasPackageManager(mStoreCourse) == true) {
                PackageManager packageManager = packageManagerPool.getPackageManager(mStoreCourse);
                packageManager.setPackageManagerCallback(mPackageManagerCallback);

                mDownloadProgressButton
                        .setBackgroundResource(R.drawable.course_download_progress_pause);

                updateDownloadStatusView(progress);
            } else {
                mDownloadProgressButton
                        .setBackgroundResource(R.drawable.course_download_progress_resume);

                clearDownloadStatusView();
            }
        } else {
            mDownloadStartLayout.setVisibility(View.VISIBLE);
            mDownloadProgressLayout.setVisibility(View.GONE);
            mDownloadStartButton.setText(R.string.my_store_course_learn);
        }
    }

    /**
     * Checks the course link flags, the network and the wifi preference before handing off to
     * handlePackageDownload; checkInActionbar is passed through unchanged.
     */
    private void performPackageDownload(boolean checkInActionbar) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "BankAppSharedPreference", MODE_PRIVATE);
        // Defaults to true, which means a confirmation dialog is needed when the device is not on
        // wifi.
        boolean checkWifi = sharedPreferences.getBoolean(
                "BankAppSharedPreferenceKeySettingWifi", true);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A link equal to "1" blocks the download with an error notice, and "0" blocks it with an
        // expiry message built from getLimit. Any exception here, for example a null link, is
        // swallowed and the network checks continue.
        try {
            if (mStoreCourse.getLink().equals("1")) {
                Toast.makeText(getApplicationContext(), R.string.package_download_error_remind,
                        Toast.LENGTH_LONG).show();
                return;
            } else if (mStoreCourse.getLink().equals("0")) {
                // 有过期时间
                Date recordDate = mStoreCourse.getLimit();
                String dateString = DateUtil.toDateString(recordDate);
                String errorMessage = String.format(getApplicationContext().getResources()
                        .getString(R.string.my_store_course_expired_message), dateString);

                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
        }

        // Either no connectivity service, or an active network that is missing or not connecting,
        // stops the download with a short notice.
        if (connectivityManager == null) {
            Toast.makeText(getApplicationContext(), R.string.package_download_none_network_message,
                    Toast.LENGTH_SHORT).show();
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || networkInfo.isConnectedOrConnecting() == false) {
                Toast.makeText(getApplicationContext(),
                        R.string.package_download_none_network_message, Toast.LENGTH_SHORT).show();
            } else {
                // When the preference asks for wifi and wifi is connected, checkWifi becomes
                // false. If it is still true afterwards, the device is on another network and the
                // user is asked to confirm.
                if (checkWifi == true) {
                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting() == true) {
                        checkWifi = false;
                    }
                }

                if (checkWifi == false) {
                    showDownMind();
                    handlePackageDownload(checkInActionbar);
                } else {
                    // The listener captures the flag through this final local.
                    final boolean theCheckInActionbar = checkInActionbar;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(R.string.package_download_none_wifi_confirm);
                    alertDialogBuilder.setPositiveButton(R.string.dialog_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    showDownMind();
                                    handlePackageDownload(theCheckInActionbar);
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.create().show();
                }
            }
        }
    }

    /**
     * Reminder shown before the first download only. The key is written before the dialog is
     * shown, so it appears at most once for the whole preference file, not once per course or
     * user.
     */
    private void showDownMind() {
        SharedPreferences s = getSharedPreferences(
                "BankAppSharedPreference", 0);
        // 仅首次下载时提示
        String remind = s.getString("firstDownload", null);
        if (null == remind) {
            s.edit().putString("firstDownload", "1").commit();

            AlertDialog.Builder remindDialog = new AlertDialog.Builder(this);
            remindDialog.setMessage(R.string.package_download_remind);
            remindDialog.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            remindDialog.create().show();
        }
    }

    /**
     * With true, an existing pooled manager is reused and the header switches to progress mode.
     * With false, a new manager is always created, because the only false caller has already found
     * none in the pool.
     */
    private void handlePackageDownload(boolean checkInActionbar) {
        if (checkInActionbar == true) {
            PackageManagerPool packageManagerPool = ManagerFactory.managerFactory()
                    .packageManagerPool();
            if (packageManagerPool.hasPackageManager(mStoreCourse) == false) {
                PackageManager packageManager = new PackageManager(this);
                packageManager.requestPackage(mStoreCourse, mPackageManagerCallback);
                packageManagerPool.addPackageManager(packageManager);
            }
            // download header
            int progress = mStoreCourse.getProgress();

            mDownloadProgressBar.setProgress(progress);
            mDownloadProgressTextView.setText(String.format("%d%%", progress));
            mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));
            updateDownloadStatusView(progress);

            mDownloadProgressButton.setBackgroundResource(R.drawable.course_download_progress_pause);

            mDownloadStartLayout.setVisibility(View.GONE);
            mDownloadProgressLayout.setVisibility(View.VISIBLE);
        } else {
            PackageManagerPool packageManagerPool = ManagerFactory.managerFactory()
                    .packageManagerPool();

            PackageManager packageManager = new PackageManager(this);
            packageManager.requestPackage(mStoreCourse, mPackageManagerCallback);
            packageManagerPool.addPackageManager(packageManager);

            mDownloadProgressButton.setBackgroundResource(R.drawable.course_download_progress_pause);
        }
    }

    /**
     * Package manager callbacks that drive the header progress views. It is set on each new
     * request in handlePackageDownload and reattached in updateCourseStatus.
     */
    PackageManager.PackageManagerCallback mPackageManagerCallback = new PackageManager.PackageManagerCallback() {
        public void onPackageRequestProcess(int progress) {
            mDownloadProgressBar.setProgress(progress);
            mDownloadProgressTextView.setText(String.format("%d%%", progress));
            mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));

            updateDownloadStatusView(progress);
        }

        // The manager has changed the stored course, so it is fetched again. The menu is shown and
        // the directory is rebuilt so the lesson list reflects the new status.
        public void onPackageRequestFinish() {
            int progress = mStoreCourse.getProgress();

            mDownloadProgressBar.setProgress(progress);
            mDownloadProgressTextView.setText(String.format("%d%%", progress));
            mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));

            updateDownloadStatusView(progress);

            mGenericHeaderView.showMenu(true);

            mStoreCourse = ManagerFactory.managerFactory().courseManager()
                    .getMyStoreCourse(mStoreCoursePosition);
            showCourseDir(false);

            createOther();
        }

        // Shows an error dialog whose text depends on errorCode, then redraws the header from the
        // course status.
        public void onPackageRequestFail(String errorCode) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyStoreCourseDetailActivity.this);

            String errorMessage = String.format(getResources().getString(
                    R.string.my_store_course_download_error_message), mStoreCourse.getTitle());

            // "3" and "1" both map to the network-stopped message, "2" to a fixed literal, and "0"
            // to the internal-space-full message. Any other non-empty code is shown as it is, and
            // a null or empty code keeps the default message naming the course title.
            if (errorCode != null && errorCode.equals("") == false) {
                if (errorCode.equals("3")) {
                    errorMessage = getResources().getString(
                            R.string.package_download_none_network_stop);
                } else if (errorCode
                        .equals("2")) {
                    String unzipErr = getResources().getString(
                            R.string.package_download_none_network_stop);
                    errorMessage = "解压失败！";
                } else if (errorCode
                        .equals("1")) {
                    errorMessage = getResources().getString(
                            R.string.package_download_none_network_stop);
                } else if (errorCode
                        .equals("0")) {
                    errorMessage = getResources().getString(
                            R.string.my_store_course_internal_space_full);
                } else {
                    errorMessage = errorCode;
                }
            }

            alertDialogBuilder.setMessage(errorMessage);
            alertDialogBuilder.setTitle(R.string.my_store_course_download_error_title);
            alertDialogBuilder.setPositiveButton(R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialogBuilder.create().show();
            // Redraws the header from the stored status; for example, status 2 with no pooled
            // manager shows the resume icon.
            updateCourseStatus();

        }
    };

    /**
     * Handles cover bytes that arrive late. The url check drops bytes for any image other than the
     * current cover.
     */
    private ImageManager.IImageLoadCallback mImageLoadCallback = new ImageManager.IImageLoadCallback() {
        public void imageBytesLoaded(String url, byte[] data) {
            if (data != null && url.equals(mStoreCourse.getCover()) == true) {
                BitmapFactory.Options preOption = new BitmapFactory.Options();
                preOption.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, preOption);

                // The target comes from the view width. Before layout the width is 0, which makes
                // outHeight 0.
                int outHeight = MetrisUtil.dip2Pixel(MyStoreCourseDetailActivity.this,
                        mCoverImageView.getWidth());

                int inSampleSize = 1;
                // The outHeight > 0 guard stops the halving loop, which would never end for a zero
                // target because any height halved is at least 0; in that case the image is
                // decoded at full size.
                while (outHeight > 0 && (preOption.outHeight / 2) >= outHeight) {
                    preOption.outHeight /= 2;
                    inSampleSize *= 2;
                }

                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = inSampleSize;
                Bitmap bitmap = BitmapFactory
                        .decodeByteArray(data, 0, data.length, option);
                // Uses the view's current size rather than the item-size constants used in
                // onCreate.
                Bitmap b = ImageUtil.getOutlineBitmap(mCoverImageView.getWidth(),
                        mCoverImageView.getHeight(), mStoreImageViewItemOutlineWidth,
                        -3223858, bitmap);

                if (bitmap != null) {
                    bitmap.recycle();
                }

                mCoverImageView.setImageBitmap(b);
                mCoverImageView.startAnimation(fadeInAnimation);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Releases the package manager before the default back handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            releasePackageManager();
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Leaving the screen: the course's download no longer reports here, and its state is saved. */
    private void releasePackageManager() {
        PackageManagerPool packageManagerPool = ManagerFactory.managerFactory()
                .packageManagerPool();

        if (packageManagerPool.hasPackageManager(mStoreCourse) == true) {
            PackageManager packageManager = packageManagerPool.getPackageManager(mStoreCourse);
            packageManager.setPackageManagerCallback(null);

            CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
            courseManager.updateStoreCourse(mStoreCourse, true);
        }
    }

    /**
     * Converts bytes to megabytes with two decimals, so 5242880 bytes give 5.00. A size of zero or
     * less gives an empty string, which blanks the size text.
     */
    private String getDownloadSizeDisplay(StoreCourse course) {
        long size = course.getSize();
        String display;

        if (size > 0) {
            double sizeInM = size / (1024.0 * 1024.0);
            display = String.format("大小: %.2fM", sizeInM);
        } else {
            display = "";
        }

        return display;
    }

    /**
     * 100 clears the text, 98 and 99 show finishing, 97 shows extracting, and anything lower shows
     * downloading. The pause button uses the same 97 threshold.
     */
    private void updateDownloadStatusView(int progress) {
        if (progress == 100) {
            mDownloadStatusTextView.setText("");
        } else if (progress >= 98) {
            mDownloadStatusTextView.setText(R.string.my_store_course_download_status_finishing);
        } else if (progress >= 97) {
            mDownloadStatusTextView.setText(R.string.my_store_course_download_status_extracting);
        } else {
            mDownloadStatusTextView.setText(R.string.my_store_course_download_status_downloading);
        }
    }

    private void clearDownloadStatusView() {
        mDownloadStatusTextView.setText("");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static flag set when a row title opens a lesson page; onResume clears it and uses it to
     * rebuild that lesson's row.
     */
    private static boolean isLearned = false; // 点开章节 置真 关闭章节 置假

    private int mStoreCoursePosition = -1;

    /**
     * Lesson index of the row opened last; onResume converts it to a row position.
     */
    private int mTempPosition = 0; // 刚才点开了哪一个章节 并赋给它

    private TextView mCourseExpiredDate;

    /**
     * Running-download counter for the lesson queue. startThreadDownload sets it to the smaller of
     * 3 and the queue size. Failure, completion and pause decrease it, resume increases it, and
     * cancel-all sets it to 0. A failure restarts the queue only when the counter reaches 0;
     * completion and pause restart it when the counter is below 3.
     */
    private int threadCount = 3;

    /**
     * Serialises the scan in startThreadDownload that decides which queued rows start.
     */
    private final Object lock = new Object();

    /**
     * Shared click handler for the lesson download button, the cancel-all button and the directory
     * tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.download_button:
                download();
                break;
            case R.id.cancel_all_button:
                clearAllLessonsDownload();
                break;
            case R.id.course_dir_relativeLayout:
                showCourseDir(false);
                break;

        }
    }

    /**
     * Stops every lesson download on this course's list and empties its queue, then redraws the
     * directory.
     */
    private void clearAllLessonsDownload() {
        // 取消全选！
        int count = mChilds.size();
        // Unchecks everything through the select-all row. Once that row has been removed the cast
        // fails, and the exception is ignored.
        try {
            SelectAllView selectAll = (SelectAllView) mChilds.get(0);
            selectAll.checkChild(false);
        } catch (Exception e) {

        }
        for (int i = 1; i < count; i++) {
            LessonItemView liView = (LessonItemView) mChilds.get(i);
            if (liView != null) {
                // Rows with status 1 or 5 are left alone. All other rows, including waiting and
                // paused ones, are cancelled, which resets them to status 0 and deletes their
                // partial zip.
                if (liView.getLesson().getStatus() != 1 && liView.getLesson().getStatus() != 5) {
                    liView.cancel();
                }
            }
        }
        // Reset so the next startThreadDownload computes the count from the queue again.
        threadCount = 0;
        if (mQueue.get(mStoreCourse.getId()) != null) {
            mQueue.get(mStoreCourse.getId()).clear();
        }
        showCourseDir(true);
    }

    /**
     * Builds the paths for lesson number i. Below 10 the number is padded to two digits, so 3
     * gives "03" and 12 gives "12". The extraction folder is "<space
     * dir>/course_extract_<user>_<id>/lesson-03", the zip is "lesson.zip" inside it, and the
     * request path replaces the last segment of the course link, so "a/b/course.zip" becomes
     * "a/b/<id>/lesson-03.zip".
     */
    private FileObject getFileObject(int i) {
        String link = mStoreCourse.getLink();
        int start = link.lastIndexOf("/") + 1;
        String id = mStoreCourse.getId();
        String suffix = "";
        if (i >= 10) {
            suffix = i + "";
        } else {
            suffix = "0" + i;
        }
        String folderName = id + "/lesson-" + suffix;
        String filePath = String.format("%s/course_extract_%s_%s",
                ApplicationUtil.getSpaceDirectory(this), mUser.getUserID(), folderName);
        String downPath = filePath + "/lesson.zip";
        // A link without "/" gives start 0, so the request path is just the folder name plus
        // ".zip".
        String requestFilePath = link.substring(0, start) + folderName + ".zip";
        FileObject fo = new FileObject(downPath, requestFilePath, filePath);

        return fo;
    }

    /**
     * Holds the three paths for one lesson download: the local zip, the remote file and the
     * extraction folder.
     */
    class FileObject {
        private String downloadPath;
        private String requestFilePath;
        private String Extractpath;

        public FileObject() {
            super();
        }

        public FileObject(String downloadPath, String requestFilePath, String extractpath) {
            super();
            this.downloadPath = downloadPath;
            this.requestFilePath = requestFilePath;
            this.Extractpath = extractpath;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        public String getRequestFilePath() {
            return requestFilePath;
        }

        public void setRequestFilePath(String requestFilePath) {
            this.requestFilePath = requestFilePath;
        }

        public String getExtractpath() {
            return Extractpath;
        }

        public void setExtractpath(String extractpath) {
            Extractpath = extractpath;
        }

        /**
         * Deletes only the local zip and leaves the extraction folder alone; failures are printed.
         */
        public void delFile() {
            try {
                File f = new File(downloadPath);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Queues every checked lesson that is not already downloading (2), waiting (4) or downloaded
     * (1), skipping rows already in the queue. It then checks the course link flags before
     * starting anything; rows queued before a blocking flag stay in the queue.
     */
    private void download() {
        int count = mChilds.size();
        for (int i = 0; i < count; i++) {
            // Index 0 is skipped as the select-all bar.
            if (i != 0) {
                LessonItemView liView = (LessonItemView) mChilds.get(i);
                com.syrarel.leitea.courseparse.Lesson lesson = liView.getLesson();
                if (mQueue.get(mStoreCourse.getId()) == null) {
                    mQueue.put(mStoreCourse.getId(), new ArrayList<LessonItemView>());
                }
                if (lesson.isChecked() && lesson.getStatus() != 2 && lesson.getStatus() != 4 && lesson.getStatus() != 1) {
                    // Both the empty-list branch and the not-found branch add the row; a row
                    // already present is only logged.
                    if (mQueue.get(mStoreCourse.getId()).size() == 0) {

                        mQueue.get(mStoreCourse.getId()).add(liView);
                    } else if (mQueue.get(mStoreCourse.getId()).indexOf(liView) == -1) {
                        mQueue.get(mStoreCourse.getId()).add(liView);
                    } else {
                        LogUtil.err("已存在");
                    }
                }
            }
        }

        // Unlike performPackageDownload, a null link skips these checks directly instead of
        // relying on a caught exception.
        if (mStoreCourse.getLink() != null) {
            if (mStoreCourse.getLink().equals("0")) {
                // 有过期时间
                Date recordDate = mStoreCourse.getLimit();

                String dateString = DateUtil.toDateString(recordDate);
                String errorMessage = String.format(getApplicationContext().getResources()
                        .getString(R.string.my_store_course_expired_message), dateString);

                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            } else if (mStoreCourse.getLink().equals("1")) {
                Toast.makeText(getApplicationContext(), R.string.package_download_error_remind,
                        Toast.LENGTH_LONG).show();
                return;
            }

        }

        startThreadDownload();
    }

    /**
     * Shows the download controls while any lesson remains undownloaded, then starts up to three
     * queued rows.
     */
    private void startThreadDownload() {
        if (!isDownloadedAll()) {
            mCourseDirFrameLayout.setVisibility(View.VISIBLE);
        } else {
            mCourseDirFrameLayout.setVisibility(View.GONE);
        }
        if (mQueue.get(mStoreCourse.getId()) != null) {
            // The counter is capped by the queue size, so a queue of 2 gives 2.
            threadCount = 3;
            if (threadCount > mQueue.get(mStoreCourse.getId()).size()) {
                threadCount = (mQueue.get(mStoreCourse.getId()).size());
            }

            // 最多同时下载3个章节，其余置为等待
            synchronized (lock) {
                for (int i = 0; i < mQueue.get(mStoreCourse.getId()).size(); i++) {
                    // Only the first three queue entries can start, and only while fewer than
                    // three rows report a live thread. With five idle entries and nothing running,
                    // entries 0 to 2 start and entries 3 and 4 are marked as waiting. Entries
                    // whose thread is already alive are left untouched.
                    if (i < 3 && downloadingCount() < 3 && mQueue.get(mStoreCourse.getId()).get(i).getThreadStatus() == false) {
                        mQueue.get(mStoreCourse.getId()).get(i).startDownload();
                    } else {

                        if (mQueue.get(mStoreCourse.getId()).get(i).getThreadStatus() == false) {
                            // Marks the row as waiting (status 4) unless it is paused (status 3).
                            mQueue.get(mStoreCourse.getId()).get(i).setDownloadProccess(-1, 0, true);
                        }
                    }

                }
            }

        }
    }

    /**
     * Counts queued rows whose thread reports alive. The course must already have a queue entry;
     * startThreadDownload checks this before calling.
     */
    private int downloadingCount() {
        int cnt = 0;
        for (int i = 0; i < mQueue.get(mStoreCourse.getId()).size(); i++) {
            if (mQueue.get(mStoreCourse.getId()).get(i).getThreadStatus()) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Directory tab: highlights its label, then shows either the lesson list (status 3) or the
     * no-unit placeholder.
     */
    private void showCourseDir(boolean needRefresh) {
        mCourseDirTextView.setTextColor(getResources().getColor(R.color.orange));
        mCourseDetailTextView.setTextColor(getResources().getColor(R.color.black_color));

        mCourseDirImageView.setVisibility(View.VISIBLE);
        mCourseDetailImageView.setVisibility(View.GONE);
        // course directory
        int status = mStoreCourse.getStatus();
        // For status 3, the header menu opens the menu activity for this course position.
        if (status == 3) {
            mGenericHeaderView
                    .setMyStoreMenuOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(
                                    MyStoreCourseDetailActivity.this,
                                    MyStoreCourseMenuItemActivity.class);
                            intent.putExtra(
                                    "GenericActivityCoursePositionInt",
                                    mStoreCoursePosition);
                            startActivity(intent);
                        }
                    });

            // unit list
            mCourseDirScrollView.removeAllViews();
            mCourseDirScrollView.addView(mWaitForDownloadLinearLayout);

            // Rows are reused from LessonManagerPool by course id and built only when absent. A
            // later visit therefore keeps the existing rows, their threads and their progress.
            mChilds = (List) LessonManagerPool.getMap().get(mStoreCourse.getId());
            if (mChilds == null) {
                mChilds = new ArrayList<View>();
                LessonManagerPool.getMap().put(mStoreCourse.getId(), mChilds);
                List<com.syrarel.leitea.courseparse.Lesson> mLessons = mStoreCourse.getCourse().getLessons();
                // Builds n+1 rows: the select-all bar first, then lesson rows numbered from 1.
                // Four lessons give five rows, with lesson 1 at index 1.
                for (int i = 0; i < mLessons.size() + 1; i++) {
                    if (i == 0) {
                        SelectAllView selectAllView = new SelectAllView(this);
                        mChilds.add(selectAllView);
                    } else {
                        LessonItemView liv = new LessonItemView(this, mLessons.get(i - 1), i);
                        mChilds.add(liv);
                    }
                }
            }
            // The adapter and item listener are created once per activity; later calls only notify
            // the adapter.
            if (mDownloadAdapter == null) {
                mDownloadAdapter = new DownloadLessonListViewAdapter();
                mWaitForDownloadLinearLayout.setAdapter(mDownloadAdapter);
                mWaitForDownloadLinearLayout
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                                    long arg3) {
                                // Both branches pass the negation of allCheck, so a tap on the
                                // select-all row flips the selection.
                                if (position == 0 && v instanceof SelectAllView) {
                                    boolean flag = ((SelectAllView) v).allCheck;
                                    if (flag) {
                                        ((SelectAllView) v).checkChild(!flag);
                                    } else {
                                        ((SelectAllView) v).checkChild(!flag);
                                    }
                                }
                            }
                        });

            }
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "BankAppSharedPreference", MODE_PRIVATE);
            // The overlay flag is stored per user and course and defaults to false. The overlay is
            // shown the first time, and the flag is written at once so it does not appear again.
            boolean firstOpenLessonDownload = sharedPreferences
                    .getBoolean("LessonDownloadRemind_" + mUser.getUserID() + "_"
                            + mStoreCourse.getCourse().getId(), false);
            if (!firstOpenLessonDownload) {
                final String s = "LessonDownloadRemind_" + mUser.getUserID() + "_"
                        + mStoreCourse.getCourse().getId();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.lesson_download_first_remind, null);
                // The overlay is added above the whole content and hides itself when tapped.
                addContentView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                    }
                });
                sharedPreferences.edit().putBoolean(s, true).commit();
            }

            mCourseDetailFrameLayout.setVisibility(View.GONE);
            // When every lesson is downloaded, the course's queue entry is dropped, the controls
            // are hidden, and the select-all row is removed, so lesson n then sits at index n-1.
            if (!isDownloadedAll()) {
                mCourseDirFrameLayout.setVisibility(View.VISIBLE);
            } else {
                if (mQueue.get(mStoreCourse.getId()) != null) {
                    mQueue.remove(mStoreCourse.getId());
                }
                mCourseDirFrameLayout.setVisibility(View.GONE);
                if (mChilds.get(0) instanceof SelectAllView) {
                    mChilds.remove(0);
                }
            }
            mDownloadAdapter.notifyDataSetChanged();
        } else {
            // Courses without status 3 get the placeholder layout in the directory container, and
            // the detail frame is shown as well.
            mCourseDirScrollView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View noUnitLayout = inflater.inflate(R.layout.no_unit_layout, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = 15;
            mCourseDirScrollView.addView(noUnitLayout);

            // course detail
            mCourseDetailFrameLayout.setVisibility(View.VISIBLE);
        }

        // Both branches end with the directory container visible and the detail scroll view
        // hidden.
        mCourseDetailScrollView.setVisibility(View.GONE);
        mCourseDirScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Context item 1 resets the row at that position to status 0 and restarts its download
     * directly, without the queue or the three-download limit.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int position = menuInfo.position;
        if (item.getItemId() == 1) {
            ((LessonItemView) mChilds.get(position)).getLesson().setStatus(0);
            ((LessonItemView) mChilds.get(position)).startDownload();
            if (mChilds.size() > mStoreCourse.getCourse().getLessons().size()) {
                int i = position - 1;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Row for one lesson. It shows the title, then either download progress or learning progress
     * with a score, plus a status image whose tag decides what a tap does. It owns its download
     * thread and handler, and keeps itself in or out of mQueue on finish, failure, pause and
     * cancel.
     */
    public class LessonItemView extends RelativeLayout implements View.OnClickListener {
        private TextView mLessonTitleTextView;

        private LinearLayout mLessonProcessLayout;

        private LinearLayout mDownloadingLayout;

        private TextView mLessonSizeTextView;

        private ProgressBar mProgressBar;

        private TextView mDowloadedSize;

        private TextView mLessonScoreTextView;

        /**
         * Paths for this lesson. They are created on the first startDownload and kept, so a
         * restart uses the same files; they are cleared after extraction.
         */
        private FileObject mFileObject;

        public void setFileObject(FileObject fo) {
            this.mFileObject = fo;
        }

        private Context mContext;

        private com.syrarel.leitea.courseparse.Lesson mLesson;

        private int mIndex;

        /**
         * The row itself, used by the handler code to remove the row from the queue.
         */
        private View v = this;

        private ImageView mDownloadStatusImageView;

        /**
         * Tag values stored on mDownloadStatusImageView and switched on in onClick: NO_CHECK and
         * CHECK are selection, RESUME is paused, PAUSE is running, WAIT is queued.
         */
        private final int NO_CHECK = 1;

        private final int CHECK = 2;

        private final int RESUME = 3;

        private final int PAUSE = 4;

        private final int WAIT = 5;

        private final int DOWNLOADING = 6;

        private LinearLayout mLessonScoreBackgroudLayout;

        private RelativeLayout mLessonScoreLayout;
        private long _studyTime;

        private int _completeCount;

        /**
         * mIndex is the 1-based lesson number. It is shown before the title and passed to
         * getFileObject for the paths.
         */
        public LessonItemView(Context context, com.syrarel.leitea.courseparse.Lesson lesson, int mIndex) {
            super(context);
            this.mContext = context;
            this.mLesson = lesson;
            this.mIndex = mIndex;
            init();
        }

        private void init() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.mystorecourse_lesson_item_layout, this);

            mLessonTitleTextView = (TextView) v.findViewById(R.id.lesson_title_textView);
            mLessonProcessLayout = (LinearLayout) v.findViewById(R.id.lesson_process_layout);

            mDownloadingLayout = (LinearLayout) v.findViewById(R.id.downloading_layout);

            mLessonSizeTextView = (TextView) v.findViewById(R.id.lesson_size_textView);
            mProgressBar = (ProgressBar) v.findViewById(R.id.lesson_dowload_progressBar1);
            mDowloadedSize = (TextView) v.findViewById(R.id.lesson_dowloaded_size_textView1);

            mDownloadStatusImageView = (ImageView) v.findViewById(R.id.status_imageview);
            mDownloadStatusImageView.setOnClickListener(this);

            mLessonScoreLayout = (RelativeLayout) v.findViewById(R.id.lesson_score_layout);

            mLessonScoreBackgroudLayout = (LinearLayout) v
                    .findViewById(R.id.lesson_score_background);
            mLessonScoreTextView = (TextView) v.findViewById(R.id.lesson_score_textview);
            String title = mLesson.getTitle();
            mLessonTitleTextView.setText(mIndex + "." + title);
            mLessonProcessLayout.setVisibility(View.GONE);
            // A lesson that is downloading or paused when the row is built has no thread attached
            // yet. It shows its saved progress with the resume icon, so a tap starts it again. Its
            // length of 10485760 bytes shows as 10.0M after the stored size.
            if (mLesson.getStatus() == 3 || mLesson.getStatus() == 2) {
                mDownloadingLayout.setVisibility(View.VISIBLE);
                mLessonSizeTextView.setText(mLesson.getProgress() + "%");
                mProgressBar.setProgress(mLesson.getProgress());
                float l = mLesson.getLength();
                l = l / 1024 / 1024;
                mDowloadedSize.setText(String.format("%.1fM/%.1fM", mLesson.getSize(), l));
                mDownloadStatusImageView
                        .setImageResource(R.drawable.course_download_progress_resume);
                mDownloadStatusImageView.setTag(RESUME);

            } else if (mLesson.getStatus() == 0) {
                // Status 0 shows an empty checkbox, 1 shows learning progress, and 4 shows the
                // waiting marker.
                mDownloadStatusImageView.setImageResource(R.drawable.checkbox);
                mDownloadStatusImageView.setTag(NO_CHECK);
            } else if (mLesson.getStatus() == 1) {
                setDownloadProccess(0, 0, false);
            } else if (mLesson.getStatus() == 4) {
                setDownloadProccess(-1, 0, true);
            }
            // A long press only does something for downloaded lessons: it asks whether to download
            // again. Returning false leaves the press unconsumed, so the ordinary click can still
            // run on release.
            v.findViewById(R.id.lesson_title_layout)
                    .setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (getLesson().getStatus() == 1) {
                                AlertDialog.Builder normalDialog = new AlertDialog.Builder(
                                        MyStoreCourseDetailActivity.this);
                                normalDialog.setMessage("是否重新下载！");
                                normalDialog.setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                startDownload();
                                            }
                                        });
                                normalDialog.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                normalDialog.create().show();
                            }
                            return false;
                        }
                    });

            // Opens the lesson page for this lesson. It records isLearned and the lesson index
            // first, so onResume can rebuild this row afterwards.
            v.findViewById(R.id.lesson_title_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isLearned = true;
                    int index = getLesson().getIndex();
                    mTempPosition = index;
                    Intent intent = new Intent(MyStoreCourseDetailActivity.this,
                            CourseDirectoryActivity.class);
                    intent.putExtra("GenericActivityCoursePositionInt",
                            mStoreCoursePosition);
                    intent.putExtra(
                            "GenericActivityCourseLessonPositionInt",
                            index);
                    intent.putExtra("fromwhere", true);
                    startActivity(intent);
                }
            });
        }

        /**
         * Download thread for this row, null when idle. getThreadStatus reports false for null and
         * otherwise asks isAlive.
         */
        private  DownloadUtil thread;

        public boolean getThreadStatus() {
            return thread == null ? false : thread.isAlive();
        }

        private float totalSize;

        private Handler handler;

        /**
         * Last percentage shown. The size text is updated only when the percentage changes.
         */
        private int recordProccess;

        /**
         * Switches the row to its downloading look with the pause icon.
         */
        private void proccess() {
            mLessonProcessLayout.setVisibility(View.GONE);
            mDownloadStatusImageView.setImageResource(R.drawable.course_download_progress_pause);
            mDownloadStatusImageView.setTag(PAUSE);
            mDownloadingLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Starts or restarts this lesson's download: sets status 2 and a fresh handler, creates a
         * thread only when none exists, and logs a begin event.
         */
        public void startDownload() {
            proccess();

            mLesson.setStatus(2);
            thread = null;
            handler = null;
            // The no-argument Handler binds to the calling thread's looper, and callers here run
            // on the UI thread, so messages update views there. Codes: 0 failure, 1 extraction
            // done, 2 progress, 4 file length, 5 extracting.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Failure: cancel resets the row and deletes the zip, the row leaves the
                        // queue, and an event is logged. The queue restarts only when the counter
                        // reaches 0; with three running and one failing, the counter becomes 2 and
                        // nothing new starts.
                        case 0:// 失败
                            cancel();
                            if (mQueue.get(mStoreCourse.getId()) != null) {
                                mQueue.get(mStoreCourse.getId()).remove(v);
                            }
                            HashMap<String, String> eventData = new HashMap<String, String>();
                            eventData.put("userId", mUser.getUserID());
                            eventData.put("userName", mUser.getLoginName());
                            eventData.put("courseID", mStoreCourse.getCourse().getId());
                            eventData.put("lessonIndex", mIndex + "");
                            MobclickAgent.onEvent(MyStoreCourseDetailActivity.this, "LESSON_DOWNLOAD_FAIL", eventData);

                            threadCount--;
                            if (threadCount == 0) {
                                startThreadDownload();
                            }
                            break;
                        case 1:// 解压完成
                            // Completion: the thread is stopped and dropped, the row switches to
                            // learning progress, and the lesson is marked downloaded and
                            // unchecked.
                            if (thread != null) {
                                thread.setRun(false);
                                thread = null;
                            }
                            if (handler != null) {
                                handler = null;
                            }
                            mFileObject = null;
                            mDownloadStatusImageView.setVisibility(View.GONE);
                            setDownloadProccess(0, 0, false);
                            mLesson.setChecked(false);
                            mLesson.setStatus(1);

                            if (mQueue.get(mStoreCourse.getId()) != null) {
                                mQueue.get(mStoreCourse.getId()).remove(v);
                            }
                            // Completion frees a slot: the counter drops from 3 to 2, which is
                            // below 3, so the queue is scanned and a waiting row can start.
                            threadCount--;
                            if (threadCount < 3) {
                                startThreadDownload();
                            }
                            // Persisting the lesson and logging the end event happen off the UI
                            // thread; failures are printed.
                            final HashMap<String, String> ok = new HashMap<String, String>();
                            new Thread() {
                                public void run() {
                                    try {
                                        ManagerFactory.managerFactory().courseManager()
                                                .updateLesson(mStoreCourse.getId(), mLesson);
                                        ok.put("userId", mUser.getUserID());
                                        ok.put("userName", mUser.getLoginName());
                                        ok.put("courseID", mStoreCourse.getCourse().getId());
                                        ok.put("lessonIndex", mIndex + "");
                                        MobclickAgent.onEvent(MyStoreCourseDetailActivity.this, "LESSON_DOWNLOAD_END", ok);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            break;
                        case 2:// 进度 0-100
                            // arg1 is the percentage and arg2 the bytes downloaded. If the lesson
                            // has been reset to 0 while the thread still reports, the message is
                            // ignored and the handler field is cleared.
                            int progress = Integer.valueOf(msg.arg1);
                            int downloaded = Integer.valueOf(msg.arg2);
                            if (mLesson.getStatus() == 0 && progress > 0) {
                                handler = null;
                                break;
                            }
                            mLesson.setProgress(progress);
                            if (mLesson.getStatus() != 2) {
                                mLesson.setStatus(2);
                            }

                            setDownloadProccess(progress, downloaded, true);
                            break;
                        case 4:// 文件大小
                            // obj carries the total length in bytes as a Long. It is saved off the
                            // UI thread so the size survives a restart.
                            long length = (Long) msg.obj;
                            mLesson.setLength(length);
                            new Thread() {
                                public void run() {
                                    ManagerFactory.managerFactory().courseManager()
                                            .updateLesson(mStoreCourse.getId(), mLesson);
                                }
                            }.start();
                            break;
                        // During extraction, the row shows extracting text and hides the status
                        // icon, so it cannot be paused or cancelled.
                        case 5:
                            mLessonSizeTextView.setText("解压中");
                            mDownloadStatusImageView.setVisibility(View.GONE);
                            break;
                    }
                }
            };
            // Reuses the existing paths on a restart, so the same zip and folder are used.
            if (mFileObject == null) {
                mFileObject = getFileObject(mIndex);
            }
            if (thread == null) {
                thread = new DownloadUtil(mIndex, mStoreCourse,
                        mFileObject.getDownloadPath(), mFileObject.requestFilePath,
                        mFileObject.Extractpath, handler);
                thread.start();
            }
            // Logs a begin event with user, course and lesson number each time a download starts
            // or restarts.
            final HashMap<String, String> data = new HashMap<String, String>();
            data.put("userId", mUser.getUserID());
            data.put("userName", mUser.getLoginName());
            data.put("courseID", mStoreCourse.getCourse().getId());
            data.put("lessonIndex", mIndex + "");
            MobclickAgent.onEvent(MyStoreCourseDetailActivity.this, "LESSON_DOWNLOAD_BEGIN", data);
        }

        /**
         * Stops the thread, returns the row to an unchecked checkbox with status 0 and length 0,
         * deletes the partial zip and removes the row from the queue. It does not change
         * threadCount; callers adjust it. Failures are printed.
         */
        public void cancel() {
            try {
                if (thread != null) {
                    thread.setRun(false);
                    // interrupt also wakes the thread if it is sleeping or waiting.
                    thread.interrupt();
                    thread = null;
                }
                if (handler != null) {
                    handler = null;
                }
                mDownloadStatusImageView.setImageResource(R.drawable.checkbox);
                mDownloadStatusImageView.setSelected(false);
                mDownloadStatusImageView.setTag(NO_CHECK);
                mDownloadingLayout.setVisibility(View.GONE);
                mLesson.setLength(0L);
                mLesson.setStatus(0);
                mLesson.setChecked(false);
                if (mFileObject != null) {
                    File file = new File(mFileObject.getDownloadPath());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (mQueue.get(mStoreCourse.getId()) != null && mQueue.get(mStoreCourse.getId()).contains(this)) {
                    mQueue.get(mStoreCourse.getId()).remove(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * status 为 -1 时置为等待下载；showProccess 为 false 时显示学习进度
         */
        public void setDownloadProccess(int status, int downloaded, boolean showProccess) {
            // Re-reads the lesson from the current course list by its index, so updates go to the
            // lesson object of the course held now, which onResume and the package callback may
            // have replaced.
            mLesson = mStoreCourse.getCourse().getLessons().get(mLesson.getIndex());
            // -1 with true marks the row as waiting (status 4), unless it is paused (status 3).
            if (status == -1 && showProccess) {
                if (mLesson.getStatus() != 3) {

                    mDownloadStatusImageView.setImageResource(R.drawable.course_download_progress_pause);
                    mDownloadStatusImageView.setTag(WAIT);
                    mLesson.setStatus(4);
                }
            } else if (showProccess) {
                mLessonSizeTextView.setText(status + "%");
                mProgressBar.setProgress(status);
                if (totalSize == 0) {
                    totalSize = mLesson.getLength() / 1024.0F / 1024.0F;
                }
                if (status != 0 && status != recordProccess) {
                    recordProccess = status;
                    float d = downloaded / 1024.0F / 1024.0F;
                    mDowloadedSize.setText(String.format("%.1fM/%.1fM", d, totalSize));
                }
            } else if (showProccess == false) {
                mDownloadingLayout.setVisibility(View.GONE);
                mDownloadStatusImageView.setVisibility(View.GONE);
                mLessonProcessLayout.setVisibility(View.VISIBLE);
                mLessonScoreLayout.setVisibility(View.VISIBLE);
                updateProgress();
            }
        }

        /**
         * Computes learning figures from the records. It sums study time over the pages of this
         * lesson's section, then counts completed pages and adds their scores. Score and
         * percentage are both divided by the lesson's section count: 4 sections with completed
         * pages scoring 80 and 60 give score 35 and progress 50%.
         */
        public void updateProgress() {
            _studyTime = 0;
            _completeCount = 0;
            HashMap<Integer, Course> record = RecordManager.getRecordCourse();

            Course course = record.get(Integer.valueOf(mStoreCourse.getId()));
            HashMap<Integer, Lesson> lessons = course.getLessons();
            // Reads the record lesson and then the section, both keyed by the lesson index, as
            // countStudyTime does.
            HashMap<Integer, Page> pages = ((Section) lessons.get(mLesson.getIndex()).getSections()
                    .get(mLesson.getIndex())).getPages();
            int score = 0;
            for (Integer g : pages.keySet()) {
                Page page = pages.get(g);
                _studyTime += page.getPageStudyTime();
                if (pages.get(g).getComplete() != 0) {
                    _completeCount++;
                    score += pages.get(g).getScore();
                }
            }
            // The score is averaged over the section count only when the lesson has sections.
            if (mLesson.getSections().size() > 0) {
                score = (int) ((float) score / mLesson.getSections().size());
            }
            String jindu = "";
            if (_completeCount > 0) {
                int i = (int) ((float) _completeCount / mLesson.getSections().size() * 100.0F);
                jindu = i + "%";
            } else {
                jindu = "0%";
            }
            String time = TimeUtil.secondToString(_studyTime);
            ((TextView) findViewById(R.id.lesson_process_layout).findViewById(
                    R.id.listview_status_textview)).setText("进度" + jindu);
            ((TextView) findViewById(R.id.lesson_process_layout).findViewById(
                    R.id.study_time_textview)).setText("累计学习时间：" + time);
            mLessonScoreTextView.setText(score + "");
            // A zero score gets its own background; any other score uses the finished background.
            if (score == 0) {
                mLessonScoreBackgroudLayout
                        .setBackgroundResource(R.drawable.shape_lesson_zore_score_background);
            } else {
                mLessonScoreBackgroudLayout
                        .setBackgroundResource(R.drawable.shape_record_finished_background);
            }
        }

        public com.syrarel.leitea.courseparse.Lesson getLesson() {
            return mLesson;
        }

        /**
         * Pauses this row: stops the thread, removes the row from the queue, frees a slot and
         * restarts the queue if the counter is below 3, shows resume and sets status 3. Unlike
         * cancel, it keeps mFileObject and the local file.
         */
        public void pause() {
            if (thread != null) {
                thread.setRun(false);
            }
            thread = null;
            handler = null;
            if (mQueue.get(mStoreCourse.getId()) != null && mQueue.get(mStoreCourse.getId()).contains(v)) {
                mQueue.get(mStoreCourse.getId()).remove(v);
            }
            threadCount--;
            if (threadCount < 3) {
                startThreadDownload();
            }
            mDownloadStatusImageView.setVisibility(View.VISIBLE);
            mDownloadStatusImageView.setImageResource(R.drawable.course_download_progress_resume);
            mDownloadStatusImageView.setTag(RESUME);
            mLesson.setStatus(3);
        }

        @Override
        public void onClick(View v) {
            // NO_CHECK calls setShowCheck(false), which marks the row checked. CHECK unchecks it.
            // RESUME queues the row, increments the counter and starts it at once without the
            // three-slot check. PAUSE is ignored once the lesson is downloaded. WAIT cancels the
            // row, which also removes it from the queue.
            int tag = (Integer) v.getTag();
            switch (tag) {
                case NO_CHECK:
                    setShowCheck(false);
                    break;
                case CHECK:
                    setShowCheck(true);
                    break;
                case RESUME:
                    if (mQueue.get(mStoreCourse.getId()) == null) {
                        mQueue.put(mStoreCourse.getId(), new ArrayList<LessonItemView>());
                    }
                    mQueue.get(mStoreCourse.getId()).add(this);
                    threadCount++;
                    mDownloadStatusImageView.setVisibility(View.VISIBLE);
                    mDownloadStatusImageView
                            .setImageResource(R.drawable.course_download_progress_pause);
                    mDownloadStatusImageView.setTag(PAUSE);
                    startDownload();
                    break;
                case PAUSE:
                    if (mLesson.getStatus() != 1) {
                        pause();
                    }
                    break;
                case WAIT:
                    cancel();
                    break;
            }

        }

        /**
         * true shows the unchecked image and clears the lesson's checked flag; false shows the
         * checked image and sets it. The select-all row passes the negation of its own flag.
         */
        public void setShowCheck(boolean flag) {
            if (flag) {
                mDownloadStatusImageView.setVisibility(View.VISIBLE);
                mDownloadStatusImageView.setImageResource(R.drawable.check_unchecked);
                mDownloadStatusImageView.setTag(NO_CHECK);
                mLesson.setChecked(false);
            } else {
                mDownloadStatusImageView.setVisibility(View.VISIBLE);
                mDownloadStatusImageView.setImageResource(R.drawable.check_checked);
                mDownloadStatusImageView.setTag(CHECK);
                mLesson.setChecked(true);
            }
        }
    }

    /**
     * True only when every lesson has status 1, and also for a course with no lessons.
     */
    private boolean isDownloadedAll() {
        boolean flag = true;
        List<com.syrarel.leitea.courseparse.Lesson> lessons = mStoreCourse.getCourse().getLessons();
        for (int i = 0; i < lessons.size(); i++) {
            com.syrarel.leitea.courseparse.Lesson lesson = lessons.get(i);
            if (lesson.getStatus() != 1) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Adapter over the prebuilt rows in mChilds. getView ignores the recycled view and returns the
     * row at the position, so each row keeps its own state; getItem returns the position itself.
     */
    class DownloadLessonListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty row list counts as zero items.
            return mChilds != null && mChilds.size() > 0 ? mChilds.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // The same view object is returned for a position each time, so a row's thread and
            // handler keep updating the view on screen.
            return mChilds.get(i);
        }
    }


    /**
     * Header row that selects or deselects every lesson still at status 0.
     */
    private class SelectAllView extends RelativeLayout {
        private Context mContext;

        private ImageView mCheckImage;

        private ImageView mUnCheckImage;

        private List<com.syrarel.leitea.courseparse.Lesson> lessons;

        public boolean allCheck = false;

        public SelectAllView(Context context) {
            super(context);
            this.mContext = context;
            init();
        }

        private void init() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.wait_for_download_select_all, this);
            mCheckImage = (ImageView) v.findViewById(R.id.check_imageView1);
            mUnCheckImage = (ImageView) v.findViewById(R.id.uncheck_imageView1);
            // The lesson list is captured when the row is built; row n corresponds to
            // lessons.get(n-1).
            lessons = mStoreCourse.getCourse().getLessons();
            mCheckImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkChild(false);
                }
            });
            mUnCheckImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkChild(true);
                }
            });
        }

        /**
         * true selects: the check icon is shown, and each row whose lesson is at status 0 gets
         * setShowCheck(false) and checked set to true. Rows that are downloading, waiting or
         * downloaded are left alone. With statuses [0, 1, 0], rows 1 and 3 become checked and row
         * 2 keeps its state.
         */
        public void checkChild(boolean flag) {

            int pCount = mWaitForDownloadLinearLayout.getChildCount();
            int count = mChilds.size();
            if (flag) {
                mUnCheckImage.setVisibility(View.GONE);
                mCheckImage.setVisibility(View.VISIBLE);
                allCheck = true;
            } else {
                mCheckImage.setVisibility(View.GONE);
                mUnCheckImage.setVisibility(View.VISIBLE);
                allCheck = false;
            }

            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    View vChild = mWaitForDownloadLinearLayout.getChildAt(i);
                    vChild = mChilds.get(i);
                    com.syrarel.leitea.courseparse.Lesson lesson = lessons.get(i - 1);
                    if (lesson.getStatus() == 0) {
                        ((LessonItemView) vChild).setShowCheck(!flag);
                        if (i != 0) {
                            mStoreCourse.getCourse().getLessons().get(i - 1).setChecked(flag);
                        }
                    }
                }
            }

        }

    }
}
