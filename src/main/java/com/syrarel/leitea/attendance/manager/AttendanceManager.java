/*
 * Wraps each attendance request in a fresh AttendanceLoader and adapts the loader's wide callback
 * to the caller's narrower AttendanceCallback. Each public method builds a new loader, installs an
 * anonymous adapter that forwards only the success event matching that request plus onFailed, and
 * then starts the request, so any other loader event is dropped. The manager keeps no per-request
 * state: loaders are not stored, calls may overlap, and a null callback simply discards the
 * outcome.
 */
package com.syrarel.leitea.attendance.manager;

import android.content.Context;

import com.syrarel.leitea.attendance.loader.AttendanceLoader;
import com.syrarel.leitea.attendance.model.AttendanceHis;
import com.syrarel.leitea.attendance.model.AttendanceUser;
import com.syrarel.leitea.manager.BaseManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only the Context passed up to BaseManager, which each method hands to its new loader as
 * mContext.
 */
public class AttendanceManager extends BaseManager {
	public AttendanceManager(Context context) {
		super(context);
	}

	/**
	 * Publishes a new attendance record built from the caller's params map; the loader's result
	 * map is passed on as the same reference to publickSuccessed.
	 */
	public void publicAttendance(HashMap<String, Object> params, final AttendanceCallback callback) {
		AttendanceLoader loader = new AttendanceLoader(mContext);
		// Every loader event has to be implemented, and the empty bodies here drop every event
		// except the publish result and failures.
		loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
			@Override
			public void onPublickSuccessed(HashMap<String, Object> rtn) {
				if (callback != null) {
					callback.publickSuccessed(rtn);
				}
			}

			@Override
			public void onFinishSuccessed() {

			}

			@Override
			public void onGetAttendanceSuccessed(AttendanceHis attendanceHis) {

			}

			@Override
			public void onUpdateAttendanceSuccessed() {

			}

			@Override
			public void onRequestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

			}

			@Override
			public void onRequestLastAttendanceSuccessed(HashMap<String, Object> rtn) {

			}

			// Failures reach the caller for every request kind, behind the same null check as the
			// success path.
			@Override
			public void onFailed(String msg) {
				if (callback != null) {
					callback.onFailed(msg);
				}
			}
		});
		loader.publishAttendanceRecord(params);
	}

	/**
	 * Ends the attendance identified by attendanceID for the given user and class; success carries
	 * no data, only the finishSuccessed signal.
	 */
	public void finishAttendance(int userID, int classID, int attendanceID, final AttendanceCallback callback) {
		AttendanceLoader loader = new AttendanceLoader(mContext);
		loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
			@Override
			public void onPublickSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFinishSuccessed() {
				if (callback != null) {
					callback.finishSuccessed();
				}
			}

			@Override
			public void onGetAttendanceSuccessed(AttendanceHis attendanceHis) {

			}

			@Override
			public void onUpdateAttendanceSuccessed() {

			}

			@Override
			public void onRequestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

			}

			@Override
			public void onRequestLastAttendanceSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFailed(String msg) {
				if (callback != null) {
					callback.onFailed(msg);
				}
			}
		});
		loader.finishAttendance(userID, classID, attendanceID);
	}

	/**
	 * Loads one attendance record by id; the AttendanceHis is forwarded exactly as the loader
	 * supplies it, with no null check here, so receivers check it themselves.
	 */
	public void getAttendance(int attendanceID, final AttendanceCallback callback) {
		AttendanceLoader loader = new AttendanceLoader(mContext);
		loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
			@Override
			public void onPublickSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFinishSuccessed() {

			}

			@Override
			public void onGetAttendanceSuccessed(AttendanceHis attendanceHis) {
				if (callback != null) {
					callback.getAttendanceSuccessed(attendanceHis);
				}
			}

			@Override
			public void onUpdateAttendanceSuccessed() {

			}

			@Override
			public void onRequestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

			}

			@Override
			public void onRequestLastAttendanceSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFailed(String msg) {
				if (callback != null) {
					callback.onFailed(msg);
				}
			}
		});
		loader.requestAttendance(attendanceID);
	}

	/**
	 * Sends the per-student list for attendanceID to the loader's update request; success is
	 * reported without a payload.
	 */
	public void updateAttendance(int attendanceID, ArrayList<AttendanceUser> attendanceUsers, final AttendanceCallback callback) {
		AttendanceLoader loader = new AttendanceLoader(mContext);
		loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
			@Override
			public void onPublickSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFinishSuccessed() {

			}

			@Override
			public void onGetAttendanceSuccessed(AttendanceHis attendanceHis) {

			}

			@Override
			public void onUpdateAttendanceSuccessed() {
				if (callback != null) {
					callback.updateAttendanceSuccessed();
				}
			}

			@Override
			public void onRequestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

			}

			@Override
			public void onRequestLastAttendanceSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFailed(String msg) {
				if (callback != null) {
					callback.onFailed(msg);
				}
			}
		});
		loader.updateAttendance(attendanceID, attendanceUsers);
	}

	/**
	 * Requests one page of attendance history for a user in a class; page is passed to the loader
	 * unchanged, so its numbering base is whatever the loader uses.
	 */
	public void getAttendanceHis(int userID, int classID, int page, final AttendanceCallback callback) {
		AttendanceLoader loader = new AttendanceLoader(mContext);
		loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
			@Override
			public void onPublickSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFinishSuccessed() {

			}

			@Override
			public void onGetAttendanceSuccessed(AttendanceHis attendanceHis) {

			}

			@Override
			public void onUpdateAttendanceSuccessed() {

			}

			@Override
			public void onRequestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {
				if (callback != null) {
					callback.requestAttendanceHisSuccessed(attendanceHises);
				}
			}

			@Override
			public void onRequestLastAttendanceSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFailed(String msg) {
				if (callback != null) {
					callback.onFailed(msg);
				}
			}
		});
		loader.requestHis(userID, classID, page);
	}

	/**
	 * Fetches the latest attendance for a user and class; the raw result map goes to
	 * getLastAttendanceSuccessed.
	 */
	public void getLastAttendance(int userID, int classID, final AttendanceCallback callback) {
		AttendanceLoader loader = new AttendanceLoader(mContext);
		loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
			@Override
			public void onPublickSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void onFinishSuccessed() {

			}

			@Override
			public void onGetAttendanceSuccessed(AttendanceHis attendanceHis) {

			}

			@Override
			public void onUpdateAttendanceSuccessed() {

			}

			@Override
			public void onRequestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

			}

			@Override
			public void onRequestLastAttendanceSuccessed(HashMap<String, Object> rtn) {
				if (callback != null) {
					callback.getLastAttendanceSuccessed(rtn);
				}
			}

			@Override
			public void onFailed(String msg) {
				if (callback != null) {
					callback.onFailed(msg);
				}
			}
		});
		loader.requestLastAttendance(userID, classID);
	}

	/**
	 * Nothing to release, because loaders are created per call and never kept on the manager.
	 */
	@Override
	public void onDestroy() {

	}

	/**
	 * Implementers must provide every method even when they care about one request; each manager
	 * method forwards only its own matching success method and onFailed.
	 */
	public interface AttendanceCallback {
		void publickSuccessed(HashMap<String, Object> rtn);

		void getLastAttendanceSuccessed(HashMap<String, Object> rtn);

		void finishSuccessed();

		void getAttendanceSuccessed(AttendanceHis attendanceHis);

		void updateAttendanceSuccessed();

		void requestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises);

		/**
		 * Shared by all request kinds, so msg alone does not tell which request failed.
		 */
		void onFailed(String msg);
	}
}
