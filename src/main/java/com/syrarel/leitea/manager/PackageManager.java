/*
 * Drives one course package download and then parses the result into a Course. requestPackage
 * saves the StoreCourse with status 2 and starts a PackageLoader, whose callbacks forward progress
 * to a PackageManagerCallback. When the download, the learning bookmarks step or the
 * download-count step ends, parsing runs on a background thread and posts its result through a
 * Handler. On success the course gets status 3 and progress 100, is saved, is removed from the
 * PackageManagerPool, and a broadcast is sent. Analytics events mark begin, end and failure.
 */
package com.syrarel.leitea.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.syrarel.leitea.courseparse.Course;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.loader.PackageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

public class PackageManager {
    /**
     * Message codes the parse thread posts to mParseHandler.
     */
    private final static int PARSE_HANDLER_MESSAGE_SUCCEED = 0;
    private final static int PARSE_HANDLER_MESSAGE_FAIL = 1;

    private Context mContext;
    private PackageLoader mPackageLoader;
    private PackageManagerCallback mPackageManagerCallback;
    private StoreCourse mStoreCourse;
    private Handler mParseHandler;

    /**
     * Background thread running CourseParser; its result reaches handleParseSucceed or
     * handleParseFail only through mParseHandler.
     */
    private Thread mParseThread;

