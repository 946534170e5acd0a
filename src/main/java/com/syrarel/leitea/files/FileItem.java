/*
 * Records a file's absolute path and name once, at construction; if the file is later renamed or
 * moved, these values do not change.
 */
package com.syrarel.leitea.files;

import java.io.File;

/**
 * 一个文件：路径和文件名
 */
public class FileItem {

	private String mFilePath;
	private String mFileName;

	public FileItem(File file) {
		mFilePath = file.getAbsolutePath();
		mFileName = file.getName();
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getFileName() {
		return mFileName;
	}
}
