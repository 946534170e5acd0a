/*
 * Course bookmark that records page, lesson, section, text and an optional date, and can travel
 * between Android components as a Parcelable or be stored through Java serialization.
 * writeToParcel and CREATOR must handle the fields in the same order: page, lesson, date, text,
 * section. A null date is carried through the parcel as Long.MIN_VALUE.
 */
package com.syrarel.leitea.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class StoreCourseBookmark implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Declared apart from the other fields but written and read last in the parcel, so its
     * position in that order has to stay last in both places.
     */
    private int mSection;

	/**
	 * Rebuilds a bookmark by reading values in exactly the order writeToParcel wrote them; a
	 * mismatch would put, for example, the lesson into the page.
	 */
	public static final Parcelable.Creator<StoreCourseBookmark> CREATOR = new Parcelable.Creator<StoreCourseBookmark>() {
		public StoreCourseBookmark createFromParcel(Parcel in) {
			int page = in.readInt();
			int lesson = in.readInt();
			long dateTime = in.readLong();
			String text = in.readString();
			int section = in.readInt();

			StoreCourseBookmark bookmark = new StoreCourseBookmark();
			bookmark.setPage(page);
			bookmark.setLesson(lesson);
			// Long.MIN_VALUE is the marker that writeToParcel uses for a missing date, so it turns
			// back into null instead of a Date at that instant.
			bookmark.setDate(dateTime == Long.MIN_VALUE ? null : new Date(dateTime));
			bookmark.setText(text);
			bookmark.setSection(section);

			return bookmark;
		}

		public StoreCourseBookmark[] newArray(int size) {
			return new StoreCourseBookmark[size];
		}
	};

	private int mPage = 0;
	private int mLesson = 0;
	private Date mDate = null;
	/**
	 * Text starts as an empty string, while the date starts as null until set.
	 */
	private String mText = "";

	public int getPage() {
		return mPage;
	}

	public void setPage(int mPage) {
		this.mPage = mPage;
	}

	public int getLesson() {
		return mLesson;
	}

	public void setLesson(int mLesson) {
		this.mLesson = mLesson;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date mDate) {
		this.mDate = mDate;
	}

	public String getText() {
		return mText;
	}

	public void setText(String mText) {
		this.mText = mText;
	}

	public int getSection() {
		return mSection;
	}

	public void setSection(int mSection) {
		this.mSection = mSection;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mPage);
		dest.writeInt(this.mLesson);
		dest.writeLong(this.mDate != null ? this.mDate.getTime() : Long.MIN_VALUE);
		dest.writeString(this.mText);
		dest.writeInt(this.mSection);
	}
}
