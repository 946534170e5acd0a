/*
 * Keeps a second per-user table of page study records in its own database file. StudyRecordDao
 * reads it during server merges to add time that is not yet counted on the server. Rows are
 * created per page by getStudyRecord or newStudyRecord, written through saveOrUpdateSyncRecord,
 * and removed by course, all at once or by list. Methods here print and swallow DbException,
 * returning null, zero or a new record instead of throwing.
 */
package com.syrarel.leitea.record.dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.record.table.StudyRecord;

import java.util.List;

public class SyncRecordDao {

	/**
	 * Shared instance, bound to the account that was current when it was first built until destroy
	 * clears it.
	 */
	private static SyncRecordDao mSyncRecordDao = null;
	private DbUtils mDbutils = null;
	private Context mContext = null;
	public static UserInfo mUser = null;

	/*************************************************************************************************************************************
	 * 单例模式获取SyncRecordDao
	 ************************************************************************************************************************************/
	public synchronized static SyncRecordDao getInstance(Context context) {
		// As in the other DAOs, refreshed on every call but used only when the instance is first
		// built.
		mUser = ManagerFactory.managerFactory().accountManager().getUser();

		if (mSyncRecordDao == null)
			mSyncRecordDao = new SyncRecordDao(context);
		return mSyncRecordDao;
	}
	
	/*************************************************************************************************************************************
	 * 取消单例
	 ************************************************************************************************************************************/
	public static void destroy() {
		mSyncRecordDao = null;
	}

	/*************************************************************************************************************************************
	 * 构造函数
	 ************************************************************************************************************************************/
	private SyncRecordDao(Context context) {
		mContext = context;
		// Needs a logged-in user. The login name prefixes this database file, which is separate
		// from the study record database.
		String dbName = mUser.getLoginName();

		// 多账号登录数据独立存放
		mDbutils = DbUtils.create(context, LEIApplication.getInstance()
				.getBaseDir() + "/.dbs", dbName + "_syncRecord_db");
		try {
			mDbutils.createTableIfNotExist(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**************************************************************************************************
	 * 获取studyRecord，不存在时新建并保存
	 *************************************************************************************************/
	public StudyRecord getStudyRecord(int courseId, int lessonId,
			int sectionId, int pageId) {
		StudyRecord studyRecord = null;
		try {
			// One page can have several rows, because newStudyRecord adds one on every call.
			// Ordering by id picks a single row among them.
			studyRecord = mDbutils.findFirst(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseId)
					.and("lessonID", "=", lessonId)
					.and("sectionID", "=", sectionId)
					.and("pageID", "=", pageId).orderBy("id", true));

			if (studyRecord == null) {
				studyRecord = new StudyRecord();
				studyRecord.setCourseID(courseId);
				studyRecord.setLessonID(lessonId);
				studyRecord.setSectionID(sectionId);
				studyRecord.setPageID(pageId);
				// A missing page gets a zeroed row saved at once, so repeated calls return the
				// stored row instead of creating new ones.
				this.saveOrUpdateSyncRecord(studyRecord);
			}
		} catch (DbException e) {
			e.printStackTrace();
			// On error the returned record carries the four IDs but is not stored.
			studyRecord = new StudyRecord();
			studyRecord.setCourseID(courseId);
			studyRecord.setLessonID(lessonId);
			studyRecord.setSectionID(sectionId);
			studyRecord.setPageID(pageId);
		}
		return studyRecord;
	}

	/*************************************************************************************************************************************
	 * 
	 * Desc:通过 课程id、子课程id、大章节id、页面id获取页面的学习记录，按id倒序
	 * 
	 *************************************************************************************************************************************/
	public List<StudyRecord> findPageStudyRecords(int courseId, int lessonId,
			int sectionId, int pageId) {
		List<StudyRecord> studyRecord = null;
		try {
			// Returns every row for the page, or null if the query fails.
			studyRecord = mDbutils.findAll(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseId)
					.and("lessonID", "=", lessonId)
					.and("sectionID", "=", sectionId)
					.and("pageID", "=", pageId).orderBy("id", false));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return studyRecord;
	}
	
	/*************************************************************************************************************************************
	 * 新建一条该页面的学习记录并保存到同步表
	 *************************************************************************************************************************************/
	public StudyRecord newStudyRecord(int courseId, int lessonId,
			int sectionId, int pageId) {
		// Unlike getStudyRecord, this always builds a fresh record and saves it, so each call adds
		// a row for the page.
		StudyRecord returnRecord = new StudyRecord();
		StudyRecord studyRecord = null;
		try {
			studyRecord = mDbutils.findFirst(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseId)
					.and("lessonID", "=", lessonId)
					.and("sectionID", "=", sectionId)
					.and("pageID", "=", pageId));
			returnRecord.setCourseID(courseId);
			returnRecord.setLessonID(lessonId);
			returnRecord.setSectionID(sectionId);
			returnRecord.setPageID(pageId);
			// If the lookup above throws, this save is skipped and the record comes back without
			// IDs.
			this.saveOrUpdateSyncRecord(returnRecord);

		} catch (DbException e) {
			e.printStackTrace();
		}
		return returnRecord;
	}

	/*************************************************************************************************************************
	 * 获取每个独立页的记录，出错时返回空记录
	 ************************************************************************************************************************/
	public StudyRecord findStudyRecord(int courseId, int lessonId,
			int sectionId, int pageId) {
		// Returns null when the page has no row, which StudyRecordDao checks before adding time.
		// On error a blank record is returned instead.
		StudyRecord studyRecord = null;
		try {
			studyRecord = mDbutils.findFirst(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseId)
					.and("lessonID", "=", lessonId)
					.and("sectionID", "=", sectionId)
					.and("pageID", "=", pageId));
		} catch (DbException e) {
			e.printStackTrace();
			studyRecord = new StudyRecord();
		}
		return studyRecord;
	}

