/*
 * Holds one parsed course. It combines the package's settings (type, validity, minimum time and
 * ratio, pass mark, introduction, objective, cover) with its lessons, glossary entries and test
 * questions. It also carries learner-specific state (percentage, score, creation, expiry and
 * completion dates) and comments with a count. Lists are stored by reference and stay null until
 * their setters are called. Several settings can be set but have no getter here.
 */
package com.syrarel.leitea.courseparse;

import com.syrarel.leitea.entity.Comment;
import com.syrarel.leitea.entity.Glossary;
import com.syrarel.leitea.entity.TestSection;

import java.util.ArrayList;
import java.util.Date;

/**
 * 课程内容 (由 CourseParser 从课程包 menu.xml / glossary.xml / test.xml / lesson-NN/content.xml 解析)
 */
public class Course {
	private String mId;
	private int mIndex;
	private String mTitle;
	private String mType;
	private int mValidity; // 有效期 (天)
	private int mMintime; // 最短学习时间
	private int mMinratio; // 最低完成比例
	private int mPassmark; // 及格分
	private String mIntroduction;
	private String mObjective;
	private String mCover;
	/**
	 * Null until setLessons is called. getLessons returns this same list, so adding to or removing
	 * from it changes the course.
	 */
	private ArrayList<Lesson> mLessons;
	private ArrayList<Glossary> mGlossaries;
	private ArrayList<TestSection> mTestSections;

	private int mPercentage;
	private int mScore;
	/**
	 * These Date fields are stored and returned by reference, so changing a returned Date changes
	 * the course's value as well.
	 */
	private Date mCreateDate;
	private Date mExpireDate;
	private Date mCompleteDate;

	private ArrayList<Comment> mComments;
	/**
	 * Set separately from mComments; nothing here keeps it equal to mComments.size().
	 */
	private int mCommentCount;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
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
		this.mTitle = title;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public void setValidity(int validity) {
		this.mValidity = validity;
	}

	public void setMintime(int mintime) {
		this.mMintime = mintime;
	}

	public int getMinratio() {
		return mMinratio;
	}

	public void setMinratio(int minratio) {
		this.mMinratio = minratio;
	}

	public int getPassmark() {
		return mPassmark;
	}

	public void setPassmark(int passmark) {
		this.mPassmark = passmark;
	}

	public void setIntroduction(String introduction) {
		this.mIntroduction = introduction;
	}

	public void setObjective(String objective) {
		this.mObjective = objective;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		this.mCover = cover;
	}

	public ArrayList<Lesson> getLessons() {
		return mLessons;
	}

	public void setLessons(ArrayList<Lesson> lessons) {
		this.mLessons = lessons;
	}

	public ArrayList<Glossary> getGlossaries() {
		return mGlossaries;
	}

	public void setGlossaries(ArrayList<Glossary> glossaries) {
		this.mGlossaries = glossaries;
	}

	public ArrayList<TestSection> getTestSections() {
		return mTestSections;
	}

	public void setTestSections(ArrayList<TestSection> testSections) {
		this.mTestSections = testSections;
	}

	public int getPercentage() {
		return mPercentage;
	}

	public void setPercentage(int percentage) {
		this.mPercentage = percentage;
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int score) {
		this.mScore = score;
	}

	public Date getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(Date createDate) {
		this.mCreateDate = createDate;
	}

	public Date getExpireDate() {
		return mExpireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.mExpireDate = expireDate;
	}

	public Date getCompleteDate() {
		return mCompleteDate;
	}

	public void setCompleteDate(Date completeDate) {
		this.mCompleteDate = completeDate;
	}

	public ArrayList<Comment> getComments() {
		return mComments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.mComments = comments;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public void setCommentCount(int commentCount) {
		this.mCommentCount = commentCount;
	}

}
