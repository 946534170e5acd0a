/*
 * Lazily creates and caches one instance of each manager, all built from a single application
 * Context held in a static field. checkManagerFactory must run with a real Context before the
 * first managerFactory call, because the private constructor and StyleUtil.initialize receive that
 * static field. Each accessor builds its manager on first use and returns the cached one
 * afterwards. performLogout and updateApp drop most cached managers and cancel pending package
 * downloads, so the next accessor call builds fresh instances.
 */
package com.syrarel.leitea.manager;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.myclass.MyClassManager;
import com.syrarel.leitea.myclass.StudentManager;
import com.syrarel.leitea.record.dao.StudyRecordDao;
import com.syrarel.leitea.record.dao.SyncRecordDao;
import com.syrarel.leitea.record.dao.SyncRecordHistoryDao;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;

public class ManagerFactory {
    private static ManagerFactory mManagerFactory;
    private QuestionManager mQuestionManager;
    private AccountManager mAccountManager;
    private CourseManager mCourseManager;
    private SyncManager mSyncManager;
    private PackageManagerPool mPackageManagerPool;
    private ImageManager mImageManager;
    private CommentManager mCommentManager;
    private FeedsManager mFeedsManager;
    private StudentManager studentManager;
    /**
     * Activity class chosen by callers through setTaskActivity; cleared on logout and update.
     */
    private Class mTaskActivity;
    private MyClassManager myClassManager;

    /**
     * Stored as the application context, so it is not tied to any single activity's lifetime.
     */
    private static Context mContext;

    /**
     * Only assigns when mContext is still unset; since managerFactory passes mContext itself, the
     * field must already be set by checkManagerFactory, or getApplicationContext is called on
     * null.
     */
    private ManagerFactory(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    public static ManagerFactory managerFactory() {
        if (mManagerFactory == null) {
            mManagerFactory = new ManagerFactory(mContext);
            StyleUtil.initialize(mContext);
        }

        return mManagerFactory;
    }

    /**
     * The first non-null context wins; later calls with other contexts leave mContext unchanged.
     */
    public static void checkManagerFactory(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    public Class getTaskActivity() {
        return mTaskActivity;
    }

    public void setTaskActivity(Class taskActivity) {
        mTaskActivity = taskActivity;
    }

    public MyClassManager myClassManager() {
        if (myClassManager == null) {
            myClassManager = new MyClassManager(mContext);
        }

        return myClassManager;
    }

    public StudentManager studentManager() {
        if (studentManager == null) {
            studentManager = new StudentManager(mContext);
        }

        return studentManager;
    }

    public AccountManager accountManager() {
        if (mAccountManager == null) {
            mAccountManager = new AccountManager(mContext);
        }

        return mAccountManager;
    }

    public CourseManager courseManager() {
        if (mCourseManager == null) {
            mCourseManager = new CourseManager(mContext);
        }

        return mCourseManager;
    }

    /**
     * Closes the old manager's database before replacing it, so at most one CourseManager holds it
     * open; a new instance is created even when none existed.
     */
    public void resetCourseManager() {
        if (mCourseManager != null) {
            mCourseManager.closeDatabase();
            mCourseManager = null;
        }
        mCourseManager = new CourseManager(mContext);
    }

    public SyncManager syncManager() {
        if (mSyncManager == null) {
            mSyncManager = new SyncManager(mContext);
        }

        return mSyncManager;
    }

    public PackageManagerPool packageManagerPool() {
        if (mPackageManagerPool == null) {
            mPackageManagerPool = new PackageManagerPool(mContext);
        }

        return mPackageManagerPool;
    }

    public ImageManager imageManager() {
        if (mImageManager == null) {
            mImageManager = new ImageManager(mContext);
        }

        return mImageManager;
    }

    public CommentManager commentManager() {
        if (mCommentManager == null) {
            mCommentManager = new CommentManager(mContext);
        }

        return mCommentManager;
    }

    public FeedsManager feedbackManager() {
        if (mFeedsManager == null) {
            mFeedsManager = new FeedsManager(mContext);
        }

        return mFeedsManager;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Does nothing unless an AccountManager was created. It tears down record stores, clears push
     * notifications and resets the account before dropping managers. Feeds, question, class and
     * student managers stay cached.
     */
    public void performLogout() {
        if (mAccountManager != null) {
            RecordManager.onDestroy();
            StudyRecordDao.destroy();
            SyncRecordDao.destroy();
            SyncRecordHistoryDao.destroy();
            JPushInterface.clearAllNotifications(LEIApplication.getInstance());
            mAccountManager.performReset();
            mAccountManager = null;
            if (mCourseManager != null) {
                // The course manager is destroyed before its reference is dropped, unlike the
                // other cached managers, which are only nulled.
                mCourseManager.destroy();
            }
            mCourseManager = null;
            mSyncManager = null;
            mImageManager = null;
            mCommentManager = null;
            mTaskActivity = null;
            if (mPackageManagerPool != null) {
                // getPackageManagers returns a new list, so each pending download is cancelled
                // from a snapshot of the pool.
                ArrayList<PackageManager> packageManagers = mPackageManagerPool.getPackageManagers();
                for (PackageManager packageManager : packageManagers) {
                    packageManager.cancelPackageRequest();
                }
                mPackageManagerPool = null;
            }
        }
    }

    /**
     * Unlike performLogout this runs unconditionally and resets no account or record stores. It
     * also drops the feeds manager, but closes no course database. Question, class and student
     * managers stay cached.
     */
    public void updateApp() {
        mAccountManager = null;
        mCourseManager = null;
        mSyncManager = null;
        mImageManager = null;
        mCommentManager = null;
        mFeedsManager = null;
        mTaskActivity = null;
        if (mPackageManagerPool != null) {
            ArrayList<PackageManager> packageManagers = mPackageManagerPool.getPackageManagers();
            for (PackageManager packageManager : packageManagers) {
                packageManager.cancelPackageRequest();
            }
            mPackageManagerPool = null;
        }
    }

    public QuestionManager getQuestionManager() {
        if (mQuestionManager == null) {
            mQuestionManager = new QuestionManager(mContext);
        }
        return mQuestionManager;
    }

}
