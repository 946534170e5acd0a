/*
 * Wraps a FileItem as one entry of a file list; the wrapped item is fixed at construction.
 */
package com.syrarel.leitea.files;

/**
 * 文件列表里可操作（选择、上传）的一项
 */
public class FileItemForOperation {

	private FileItem mFileItem;

	public FileItemForOperation(FileItem fileItem) {
		mFileItem = fileItem;
	}

	public FileItem getFileItem() {
		return mFileItem;
	}
}
