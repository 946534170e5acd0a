/*
 * Each query increments a counter, clears the set on the calling thread, then walks the tree
 * depth-first on a new thread. Per-folder results and the final finished signal are posted through
 * a Handler on the main looper. Each posted task checks the counter again before touching the set.
 * Work from an outdated query is therefore dropped both while scanning and when results are
 * delivered.
 */
package com.syrarel.leitea.files;

import android.content.Context;
import android.os.Handler;

import com.syrarel.leitea.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 文件查询：在目录（含子目录）里按类别查找文件，结果放进FileItemSet。
 * 查询在后台线程进行，每找完一个目录就把该目录的结果（按文件名排序）在主线程加入集合并通知。
 */
public class FileManager {

	/**
	 * 文件类别
	 */
	public enum FileFilter {
		WORD, MEDIA, PICTURE, ZIP
	}

	/**
	 * 集合更新通知（主线程）
	 */
	public interface OnFileSetUpdated {
		/** 本次查询结束 */
		void queryFinished();

		/** 集合有变化：查询开始时已清空，或加入了新找到的文件 */
		void queryMatched();
	}

	private static final List<String> WORD_EXTS = Arrays.asList("doc", "docx", "ppt", "pptx", "pdf", "xls", "xlsx");
	private static final List<String> ZIP_EXTS = Arrays.asList("zip", "rar");

	private FileItemSet mFileItemSet;
	private Handler mHandler;
	private OnFileSetUpdated mOnFileSetUpdated;
	/**
	 * Current query number. It is volatile because the scan thread reads it to stop early while
	 * the main thread increments it.
	 */
	private volatile int mQueryId;

	public FileManager(Context context, FileItemSet fileItemSet) {
		mFileItemSet = fileItemSet;
		mHandler = new Handler(context.getMainLooper());
	}

	public void setOnFileSetUpdated(OnFileSetUpdated onFileSetUpdated) {
		mOnFileSetUpdated = onFileSetUpdated;
	}

	/**
	 * 在rootPath下查找属于filter类别的文件；未完成的上一次查询作废。须在主线程调用。
	 */
	public void query(final String rootPath, final FileFilter filter) {
		// If query 3 is still scanning when this runs, the new ID is 4; query 3's scan stops at
		// its next folder, and its pending posts are ignored.
		final int queryId = ++mQueryId;
		mFileItemSet.clear();
		if (mOnFileSetUpdated != null) {
			mOnFileSetUpdated.queryMatched();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null root skips the scan but still posts the finish, so the listener still
				// receives queryFinished.
				if (rootPath != null) {
					scan(new File(rootPath), filter, queryId);
				}
				publish(queryId, null, true);
			}
		}).start();
	}

	private void scan(File dir, FileFilter filter, int queryId) {
		// Checked once per folder, so an outdated query stops before listing its next folder, not
		// partway through one.
		if (queryId != mQueryId) {
			return;
		}
		// listFiles returns null for unreadable paths and for non-folders; those are skipped
		// without any notice.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Sorting with FileComparatorByName first sets the order of both the published files and
		// the subfolders visited.
		Arrays.sort(files, new FileComparatorByName());
		List<FileItemForOperation> matched = new ArrayList<FileItemForOperation>();
		List<File> subDirs = new ArrayList<File>();
		for (File file : files) {
			// Entries whose names start with a dot are skipped, whether files or folders, so
			// hidden folders are never scanned.
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				subDirs.add(file);
			} else if (accept(file.getName(), filter)) {
				matched.add(new FileItemForOperation(new FileItem(file)));
			}
		}
		// A folder's own files are published before its subfolders are scanned, so results arrive
		// folder by folder in depth-first order.
		if (matched.size() > 0) {
			publish(queryId, matched, false);
		}
		for (File subDir : subDirs) {
			scan(subDir, filter, queryId);
		}
	}

	private void publish(final int queryId, final List<FileItemForOperation> items, final boolean finished) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A posted task can run after a newer query has started; comparing IDs here keeps
				// stale results out of the freshly cleared set.
				if (queryId != mQueryId) {
					return;
				}
				if (items != null) {
					mFileItemSet.add(items);
					if (mOnFileSetUpdated != null) {
						mOnFileSetUpdated.queryMatched();
					}
				}
				if (finished && mOnFileSetUpdated != null) {
					mOnFileSetUpdated.queryFinished();
				}
			}
		});
	}

	private static boolean accept(String name, FileFilter filter) {
		switch (filter) {
		case WORD:
			return WORD_EXTS.contains(getExtension(name));
		case MEDIA:
			return FileUtil.isAudioFile(name) || FileUtil.isVideoFile(name);
		case PICTURE:
			return FileUtil.isImageFile(name);
		case ZIP:
			return ZIP_EXTS.contains(getExtension(name));
		default:
			return false;
		}
	}

	private static String getExtension(String name) {
		int dot = name.lastIndexOf(".");
		// Only the part after the last dot counts, in lower case: "Report.Final.PDF" gives "pdf".
		// A name with no dot gives "", which matches neither the WORD list nor the ZIP list.
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}
}
