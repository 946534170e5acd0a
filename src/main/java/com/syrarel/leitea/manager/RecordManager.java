/*
 * Keeps two in-memory course → lesson → section → page trees of study records, each loaded lazily
 * from the course-records cache under the keys "record" and "syncRecord" and written back through
 * the setters. The first tree is the full local record. The second holds records waiting to be
 * synced, and initPage extends both trees together. After a successful sync the pending tree is
 * dropped, either whole or one course at a time. When mUpdate is set, update and onDestroy write
 * both trees to the cache and then null them, so the next getter reloads them.
 */
package com.syrarel.leitea.manager;

import android.annotation.SuppressLint;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.record.model.Course;
import com.syrarel.leitea.record.model.Lesson;
import com.syrarel.leitea.record.model.Page;
import com.syrarel.leitea.record.model.Section;
import com.syrarel.leitea.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("UseSparseArrays")
public class RecordManager {

	/**
	 * The full local record, keyed by course ID. Null means it is not loaded yet, and
	 * getRecordCourse fills it.
	 */
	public static HashMap<Integer, Course> recordCourse;

	/**
	 * Records not yet synced, keyed by course ID and stored in the cache under "syncRecord".
	 */
	public static HashMap<Integer, Course> studyRecordCourse;
	
	/**
	 * Nothing in this class sets this to true. update and onDestroy only flush the trees when it
	 * is true, and they reset it to false afterwards.
	 */
	public static boolean mUpdate = false;

	public static HashMap<Integer, Course> getRecordCourse() {
		if (recordCourse == null) {
			// A read that throws, such as a failed cast, is treated as a corrupt record. The cache
			// entry is deleted along with the current user's saved timestamp, which SyncManager
			// compares with the server's timestamp before it decides to download again.
			try {
				recordCourse = (HashMap<Integer, Course>) ACache
						.getCourseRecordsCache().getAsObject("record");
			} catch (Exception e) {
				String key = ManagerFactory.managerFactory().accountManager()
						.getUser().getUserID()
						+ "_recordtimestamp";
				LEIApplication.getInstance().getSharePref("record").edit()
						.remove(key).commit();
				ACache.getCourseRecordsCache().remove("record");
			}
		}

		// Reached when the cache had nothing or the read above failed. The saved timestamp is
		// cleared here as well, so an empty local record is never paired with a timestamp that
		// looks current.
		if (recordCourse == null) {
			recordCourse = new HashMap<Integer, Course>();
			String key = ManagerFactory.managerFactory().accountManager()
					.getUser().getUserID()
					+ "_recordtimestamp";
			LEIApplication.getInstance().getSharePref("record").edit()
					.remove(key).commit();
			ACache.getCourseRecordsCache().remove("record");
		}

		return recordCourse;
	}

	public synchronized static void setRecordCourse(
			HashMap<Integer, Course> recordCourseArg) {
		// The given map itself becomes the in-memory tree, so the caller's later edits to that map
		// are also edits to the record.
		ACache.getCourseRecordsCache().remove("record");
		ACache.getCourseRecordsCache().put("record",
				recordCourseArg);
		recordCourse = recordCourseArg;
	}

	public static HashMap<Integer, Course> getStudyRecordCourse() {
		if (studyRecordCourse == null) {
			// No timestamp belongs to the pending tree, so an empty result just starts a fresh
			// map.
			studyRecordCourse = (HashMap<Integer, Course>) ACache
					.getCourseRecordsCache().getAsObject("syncRecord");
		}

		if (studyRecordCourse == null) {
			studyRecordCourse = new HashMap<Integer, Course>();
			ACache.getCourseRecordsCache().remove("syncRecord");
		}
		return studyRecordCourse;
	}

	public static void setStudyRecordCourse(
			HashMap<Integer, Course> studyRecordCourseArg) {
		ACache.getCourseRecordsCache().remove("syncRecord");
		ACache.getCourseRecordsCache().put("syncRecord",
				studyRecordCourseArg);
		studyRecordCourse = studyRecordCourseArg;
	}