    public PackageManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A logged-in user is required, since the token, user id and analytics data all read
     * accountManager().getUser(). Calling again reuses the existing loader and cancels its running
     * request before restarting with the new course.
     */
    public void requestPackage(StoreCourse storeCourse,
                               PackageManagerCallback callback) {
        mPackageManagerCallback = callback;
        mStoreCourse = storeCourse;
        // Status is written and saved before the loader starts; handleParseSucceed later moves it
        // to 3.
        mStoreCourse.setStatus(2);
        CourseManager courseManager = ManagerFactory.managerFactory()
                .courseManager();
        courseManager.updateStoreCourse(mStoreCourse, true);
        // The loader and its callback are created only once per PackageManager, or again after
        // cancelPackageRequest nulls the loader.
        if (mPackageLoader == null) {
            mPackageLoader = new PackageLoader(mContext);
            AccountManager accountManager = ManagerFactory.managerFactory()
                    .accountManager();
            mPackageLoader.setToken(accountManager.getUser().getToken());
            mPackageLoader.setUserId(accountManager.getUser().getUserID());
            mPackageLoader
                    .setPackageLoaderCallback(new PackageLoader.PackageLoaderCallback() {
                        @Override
                        public void onPackageDownloadRequestFinish() {
                            // 99 is reported once downloading ends, leaving the step to 100 for a
                            // successful parse.
                            mStoreCourse.setProgress(99);
                            if (mPackageManagerCallback != null) {
                                mPackageManagerCallback
                                        .onPackageRequestProcess(99);
                            }
                            performCourseParse(mStoreCourse);
                        }

                        @Override
                        public void onPackageDownloadRequestProcess(long process) {
                            // Example: size 1000 and 500 bytes gives 50. 990 bytes gives 99.0,
                            // which is capped to 97. A size of 0 or less reports 0 and leaves the
                            // stored progress untouched.
                            if (mStoreCourse.getSize() > 0) {
                                // download progress is capped at 97 until parsing completes
                                double progress = ((process * 100.0) / mStoreCourse
                                        .getSize());
                                if (progress > 97.0) {
                                    progress = 97.0;
                                }
                                mStoreCourse.setProgress((int) progress);

                                if (mPackageManagerCallback != null) {
                                    mPackageManagerCallback
                                            .onPackageRequestProcess((int) progress);
                                }
                            } else {
                                if (mPackageManagerCallback != null) {
                                    mPackageManagerCallback
                                            .onPackageRequestProcess(0);
                                }
                            }
                        }

                        @Override
                        public void onPackageDownloadRequestFail(String message) {
                            // On download failure the listener is told and the manager leaves the
                            // pool. The loader and stored course stay as they are.
                            HashMap<String, String> eventData = new HashMap<>();
                            eventData.put("userId", ManagerFactory.managerFactory()
                                    .accountManager().getUser().getUserID());
                            eventData.put("courseId",
                                    mStoreCourse.getId());
                            eventData.put("courseLink",
                                    mStoreCourse.getLink());
                            MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL", eventData);

                            if (mPackageManagerCallback != null) {
                                mPackageManagerCallback
                                        .onPackageRequestFail(message);
                            }
                            PackageManagerPool packageManagerPool = ManagerFactory
                                    .managerFactory().packageManagerPool();
                            packageManagerPool.removePackageManager(mStoreCourse);
                        }

                        // Records, then notes, then bookmarks are requested in a chain. Each step
                        // moves on whether it finished or failed, so one failed request never
                        // stops the sequence.
                        @Override
                        public void onPackageLearningRecordsRequestFinish() {
                            mPackageLoader.requestLearningNotes();
                        }

                        @Override
                        public void onPackageLearningRecordsRequestFail(String message) {
                            mPackageLoader.requestLearningNotes();
                        }

                        @Override
                        public void onPackageLearningNotesRequestFinish() {
                            mPackageLoader.requestLearningBookmarks();
                        }

                        @Override
                        public void onPackageLearningNotesRequestFail(String message) {
                            mPackageLoader.requestLearningBookmarks();
                        }

                        @Override
                        public void onPackageLearningBookmarksRequestFinish() {
                            // The end of the bookmarks step, successful or not, starts parsing
                            // with progress at 99.
                            mStoreCourse.setProgress(99);
                            if (mPackageManagerCallback != null) {
                                mPackageManagerCallback
                                        .onPackageRequestProcess(99);
                            }
                            performCourseParse(mStoreCourse);
                        }

                        @Override
                        public void onPackageLearningBookmarksRequestFail(String message) {
                            mStoreCourse.setProgress(99);
                            if (mPackageManagerCallback != null) {
                                mPackageManagerCallback
                                        .onPackageRequestProcess(99);
                            }
                            performCourseParse(mStoreCourse);
                        }

                        @Override
                        public void onPackageDownloadCountRequestFinish() {
                            // The download-count step, on success or failure alike, also ends in
                            // parsing.
                            mStoreCourse.setProgress(99);
                            if (mPackageManagerCallback != null) {
                                mPackageManagerCallback
                                        .onPackageRequestProcess(99);
                            }
                            performCourseParse(mStoreCourse);
                        }

                        @Override
                        public void onPackageDownloadCountRequestFail(String message) {
                            mStoreCourse.setProgress(99);
                            if (mPackageManagerCallback != null) {
                                mPackageManagerCallback
                                        .onPackageRequestProcess(99);
                            }
                            performCourseParse(mStoreCourse);
                        }
                    });
        } else {
            mPackageLoader.cancel();
        }
        // The loader is given the current course on every request, including the reuse path.
        mPackageLoader.setStoreCourse(mStoreCourse);
        mPackageLoader.requestPackage();

        // DOWNLOAD_BEGIN is logged after the request is started; the matching DOWNLOAD_END or
        // DOWNLOAD_FAIL come from the callbacks and parse handlers.
        HashMap<String, String> eventData = new HashMap<>();
        eventData.put("userId", ManagerFactory.managerFactory()
                .accountManager().getUser().getUserID());
        eventData.put("courseId", mStoreCourse.getId());
        eventData.put("courseLink", mStoreCourse.getLink());
        MobclickAgent.onEvent(mContext, "DOWNLOAD_BEGIN", eventData);
    }

    /**
     * Detaches the loader's callback and clears the course and listener, so a parse finishing
     * later finds mStoreCourse null and does nothing. The manager is not removed from the
     * PackageManagerPool here.
     */
    public void cancelPackageRequest() {
        if (mPackageLoader != null) {
            mPackageLoader.cancel();
            mPackageLoader.setPackageLoaderCallback(null);
        }
        mPackageLoader = null;
        mPackageManagerCallback = null;
        mStoreCourse = null;
    }

