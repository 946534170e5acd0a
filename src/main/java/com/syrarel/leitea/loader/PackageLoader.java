/*
 * Downloads a course package archive and unpacks it, and sends requests for a course's learning
 * records, notes, bookmarks and download count, reporting each outcome through
 * PackageLoaderCallback. Callers set the course, user id and callback, then call one request
 * method, which stores the request kind in mPackageLoaderRequestType and starts the inherited
 * transfer. The handle methods dispatch on that stored kind to pick which callback to fire. For
 * the package download, handleSucceed moves unpacking onto a worker thread that reports back
 * through a Handler, so the finish or fail callback comes only after extraction ends.
 */
package com.syrarel.leitea.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.util.ApplicationUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class PackageLoader extends BaseLoader {

	public static interface PackageLoaderCallback {

		void onPackageDownloadRequestProcess(long progress);

		void onPackageDownloadRequestFinish();

		void onPackageDownloadRequestFail(String err_code);

		void onPackageLearningRecordsRequestFinish();

		void onPackageLearningRecordsRequestFail(String err_code);

		void onPackageLearningNotesRequestFinish();

		void onPackageLearningNotesRequestFail(String err_code);

		void onPackageLearningBookmarksRequestFinish();

		void onPackageLearningBookmarksRequestFail(String err_code);

		void onPackageDownloadCountRequestFinish();

		void onPackageDownloadCountRequestFail(String err_code);
	};

	private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST = 1;
	private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST = 2;
	private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST = 3;
	private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST = 4;
	private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST = 5;

	/**
	 * Each format takes the service host, course id and user id in that order, e.g. course 42 and
	 * user u1 give host/course/notes/42/u1?role=8.
	 */
	private static final String PACKAGE_LEARNING_RECORDS_REQUEST_FORMAT = "%s/course/records/%s/%s?role=8";
	private static final String PACKAGE_LEARNING_NOTES_REQUEST_FORMAT = "%s/course/notes/%s/%s?role=8";
	private static final String PACKAGE_LEARNING_BOOKMARKS_REQUEST_FORMAT = "%s/course/bookmarks/%s/%s?role=8";
	private static final String PACKAGE_DOWNLOAD_COUNT_REQUEST_FORMAT = "%s/course/mycourses/%s/%s?role=8";

	private static final int EXTRACT_HANDLER_MESSAGE_SUCCEED = 0;
	private static final int EXTRACT_HANDLER_MESSAGE_FAIL = 1;

	/**
	 * Shared by all requests: every request method overwrites it before starting and every handler
	 * reads it, so results of an earlier request still in flight are reported under the newer
	 * kind.
	 */
	private int mPackageLoaderRequestType;
	private StoreCourse mStoreCourse;
	private String mUserId;
	private PackageLoaderCallback mPackageLoaderCallback;

	private Handler mExtractHandler;
	private Thread mExtractThread;

	public PackageLoader(Context context) {
		super(context);
	}

	public void setPackageLoaderCallback(PackageLoaderCallback packageLoaderCallback) {
		mPackageLoaderCallback = packageLoaderCallback;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setStoreCourse(StoreCourse storeCourse) {
		mStoreCourse = storeCourse;
	}

	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	public void requestPackage() {
		mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST;
		String url = mStoreCourse.getLink();
		String path = mStoreCourse.getDownload();
		// With no stored download path, one is derived per user and course, e.g. user u1 and
		// course 42 give <space>/course_download_u1_42.zip; any stale file there is removed and
		// progress reset to 0, while a stored path is reused with its file kept.
		if (path == null || path.equals("")) {
			path = String.format("%s/course_download_%s_%s.zip",
					ApplicationUtil.getSpaceDirectory(mContext), mUserId, mStoreCourse.getId());
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			mStoreCourse.setDownload(path);
			mStoreCourse.setProgress(0);
		}
		// Hands the possibly updated course to the base class before the transfer to the chosen
		// path begins.
		super.setStoreCourse(mStoreCourse);
		setUrl(url);
		executeFile(path);
	}

	public void requestLearningRecords() {
		mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST;
		setUrl(String.format(PACKAGE_LEARNING_RECORDS_REQUEST_FORMAT, SERVICE_HOST,
				mStoreCourse.getId(), mUserId));
		executeGet();
	}

	public void requestLearningNotes() {
		mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST;
		setUrl(String.format(PACKAGE_LEARNING_NOTES_REQUEST_FORMAT, SERVICE_HOST,
				mStoreCourse.getId(), mUserId));
		executeGet();
	}

	public void requestLearningBookmarks() {
		mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST;
		setUrl(String.format(PACKAGE_LEARNING_BOOKMARKS_REQUEST_FORMAT, SERVICE_HOST,
				mStoreCourse.getId(), mUserId));
		executeGet();
	}

	public void requestDownloadCount() {
		mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST;
		setUrl(String.format(PACKAGE_DOWNLOAD_COUNT_REQUEST_FORMAT, SERVICE_HOST,
				mStoreCourse.getId(), mUserId));
		// Unlike the three reads above, the download count goes out as a PUT.
		executePut();
	}

	/**
	 * Progress is forwarded only for the package download; other request kinds drop it.
	 */
	public void handleProcess(long progress) {
		if (mPackageLoaderCallback != null) {
			if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST) {
				mPackageLoaderCallback.onPackageDownloadRequestProcess(progress);
			}
		}
	}

	public boolean handleResponse(String repsonse) {
		if (mPackageLoaderCallback != null) {
			if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST) {} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST) {} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST) {} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST) {}
		}
		return true;
	}

	public void handleSucceed() {
		if (mPackageLoaderCallback != null) {
			if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST) {
				// A Handler built with no arguments binds to the Looper of the thread calling
				// handleSucceed, so the extract result callbacks run there rather than on the
				// worker thread.
				mExtractHandler = new Handler() {

					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						if (msg.what == EXTRACT_HANDLER_MESSAGE_SUCCEED) {
							handleExtractSucceed();
						} else if (msg.what == EXTRACT_HANDLER_MESSAGE_FAIL) {
							handleExtractFail();
						}
					};
				};
				mExtractThread = new Thread() {

					@Override
					public synchronized void run() {
						boolean isSucceed = true;
						try {
							String extract = mStoreCourse.getExtract();
							// Without a stored extract path, a per-user, per-course directory such
							// as <space>/course_extract_u1_42 is derived and saved on the course;
							// either way an existing directory is cleared first so old files don't
							// mix with new ones.
							if (extract == null || extract.equals("")) {
								extract = String.format("%s/course_extract_%s_%s",
										ApplicationUtil.getSpaceDirectory(mContext), mUserId,
										mStoreCourse.getId());
								File extractFile = new File(extract);
								if (extractFile.exists()) {
									deleteRecursive(extractFile);
								}
								mStoreCourse.setExtract(extract);
							} else {
								File extractFile = new File(mStoreCourse.getExtract());
								if (extractFile.exists()) {
									deleteRecursive(extractFile);
								}
							}
							ZipFile zf;
							zf = new ZipFile(mStoreCourse.getDownload());
							if (zf.isEncrypted()) {
								zf.setPassword("syrarel");
							}
							List fileHeaderList = zf.getFileHeaders();
							File extractDir = new File(mStoreCourse.getExtract());
							String extractDirPath = extractDir.getCanonicalPath();
							// Each entry's canonical path must equal the extract directory or lie
							// under it plus a separator; an entry named ../x resolves outside and
							// throws, and the separator keeps a sibling like <dir>_other from
							// passing a bare prefix test.
							for (int i = 0; i < fileHeaderList.size(); i++) {
								FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
								String entryPath = new File(extractDir, fileHeader.getFileName()).getCanonicalPath();
								if (!entryPath.equals(extractDirPath)
										&& !entryPath.startsWith(extractDirPath + File.separator)) {
									throw new IOException("Zip entry outside extract directory: " + fileHeader.getFileName());
								}
								zf.extractFile(fileHeader, mStoreCourse.getExtract());
							}
							// The archive is removed only after every entry has been extracted.
							File file = new File(mStoreCourse.getDownload());
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {
							// Any failure, including a rejected entry, removes both the archive
							// and the partly filled extract directory and resets status to 1 and
							// progress to 0 before reporting.
							e.printStackTrace();
							isSucceed = false;

							File file = new File(mStoreCourse.getDownload());
							if (file.exists()) {
								file.delete();
							}
							file = new File(mStoreCourse.getExtract());
							if (file.exists()) {
								deleteRecursive(file);
							}

							mStoreCourse.setStatus(1);
							mStoreCourse.setProgress(0);
						}
						// The result travels as a message so the callback runs on the Handler's
						// thread.
						if (isSucceed) {
							mExtractHandler.sendEmptyMessage(EXTRACT_HANDLER_MESSAGE_SUCCEED);
						} else {
							mExtractHandler.sendEmptyMessage(EXTRACT_HANDLER_MESSAGE_FAIL);
						}
					}
				};
				mExtractThread.start();
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST) {
				mPackageLoaderCallback.onPackageLearningRecordsRequestFinish();
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST) {
				mPackageLoaderCallback.onPackageLearningNotesRequestFinish();
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST) {
				mPackageLoaderCallback.onPackageLearningBookmarksRequestFinish();
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST) {
				mPackageLoaderCallback.onPackageDownloadCountRequestFinish();
			}
		}
	}

	public void handleCancel() {}

	public void handleFail() {
		if (mPackageLoaderCallback != null) {
			// A failed download deletes the partial archive and passes err_msg as the code; the
			// other request kinds pass null.
			if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST) {
				File file = new File(mStoreCourse.getDownload());
				if (file.exists()) {
					file.delete();
				}
				mStoreCourse.setStatus(1);
				mStoreCourse.setProgress(0);
				mPackageLoaderCallback.onPackageDownloadRequestFail(err_msg);
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST) {
				mPackageLoaderCallback.onPackageLearningRecordsRequestFail(null);
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST) {
				mPackageLoaderCallback.onPackageLearningNotesRequestFail(null);
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST) {
				mPackageLoaderCallback.onPackageLearningBookmarksRequestFail(null);
			} else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST) {
				mPackageLoaderCallback.onPackageDownloadCountRequestFail(null);
			}
		}
	}

	/**
	 * Records the reported length as the course size.
	 */
	public void handleContentLength(long contentLength) {
		mStoreCourse.setSize(contentLength);
	}

	public void handleDestroy() {}

	private void handleExtractSucceed() {
		// Needs no null check because it is reached only through handleSucceed, which already
		// checked the callback.
		mPackageLoaderCallback.onPackageDownloadRequestFinish();
	}

	private void handleExtractFail() {
		// Extraction failures report code "2", and anything the callback throws is swallowed.
		err_msg = "2";
		try {
			mPackageLoaderCallback.onPackageDownloadRequestFail(err_msg);
		} catch (Exception e) {}
	}

	private void deleteRecursive(File path) {
		// Only directories are removed; a plain file passed here is left untouched, and nested
		// directories are emptied depth-first so each is empty before its own delete.
		if (path.isDirectory()) {
			for (String str : path.list()) {
				File file = new File(path, str);
				if (file.isDirectory()) {
					deleteRecursive(file);
				} else {
					file.delete();
				}
			}
			path.delete();
		}
	}
}