	/**
	 * Creates any missing Course, Lesson, Section and Page along the path in the full record and
	 * leaves existing nodes alone. For example, (3,1,2,5) on an empty map builds 3→1→2→5, so the
	 * get chains that follow cannot hit null.
	 */
	public synchronized static void initStudyPage(int courseID, int lessonID, int sectionID,
			int pageID) {
		if (!getRecordCourse().containsKey(courseID)) {
			getRecordCourse().put(courseID, new Course());
		}
		if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID)) {
			getRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
		if (!getRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().containsKey(sectionID)) {
			getRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().put(sectionID, new Section());
		}
		if (!getRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().get(sectionID).getPages().containsKey(pageID)) {
			getRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().get(sectionID).getPages()
					.put(pageID, new Page());
		}
	}

	/**
	 * Same path creation as initStudyPage, but it stops at the lesson level.
	 */
	public synchronized static void initStudyLesson(int courseID, int lessonID) {
		if (!getRecordCourse().containsKey(courseID)) {
			getRecordCourse().put(courseID, new Course());
		}
		if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID)) {
			getRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
	}

	/**
	 * Same path creation, but it stops at the section level.
	 */
	public synchronized static void initStudySection(int courseID, int lessonID,
			int sectionID) {
		if (!getRecordCourse().containsKey(courseID)) {
			getRecordCourse().put(courseID, new Course());
		}
		if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID)) {
			getRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
		if (!getRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().containsKey(sectionID)) {
			getRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().put(sectionID, new Section());
		}
	}

	/**
	 * Builds the same path in the pending tree. This method is private and only initPage calls it,
	 * so a page is always registered in both trees at once.
	 */
	private static void initRecordPage(int courseID, int lessonID,
			int sectionID, int pageID) {
		if (!getStudyRecordCourse().containsKey(courseID)) {
			getStudyRecordCourse().put(courseID, new Course());
		}
		if (!getStudyRecordCourse().get(courseID).getLessons()
				.containsKey(lessonID)) {
			getStudyRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
		if (!getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().containsKey(sectionID)) {
			getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().put(sectionID, new Section());
		}
		if (!getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().get(sectionID).getPages().containsKey(pageID)) {
			getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().get(sectionID).getPages()
					.put(pageID, new Page());
		}
	}

	public synchronized static void initPage(int courseID, int lessonID, int sectionID,
			int pageID) {
		initStudyPage(courseID, lessonID, sectionID, pageID);
		initRecordPage(courseID, lessonID, sectionID, pageID);
	}

	/**
	 * Drops the pending tree from both the cache and memory. The next getStudyRecordCourse call
	 * starts with an empty map.
	 */
	public static void syncSuccessed() {
		ACache.getCourseRecordsCache().remove("syncRecord");
		studyRecordCourse = null;
	}

	/**
	 * Does nothing if the pending tree was never loaded. Otherwise it removes one course and
	 * rewrites the cache with the courses that remain.
	 */
	public static void syncOneCourseSuccessed(int storeCourseID) {
		if (studyRecordCourse != null) {
			Iterator<Integer> courseIDs = studyRecordCourse.keySet()
					.iterator();
			int courseID;
			while (courseIDs.hasNext()) {
				courseID = courseIDs.next();
				if (courseID == storeCourseID) {
					// The entry is removed through the map, not the iterator, so the loop must
					// break at once; calling next() again would throw
					// ConcurrentModificationException.
					studyRecordCourse.remove(courseID);
					break;
				}
			}
			setStudyRecordCourse(studyRecordCourse);
		}
	}
	
	/**
	 * The flush runs on a new thread. The thread takes the same class lock, so it waits for any
	 * synchronized RecordManager call already in progress before it writes.
	 */
	public synchronized static void update(){
		new Thread(){
			public void run() {
				synchronized (RecordManager.class) {
				if(mUpdate){
					setRecordCourse(recordCourse);
					setStudyRecordCourse(studyRecordCourse);
					LogUtil.err("record update...");
					// Nulling the fields makes the next getter call reload the trees from the
					// cache just written.
					if(studyRecordCourse != null){
						studyRecordCourse.clear();
						studyRecordCourse = null;
					}
					if(recordCourse != null){
						recordCourse.clear();
						recordCourse = null;
					}
					mUpdate = false;
				}
				}
			};
		}.start();
		
	}
	/**
	 * initStudyPage runs first so that recordCourse is loaded and every level of the path exists
	 * before the chain below. A page counts as complete only when getComplete returns 1.
	 */
	public synchronized static boolean isPageComplete(int courseID, int lessonID,
			int sectionID, int pageID) {
		initStudyPage(courseID, lessonID, sectionID, pageID);
		int complete = recordCourse.get(courseID).getLessons()
				.get(lessonID).getSections().get(sectionID).getPages()
				.get(pageID).getComplete();

		return complete == 1 ? true : false;
	}
	/**
	 * If any level of the path is missing, the chain throws, and the exception is caught so the
	 * result is 0. The stored value is divided by 60 in integer arithmetic: 150 gives 2, and 59
	 * gives 0.
	 */
	public synchronized static int sectionStudyTime(int courseID, int lessonID, int sectionID){
		int t = 0;
		try {
			t = getRecordCourse().get(courseID).getLessons().get(lessonID).getSections().get(sectionID).getStudyTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  t/60;
	}
	public static int sectionScore(){
		return 0;
	}
	
	/**
	 * The same flush as update, but it runs on the caller's thread before returning.
	 */
	public synchronized static void onDestroy(){
		if(mUpdate){
			setRecordCourse(recordCourse);
			setStudyRecordCourse(studyRecordCourse);
			
			if(studyRecordCourse != null){
				studyRecordCourse.clear();
				studyRecordCourse = null;
			}
			if(recordCourse != null){
				recordCourse.clear();
				recordCourse = null;
			}
			mUpdate = false;
		}
	}
}
