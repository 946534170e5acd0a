/*
 * Holds one course's study time, page count and score, and turns raw totals into a percentage
 * progress and a per-page score. calc must run after completePageSize and the summed score are
 * set. Only the first call has any effect.
 */
package com.syrarel.leitea.courseparse;

public class LearnProgress {
	private long studyTime;
	private int score;
	private int completePageSize;
	private int progress;

	private boolean mIsCalc = false;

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
	 * @param pageSize
	 *            计算每门课的进度（已完成的pageSize/总page）和成绩 （已记录的成绩/总page）
	 * 
	 */
	public void calc(int pageSize) {
		// The guard matters: a second run would divide the already averaged score by pageSize
		// again.
		if (!mIsCalc) {
		mIsCalc = true;
		int _progress = 0;
		int _score = 0;
		if (pageSize > 0) {
			// Example: 5 completed of 20 pages gives 5 / 20 × 100 = 25; the result is truncated,
			// not rounded.
			_progress = (int) ((float) completePageSize / (float) pageSize * 100.0F);
			// Example: a summed score of 1500 over 20 pages becomes 75. When pageSize is 0 or
			// negative, both progress and score end up 0.
			_score = (int) ((float) getScore() / (float) pageSize);
		}
		
		setScore(_score);
		progress = _progress;
		}
	}

}
