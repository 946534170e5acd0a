/*
 * Serializable record of one answered question, holding its ID, the score it earned and the answer
 * text.
 */
package com.syrarel.leitea.record.model;

import java.io.Serializable;

/**
 * 答题记录
 * 
 */
public class Question implements Serializable {
	private static final long serialVersionUID = 1L;
	private int questionID;
	private int questioniScore;
	private String answer;

	public Question() {
		super();
	}

	/**
	 * The first parameter is stored as questionID. The no-arg constructor leaves the ID and score
	 * at 0 and the answer null.
	 */
	public Question(int questioniID, int questioniScore, String answer) {
		this.questionID = questioniID;
		this.questioniScore = questioniScore;
		this.answer = answer;
	}

	public int getQuestionID() {
		return questionID;
	}

	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}

	public int getQuestioniScore() {
		return questioniScore;
	}

	public void setQuestioniScore(int questioniScore) {
		this.questioniScore = questioniScore;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
