/*
 * Holds one lesson's sections keyed by section ID; getSections creates an empty map when none is
 * set, so it never returns null.
 */
package com.syrarel.leitea.record.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 课
 * 
 */
public class Lesson implements Serializable {
	private static final long serialVersionUID = 1L;
	private int lessonID;
	private HashMap<Integer, Section> sections;

	public int getLessonID() {
		return lessonID;
	}

	public void setLessonID(int lessonID) {
		this.lessonID = lessonID;
	}

	public HashMap<Integer, Section> getSections() {
		if (sections == null) {
			sections = new HashMap<Integer, Section>();
		}
		return sections;
	}

	public void setSections(HashMap<Integer, Section> sections) {
		this.sections = sections;
	}

}
