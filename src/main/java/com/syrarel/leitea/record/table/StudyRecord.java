/*
 * xUtils table mapping for one page's study record. The page is located by course, lesson, section
 * and page ids, and the row stores study time, score, completion flag, recording log and exercise
 * answers, the last two as JSON text.
 */
package com.syrarel.leitea.record.table;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 每一页的学习记录 (学习时长(秒)、分数、是否完成、录音记录、练习答案)
 * 同一表结构用于本地学习记录库、待同步记录库和同步历史库
 */
@Table(name = "s_studyrecord_tab")
public class StudyRecord {

	@Id(column = "id")
	private int id;
	private int courseID;
	private int lessonID;
	private int sectionID;
	private int pageID;
	private int studyTime;
	private int score;
	private int complete;
	private String record; // 发音练习录音记录 (JSON 数组)
	/**
	 * Keys are question numbers and values are arrays of answers. The entity stores the text as
	 * given, so callers must build it and parse it themselves.
	 */
	private String answerRecord; // 练习答案 (JSON: {"题号":[答案...]})

	public int getId() {
		return id;
	}

	public int getCourseID() {
		return courseID;
	}

	public void setCourseID(int courseID) {
		this.courseID = courseID;
	}

	public int getLessonID() {
		return lessonID;
	}

	public void setLessonID(int lessonID) {
		this.lessonID = lessonID;
	}

	public int getSectionID() {
		return sectionID;
	}

	public void setSectionID(int sectionID) {
		this.sectionID = sectionID;
	}

	public int getPageID() {
		return pageID;
	}

	public void setPageID(int pageID) {
		this.pageID = pageID;
	}

	public int getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(int studyTime) {
		this.studyTime = studyTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public String getAnswerRecord() {
		return answerRecord;
	}

	public void setAnswerRecord(String answerRecord) {
		this.answerRecord = answerRecord;
	}

}
