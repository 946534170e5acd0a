/*
 * Orders directories before regular files and treats any two directories as equal. Regular files
 * are ordered by last-modified time, newest first.
 */
package com.syrarel.leitea.files;

import java.io.File;
import java.util.Comparator;

/**
 * 文件时间排序
 * 
 * */
public class FileComparatorByUpdateTime implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {
		int result = -1;
		if (file1.isDirectory() && !file2.isDirectory()) {
			// directories come first, result stays -1
		} else if (file1.isDirectory() && file2.isDirectory()) {
			// two directories compare as equal
			result = 0;
		} else if (!file1.isDirectory() && file2.isDirectory()) {
			result = 1;
		} else {
			// The arguments are swapped to get descending order. With file1 modified at 2000 and
			// file2 at 1000, Long.compare(1000, 2000) returns -1, so file1 comes first.
			result = Long.compare(file2.lastModified(), file1.lastModified());
		}
		return result;
	}
}
