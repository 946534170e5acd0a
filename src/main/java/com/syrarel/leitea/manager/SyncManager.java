/*
 * Runs the study-record exchange with the server through a SyncLoader and reports each outcome to
 * a SyncManagerCallback. requestStudyRecord first asks for the server's record timestamp. It
 * downloads the full record only when that timestamp differs from the one saved per user in the
 * "record" preferences, and it saves the new timestamp only after the download succeeds.
 * requestSync pushes pending records, for one store course or for all of them, and on success
 * trims RecordManager's pending tree to match. A separate worker thread uploads the audio files
 * listed in page remarks.
 */
package com.syrarel.leitea.manager;

import android.content.Context;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.loader.SyncLoader;
import com.syrarel.leitea.record.model.Course;
import com.syrarel.leitea.record.model.Lesson;
import com.syrarel.leitea.record.model.Page;
import com.syrarel.leitea.record.model.Section;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.UploadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

	/**
	 * This is the application context, not the caller's, so holding it here does not keep an
	 * activity alive.
	 */
	private Context mContext;

	private StoreCourse mStoreCourse;

	/**
	 * Non-null while a request is in flight. The terminal callbacks of each flow set it to null,
	 * so the next request builds a new loader with the current user's token and ID.
	 */
	private SyncLoader mSyncLoader;

	private SyncManagerCallback mSyncManagerCallback;

	public SyncManager(Context context) {
		this.mContext = context.getApplicationContext();
	}

	public void requestStudyRecord(SyncManagerCallback callback) {
		this.mSyncManagerCallback = callback;

		// An existing loader keeps its earlier setup. Only a newly created loader is given the
		// token, the user ID and these callbacks.
		if (this.mSyncLoader == null) {
			this.mSyncLoader = new SyncLoader(mContext);
			
			final AccountManager accountManager = ManagerFactory
					.managerFactory().accountManager();

			this.mSyncLoader.setToken(accountManager.getUser().getToken());

			this.mSyncLoader.setUserId(accountManager.getUser().getUserID());

			this.mSyncLoader
					.setRequestLoaderCallback(new SyncLoader.RequestLoaderCallback() {
						// Holds the server timestamp between the timestamp reply and the record
						// reply, so it is stored only once the record download succeeds.
						private String mPendingTimestamp;

						@Override
						public void onRequestRecordTimestampSuccess(
								String timestamp) {
							
							String key = accountManager.getUser().getUserID() + "_recordtimestamp";

							String recordTimestamp = LEIApplication.getInstance().getSharePref("record").getString(key, null);

							// Both timestamps must be non-empty and equal to skip the download.
							// For example, saved "A" and server "A" finishes at once from the
							// cache, while saved null or "B" requests the full record.
							if (StringUtil.valid(recordTimestamp)
									&& StringUtil.valid(timestamp)
									&& recordTimestamp.equals(timestamp)) {
								RecordManager.getRecordCourse();

								mSyncManagerCallback
										.onRequestStudyRecordFinish();

								mSyncLoader = null;
							} else {
								mPendingTimestamp = timestamp;
								mSyncLoader.requestStudyRecord();
							}
						}

						public void onRequestRecordTimestampFail() {
							// Even on failure the local record is loaded, so callers can carry on
							// with cached data.
							RecordManager.getRecordCourse();

							mSyncManagerCallback
									.onRequestStudyRecordTimestampFail();

							mSyncLoader = null;
						};

						public void onRequestRecordSuccess() {
							// Because the timestamp is saved only here, a failed download leaves
							// the old value in place, and the next call downloads again.
							LEIApplication.getInstance().getSharePref("record").edit().putString(accountManager.getUser().getUserID() + "_recordtimestamp", mPendingTimestamp).commit();
							RecordManager.getRecordCourse();

							mSyncManagerCallback.onRequestStudyRecordFinish();

							mSyncLoader = null;
						};

						public void onRequestRecordFail() {
							RecordManager.getRecordCourse();

							mSyncManagerCallback.onRequestStudyRecordFail();

							mSyncLoader = null;
						};
					});
		}
		this.mSyncLoader.requestStudyRecordTimestamp();
	}

	/**
	 * A null storeCourse means all pending records are synced.
	 */
	public void requestSync(StoreCourse storeCourse, SyncManagerCallback callback) {
		this.mSyncManagerCallback = callback;
		this.mStoreCourse = storeCourse;
		

		if (this.mSyncLoader == null) {
			this.mSyncLoader = new SyncLoader(mContext);

			AccountManager accountManager = ManagerFactory.managerFactory().accountManager();

			mSyncLoader.setToken(accountManager.getUser().getToken());

			mSyncLoader.setUserId(accountManager.getUser().getUserID());

			mSyncLoader.setSyncLoaderCallback(new SyncLoader.SyncLoaderCallback() {

						@Override
						public void onPackageLearningRecordsSyncFinish() {
							
							// With no store course, everything pending was sent, so the whole
							// pending tree is dropped. Otherwise only that course is removed,
							// keyed by its ID parsed with Integer.valueOf; a non-numeric ID throws
							// NumberFormatException.
							if (mStoreCourse == null) {
								RecordManager.syncSuccessed();
							} else {
								RecordManager
										.syncOneCourseSuccessed(Integer.valueOf(mStoreCourse
												.getId()));
							}

							if (mSyncManagerCallback != null) {
								mSyncManagerCallback.onSyncRequestFinish();
							}

							mSyncLoader = null;
						}

						@Override
						public void onPackageLearningRecordsSyncFail(String error) {
							if (mSyncManagerCallback != null) {
								mSyncManagerCallback.onSyncRequestFail(null);
							}

							mSyncLoader = null;
						}

						// Reports nothing. Like the other note and bookmark callbacks, it leaves
						// mSyncLoader set.
						@Override
						public void onPackageLearningNotesSyncFinish() {

						}

						@Override
						public void onPackageLearningNotesSyncFail(String error) {
							if (mSyncManagerCallback != null) {
								mSyncManagerCallback.onSyncRequestFail(null);
							}
						}

						@Override
						public void onPackageLearningBookmarksSyncFinish() {
							if (mSyncManagerCallback != null) {
								mSyncManagerCallback.onSyncRequestFinish();
							}
						}

						@Override
						public void onPackageLearningBookmarksSyncFail(String error) {
							if (mSyncManagerCallback != null) {
								mSyncManagerCallback.onSyncRequestFail(null);
							}
						}
					});
		} else {
			// A reused loader has its current work cancelled before it is pointed at the new
			// course and started again.
			this.mSyncLoader.cancel();
		}
		mSyncLoader.setStoreCourse(this.mStoreCourse);
		try {
			this.mSyncLoader.syncLearningRecord();
		}catch(Exception e){
			e.printStackTrace();
			
			// A failure thrown synchronously is reported at once, and mSyncLoader stays set.
			this.mSyncManagerCallback.onSyncRequestFail(null);
		}

	}
	/**
	 * Upload worker. While it is alive, a new call returns at once and its callback is never
	 * invoked.
	 */
	private Thread thread;
	public void uploadRecordAudioFileAndUpdateRecord(final UploadFileCallback callback) {
		
		if (thread != null && thread.isAlive()) {
			return;
		}
		thread = new Thread(){
			public void run(){
				ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
				
				HashMap<Integer, Course> courses = RecordManager.getStudyRecordCourse();
				HashMap<Integer, Lesson> lessons;
				HashMap<Integer, Section> sections;
				HashMap<Integer, Page> pages;
				
				Course course;
				Lesson lesson;
				Section section;
				Page page;

				Iterator<Integer> keys;
				Iterator<Integer> keys2;
				Iterator<Integer> keys3;
				Iterator<Integer> keys4;
				
				// Walks every page of the pending tree, four levels deep.
				keys = courses.keySet().iterator();
				while (keys.hasNext()) {
					Integer courseID = keys.next();
					course = courses.get(courseID);
					lessons = course.getLessons();
					
					keys2 = lessons.keySet().iterator();
					while (keys2.hasNext()) {
						Integer lessonID = keys2.next();
						lesson = lessons.get(lessonID);
						sections = lesson.getSections();

						keys3 = sections.keySet().iterator();
						while (keys3.hasNext()) {
							Integer sectionID = keys3.next();
							section = sections.get(sectionID);
							pages = section.getPages();

							keys4 = pages.keySet().iterator();
							while (keys4.hasNext()) {
								Integer pageID = keys4.next();
								page = pages.get(pageID);
								
								// Upload each recorded file and store its URL back in the page remark
								String record = page.getRemark();
								try {
									if (StringUtil.valid(record)) {
										// The remark is a JSON array of objects with a "filepath".
										// Any upload result other than null or "error" is stored
										// as that object's "url". A malformed remark or a missing
										// "filepath" throws JSONException, which skips the rest of
										// the page and discards URLs already added to it.
										JSONArray recordJA = new JSONArray(record);
										for (int i = 0; i < recordJA.length(); i++) {
											JSONObject recordJO = recordJA.getJSONObject(i);

											String filepath = recordJO.getString("filepath");
											File uploadFile = new File(filepath);
											
											String result = new UploadUtil().upload2Qiniu(uploadFile, 1, null);
											if (result != null && !result.equals("error")) {
												recordJO.put("url", result);
											}
										}
										// Replaces the remark in memory only; this thread does not
										// write the pending tree back to the cache.
										page.setRemark(recordJA.toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				// Called once the walk ends, whatever the individual uploads returned.
				callback.onUploadSuccessed();
			}
		};
		
		thread.start();
	}
	
	/**
	 * Cancels the loader but keeps the reference, so a later requestSync cancels it again and
	 * reuses it.
	 */
	public void cancelSync() {
		if (mSyncLoader != null) {
			mSyncLoader.cancel();
		}
	}

	public void setSyncManagerCallback(SyncManagerCallback callback) {
		this.mSyncManagerCallback = callback;
	}

	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	/**
	 * onRequestStudyRecordTimestampFinish is never called by SyncManager.
	 */
	public interface SyncManagerCallback {

		public void onRequestStudyRecordTimestampFail();

		public void onRequestStudyRecordTimestampFinish();

		public void onRequestStudyRecordFinish();

		public void onRequestStudyRecordFail();

		public void onSyncRequestFinish();

		public void onSyncRequestFail(String errorMsg);
	}
	
	public interface UploadFileCallback{
		public void onUploadSuccessed();
	}

}
