/*
 * Keeps each logged-in user's study progress in a local SQLite table through xUtils DbUtils, with
 * one row per course, lesson, section and page key. A single shared instance is built from the
 * current account's login name, so each account's data sits in its own database file. Server
 * records come in through saveOrUpdateStudyRecords and are merged with stored rows, and
 * SyncRecordDao supplies page time that is still held in the sync store. The progress getters run
 * grouped SUM queries over the same table to roll page rows up into course, lesson, section or
 * page totals keyed by ID.
 */
package com.syrarel.leitea.record.dao;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.courseparse.LearnProgress;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.record.table.StudyRecord;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class StudyRecordDao {

	/**
	 * Shared instance. It stays bound to the database of whichever user was current when it was
	 * first built, until destroy clears it.
	 */
	private static StudyRecordDao mStudyRecordDao = null;
	private DbUtils mDbutils = null;
	private Context mContext = null;
	/**
	 * Refreshed on every getInstance call, but in this class it is read only by the constructor,
	 * so an instance that already exists is not moved to a new account.
	 */
	public static UserInfo mUser = null;

	/*************************************************************************************************************************************
	 * 单例模式获取mStudyRecordDao
	 ************************************************************************************************************************************/
	public synchronized static StudyRecordDao getInstance(Context context) {
		// Runs before the null check, so mUser holds the current account even when the existing
		// instance is returned.
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		if (mStudyRecordDao == null)
			mStudyRecordDao = new StudyRecordDao(context);
		return mStudyRecordDao;
	}

	/*************************************************************************************************************************************
	 * 取消实例
	 ************************************************************************************************************************************/
	public static void destroy() {
		// Clearing the reference makes the next getInstance open a fresh database for whichever
		// account is logged in then. Callers that still hold the old instance keep using the old
		// database.
		mStudyRecordDao = null;
	}

	/*************************************************************************************************************************************
	 * 构造函数
	 ************************************************************************************************************************************/
	private StudyRecordDao(Context context) {
		mContext = context;
		// mUser must be non-null here, so the first getInstance has to happen while an account is
		// logged in. The login name becomes the prefix of the database file name.
		String dbName = mUser.getLoginName();

		// 多账号登录数据独立存放
		mDbutils = DbUtils.create(context, LEIApplication.getInstance().getBaseDir() + "/.dbs",
				dbName + "_studyrecord_db");
		try {
			mDbutils.createTableIfNotExist(StudyRecord.class);
			// Each construction deletes rows that match a null sectionID before any query runs.
			mDbutils.delete(StudyRecord.class,
					WhereBuilder.b("sectionID", "=", null));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/*************************************************************************************************************************************
	 * 服务器端同步下来的本地学习记录表保存
	 * 
	 * @param studyrecords
	 *            服务器端本地学习记录数据
	 ************************************************************************************************************************************/
	public void saveOrUpdateStudyRecords(List<StudyRecord> studyrecords) {
		// Records are saved one at a time. A failure is printed and the loop goes on, so one bad
		// row does not block the rest.
		for (StudyRecord studyRecord : studyrecords) {
			try {
				saveOrUpdateStudyRecord(studyRecord, true);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/*************************************************************************************************************************************
	 * 更新服务器端传过来的本地学习记录；服务器学习时长更长时，加上本地同步记录的时间，分数取最大，学习进度如果是完成，不更新为未完成
	 * 非服务器数据：已存在时更新studyTime、score、complete、record、answerRecord，否则保存
	 * 
	 * @param studyRecord
	 *            本地保存的学习记录
	 * @param fromServer
	 *            是否从服务器端同步取回的数据
	 * @throws DbException
	 ************************************************************************************************************************************/
	public void saveOrUpdateStudyRecord(StudyRecord studyRecord,
			boolean fromServer) throws DbException {
		if (studyRecord != null) {
			int courseID = studyRecord.getCourseID();
			int lessonID = studyRecord.getLessonID();
			int sectionID = studyRecord.getSectionID();
			int pageID = studyRecord.getPageID();
			// The four IDs together form the page key, and every lookup, update and merge in this
			// method matches on all of them.
			WhereBuilder where = WhereBuilder.b("courseID", "=", courseID)
					.and("lessonID", "=", lessonID)
					.and("sectionID", "=", sectionID).and("pageID", "=", pageID);
			// Local writes overwrite the stored row's progress columns outright, with no max or
			// merge rule.
			if (!fromServer) {
				if (mDbutils.count(Selector.from(StudyRecord.class)
						.where(where)) > 0) {
					// Only the listed columns are written, so the key columns and any other fields
					// of the stored row stay as they are.
					mDbutils.update(studyRecord, where, "studyTime", "score",
							"complete", "record", "answerRecord");
				} else {
					mDbutils.save(studyRecord);
				}
			} else {
				// Server data is merged rather than copied. A page with no stored row is inserted
				// as given; otherwise the stored row is used as the base.
				StudyRecord dbStudyRecord = mDbutils.findFirst(Selector.from(
						StudyRecord.class).where(where));
				if (dbStudyRecord == null) {
					mDbutils.save(studyRecord);
				} else {
					StudyRecord syncRecord = null;
					int studyTime = dbStudyRecord.getStudyTime();
					int score = dbStudyRecord.getScore();
					int complete = dbStudyRecord.getComplete();
					boolean _update = false;

					// answerRecord 有值时直接更新
					String answerRecord = studyRecord.getAnswerRecord();

					if (answerRecord != null) {
						dbStudyRecord.setAnswerRecord(answerRecord);
					}

					// 服务器学习时长更长时才更新
					if (studyRecord.getStudyTime() > studyTime) {
						_update = true;
						studyTime = studyRecord.getStudyTime();
						syncRecord = SyncRecordDao.getInstance(mContext)
								.findStudyRecord(courseID, lessonID,
										sectionID, pageID);

						// 加上本地未同步的学习时长
						if (syncRecord != null) {
							// Time held in the sync store for this page is added on top of the
							// server total, so it is not lost when the larger server value
							// replaces the stored one.
							studyTime += syncRecord.getStudyTime();
						}

						// score
						if (studyRecord.getScore() > score) {
							score = studyRecord.getScore();
						}

						// complete
						if (complete != 1) {
							complete = studyRecord.getComplete();
						}

					}

					if (_update) {
						dbStudyRecord.setStudyTime(studyTime);
						dbStudyRecord.setScore(score);
						dbStudyRecord.setComplete(complete);
						// The sync row gets the merged score and completion so it matches the
						// merged local row. Its own studyTime is left unchanged.
						if (syncRecord != null) {
							syncRecord.setScore(score);
							syncRecord.setComplete(complete);
							SyncRecordDao.getInstance(mContext)
									.saveOrUpdateSyncRecord(syncRecord);
						}
						// dbStudyRecord was loaded from the table, so saveOrUpdate writes back to
						// that row.
						mDbutils.saveOrUpdate(dbStudyRecord);
					}

				}
			}
		}
	}

	/*************************************************************************************************************************************
	 * 取得本地存储的本地学习记录
	 * 
	 * @param courseID
	 *            课程id
	 * @return 本地该课程保存的学习记录
	 ************************************************************************************************************************************/
	public List<StudyRecord> getStudyRecordsByCourseID(int courseID) {
		// Returns null when the query fails; otherwise returns the list of rows whose courseID
		// matches.
		List<StudyRecord> lstCourseStudyRecords = null;
		try {
			lstCourseStudyRecords = mDbutils.findAll(Selector.from(
					StudyRecord.class).where("courseID", "=", courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lstCourseStudyRecords;
	}

	/*************************************************************************************************************************************
	 * 获取本地保存的所有课程id、学习页数、学习时长、积分
	 * 
	 * @return courseID、学习页数、学习时长、积分
	 ************************************************************************************************************************************/
	public HashMap<Integer, LearnProgress> getCoursesProgress() {
		HashMap<Integer, LearnProgress> coursesLearnProgress = null;
		try {
			coursesLearnProgress = new HashMap<Integer, LearnProgress>();
			// The table name is written into the raw SQL, so it must match the table StudyRecord
			// maps to. Example: course 5 with page rows complete 1, 0, 1 and studyTime 10, 20, 30
			// gives completePageSize 2 and studyTime 60.
			String sql = "select courseID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab group by courseID";
			List<DbModel> resultList = mDbutils.findDbModelAll(new SqlInfo(sql));
			if (resultList != null) {
				for (DbModel dbModel : resultList) {
					LearnProgress learnProgress = null;
					int courseID = dbModel.getInt("courseID");
					// Grouping by courseID yields one row per course, so each key is normally
					// created once here.
					if (coursesLearnProgress.containsKey(courseID)) {
						learnProgress = coursesLearnProgress.get(courseID);
					} else {
						learnProgress = new LearnProgress();
						coursesLearnProgress.put(courseID, learnProgress);
					}
					learnProgress.setCompletePageSize(dbModel.getInt("complete"));
					learnProgress.setScore(dbModel.getInt("score"));
					learnProgress.setStudyTime(dbModel.getInt("studyTime"));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
			// A failed query returns null, not an empty map, so callers must treat null as an
			// error and an empty map as no data.
			coursesLearnProgress = null;
		}
		return coursesLearnProgress;
	}

	/*************************************************************************************************************************************
	 * 获取本地保存的某课程下各子课程id、学习页数、学习时长、积分
	 * 
	 * @param int courseID 课程id
	 * @return lessonID、学习页数、学习时长、积分
	 ************************************************************************************************************************************/
	public HashMap<Integer, LearnProgress> getLessonsProgress(int courseID) {
		HashMap<Integer, LearnProgress> lessonsLearnProgress = null;
		try {
			lessonsLearnProgress = new HashMap<Integer, LearnProgress>();
			// Filtering on the course and grouping by lesson gives one summed row for each lesson
			// of that course.
			String sql = "select courseID, lessonID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? group by courseID,lessonID";
			List<DbModel> resultList = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseID));
			if (resultList != null) {
				for (DbModel dbModel : resultList) {
					LearnProgress learnProgress = null;
					int lessonID = dbModel.getInt("lessonID");
					if (lessonsLearnProgress.containsKey(lessonID)) {
						learnProgress = lessonsLearnProgress.get(lessonID);
					} else {
						learnProgress = new LearnProgress();
						lessonsLearnProgress.put(lessonID, learnProgress);
					}
					learnProgress.setCompletePageSize(dbModel.getInt("complete"));
					learnProgress.setScore(dbModel.getInt("score"));
					learnProgress.setStudyTime(dbModel.getInt("studyTime"));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
			lessonsLearnProgress = null;
		}
		return lessonsLearnProgress;
	}

	/*************************************************************************************************************************************
	 * 获取本地保存的课程id、子课程id、学习页数、学习时长、积分，对应单条数据
	 * 
	 * @param int courseID 课程id
	 * @param int lessonID 子课程id
	 * @return 学习页数、学习时长、积分
	 ************************************************************************************************************************************/
	public LearnProgress getLessonProgress(int courseID, int lessonID) {
		try {
			// Both IDs are fixed and grouped on, so at most one row comes back and the loop
			// returns on the first.
			String sql = "select courseID, lessonID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? and lessonID = ? group by courseID,lessonID";
			List<DbModel> resultList = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseID, lessonID));
			if (resultList != null) {
				for (DbModel dbModel : resultList) {
					LearnProgress learnProgress = new LearnProgress();
					learnProgress.setCompletePageSize(dbModel.getInt("complete"));
					learnProgress.setScore(dbModel.getInt("score"));
					learnProgress.setStudyTime(dbModel.getInt("studyTime"));
					return learnProgress;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Null comes back both when the lesson has no rows and when the query fails.
		return null;
	}

	/*************************************************************************************************************************************
	 * 获取本地保存的课程id、子课程id、大章节id、学习页数、学习时长、积分
	 * 
	 * @param int courseID 课程id
	 * @param int lessonID 子课程id
	 * @return sectionID、学习页数、学习时长、积分
	 ************************************************************************************************************************************/
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, LearnProgress> getSectionsProgress(int courseID,
			int lessonID) {
		HashMap<Integer, LearnProgress> sectionsLearnProgress = null;
		try {
			sectionsLearnProgress = new HashMap<Integer, LearnProgress>();
			// Sums the page rows of each section inside one lesson.
			String sql = "select courseID, lessonID, sectionID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? and lessonID = ? group by courseID,lessonID,sectionID";
			List<DbModel> resultList = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseID, lessonID));
			if (resultList != null) {
				for (DbModel dbModel : resultList) {
					LearnProgress learnProgress = null;
					int sectionID = dbModel.getInt("sectionID");
					if (sectionsLearnProgress.containsKey(sectionID)) {
						learnProgress = sectionsLearnProgress.get(sectionID);
					} else {
						learnProgress = new LearnProgress();
						sectionsLearnProgress.put(sectionID, learnProgress);
					}
					learnProgress.setCompletePageSize(dbModel.getInt("complete"));
					learnProgress.setScore(dbModel.getInt("score"));
					learnProgress.setStudyTime(dbModel.getInt("studyTime"));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
			sectionsLearnProgress = null;
		}
		return sectionsLearnProgress;
	}

	public HashMap<Integer, LearnProgress> getPagesProgress(int courseID,
			int lessonID, int sectionID) {
		HashMap<Integer, LearnProgress> pagesLearnProgress = null;
		try {
			pagesLearnProgress = new HashMap<Integer, LearnProgress>();
			// Grouping on all four IDs folds any duplicate rows for the same page into one entry
			// per pageID.
			String sql = "select courseID, lessonID, sectionID, pageID, sum(score) score, "
					+ "sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab "
					+ "where courseID = ? and lessonID = ? and sectionID = ? group by courseID,lessonID,sectionID,pageID";
			List<DbModel> resultList = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseID, lessonID, sectionID));
			if (resultList != null) {
				for (DbModel dbModel : resultList) {
					LearnProgress learnProgress = null;
					int pageID = dbModel.getInt("pageID");
					if (pagesLearnProgress.containsKey(pageID)) {
						learnProgress = pagesLearnProgress.get(pageID);
					} else {
						learnProgress = new LearnProgress();
						pagesLearnProgress.put(pageID, learnProgress);
					}
					learnProgress.setCompletePageSize(dbModel.getInt("complete"));
					learnProgress.setScore(dbModel.getInt("score"));
					learnProgress.setStudyTime(dbModel.getInt("studyTime"));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
			pagesLearnProgress = null;
		}
		return pagesLearnProgress;
	}

	public StudyRecord getStudyRecord(int courseID, int lessonID,
			int sectionID, int pageID) {
		StudyRecord studyRecord = null;
		try {
			studyRecord = mDbutils.findFirst(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseID).and("lessonID", "=", lessonID)
					.and("sectionID", "=", sectionID).and("pageID", "=", pageID));
			// For a missing page, a zeroed record with the four IDs is built and stored through
			// the local-write path, so later calls find it.
			if (studyRecord == null) {
				studyRecord = new StudyRecord();
				studyRecord.setCourseID(courseID);
				studyRecord.setLessonID(lessonID);
				studyRecord.setSectionID(sectionID);
				studyRecord.setPageID(pageID);
				this.saveOrUpdateStudyRecord(studyRecord, false);
			}
		} catch (DbException e) {
			e.printStackTrace();
			// On failure a blank record without IDs is returned, so the caller never gets null.
			studyRecord = new StudyRecord();
		}
		return studyRecord;
	}

	public void onCourseStructUpdate (StoreCourse storeCourse) {
		try {
			// The store ID string is trimmed and parsed. A non-numeric ID throws
			// NumberFormatException, which is caught below with the other errors.
			int courseID = Integer.valueOf(storeCourse.getId().trim());
			List<Lesson> lessons = storeCourse.getCourse().getLessons();
			List<StudyRecord> studyRecords = mDbutils.findAll(Selector.from(StudyRecord.class).where("courseID", "=", courseID));
			for (StudyRecord sr : studyRecords) {
				int lessonID = sr.getLessonID();
				int sectionID = sr.getSectionID();
				int pageID = sr.getPageID();
				boolean update = (lessons == null);
				if (!update) {
					for (Lesson lesson : lessons) {
						List<LessonSection> lsections = lesson.getSections();
						if (lsections != null) {
							for (LessonSection lsection : lsections) {
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Besides printing, any error here is reported to Umeng analytics using the context
			// this DAO was built with.
			MobclickAgent.reportError(mContext, e);
		}
	}

	private void deleteStudyRecord(int courseID, int lessonID,  int sectionID,  int pageID) {
		// Uses the same four-column key as the other lookups, so only that one page's rows are
		// removed. Failures are printed and ignored.
		WhereBuilder where = WhereBuilder.b("courseID", "=", courseID).and(
				"lessonID", "=", lessonID).and("sectionID", "=", sectionID)
				.and("pageID", "=", pageID);
		try {
			mDbutils.delete(StudyRecord.class, where);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
