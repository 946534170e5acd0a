/*
 * Serializable holder for one page's study state: page id, completion flag, study time in seconds,
 * score, a recording log kept as JSON text, and questions keyed by an integer.
 */
package com.syrarel.leitea.record.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 页
 * 
 */
public class Page implements Serializable {
	private static final long serialVersionUID = 1L;
	private int pageID;
	private int complete;
	private int pageStudyTime; // 秒
	private int score;
	private String remark; // 录音记录 (JSON 数组)
	private HashMap<Integer, Question> questions;

	public int getPageID() {
		return pageID;
	}

	public void setPageID(int pageID) {
		this.pageID = pageID;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public int getPageStudyTime() {
		return pageStudyTime;
	}

	public void setPageStudyTime(int pageStudyTime) {
		this.pageStudyTime = pageStudyTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Created on the first call, so callers can put entries straight into the result without a
	 * null check; later calls return the same map instance.
	 */
	public HashMap<Integer, Question> getQuestions() {
		if (questions == null) {
			questions = new HashMap<Integer, Question>();
		}
		return questions;
	}

}
