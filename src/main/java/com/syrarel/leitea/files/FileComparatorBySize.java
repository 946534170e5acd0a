/*
 * Orders directories before regular files and directories among themselves by lower-cased name.
 * Regular files are ordered by byte length, smallest first.
 */
package com.syrarel.leitea.files;

import java.io.File;
import java.util.Comparator;

/**
 * 文件Size排序
 * 
 * */
public class FileComparatorBySize implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {
		int result = -1;
		if (file1.isDirectory() && !file2.isDirectory()) {
			// directories come first, result stays -1
		} else if (file1.isDirectory() && file2.isDirectory()) {
			return file1.getName().toLowerCase()
					.compareTo(file2.getName().toLowerCase());
		} else if (!file1.isDirectory() && file2.isDirectory()) {
			result = 1;
		} else {
			// If file1 is shorter, result keeps its initial -1. For example, 10 bytes against 20
			// bytes gives -1, and 20 against 10 gives 1.
			if (file1.length() > file2.length()) {
				result = 1;
			} else if (file1.length() == file2.length()) {
				result = 0;
			}
		}
		return result;
	}
}
