/*
 * Uploads a local file to Qiniu storage and blocks the caller until the upload finishes or times
 * out, then returns the stored key or the text error. upload2Qiniu builds a key from a prefix for
 * the upload type, the account's user id and the file name, and fetches an upload token from the
 * backend. It then starts the upload and waits on a CountDownLatch that the completion callback
 * counts down after setting result. The method is synchronized because result and signal are
 * per-instance fields shared with the callbacks.
 */
package com.syrarel.leitea.util;

import android.annotation.SuppressLint;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.syrarel.leitea.manager.ManagerFactory;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadUtil
{
    static public final int CHATTYPE = 0;
    static public final int COURSERECORD = 1;
    static public final int HOMERECORD = 2;
    static public final int VOTE = 3;
    public static final String RECORDURL = "android/record/lei/";
    /**
     * The value 300 is used with TimeUnit.MINUTES below, so the wait lasts up to 300 minutes.
     */
    private static final int TIMEOUT = (int) (5 * 60);

    public static HashMap<Integer, String> RecordTypeMap = new HashMap<Integer, String>();
    static
    {
        // Key prefixes for each upload type; a type missing from this map makes the key start with
        // null.
        RecordTypeMap.put(CHATTYPE, RECORDURL + "chat");
        RecordTypeMap.put(COURSERECORD, RECORDURL + "course");
        RecordTypeMap.put(HOMERECORD, RECORDURL + "homework");
        RecordTypeMap.put(VOTE, "lei/vote/pic");
    }

    public interface UploaderProgressInteger
    {
        public void onUploading(String key, double percent);
    }

    private UploadManager uploadManager;
    private String result;
    private final String getTokenUrl = WebURLConstans.BACKEND_SERVICE_HOST + "/token/getToken";
    CountDownLatch signal;
    public boolean cancel = false;

    public UploadUtil()
    {
        uploadManager = new UploadManager();
    }

    @SuppressLint("NewApi")
    public synchronized String upload2Qiniu(File file, int uploadType, UploaderProgressInteger callback)
    {
        // Both are reset on each call, so result stays error if the wait ends before the callback
        // runs.
        cancel = false;
        result = "error";

        signal = new CountDownLatch(1);

        String fileName = file.getName();
        String oldName = file.getAbsolutePath();
        if (StringUtil.containsChinese(fileName) || fileName.indexOf(" ") != -1)
        {
            // A name with Chinese characters or spaces is replaced by a generated name that keeps
            // the extension. The name must contain a dot, since lastIndexOf returning -1 makes
            // substring throw.
            fileName = fileName.substring(fileName.lastIndexOf("."), fileName.length());
            fileName = StringUtil.getFileName() + fileName;

            File newFile = new File(file.getParent() + "/" + fileName);
            // The original path is kept in oldName and restored before each of the two returns
            // below.
            file.renameTo(newFile);
            file = newFile;
        }

        String userName = ""
                + ManagerFactory.managerFactory().accountManager()
                        .getAccount().getUserID();

        // Example: type COURSERECORD, user 42 and file a.amr give
        // android/record/lei/course/42/a.amr.
        String newKey = String.format("%s/%s/%s",
                RecordTypeMap.get(uploadType), userName, fileName);

        String strParams = "filename=" + newKey;
        String token = URLConnectionUtil.doPost(getTokenUrl, strParams);
        // A null token, or the text -1 from the backend, aborts with error after the file name is
        // restored.
        if (token == null || token.equals("-1"))
        {
            file.renameTo(new File(oldName));
            return "error";
        }

        LogUtil.err(file.getAbsolutePath());

        uploadManager.put(file, newKey,
                token, new UpCompletionHandler()
                {
                    @Override
                    public void complete(String key,
                            ResponseInfo info, JSONObject res)
                    {
                        if (info != null && info.statusCode == 200)
                        {
                            // A key whose extension FileUtil.isAudioFile accepts is reported with
                            // .mp3 in place of that extension, so .../a.amr becomes .../a.mp3;
                            // replace swaps every occurrence of that text in the key. Other keys
                            // are returned unchanged.
                            int index = key.lastIndexOf(".");
                            String temp = key.substring(index);
                            if (FileUtil.isAudioFile(temp) && StringUtil.valid(temp))
                            {
                                if (!".mp3".equals(temp))
                                {
                                    temp = key.replace(temp, ".mp3");
                                }
                                else
                                {
                                    temp = key;
                                }
                            }
                            else
                            {
                                temp = key;
                            }
                            result = temp;
                        }
                        else
                        {
                            result = "error";
                        }

                        // The count-down releases the waiting upload2Qiniu call, so it has to run
                        // on both the success path and the failure path.
                        signal.countDown();
                    }
                }, new UploadOptions(null, null, false, new UpProgressHandler()
                {
                    @Override
                    public void progress(String key, double percent)
                    {
                        if (callback != null)
                            callback.onUploading(key, percent);
                    }
                }, new UpCancellationSignal()
                {
                    @Override
                    public boolean isCancelled()
                    {
                        // Setting cancel to true from another thread makes Qiniu see the upload as
                        // cancelled.
                        return cancel;
                    }
                }));

        try
        {
            // An interrupt ends the wait early and is only logged; result then holds whatever the
            // callback has set so far.
            signal.await(TIMEOUT, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        file.renameTo(new File(oldName));

        return result;
    }

    private static boolean compareDate(Date d)
    {
        long cl = Calendar.getInstance().getTime().getTime();
        long vl = d.getTime();

        // True when more than 300 seconds have passed since d.
        if ((cl - vl) / 1000 > 5 * 60)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
