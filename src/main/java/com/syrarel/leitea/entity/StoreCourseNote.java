/*
 * Serializable note attached to a course position: a page, lesson and section, a start offset and
 * length, the note text and a date. Its fields are boxed Integers, so a caller can tell an unset
 * value from zero.
 */
package com.syrarel.leitea.entity;

import java.io.Serializable;
import java.util.Date;

public class StoreCourseNote implements Serializable {

    private static final long serialVersionUID = 1L;
	private Integer mPage = 0;
	public Integer getPage() {
		return mPage;
	}

	public void setPage(Integer mPage) {
		this.mPage = mPage;
	}

	/**
	 * Unlike page, start and length, lesson starts as null, so unboxing getLesson() into an int
	 * before it is set throws NullPointerException; section behaves the same.
	 */
	private Integer mLesson;

	public Integer getLesson() {
		return mLesson;
	}

	public void setLesson(Integer mLesson) {
		this.mLesson = mLesson;
	}

	private Integer mStart = 0;

	public Integer getStart() {
		return mStart;
	}

	public void setStart(Integer start) {
		this.mStart = start;
	}

	private Integer mLength = 0;

	public Integer getLength() {
		return mLength;
	}

	public void setLength(Integer length) {
		this.mLength = length;
	}

	private String mText = "";

	public String getText() {
		return mText;
	}

	public void setText(String mText) {
		this.mText = mText;
	}

	private Integer mSection;
	private Date mDate;

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date mDate) {
		this.mDate = mDate;
	}

	public Integer getSection() {
		return mSection;
	}

	public void setSection(Integer mSection) {
		this.mSection = mSection;
	}
}
