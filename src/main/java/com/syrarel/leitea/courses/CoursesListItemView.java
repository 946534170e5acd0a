/*
 * One row of the course list: it binds a StoreCourse to the title, cover, expiry badge and
 * download button, and a LearnProgress to the progress, study time and score texts. A
 * download-button tap runs startDownload, which checks the connection and the Wi-Fi preference,
 * then performPackageDownload, which checks storage and a cap of three downloads before it puts a
 * new PackageManager into the shared pool. The row registers itself as that manager's callback.
 * Progress events rewrite the button label, completion rebinds the row, and failure resets the
 * button. A tap on the row opens LessonActivity, but only for an unexpired course with status 3.
 */
package com.syrarel.leitea.courses;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.course.activity.LessonActivity;
import com.syrarel.leitea.courseparse.LearnProgress;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.PackageManager;
import com.syrarel.leitea.manager.PackageManagerPool;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.TimeUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.ViewFactory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CoursesListItemView extends RelativeLayout implements
        PackageManager.PackageManagerCallback {
    /**
     * List index of the bound course, passed to LessonActivity as an extra.
     */
    private int mPosition;
    /**
     * Null until setStoreCourse runs; the download-button handler and setLearnProgress dereference
     * it without a check, so a course must be bound first.
     */
    private StoreCourse mStoreCourse;
    private TextView mCourseTitle;
    /**
     * Kept so onPackageRequestFinish can re-apply the last progress after it rebinds the course.
     */
    private LearnProgress mLearnProgress;
    private TextView mLearnProgressTextView;
    private TextView mStudyTime;
    private TextView mScore;
    private RelativeLayout mCourseDownloadLayout;
    private RelativeLayout mCourseLimitLayout;
    private View mZhezhaoView;
    private Button mDownloadButton;
    private ImageView mCourseCover;
    private TextView mLimitTime;
    private Activity mActivity;
    private Context mContext;

    /**
     * The context is cast to Activity here and to BaseActivity in the message calls, so it must be
     * a BaseActivity or a ClassCastException follows.
     */
    public CoursesListItemView(Context context) {
        super(context);
        mContext = context;
        mActivity = (Activity) context;
        initView();
    }

    private void initView() {
        // The layout is inflated into this view, so each findViewById below searches this row's
        // own children.
        ViewUtil.inflate(mContext, this, R.layout.course_list_item_layout);
        mZhezhaoView = findViewById(R.id.view2);
        mCourseTitle = (TextView) findViewById(R.id.course_title_textview);
        mLimitTime = (TextView) findViewById(R.id.course_limit_time_textview);
        // Horizontal padding of 10 dip is set again after each layout pass of the expiry label.
        mLimitTime.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                if (null == mStoreCourse || DateUtil.isExpire(mStoreCourse.getLimit())) {
                }
                int paddingHorizontal = MetrisUtil.dip2Pixel(mContext,
                        10);
                mLimitTime.setPadding(paddingHorizontal, 0, paddingHorizontal,
                        0);
            }
        });
        mLearnProgressTextView = (TextView) findViewById(R.id.progress_textview);
        mStudyTime = (TextView) findViewById(R.id.studytime_textview);
        mScore = (TextView) findViewById(R.id.score_textview);
        mCourseDownloadLayout = (RelativeLayout) findViewById(R.id.course_download_layout);
        mDownloadButton = (Button) findViewById(R.id.course_download_button);
        mCourseCover = (ImageView) findViewById(R.id.course_cover_imageview);
        mCourseLimitLayout = (RelativeLayout) findViewById(R.id.course_limit_layout);

        mDownloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: an expired course only shows a message; status 2 at 99
                // percent or more shows the unpacking message; any status other than 2 goes to the
                // download path. Status 2 below 99 percent does nothing.
                if (DateUtil.isExpire(mStoreCourse.getLimit())) {
                    ((BaseActivity) mContext).showMsg("该课程已过期，暂不能下载！",
                            0);
                } else if (mStoreCourse.getStatus() == 2
                        && mStoreCourse.getProgress() >= 99) {
                    ((BaseActivity) mContext).showMsg("课程正在解压...",
                            0);
                } else if (mStoreCourse.getStatus() != 2) {
                    if (mStoreCourse.getStatus() == 2) {
                        PackageManagerPool packageManagerPool = ManagerFactory
                                .managerFactory().packageManagerPool();
                        if (packageManagerPool.hasPackageManager(mStoreCourse)) {
                            PackageManager packageManager = packageManagerPool
                                    .getPackageManager(mStoreCourse);
                            packageManager.cancelPackageRequest();
                            packageManagerPool
                                    .removePackageManager(mStoreCourse);
                        }
                        mStoreCourse
                                .setStatus(1);
                    } else {
                        // Network and Wi-Fi checks come before any package request is made.
                        startDownload();
                    }
                }
            }
        });
        // 课程预览
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only status 3 rows react to a tap; a tap on any other row, or on an unbound row,
                // is ignored.
                if (mStoreCourse != null
                        && mStoreCourse.getStatus() == 3) {
                    if (DateUtil.isExpire(mStoreCourse.getLimit())) {
                        ((BaseActivity) mContext).showMsg("该课程已过期，暂不能下载！",
                                0);
                    } else {
                        String storeId = mStoreCourse.getId();
                        Intent i = new Intent(mContext, LessonActivity.class);
                        // LessonActivity gets both the list position and the course's store id.
                        i.putExtra("GenericActivityCoursePositionInt", mPosition);
                        i.putExtra("storeId", storeId);
                        mContext.startActivity(i);
                    }
                }
            }
        });
    }

    /**
     * Rows are recycled by the adapter, so each bind resets everything a previous course may have
     * left behind: overlay alpha, button shape and text, label padding and background, and layout
     * visibility.
     */
    protected void setStoreCourse(StoreCourse storeCourese, int position) {
        mStoreCourse = storeCourese;
        // The mZhezhaoView overlay is made fully transparent on every bind.
        mZhezhaoView.setAlpha(0);
        mPosition = position;
        mCourseTitle.setText(storeCourese.getTitle());
        // Glide ties the cover load to the activity's lifecycle and cross-fades the image in.
        Glide.with(mActivity).load(mStoreCourse.getCover()).crossFade()
                .into(mCourseCover);
        // Starts from the rectangular "下载" button; status 2 switches it to the oval below.
        setDownloadButton(true);
        stopAnimation();
        int paddingHorizontal = MetrisUtil.dip2Pixel(mContext,
                10);
        // An expired course shows the limit layout with the disabled background and skips all
        // download-status handling.
        if (DateUtil.isExpire(storeCourese.getLimit())) {
            mCourseLimitLayout.setVisibility(View.VISIBLE);
            mLimitTime.setText("课程已过期");
            mLimitTime.setBackgroundResource(R.drawable.course_expiredate_bg_disabled);
            mLimitTime.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        } else {
            mLimitTime.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
            mLimitTime
                    .setBackgroundResource(R.drawable.course_expiredate_bg);
            mLimitTime.setText("");
            mCourseLimitLayout.setVisibility(View.GONE);
            // 已安装的隐藏下载按钮。
            if (storeCourese.getStatus() == 3) {
                mCourseDownloadLayout.setVisibility(View.GONE);
            } else {
                mCourseDownloadLayout.setVisibility(View.VISIBLE);
                int downloadStatus = mStoreCourse.getStatus();
                // Status 0 shows a disabled button and status 1 an enabled one.
                if (downloadStatus == 0) {
                    mDownloadButton.setEnabled(false);
                } else if (downloadStatus == 1) {
                    mDownloadButton.setEnabled(true);
                } else if (downloadStatus == 2) {
                    // Status 2 shows the oval button with the course's stored percentage.
                    setDownloadButton(false);
                    // 下载中的才启动动画
                    PackageManagerPool packageManagerPool = ManagerFactory
                            .managerFactory().packageManagerPool();
                    if (packageManagerPool.hasPackageManager(mStoreCourse)) {
                        PackageManager packageManager = packageManagerPool
                                .getPackageManager(mStoreCourse);
                        // The running manager's callback is pointed at this row, so progress
                        // events reach whichever row currently shows the course, even after
                        // recycling.
                        packageManager.setPackageManagerCallback(this);
                        startAnimation();
                    } else {
                        stopAnimation();
                    }
                }
            }
        }
    }

    /**
     * The Wi-Fi preference defaults to true. It is cleared when Wi-Fi is connected or connecting.
     * Example: preference true and only mobile data up gives settingWifi true, so the confirm
     * dialog appears unless checkNetworkInfo returns 1. With the preference false, the download
     * starts at once.
     */
    private void startDownload() {
        // 检测链接和流量设置
        SharedPreferences sp = mContext
                .getSharedPreferences("BankAppSharedPreference", 0);
        boolean settingWifi = sp.getBoolean(
                "BankAppSharedPreferenceKeySettingWifi", true);
        ConnectivityManager connectManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network that is connected or connecting, only
        // shows the no-network toast.
        if (connectManager != null) {
            android.net.NetworkInfo activeNetworkInfo = connectManager
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null
                    && activeNetworkInfo.isConnectedOrConnecting()) {
                if (settingWifi) {
                    android.net.NetworkInfo netWorkInfo = connectManager
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netWorkInfo != null
                            && netWorkInfo.isConnectedOrConnecting()) {
                        settingWifi = false;
                    }
                }
                if (settingWifi
                        && LEIApplication.getInstance().checkNetworkInfo() != 1) {
                    AlertDialog.Builder builder = ViewFactory
                            .createDialogBuilder(
                                    mContext,
                                    3,
                                    "",
                                    getResources()
                                            .getString(
                                                    R.string.package_download_none_wifi_confirm),
                                    -1);
                    // "下载" confirms and runs the same path as a direct download; "先不下载" only
                    // dismisses the dialog.
                    builder.setPositiveButton("下载",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // 开始下载
                                    performPackageDownload();
                                }
                            });
                    builder.setNegativeButton("先不下载",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else {
                    performPackageDownload();
                }
            } else {
                Toast.makeText(mContext,
                        R.string.package_download_none_network_message,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext,
                    R.string.package_download_none_network_message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fails quietly here when checkSpaceAvailability returns false; no button or animation change
     * happens.
     */
    private void performPackageDownload() {
        boolean needDownload = ApplicationUtil.checkSpaceAvailability(mContext);
        if (!needDownload) {
            return;
        }
        PackageManagerPool packageManagerPool = ManagerFactory
                .managerFactory().packageManagerPool();
        // Example: three managers already in the pool means a fourth course is refused with a
        // toast and its button is left unchanged.
        if (packageManagerPool.getPackageManagers() != null
                && packageManagerPool.getPackageManagers().size() >= 3) {
            Toast.makeText(mContext, "最多支持三门课程同时下载！",
                    Toast.LENGTH_SHORT).show();
        } else {
            // A manager is created only when none exists for this course, so repeated taps don't
            // start duplicate requests. The button still switches to the progress look either way.
            if (!packageManagerPool.hasPackageManager(mStoreCourse)) {
                PackageManager packageManager = new PackageManager(mContext);
                packageManager.requestPackage(mStoreCourse, this);
                packageManagerPool.addPackageManager(packageManager);
            }
            setDownloadButton(false);
            startAnimation();
        }
    }

    /**
     * Rebinds the same course and position so the row picks up the new status (status 3 hides the
     * button). Progress is applied again because setStoreCourse does not touch it.
     */
    @Override
    public void onPackageRequestFinish() {

        setStoreCourse(mStoreCourse, mPosition);
        setLearnProgress(mLearnProgress);
    }

    @Override
    public void onPackageRequestProcess(int percentage) {
        mDownloadButton.setText(String.format("%d%%", percentage));
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void onPackageRequestFail(String error) {
        // The button goes back to the rectangular "下载" state before the message is shown.
        setDownloadButton(true);
        stopAnimation();
        // The error code "1" is replaced with a retry message; any other string, including null,
        // is passed to showMsg unchanged.
        if (error != null && error.equals("1")) {
            error = "下载失败，请重试！";
        }
        ((BaseActivity) mContext)
                .showMsg(error, 1);
    }

    /**
     * true gives the rectangle sized by download_button_height and download_button_width labelled
     * "下载". false gives a square oval sized by download_button_oval labelled with the course's
     * progress, e.g. 37 becomes "37%", so a course must be bound for false.
     */
    private void setDownloadButton(boolean init) {
        if (init) {
            ViewGroup.LayoutParams layoutParams = mDownloadButton
                    .getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(
                    R.dimen.download_button_height);
            layoutParams.width = (int) getResources().getDimension(
                    R.dimen.download_button_width);
            mDownloadButton.setLayoutParams(layoutParams);
            mDownloadButton
                    .setBackgroundResource(R.drawable.download_button_shape);
            mDownloadButton.setGravity(Gravity.CENTER);
            mDownloadButton.setText("下载");

        } else {
            ViewGroup.LayoutParams layoutParams = mDownloadButton
                    .getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(
                    R.dimen.download_button_oval);
            layoutParams.width = (int) getResources().getDimension(
                    R.dimen.download_button_oval);
            mDownloadButton.setLayoutParams(layoutParams);
            mDownloadButton.setGravity(Gravity.CENTER);
            mDownloadButton
                    .setBackgroundResource(R.drawable.download_button_shape_oval);
            int _progress = mStoreCourse.getProgress();
            mDownloadButton.setText(String.format("%d%%", _progress));
        }
    }

    private void stopAnimation() {
    }

    private void startAnimation() {
    }

    /**
     * A course must be bound first, since its page size is read here. A non-null progress with
     * page size above 0 is calculated against that size and shown. Null progress or a page size of
     * 0 shows "0%", "00:00:00" and "0分".
     */
    public void setLearnProgress(LearnProgress learnProgress) {
        mLearnProgress = learnProgress;
        if (mLearnProgress != null && mStoreCourse.getPageSize() > 0) {
            mLearnProgress.calc(mStoreCourse.getPageSize());
            mLearnProgressTextView.setText(String.format("%d%%",
                    mLearnProgress.getProgress()));
            // TimeUtil formats the stored study time; the score gets the "分" suffix.
            mStudyTime.setText(TimeUtil.secondToString(learnProgress
                    .getStudyTime()));
            mScore.setText(mLearnProgress.getScore() + "分");
        } else {
            mLearnProgressTextView.setText("0%");
            mStudyTime.setText("00:00:00");
            mScore.setText("0分");
        }
    }
}
