/*
 * Holds one learning record: the last page, total time, score, last access time, page list and a
 * learned flag. Through Parcelable it can be passed between Android components. writeToParcel and
 * CREATOR must read and write the same fields in the same order and with the same types.
 */
package com.syrarel.leitea.courseparse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class StoreCourseRecord implements Parcelable {
	/**
	 * Starts at -1 rather than 0 until a last page is set.
	 */
	private int mLastPage = -1;
	private long mTotalTime = 0;
	private int mScore = 0;
	private Date mLastTime;
	private ArrayList<Integer> mPages;
	private boolean learned;
	public boolean isLearned() {
		return learned;
	}

	public void setLearned(boolean learned) {
		this.learned = learned;
	}

	public int getLastPage() {
		return mLastPage;
	}

	public void setLastPage(int lastPage) {
		mLastPage = lastPage;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(long totalTime) {
		mTotalTime = totalTime;
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int score) {
		mScore = score;
	}

	public Date getLastTime() {
		return mLastTime;
	}

	public void setLastTime(Date lastTime) {
		mLastTime = lastTime;
	}

	public ArrayList<Integer> getPages() {
		return mPages;
	}

	public void setPages(ArrayList<Integer> pages) {
		mPages = pages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLastPage);
		dest.writeLong(mTotalTime);
		dest.writeInt(mScore);
		// mLastTime has no default, so writing a record whose last time was never set throws
		// NullPointerException.
		dest.writeLong(mLastTime.getTime());
		dest.writeList(mPages);
		// The boolean is written as 1 or 0, because this code writes it with writeInt.
		dest.writeInt(learned ? 1 : 0);
	}
	public final static Parcelable.Creator<StoreCourseRecord> CREATOR = new Creator<StoreCourseRecord>() {

	    @Override
	    public StoreCourseRecord createFromParcel(Parcel source) {
	         // Reads follow the exact order of writeToParcel: int, long, int, long, list, int.
	         int lastPage = source.readInt();
	         long totalTime = source.readLong();
	         int score = source.readInt();
	         long lastTime = source.readLong();
	         // A new list is always created here, so a record read from a parcel never has a null
	         // page list.
	         ArrayList<Integer> pages = new ArrayList<Integer>();
	         source.readList(pages, Integer.class.getClassLoader());
	         // Any nonzero value reads back as true, which matches the 1 written for true.
	         boolean learned = source.readInt() != 0;
	         StoreCourseRecord record = new StoreCourseRecord();
	         record.setLastPage(lastPage);
	         record.setTotalTime(totalTime);
	         record.setScore(score);
	         record.setLastTime(new Date(lastTime));
	         record.setPages(pages);
	         record.setLearned(learned);
	         return record;
	    }

	    @Override
	    public StoreCourseRecord[] newArray(int size) {
	        return new StoreCourseRecord[size];
	    }
	};

}