	public void saveOrUpdateSyncRecords(List<StudyRecord> syncStudyRecords) {

	}

	/**********************************************************************************************************************
	 * 保存或更新一条同步记录
	 * 
	 * @param syncStudyRecord
	 **********************************************************************************************************************/
	public void saveOrUpdateSyncRecord(StudyRecord syncStudyRecord) {
		if (syncStudyRecord != null) {
			try {
				// Null input is ignored. Whether the write is an insert or an update is left to
				// DbUtils.saveOrUpdate.
				mDbutils.saveOrUpdate(syncStudyRecord);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteSyncSuccessedRecordByCourseID(int courseID) {
		try {
			// Clears every row of one course.
			mDbutils.delete(StudyRecord.class,
					WhereBuilder.b("courseID", "=", courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteSyncSuccessedRecord() {
		try {
			// Empties the whole table in the current user's sync database.
			mDbutils.delete(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteSyncSuccessedRecords(List<StudyRecord> studyrecords) {
		try {
			// Deletes exactly the rows in the given list.
			mDbutils.deleteAll(studyrecords);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public List<StudyRecord> findAll() {
		List<StudyRecord> syncRecords = null;
		try {
			syncRecords = mDbutils.findAll(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return syncRecords;
	}
	
	public List<StudyRecord> findByCourseID(int courseID) {
		List<StudyRecord> syncRecords = null;
		try {
			syncRecords = mDbutils.findAll(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return syncRecords;
	}
	
	public int countSyncRecord(int courseID) {
		int count = 0;
		try {
			// The long count is cast to int. The method returns 0 both when there are no rows and
			// when the query fails.
			count = (int) mDbutils.count(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}

	public int countSyncRecord() {
		int count = 0;
		try {
			// Counts all rows across every course, with the same 0-on-failure rule.
			count = (int) mDbutils
					.count(Selector.from(StudyRecord.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/******************************************************************************************************************************
	 * 按id获取record
	 *****************************************************************************************************************************/
	public StudyRecord findByRecordID(int recordID) {
		StudyRecord studyRecord = null;
		try {
			// Primary-key lookup that returns null when the row is absent or the query fails.
			studyRecord = mDbutils.findById(StudyRecord.class, recordID);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return studyRecord;
	}
}
