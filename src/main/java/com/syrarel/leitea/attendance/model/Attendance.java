/*
 * Parcelable record of a roll call in progress: class, teacher, duration in minutes, valid
 * distance in metres, teacher location and start time. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them: five ints, a string, then a long. Adding or
 * reordering a field means changing both together, or rebuilt objects get shifted values.
 */
package com.syrarel.leitea.attendance.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 正在进行的点名（本地保存，发布点名后生成，时间到或结束后删除）
 */
public class Attendance implements Parcelable {
	private int id;//点名编号
	private int classID;//班级编号
	private int userID;//发起点名的老师
	private int time;//点名时长（分钟）
	private int dist;//有效距离（米）
	private String location;//老师的位置
	private long createDate;//发起时间

	public Attendance() {
	}

	protected Attendance(Parcel in) {
		id = in.readInt();
		classID = in.readInt();
		userID = in.readInt();
		time = in.readInt();
		dist = in.readInt();
		location = in.readString();
		createDate = in.readLong();
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor.
	 */
	public static final Creator<Attendance> CREATOR = new Creator<Attendance>() {
		@Override
		public Attendance createFromParcel(Parcel in) {
			return new Attendance(in);
		}

		@Override
		public Attendance[] newArray(int size) {
			return new Attendance[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(classID);
		dest.writeInt(userID);
		dest.writeInt(time);
		dest.writeInt(dist);
		dest.writeString(location);
		dest.writeLong(createDate);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getClassID() {
		return classID;
	}

	public void setClassID(int classID) {
		this.classID = classID;
	}

	/**
	 * userID has a setter but no getter here, so it is carried only through parcels.
	 */
	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getDist() {
		return dist;
	}

	public void setDist(int dist) {
		this.dist = dist;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
}
