/*
 * An in-memory description of a store course: catalogue text, price, expiry date, download and
 * extract locations, and teaching settings, along with the per-user records, notes and bookmarks
 * attached to it. There is no logic beyond accessors and a page counter. The collections are
 * stored and returned as the same references, so every holder shares and can change them. Status
 * defaults to 0, which equals COURSE_STATUS_LOCKING, and setStatus accepts any int.
 */
package com.syrarel.leitea.courseparse;

import com.syrarel.leitea.entity.StoreCourseBookmark;
import com.syrarel.leitea.entity.StoreCourseNote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StoreCourse {
	private String mId = "";
	private int mIndex = 0;
	private String mTitle = "";
	private String mCode = "";
	private String mIntroduction = "";
	private String mObjective = "";
	private String mCover = "";
	/**
	 * Null means no expiry date has been set.
	 */
	private Date mLimit = null;
	private float mPrice = 0;
	private String mLink = "";
	private String mDownload = "";
	private String mExtract = "";
	private long mSize = 0;
	private int mProgress = 0;
	private int mLevel = 1; // 教学支持级别
	private boolean mShowAnswer = true; // 显示答案
	private int mScoreLine = 0; // 及格线
	private String mAuthor = "";
	private String mCopyright = "";
	/**
	 * Left at 0 until setStatus is called, which is the same value as COURSE_STATUS_LOCKING.
	 */
	private int mStatus;

	private Course mCourse;
	/**
	 * Keyed by an integer, and null until setRecords is called.
	 */
	private HashMap<Integer, StoreCourseRecord> mRecords;
	/**
	 * Each integer key maps to a list of notes; the map is null until setNotes is called.
	 */
	private HashMap<Integer, ArrayList<StoreCourseNote>> mNotes;
	private ArrayList<StoreCourseBookmark> mBookmarks;

	/**
	 * There is no setter; the count only grows, one step per addPageSize call, starting at 0.
	 */
	private int mPageSize = 0;
	
	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String mAuthor) {
		this.mAuthor = mAuthor;
	}

	public String getCopyright() {
		return mCopyright;
	}

	public void setCopyright(String mCopyright) {
		this.mCopyright = mCopyright;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int mLevel) {
		this.mLevel = mLevel;
	}

	public boolean isShowAnswer() {
		return mShowAnswer;
	}

	public void setShowAnswer(boolean mShowAnswer) {
		this.mShowAnswer = mShowAnswer;
	}

	public int getScoreLine() {
		return mScoreLine;
	}

	public void setScoreLine(int mScoreLine) {
		this.mScoreLine = mScoreLine;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String introduction) {
		mIntroduction = introduction;
	}

	public String getObjective() {
		return mObjective;
	}

	public void setObjective(String objective) {
		mObjective = objective;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		mCover = cover;
	}

	public Date getLimit() {
		return mLimit;
	}

	public void setLimit(Date limit) {
		mLimit = limit;
	}

	public float getPrice() {
		return mPrice;
	}

	public void setPrice(float price) {
		mPrice = price;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getDownload() {
		return mDownload;
	}

	public void setDownload(String download) {
		mDownload = download;
	}

	public String getExtract() {
		return mExtract;
	}

	public void setExtract(String extract) {
		mExtract = extract;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	/**
	 * Returns the held map itself, so changes made through it show up in this course.
	 */
	public HashMap<Integer, StoreCourseRecord> getRecords() {
		return mRecords;
	}

	public void setRecords(HashMap<Integer, StoreCourseRecord> records) {
		mRecords = records;
	}

	public HashMap<Integer, ArrayList<StoreCourseNote>> getNotes() {
		return mNotes;
	}

	public void setNotes(HashMap<Integer, ArrayList<StoreCourseNote>> notes) {
		mNotes = notes;
	}

	public ArrayList<StoreCourseBookmark> getBookmarks() {
		return mBookmarks;
	}

	public void setBookmarks(ArrayList<StoreCourseBookmark> bookmarks) {
		mBookmarks = bookmarks;
	}

	public void setCourse(Course course) {
		this.mCourse = course;
	}

	public Course getCourse() {
		return mCourse;
	}

	// 课程管理相关定义
	public final static int COURSE_STATUS_LOCKING = 0;
	/**
	 * The status values run from 0 to 3, in order: locked, ready for download, downloading, ready
	 * for learning.
	 */
	public final static int COURSE_STATUS_READY_FOR_DOWNLOAD = 1;
	public final static int COURSE_STATUS_DOWNLOADING = 2;
	public final static int COURSE_STATUS_READY_FOR_LEARN = 3;

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	/**
	 * 增加一页
	 */
	public void addPageSize() {
		// Each call adds one page; callers that parse the same course twice will count its pages
		// twice.
		mPageSize++;
	}

	public int getPageSize() {
		return mPageSize;
	}

}
