/*
 * Plain serializable holder for one class's settings: an integer class ID, an integer score line
 * and an answer-display flag, each read and written only through its own getter and setter.
 */
package com.syrarel.leitea.entity;

import java.io.Serializable;

public class ClassConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	private int classID;
	private int scoreLine;
	private boolean displayAnswer;

	public int getClassID() {
		return classID;
	}

	public void setClassID(int classID) {
		this.classID = classID;
	}

	public int getScoreLine() {
		return scoreLine;
	}

	public void setScoreLine(int scoreLine) {
		this.scoreLine = scoreLine;
	}

	public boolean isDisplayAnswer() {
		return displayAnswer;
	}

	public void setDisplayAnswer(boolean displayAnswer) {
		this.displayAnswer = displayAnswer;
	}

}
