/*
 * Drives the download and extraction of one lesson's package through a DownloadUtil thread, and
 * mirrors its progress into the Lesson object, the course database and a LessonManagerCallback.
 * startDownload builds the paths, marks the lesson as downloading and hands DownloadUtil a
 * main-looper Handler. handleDownloadMessage then updates status, progress and length per message
 * code, saving the lesson on a background thread. A request counter tags each start, so messages
 * from a cancelled or superseded thread are ignored. On finish or failure the manager takes itself
 * out of LessonManagerPool and notifies the callback.
 */
package com.syrarel.leitea.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.util.DownloadUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

/**
 * 单元音视频下载：GET <课程包链接目录>/<courseId>/lesson-NN.zip 到 <解压目录>/lesson-NN/lesson.zip，
 * 解压到 <解压目录>/lesson-NN/ (由 DownloadUtil 完成)，进度通过 LessonManagerCallback 回调
 */
public class LessonManager {

    private Context mContext;
    private StoreCourse mStoreCourse;
    private Lesson mLesson;
    private LessonManagerCallback mLessonManagerCallback;
    private DownloadUtil mDownloadUtil;
    private int mRequestId = 0; // 取消后旧线程的消息不再处理

    public LessonManager(Context context) {
        // Holds the application context so a long download does not keep an activity alive.
        mContext = context.getApplicationContext();
    }

    public void requestLesson(StoreCourse storeCourse, Lesson lesson,
                              LessonManagerCallback callback) {
        mStoreCourse = storeCourse;
        mLesson = lesson;
        mLessonManagerCallback = callback;
        startDownload();
    }

    /**
     * 下载线程已停止时从已下载的位置继续下载
     */
    public void resume() {
        // Restarts only when there is a lesson to fetch and no download thread is running; a live
        // thread is left alone.
        if (mStoreCourse != null && mLesson != null
                && (mDownloadUtil == null || !mDownloadUtil.isAlive())) {
            startDownload();
        }
    }

    public void cancelPackageRequest() {
        // Bumping the counter makes the old thread's Handler ignore every message it still sends.
        // The course and lesson stay set, so resume can start again.
        mRequestId++;
        if (mDownloadUtil != null) {
            mDownloadUtil.setRun(false);
            mDownloadUtil = null;
        }
        mLessonManagerCallback = null;
    }

    public void setLessonManagerCallback(LessonManagerCallback callback) {
        mLessonManagerCallback = callback;
    }

    public StoreCourse getStoreCourse() {
        return mStoreCourse;
    }

    public Lesson getLesson() {
        return mLesson;
    }

    private void startDownload() {
        // Each start gets a new ID, which the Handler below compares with mRequestId when a
        // message arrives.
        final int requestId = ++mRequestId;
        int lessonNumber = mLesson.getIndex() + 1;
        // The lesson number is 1-based and zero-padded: extract dir "E" and index 0 give
        // "E/lesson-01", with the zip at "E/lesson-01/lesson.zip".
        String extractPath = String.format("%s/lesson-%02d", mStoreCourse.getExtract(), lessonNumber);
        new File(extractPath).mkdirs();
        String downloadPath = extractPath + "/lesson.zip";
        String link = mStoreCourse.getLink();
        // The remote path replaces the last segment of the course link: link "a/b/c.zip", course
        // ID "42" and index 0 give "a/b/42/lesson-01.zip".
        String requestPath = String.format("%s%s/lesson-%02d.zip",
                link.substring(0, link.lastIndexOf("/") + 1), mStoreCourse.getId(), lessonNumber);

        // Status 2 marks downloading, the same value the progress messages below set.
        mLesson.setStatus(2);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (requestId == mRequestId) {
                    handleDownloadMessage(msg);
                }
            }
        };
        mDownloadUtil = new DownloadUtil(lessonNumber, mStoreCourse, downloadPath,
                requestPath, extractPath, handler);
        mDownloadUtil.start();
    }

    private void handleDownloadMessage(Message msg) {
        switch (msg.what) {
            case 4: // 文件大小
                mLesson.setLength((Long) msg.obj);
                saveLesson();
                break;
            case 2: // 进度 0-100
                // Skips messages that repeat the current status and percentage, so the callback
                // fires only on change.
                if (mLesson.getStatus() != 2 || mLesson.getProgress() != msg.arg1) {
                    mLesson.setStatus(2);
                    mLesson.setProgress(msg.arg1);
                    if (mLessonManagerCallback != null) {
                        mLessonManagerCallback.onLessonRequestProcess(msg.arg1);
                    }
                }
                break;
            case 5: // 解压中
                mLesson.setStatus(5);
                if (mLessonManagerCallback != null) {
                    mLessonManagerCallback.onExtracting();
                }
                break;
            case 1: { // 解压完成
                // The thread is done, so the reference is cleared; resume checks it when deciding
                // whether to restart.
                mDownloadUtil = null;
                mLesson.setProgress(100);
                mLesson.setStatus(1);
                saveLesson();
                onEvent("LESSON_DOWNLOAD_END");
                LessonManagerCallback callback = mLessonManagerCallback;
                removeFromPool();
                if (callback != null) {
                    callback.onLessonRequestFinish();
                }
                break;
            }
            case 0: { // 失败：删除未完成的文件，下次重新下载
                mDownloadUtil = null;
                // Rebuilds the same zip path as startDownload and deletes the partial file; with
                // length and progress reset, the next attempt starts from zero.
                File zip = new File(String.format("%s/lesson-%02d/lesson.zip",
                        mStoreCourse.getExtract(), mLesson.getIndex() + 1));
                if (zip.exists()) {
                    zip.delete();
                }
                mLesson.setProgress(0);
                mLesson.setLength(0L);
                mLesson.setStatus(0);
                saveLesson();
                onEvent("LESSON_DOWNLOAD_FAIL");
                LessonManagerCallback callback = mLessonManagerCallback;
                removeFromPool();
                if (callback != null) {
                    callback.onLessonRequestFail("单元下载失败，请稍后重试！");
                }
                break;
            }
        }
    }

    private void removeFromPool() {
        // The pool key uses the 0-based index, e.g. course "42" with index 0 gives "42-0". The
        // entry is removed only if it still maps to this instance, so a newer manager under the
        // same key stays.
        String key = String.format("%s-%s", mStoreCourse.getId(), mLesson.getIndex());
        LessonManagerPool pool = LessonManagerPool.getInstance();
        if (pool.getLessonManager(key) == this) {
            pool.removeLessonManager(key);
        }
    }

    private void saveLesson() {
        final String courseId = mStoreCourse.getId();
        final Lesson lesson = mLesson;
        // Each save runs on its own thread and passes the same Lesson object rather than a copy,
        // so it stores whatever the object holds when updateLesson reads it.
        new Thread() {
            @Override
            public void run() {
                ManagerFactory.managerFactory().courseManager().updateLesson(courseId, lesson);
            }
        }.start();
    }

    private void onEvent(String eventId) {
        HashMap<String, String> eventData = new HashMap<>();
        eventData.put("userId", ManagerFactory.managerFactory()
                .accountManager().getUser().getUserID());
        eventData.put("courseID", mStoreCourse.getId());
        // Analytics data uses the 1-based lesson number, unlike the 0-based pool key.
        eventData.put("lessonIndex", (mLesson.getIndex() + 1) + "");
        MobclickAgent.onEvent(mContext, eventId, eventData);
    }

    public interface LessonManagerCallback {
        void onLessonRequestFinish();

        void onLessonRequestProcess(int percentage);

        void onLessonRequestFail(String message);

        void onExtracting();
    }

}
