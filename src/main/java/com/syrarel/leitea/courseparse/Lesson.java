/*
 * Holds one lesson of a course. It stores the ID, title, zero-based index, sections and a page
 * counter, plus download state: a status code, percent progress and total length in bytes. It also
 * has a checked flag for selection. getCurrent and getSize work out the downloaded amount from
 * length and progress.
 */
package com.syrarel.leitea.courseparse;

import com.syrarel.leitea.model.view.LessonSection;

import java.util.ArrayList;

/**
 * 单元 (课程包中的一个 lesson-NN 目录)；下载状态存于表 Lesson(lessonid, courseid, status, length)
 * status: 0 未下载, 1 已下载, 2 下载中, 3 已暂停, 4 等待下载, 5 解压中
 */
public class Lesson {
	private String mId = ""; // "<courseId>-<index>"
	private String mTitle = "";
	private int mIndex = 0; // 从 0 开始
	private ArrayList<LessonSection> mSections;
	/**
	 * Only grows, by one per addPageSize call, starting from 0; nothing here resets it.
	 */
	private int mPageSize = 0;
	private int mStatus = 0;
	private int mProgress = 0; // 下载进度 0-100
	private long mLength = 0; // 音视频包大小 (字节)
	private boolean mChecked = false;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public ArrayList<LessonSection> getSections() {
		return mSections;
	}

	public void setSections(ArrayList<LessonSection> sections) {
		this.mSections = sections;
	}

	public void addPageSize() {
		mPageSize++;
	}

	public int getPageSize() {
		return mPageSize;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	public long getLength() {
		return mLength;
	}

	public void setLength(long length) {
		this.mLength = length;
	}

	/**
	 * 已下载字节数
	 */
	public long getCurrent() {
		// Multiplies before dividing to keep integer precision: a length of 5,000,000 at 37% gives
		// 185,000,000 / 100 = 1,850,000 bytes.
		return mLength * mProgress / 100;
	}

	/**
	 * 已下载大小 (M)
	 */
	public float getSize() {
		// Converts with 1024 × 1024 bytes per MB: 1,850,000 bytes gives about 1.76.
		return getCurrent() / 1024.0F / 1024.0F;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		this.mChecked = checked;
	}

}
