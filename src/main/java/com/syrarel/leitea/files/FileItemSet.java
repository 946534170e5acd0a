/*
 * Holds the found files. Only classes in this package can add to or clear it, and getFileItems
 * returns the live list.
 */
package com.syrarel.leitea.files;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询得到的文件集合，由FileManager填充
 */
public class FileItemSet {

	private List<FileItemForOperation> mFileItems = new ArrayList<FileItemForOperation>();

	public List<FileItemForOperation> getFileItems() {
		return mFileItems;
	}

	void add(List<FileItemForOperation> items) {
		mFileItems.addAll(items);
	}

	void clear() {
		mFileItems.clear();
	}
}