    public void setPackageManagerCallback(PackageManagerCallback callback) {
        mPackageManagerCallback = callback;
    }

    public StoreCourse getStoreCourse() {
        return mStoreCourse;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread calling this method,
     * so that thread must have a Looper, and the parse handlers run on it rather than on the parse
     * thread.
     */
    @SuppressWarnings("deprecation")
    private void performCourseParse(final StoreCourse storeCourse) {

        final PackageManager pm = this;
        mParseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == PARSE_HANDLER_MESSAGE_SUCCEED) {
                    Course course = (Course) msg.obj;
                    pm.handleParseSucceed(course);
                } else if (msg.what == PARSE_HANDLER_MESSAGE_FAIL) {
                    pm.handleParseFail();
                }
            }
        };
        mParseThread = new Thread() {
            @Override
            public void run() {
                CourseParser courseParser = new CourseParser();
                // A null result from the parser is treated as a failed parse.
                Course course = courseParser.parseCourse(mStoreCourse);
                if (course != null) {
                    Message msg = Message.obtain();
                    msg.what = PARSE_HANDLER_MESSAGE_SUCCEED;
                    msg.obj = course;
                    mParseHandler.sendMessage(msg);
                } else {
                    mParseHandler.sendEmptyMessage(PARSE_HANDLER_MESSAGE_FAIL);
                }
            }
        };
        mParseThread.start();
    }

    /**
     * Skipped when the request was cancelled. Saving happens before the listener and the
     * broadcast, so receivers read the updated store course. Progress 100 is reported before
     * onPackageRequestFinish.
     */
    private void handleParseSucceed(final Course course) {
        if (mStoreCourse != null) {
            mStoreCourse.setProgress(100);
            mStoreCourse.setStatus(3);
            mStoreCourse.setCourse(course);

            course.setCreateDate(new Date());
            // The expiry comes from the store course limit, while the creation date is the moment
            // parsing succeeded.
            course.setExpireDate(mStoreCourse.getLimit());

            // update database
            CourseManager courseManager = ManagerFactory.managerFactory()
                    .courseManager();
            courseManager.updateStoreCourse(mStoreCourse);
            courseManager.updateMyStoreCourses();

            HashMap<String, String> eventData = new HashMap<>();
            eventData.put("userId", ManagerFactory.managerFactory()
                    .accountManager().getUser().getUserID());
            eventData.put("courseId", mStoreCourse.getId());
            eventData.put("courseLink", mStoreCourse.getLink());
            MobclickAgent.onEvent(mContext, "DOWNLOAD_END", eventData);

            if (mPackageManagerCallback != null) {
                mPackageManagerCallback.onPackageRequestProcess(100);
            }

            if (mPackageManagerCallback != null) {
                mPackageManagerCallback.onPackageRequestFinish();
            }
            PackageManagerPool packageManagerPool = ManagerFactory
                    .managerFactory().packageManagerPool();
            packageManagerPool.removePackageManager(mStoreCourse);
            Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Logs DOWNLOAD_FAIL and reports a null message. It leaves the status unchanged and the
     * manager in the pool, unlike a download failure, which removes it.
     */
    private void handleParseFail() {
        if (mStoreCourse == null) {
            return;
        }
        HashMap<String, String> eventData = new HashMap<>();
        eventData.put("userId", ManagerFactory.managerFactory()
                .accountManager().getUser().getUserID());
        eventData.put("courseId",
                mStoreCourse.getId());
        eventData.put("courseLink",
                mStoreCourse.getLink());
        MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL", eventData);
        if (mPackageManagerCallback != null) {
            mPackageManagerCallback.onPackageRequestFail(null);
        }
    }

    /**
     * Progress values run from 0 to 100: downloading reports at most 97, 99 is sent before
     * parsing, and 100 is sent on success.
     */
    public interface PackageManagerCallback {
        void onPackageRequestFinish();

        void onPackageRequestProcess(int process);

        void onPackageRequestFail(String message);
    }

}
