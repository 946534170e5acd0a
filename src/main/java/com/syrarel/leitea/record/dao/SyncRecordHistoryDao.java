/*
 * Appends page study records to a third per-user database; the code here only writes rows and
 * never reads, updates or deletes them. The instance follows the same pattern as the other DAOs:
 * it is bound to the account current when it was first built until destroy is called.
 */
package com.syrarel.leitea.record.dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.record.table.StudyRecord;

import java.util.List;

public class SyncRecordHistoryDao {
	
	private static SyncRecordHistoryDao mSyncRecordDao = null;
	private DbUtils mDbutils = null;
	private Context mContext = null;
	public static UserInfo mUser = null;
	
	/*************************************************************************************************************************************
	 * 单例模式获取mSyncRecordDao
	 ************************************************************************************************************************************/
	public synchronized static SyncRecordHistoryDao getInstance(Context context) {
		// Refreshed on each call but read only by the constructor.
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		if (mSyncRecordDao == null)
			mSyncRecordDao = new SyncRecordHistoryDao(context);
		
		return mSyncRecordDao;
	}
	
	/*************************************************************************************************************************************
	 * 取消实例
	 ************************************************************************************************************************************/
	public static void destroy() {
		mSyncRecordDao = null;
	}
	
	/***********************************************************************************************
	 * 私有构造函数
	 * @param context　Context
	 **********************************************************************************************/
	private SyncRecordHistoryDao(Context context) {
		mContext = context;
		// Requires a logged-in user. The login name prefixes a history database that is separate
		// from the study and sync databases.
		String dbName = mUser.getLoginName();

		// 多账号登录数据独立存放
		mDbutils = DbUtils.create(context, LEIApplication.getInstance()
				.getBaseDir() + "/.dbs", dbName + "_syncRecordhistory_db");
		try {
			mDbutils.createTableIfNotExist(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void saveSyncRecordHistory(StudyRecord history){
		try {
			// Uses plain save, which inserts rather than updates. Errors are printed and dropped.
			mDbutils.save(history);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void saveSyncRecordsHistory(List<StudyRecord> history){
		try {
			// A null list is skipped, and the whole list is passed to saveAll in one call.
			if(history != null) {
				mDbutils.saveAll(history);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}	
	}
}
