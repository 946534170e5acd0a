/*
 * Keeps LessonManager objects in a map keyed by "courseId-lessonIndex", with a limit of three
 * entries. Callers check the limit through canAddDownload before adding. getInstance lazily
 * creates one shared pool from the application instance. Removing an entry first cancels that
 * manager's package request, and cancelAll applies this removal to every key.
 */
package com.syrarel.leitea.manager;

import android.content.Context;
import android.view.View;

import com.syrarel.leitea.LEIApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LessonManagerPool {

	/**
	 * Key example: store course id "c7" with lesson index 2 is stored under "c7-2".
	 */
	private HashMap<String, LessonManager> mLessonManagersMap;
	private final int DOWNLOADEDCOUNT = 3;
	private Context mContext;
	private static LessonManagerPool mInstance;

	public LessonManagerPool(Context context) {
		mLessonManagersMap = new HashMap<String, LessonManager>();
	}

	public static synchronized LessonManagerPool getInstance() {
		if (mInstance == null) {
			mInstance = new LessonManagerPool(LEIApplication.getInstance());
		}
		return mInstance;
	}

	public void addLessonManager(LessonManager packageManager) {
		String key = String.format("%s-%s", packageManager.getStoreCourse()
				.getId(), packageManager.getLesson().getIndex());
		mLessonManagersMap.put(key, packageManager);
	}

	/**
	 * The key must be present: get returns null for an unknown key, and the cancel call on that
	 * null throws.
	 */
	public void removeLessonManager(String courseLessonkey) {
		mLessonManagersMap.get(courseLessonkey).cancelPackageRequest();
		mLessonManagersMap.remove(courseLessonkey);
	}

	public boolean hasLessonManager(String courseLessonkey) {
		return mLessonManagersMap.containsKey(courseLessonkey);
	}

	public LessonManager getLessonManager(String courseLessonkey) {
		return mLessonManagersMap.get(courseLessonkey);
	}

	/**
	 * With three managers held this returns false; the null check lets an absent map count as
	 * room.
	 */
	public boolean canAddDownload() {
		return mLessonManagersMap == null
				|| mLessonManagersMap.size() < DOWNLOADEDCOUNT;
	}

	public void cancelAll() {
		if (mLessonManagersMap != null) {
			// iterate over a copy, removal changes the map
			HashMap<String, LessonManager> lms = (HashMap<String, LessonManager>) mLessonManagersMap.clone();
			Iterator<String> its = lms.keySet().iterator();
			while (its.hasNext()) {
				String string = its.next();
				removeLessonManager(string);
			}
		}
	}

	public static HashMap<String, List<View>> getMap() {
		return null;
	}

	public void pop(String lesoId, boolean currentUser) {
	}

	public HashMap<String, LessonManager> getLessonManagerMap() {
		return mLessonManagersMap;
	}

}
