/*
 * Gathers a raw completed-page count and a total score, then calc turns them into a percentage and
 * a per-page average score.
 */
package com.syrarel.leitea.record.model;

public class LearnProgress {
	private int progress;
	private int score;
	private int completePageSize;
	private long studyTime;
	private boolean mIsCalc;

	public long getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(long studyTime) {
		this.studyTime = studyTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getCompletePageSize() {
		return completePageSize;
	}

	public void setCompletePageSize(int completePageSize) {
		this.completePageSize = completePageSize;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Runs only once, and later calls are ignored even with another page count. With 3 of 4 pages
	 * done and a score of 250, progress becomes 75 and score becomes 62 (62.5 truncated). A page
	 * count of 0 or less sets both to 0.
	 */
	public void calc(int allPageSize) {
		if (!mIsCalc) {
			mIsCalc = true;
			int _progress = 0;
			int _score = 0;
			if (allPageSize > 0) {
				_progress = (int) ((float) completePageSize / allPageSize * 100);
				_score = (int) ((float) getScore() / allPageSize);

			}
			setScore(_score);
			progress = _progress;
		}

	}

}
