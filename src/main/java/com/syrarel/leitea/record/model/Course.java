/*
 * Holds one course's study state as a tree of lessons keyed by lesson ID, plus notes and bookmarks
 * keyed by strings. The lessons map is created on first get, so callers can put into it directly.
 * The note and bookmark maps are created only by their put methods, so getNotes and getBookMarks
 * return null until something is put, while the size, get and remove methods treat a missing map
 * as empty.
 */
package com.syrarel.leitea.record.model;

import com.syrarel.leitea.entity.StoreCourseBookmark;
import com.syrarel.leitea.entity.StoreCourseNote;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 学习记录
 * 
 */
public class Course implements Serializable {
	/**
	 * Builds note and bookmark keys from three integer IDs joined by semicolons, e.g. formatting
	 * 3, 5 and 12 gives "3;5;12".
	 */
	public static final String NOTE_BOOKMARK_FOTMART = "%d;%d;%d"; // 课、单成、页id;
	private static final long serialVersionUID = 1L;
	private int courseID;
	private HashMap<Integer, Lesson> lessons;
	private HashMap<String, StoreCourseNote> notes;
	private HashMap<String, StoreCourseBookmark> marks;

	public int getCourseID() {
		return courseID;
	}

	public void setCourseID(int courseID) {
		this.courseID = courseID;
	}

	public HashMap<Integer, Lesson> getLessons() {
		if (lessons == null) {
			lessons = new HashMap<Integer, Lesson>();
		}
		return lessons;
	}

	public void setLessons(HashMap<Integer, Lesson> lessons) {
		this.lessons = lessons;
	}

	public void putNote(String key, StoreCourseNote note) {
		if (notes == null) {
			notes = new HashMap<String, StoreCourseNote>();
		}
		notes.put(key, note);
	}

	public HashMap<String, StoreCourseNote> getNotes() {
		return notes;
	}

	public int noteSize() {
		return notes == null ? 0 : notes.size();
	}

	public StoreCourseNote getNote(String key) {
		// Returns null both when the key is absent and when it maps to a null note.
		return notes != null && notes.containsKey(key) ? notes.get(key) : null;
	}

	public void removeNote(String key) {
		if (notes != null && notes.containsKey(key)) {
			notes.remove(key);
		}
	}

	public void putMark(String key, StoreCourseBookmark mark) {
		if (marks == null) {
			marks = new HashMap<String, StoreCourseBookmark>();
		}
		marks.put(key, mark);
	}

	public HashMap<String, StoreCourseBookmark> getBookMarks() {
		return marks;
	}

	public int bookMarkSize() {
		return marks == null ? 0 : marks.size();
	}

	public StoreCourseBookmark getMark(String key) {
		return marks != null && marks.containsKey(key) ? marks.get(key) : null;
	}

	public void removeMark(String key) {
		if (marks != null && marks.containsKey(key)) {
			marks.remove(key);
		}
	}

}
