/*
 * Orders files so that directories come before regular files, and within each group by name after
 * lower-casing. For example, folder "b" sorts before file "A.txt", and "a.txt" sorts before
 * "B.txt".
 */
package com.syrarel.leitea.files;

import java.io.File;
import java.util.Comparator;

/**
 * 文件Name排序
 * 
 * */
public class FileComparatorByName implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {
		if (file1.isDirectory() && !file2.isDirectory()) {
			return -1;
		} else if (file1.isDirectory() && file2.isDirectory()) {
			return file1.getName().toLowerCase()
					.compareTo(file2.getName().toLowerCase());
		} else if (!file1.isDirectory() && file2.isDirectory()) {
			return 1;
		} else {
			return file1.getName().toLowerCase()
					.compareTo(file2.getName().toLowerCase());
		}
	}
}
