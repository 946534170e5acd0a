/*
 * Keeps study-time records in a local study-record store and a pending-sync store, and moves
 * records into a history store once their upload succeeds. Each record is addressed by course,
 * lesson, section and page IDs. Both DAOs are fetched once in the constructor and dropped in
 * onDestroy, so record and the two lookups can only be used before onDestroy.
 */
package com.syrarel.leitea.record.manager;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.manager.BaseManager;
import com.syrarel.leitea.record.dao.StudyRecordDao;
import com.syrarel.leitea.record.dao.SyncRecordDao;
import com.syrarel.leitea.record.dao.SyncRecordHistoryDao;
import com.syrarel.leitea.record.table.StudyRecord;

import java.util.List;

public class StudyRecordManager extends BaseManager {
	private StudyRecordDao mStudyRecordDao;
	private SyncRecordDao mSyncRecordDao;

	public StudyRecordManager(Context context) {
		super(context);
		mStudyRecordDao = StudyRecordDao.getInstance(context);
		mSyncRecordDao = SyncRecordDao.getInstance(context);
	}

	/**
	 * 记录学习时长
	 * 
	 * @param data
	 * @throws DbException
	 */
	public void record(StudyRecord data, StudyRecord syncData)
			throws DbException {
		// The local record is written first; if that write throws DbException, the sync copy is
		// never queued.
		mStudyRecordDao.saveOrUpdateStudyRecord(data, false);
		mSyncRecordDao.saveOrUpdateSyncRecord(syncData);
	}

	/**
	 * 获取学习记录
	 * 
	 * @param courseID
	 * @param lessonID
	 * @param sectionID
	 * @param pageID
	 * @return
	 */
	public StudyRecord getStudyRecord(int courseID, int lessonID,
			int sectionID, int pageID) {
		return mStudyRecordDao.getStudyRecord(courseID, lessonID, sectionID,
				pageID);
	}

	public StudyRecord getSyncRecord(int courseID, int lessonID, int sectionID,
			int pageID) {
		return mSyncRecordDao.getStudyRecord(courseID, lessonID, sectionID,
				pageID);
	}

	/**
	 * History is saved before the sync rows are deleted, so if the history save throws, the delete
	 * is skipped and the records stay pending.
	 */
	public void syncRecordSuccessed(List<StudyRecord> uploadRecords) {
		SyncRecordHistoryDao.getInstance(mContext).saveSyncRecordsHistory(
				uploadRecords);
		SyncRecordDao.getInstance(mContext).deleteSyncSuccessedRecords(
				uploadRecords);
	}

	@Override
	public void onDestroy() {
		mStudyRecordDao = null;
		mSyncRecordDao = null;

	}

}
