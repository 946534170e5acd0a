/*
 * Holds one section's score, study time, completion status and practice flag, along with its pages
 * keyed by page ID. Completion is derived on read: a stored status of 1 wins, and otherwise it is
 * computed from the pages' complete values. getPages creates the map when none is set, so callers
 * can add pages without a null check.
 */
package com.syrarel.leitea.record.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 单元
 * 
 */
public class Section implements Serializable {
	private static final long serialVersionUID = 1L;
	private int sectionID;
	private int sectionScore;
	private int studyTime;
	private int completionstatus;
	private HashMap<Integer, Page> mPages;
	private boolean containPractice;

	public boolean isContainPractice() {
		return containPractice;
	}

	public void setContainPractice(boolean containPractice) {
		this.containPractice = containPractice;
	}

	public Section() {
		super();
	}

	public Section(int sectionID, int studyTime, int sectionScore) {
		this.sectionID = sectionID;
		this.studyTime = studyTime;
		this.sectionScore = sectionScore;
	}

	/**
	 * Returns only 0 or 1. For example, a stored 0 with pages whose complete values are 1 and 2
	 * gives 1. Any page with 0, an empty page map, or a page map that was never created gives 0.
	 */
	public int getCompletionstatus() {
		if (completionstatus == 1) {
			return completionstatus;
		} else if (mPages != null) {
			if (mPages.size() == 0) {
				return 0;
			}
			// complete only when no page has status 0
			Iterator<Integer> ids = mPages.keySet().iterator();
			while (ids.hasNext()) {
				int id = ids.next();
				if (mPages.get(id).getComplete() != 0) {
					continue;
				} else {
					return 0;
				}
			}
			return 1;
		} else if (mPages != null) {
			return completionstatus;
		}
		return 0;
	}

	public void setCompletionstatus(int completionstatus) {
		this.completionstatus = completionstatus;
	}

	public int getSectionID() {
		return sectionID;
	}

	public void setSectionID(int sectionID) {
		this.sectionID = sectionID;
	}

	public int getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(int studyTime) {
		this.studyTime = studyTime;
	}

	public int getSectionScore() {
		return sectionScore;
	}

	public void setSectionScore(int sectionScore) {
		this.sectionScore = sectionScore;
	}

	public HashMap<Integer, Page> getPages() {
		if (mPages == null) {
			mPages = new HashMap<Integer, Page>();
		}
		return mPages;
	}

	public void setPages(HashMap<Integer, Page> pages) {
		this.mPages = pages;
	}

}
