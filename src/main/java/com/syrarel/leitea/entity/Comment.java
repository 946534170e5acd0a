/*
 * Holds one course comment or reply and passes it between screens as a Parcelable. writeToParcel
 * and the private Parcel constructor must handle the same fields in the same order, or the fields
 * shift on the receiving side. CREATOR is what the platform calls to rebuild instances, so it must
 * stay public static and keep this name.
 */
package com.syrarel.leitea.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 课程评论 (或回复)；在 CommentActivity 与 CommentComposeActivity 之间以 Parcelable 传递
 */
public class Comment implements Parcelable {

	private String id;
	private String content;
	private String courseId;
	private int replyCount;
	private String userId;
	private String userName;
	private Date date;

	public Comment() {
	}

	private Comment(Parcel in) {
		id = in.readString();
		content = in.readString();
		courseId = in.readString();
		replyCount = in.readInt();
		userId = in.readString();
		userName = in.readString();
		long time = in.readLong();
		// Reverses the -1 marker that writeToParcel writes in place of a null date.
		date = time == -1 ? null : new Date(time);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(content);
		dest.writeString(courseId);
		dest.writeInt(replyCount);
		dest.writeString(userId);
		dest.writeString(userName);
		// A Date cannot be written to a Parcel directly, so it is sent as epoch milliseconds, with
		// -1 standing for null.
		dest.writeLong(date == null ? -1 : date.getTime());
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
