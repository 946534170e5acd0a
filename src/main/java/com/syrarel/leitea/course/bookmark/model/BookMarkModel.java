/*
 * Maps one bookmark row of table c_bookmark_tab for the xUtils database layer. It records the
 * course, lesson, section and page the bookmark points to, when it was made, and whether it has
 * been sent to the server.
 */
package com.syrarel.leitea.course.bookmark.model;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

/**
 * 本地书签 (库 "<登录名>_course_db")；sync: 0 未同步, 1 已同步
 */
@Table(name = "c_bookmark_tab")
public class BookMarkModel {

	/**
	 * Primary key column. It has no getter or setter here, so only the database layer's field
	 * access touches it.
	 */
	@Id(column = "id")
	private int id;
	private int courseId;
	private int lessonId;
	private int sectionId;
	private int pageId;
	private Date date;
	private int sync;

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public int getLessonId() {
		return lessonId;
	}

	public void setLessonId(int lessonId) {
		this.lessonId = lessonId;
	}

	public int getSectionId() {
		return sectionId;
	}

	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

}
