/*
 * Bridges web-page calls to native file handling: picking files, uploading them one at a time on a
 * background thread, and downloading remote files into the app's download folder. The string form
 * of execute handles the select, upload, stop, delete, detail and lookup actions. The JSONArray
 * form starts downloads. Both report back through the callback and through JavaScript calls sent
 * with sendJsMethod. The chosen files come back from SelectFileActivity in onActivityResult, and
 * upload works from that set. Downloads sit in a shared queue that startDownload drains from the
 * head, and each finished one is recorded in a per-user table so a later request for the same
 * remote path reuses the local copy.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.syrarel.cordova.SelectFileActivity;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.FileUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.UploadUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFilePlugin extends BaseCordovaListener {

    /**
     * Pairs one xUtils HTTP helper with the remote URL and local target it is queued for. handler
     * stays null until startDownload begins this entry, which is how a running entry is told apart
     * from a waiting one.
     */
    class MyDownload extends HttpUtils {
        HttpHandler<File> handler;
        String remoteFilePath;
        String filePath;

        /**
         * Stops the transfer if it was started; a waiting entry has no handler, so nothing happens
         * for it.
         */
        public void cancel() {
            if (null != handler) {
                handler.cancel();
            }
        }
    }

    /**
     * Row stored after each successful download, mapping a remote path to the local file it was
     * saved to; checkDownloadFile looks rows up by remoteFilePath.
     */
    @Table(name = "t_downloadfile_tab")
    static class DownloadFile {
        @Id
        int id;
        String remoteFilePath;
        String filePath;
    }

    private final String ACTION_UPLOAD = "upload";
    private final String ACTION_STOP_UPLOAD = "stopUpload";
    private final String ACTION_GET_DOWNLOAD_FILEPATH = "getDownloadFilePath";
    private final String ACTION_DOWNLOAD = "download";
    private final String ACTION_CANCEL_DOWNLOAD = "cancelDownload";
    private final String ACTION_DELETE = "delete";
    private final String ACTION_FILE_DETAIL = "fileDetail";
    private final String ACTION_SELECT_FILES = "selectFile";
    private final String ACTION_CLEAR_SELECTED_FILES = "clearSelectFiles";

    /**
     * Format strings for JavaScript calls. The %s slots are filled with JSONObject.quote output,
     * so paths arrive as quoted string literals; the %d slots take whole percentages or an error
     * code.
     */
    private final String JS_METHOD_UPLOAD_FILE_PROGRESS = "javascript:uploadFileProgress(%s, %d)";
    private final String JS_METHOD_UPLOAD_PROGRESS = "javascript:uploadProgress(%d)";
    private final String JS_METHOD_CLIENT_ERROR = "javascript:clientError(%d, '%s')";
    private final String JS_METHOD_ONUPLOAD_SUCCESS = "javascript:onUploadSuccessed(%s, %s)";
    private final String JS_METHOD_DOWNLOAD = "javascript:download(%s, %d)";
    private final String JS_METHOD_DOWNLOAD_PRO = "javascript:download(%d)";

    /**
     * Absolute paths picked in SelectFileActivity. Null until the first activity result, and
     * replaced whole by each later result.
     */
    private HashSet<String> mSelectedFiles;
    /**
     * Sum of the current percentage of every file in the running upload, 0 to 100 per file; it is
     * divided by the file count when reported.
     */
    private int mTotalPro;
    private Thread mUploadThread;
    private UploadUtil mUploadUtil;

    /**
     * Download queue shared by the JavaScript thread and the download callbacks; the head entry is
     * the one in progress.
     */
    private Vector<MyDownload> mDownloadList = new Vector<MyDownload>();
    private boolean cancelDownload;

    /**
     * Latest percentage per remote path, summed across files for overall download progress.
     * mDownloadSize is the divisor: the queue length after the last download request.
     */
    private HashMap<String, Integer> mDownloadPro;
    private int mDownloadSize;
    private DbUtils mDbUtils;

    public UFilePlugin() {
        super();
        mUploadUtil = new UploadUtil();
        cancelDownload = false;
        mDownloadPro = new HashMap<String, Integer>();
        // The database is named after the logged-in user's login name, so each account keeps its
        // own record of downloaded files.
        mDbUtils = DbUtils.create(LEIApplication.getInstance().getBaseContext(), ManagerFactory.managerFactory().accountManager().getUser().getLoginName());
        try {
            mDbUtils.createTableIfNotExist(DownloadFile.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, CordovaArgs args,
                           CallbackContext callbackContext) throws JSONException {
        return super.execute(action, args, callbackContext);
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // Download arguments arrive as a JSON array of remote paths, so this overload handles
        // them. Progress state is reset and cancelDownload is cleared so an earlier cancel does
        // not block the new queue. The callback gets the download folder at once, before any file
        // has finished.
        if (ACTION_DOWNLOAD.equals(action)) {
            cancelDownload = false;
            mTotalPro = 0;
            mDownloadPro.clear();
            downloadFile(args);
            callbackContext.success(LEIApplication.appBaseDir.getAbsolutePath() + "/download");
        }
        return super.execute(action, args, callbackContext);
    }

    @Override
    public boolean execute(String action, String args, CallbackContext callbackContext) throws JSONException {
        // Quotes are stripped from the single string argument, so a quoted path such as
        // "/sdcard/a.txt" becomes /sdcard/a.txt and can be used as a path or set key; the download
        // action keeps its text as is.
        if (StringUtil.valid(args) && !ACTION_DOWNLOAD.equals(action)) {
            args = args.replaceAll("\"", "");
        }
        if (ACTION_UPLOAD.equals(action)) {
            if (null == mSelectedFiles || mSelectedFiles.size() == 0) {
                callbackContext.error("未选择文件");
            } else {
                // Clearing the flag first lets a new upload run after an earlier stop.
                mUploadUtil.cancel = false;
                uploadFile();
            }
        } else if (ACTION_STOP_UPLOAD.equals(action)) {
            // Interrupting and then nulling mUploadThread silences progress reports at once. The
            // cancel flag makes the loop quit, but the loop checks it only between files.
            if (null != mUploadThread && mUploadThread.isAlive()) {
                mUploadThread.interrupt();
                mUploadThread = null;
                callbackContext.success();
            } else {
                callbackContext.success();
            }
            mUploadUtil.cancel = true;
        } else if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
            // Every queued entry is cancelled, including ones not yet started. The flag then makes
            // any later startDownload report cancellation instead of taking the next file.
            for (MyDownload downloader : mDownloadList) {
                downloader.cancel();
            }
            cancelDownload = true;
            mDownloadList.clear();
        } else if (ACTION_DELETE.equals(action)) {
            // Only a path that is in the selection is removed, and the page then gets the updated
            // list; an unknown path gets no callback at all.
            if (null != mSelectedFiles && mSelectedFiles.contains(args)) {
                mSelectedFiles.remove(args);
                sendOnSelectedFiles();
                callbackContext.success();
            }
        } else if (ACTION_FILE_DETAIL.equals(action)) {
            // Size and time come from File, so a missing path still succeeds, with size 0 and time
            // 0.
            File file = new File(args);
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("filename", file.getName());
                resultJson.put("filesize", file.length());
                resultJson.put("lastModified", file.lastModified());
                resultJson.put("filepath", file.getAbsolutePath());
                callbackContext.success(resultJson);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        } else if (ACTION_SELECT_FILES.equals(action)) {
            // Opens the picker with the current selection, which may be null, under request code
            // 10; the result arrives in onActivityResult.
            Intent intent = new Intent(webView.getContext(),
                    SelectFileActivity.class);
            intent.putExtra("selectFiles", mSelectedFiles);
            cordova.setActivityResultCallback(this);
            cordova.getActivity()
                    .startActivityForResult(intent, 10);
        } else if (ACTION_CLEAR_SELECTED_FILES.equals(action)) {
            if (null != mSelectedFiles) {
                mSelectedFiles.clear();
            }
        } else if (ACTION_GET_DOWNLOAD_FILEPATH.equals(action)) {
            // Answers only when a record exists and its file is still on disk; otherwise no
            // callback is made.
            DownloadFile file = checkDownloadFile(args);
            if (null != file) {
                callbackContext.success(file.filePath);
            }
        }
        return super.execute(action, args, callbackContext);
    }

    /**
     * Uploads run on one new thread over a copy of the selection, so changes to mSelectedFiles
     * during the upload do not affect it.
     */
    private void uploadFile() {
        mTotalPro = 0;
        final HashSet<String> files = new HashSet<String>(mSelectedFiles);
        mUploadThread = new Thread() {
            @Override
            public void run() {
                for (final String file : files) {
                    // A path that fails StringUtil.valid ends the whole run, not just that file.
                    // Because a HashSet has no order, which files were sent before it is not
                    // fixed.
                    if (!StringUtil.valid(file)) {
                        break;
                    }
                    if (mUploadUtil.cancel) {
                        break;
                    }
                    // Each file gets its own listener whose mFilePro starts at 0, so only the
                    // change since the last report is added to mTotalPro. With two files, the
                    // first at 100 and the second at 40, mTotalPro is 140 and the overall value
                    // sent is 70.
                    String result = mUploadUtil.upload2Qiniu(new File(file), 2, new UploadUtil.UploaderProgressInteger() {
                        int mFilePro;

                        @Override
                        public void onUploading(String key, double percent) {
                            // a stopped upload no longer reports progress
                            if (null != mUploadThread) {
                                int filePro = (int) (100 * percent);
                                mTotalPro += filePro - mFilePro;
                                mFilePro = filePro;
                                sendJsMethod(String.format(JS_METHOD_UPLOAD_FILE_PROGRESS, JSONObject.quote(file), filePro));
                                sendJsMethod(String.format(JS_METHOD_UPLOAD_PROGRESS, mTotalPro / files.size()));
                            }
                        }
                    });
                    // The upload call returns the string error on failure; anything else is passed
                    // to the page as that file's result.
                    if ("error".equals(result)) {
                        sendJsMethod(String.format(JS_METHOD_CLIENT_ERROR, 1, "上传失败"));
                    } else {
                        sendJsMethod(String.format(JS_METHOD_ONUPLOAD_SUCCESS, JSONObject.quote(file), JSONObject.quote(result)));
                    }
                }
            }
        };
        mUploadThread.start();
    }

    /**
     * Queues each remote path that has no usable local copy, then starts the queue; a null or
     * empty array does nothing. The local name is the text after the last slash.
     */
    private void downloadFile(JSONArray args) {
        if (null != args && args.length() > 0) {
            for (int i = 0; i < args.length(); i++) {
                try {
                    String remoteFilePath = args.getString(i);
                    // files already downloaded and still on disk are skipped
                    DownloadFile file = checkDownloadFile(remoteFilePath);
                    if (null == file) {
                        String fileName = remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);
                        File downloadDir = new File(LEIApplication.appBaseDir.getAbsolutePath() + "/download");
                        if (!downloadDir.exists()) {
                            downloadDir.mkdirs();
                        }
                        // The target must resolve inside the download folder. A name of ..
                        // resolves to the parent folder, and an empty name from a path ending in a
                        // slash resolves to the folder itself, which lacks the trailing separator;
                        // both are skipped.
                        if (!isInsideDir(downloadDir, new File(downloadDir, fileName))) {
                            continue;
                        }
                        String target = downloadDir.getAbsolutePath() + "/" + fileName;
                        MyDownload util = new MyDownload();
                        util.remoteFilePath = remoteFilePath;
                        util.filePath = target;
                        mDownloadList.add(util);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The divisor is the queue length at this point, which leaves out the cached and
            // skipped paths above.
            mDownloadSize = mDownloadList.size();
            startDownload();
        }
    }

    /**
     * Compares canonical paths, with a separator appended to the folder so that a sibling such as
     * download2 does not pass as inside download. An IOException counts as outside.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // downloads the queued files one after another
    private void startDownload() {
        // A set cancel flag ends the chain here, and the page is told the cancellation succeeded.
        if (cancelDownload) {
            sendJsMethod("javascript:cancelDownloadSuccessed()");
        } else if (mDownloadList.size() > 0) {
            final MyDownload downloader = mDownloadList.get(0);
            // The head already has a handler while it runs. A second call, such as a new download
            // request arriving mid-transfer, therefore does not start it twice.
            if (null != downloader.handler) {
                return;
            }
            downloader.handler = downloader.download(
                    downloader.remoteFilePath, downloader.filePath,
                    new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            // On success the mapping is saved before the entry leaves the queue,
                            // and startDownload runs again to take the next head. When the queue
                            // is empty the page gets onDownloadAllSuccessed.
                            DownloadFile file = new DownloadFile();
                            file.remoteFilePath = downloader.remoteFilePath;
                            file.filePath = downloader.filePath;
                            saveDownloadFile(file);
                            mDownloadList.remove(downloader);
                            startDownload();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            String s;
                            // A 404 gets its own message, and any other failure asks the user to
                            // retry. The failed entry is dropped and the rest of the queue
                            // continues.
                            if (error.getExceptionCode() == 404) {
                                s = "没找到文件！";
                            } else {
                                s = "下载失败，请重试！";
                            }
                            sendJsMethod(String.format(JS_METHOD_CLIENT_ERROR, 1, s));
                            mDownloadList.remove(downloader);
                            startDownload();
                        }

                        @Override
                        public void onLoading(long total, long current,
                                              boolean isUploading) {
                            if (!cancelDownload) {
                                // Percentage of this file; for example, 512 of 2048 bytes gives
                                // 25.
                                int pro = (int) (((float) current / total) * 100);
                                mDownloadPro.put(downloader.remoteFilePath, pro);
                                sendJsMethod(String.format(JS_METHOD_DOWNLOAD, JSONObject.quote(downloader.remoteFilePath), pro));
                                // Overall progress averages the stored percentages over
                                // mDownloadSize, so three files with one at 100 and one at 50 give
                                // 150 / 3 = 50. When nothing was counted, this file's value is
                                // sent instead.
                                if (mDownloadSize != 0) {
                                    Iterator<Integer> _pro = mDownloadPro.values().iterator();
                                    int totalPro = 0;
                                    while (_pro.hasNext()) {
                                        totalPro += _pro.next();
                                    }
                                    sendJsMethod(String.format(JS_METHOD_DOWNLOAD_PRO, totalPro / mDownloadSize));
                                } else {
                                    sendJsMethod(String.format(JS_METHOD_DOWNLOAD_PRO, pro));
                                }
                            }
                        }
                    });
        } else {
            sendJsMethod("javascript:onDownloadAllSuccessed()");
        }
    }

    /**
     * Returns the stored record for a remote path only if its local file still exists; a missing
     * row, a deleted file or a database error all give null.
     */
    private DownloadFile checkDownloadFile(String downloadFile) {
        DownloadFile result = null;
        try {
            DownloadFile file = mDbUtils.findFirst(Selector.from(DownloadFile.class).where("remoteFilePath", "=", downloadFile));
            if (null != file && FileUtil.existFile(file.filePath)) {
                result = file;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Database errors are printed and otherwise ignored, so a failed save only means the file is
     * downloaded again next time.
     */
    private void saveDownloadFile(DownloadFile file) {
        try {
            mDbUtils.saveOrUpdate(file);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the count, the formatted total size and the file list to onSelectedFiles. The list is
     * turned into text and quoted, so the page receives a JSON string rather than an array.
     * Nothing is sent while no selection exists.
     */
    private void sendOnSelectedFiles() {
        if (null != mSelectedFiles) {
            long totalSize = 0;
            JSONArray fileItems = new JSONArray();
            for (String file : mSelectedFiles) {
                File _file = new File(file);
                totalSize += _file.length();
                JSONObject fileJson = new JSONObject();
                try {
                    fileJson.put("filepath", file);
                    fileJson.put("filename", _file.getName());
                    fileJson.put("length", _file.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fileItems.put(fileJson);
            }
            sendJsMethod(String.format("javascript:onSelectedFiles(%d, %s, %s)",
                    mSelectedFiles.size(), JSONObject.quote(FileUtil.getFileSize(totalSize)),
                    JSONObject.quote(fileItems + "")));
        }
    }

    /**
     * Any returned intent replaces the selection with its selectFiles extra and notifies the page;
     * a result without an intent keeps the old selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (null != intent) {
            mSelectedFiles = (HashSet<String>) intent
                    .getSerializableExtra("selectFiles");
            sendOnSelectedFiles();
        }
    }
}
