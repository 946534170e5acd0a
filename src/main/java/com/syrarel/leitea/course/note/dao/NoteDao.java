/*
 * Stores course notes in a per-user SQLite database through xUtils DbUtils, keyed by course,
 * lesson, section and page ids. Saving upserts on that four-id key. Each note carries a sync flag:
 * queries pick rows with sync 0, and syncNote writes 1 back. Database errors in the save and
 * delete methods are printed and swallowed, while the query methods throw them.
 */
package com.syrarel.leitea.course.note.dao;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.course.note.model.NoteModel;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;

import java.util.List;

public class NoteDao {

	private Context mContext;
	private DbUtils mDbutils;
	private String mDbName;
	public static UserInfo mUser;
	private static NoteDao mNoteDao;
	
	/**
	 * Re-reads the current user on every call and rebuilds the cached instance when the login name
	 * differs from the one it was opened with, so switching accounts switches database files.
	 */
	public synchronized static NoteDao getInstance(Context context) {
		
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		if (mNoteDao == null || !TextUtils.equals(mNoteDao.mDbName, mUser.getLoginName())) {
			mNoteDao = new NoteDao(context);
		}
		return mNoteDao;
	}
	
	private NoteDao(Context context) {
		this.mContext = context;
		String dbName = mUser.getLoginName();
		this.mDbName = dbName;
		// The file is named after the login, e.g. login "u1" gives "u1_course_db" in the base
		// directory's ".dbs" folder.
		mDbutils = DbUtils.create(context,LEIApplication.getInstance().getBaseDir() + "/.dbs",dbName + "_course_db");
		try {
			mDbutils.createTableIfNotExist(NoteModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	
	public void saveNoteModel(NoteModel note) {
		try {
			// Upsert: if a row with the same four ids exists, only its note, date and sync columns
			// are overwritten; otherwise the whole model is inserted.
			NoteModel model = mDbutils.findFirst(Selector.from(NoteModel.class).where("courseId", "=", note.getCourseId()).and("lessonId","=",note.getLessonId()).and("sectionId","=",note.getSectionId()).and("pageId", "=", note.getPageId())) ;
			if (model != null) {
				mDbutils.update(note, WhereBuilder.b("courseId", "=", note.getCourseId()).and("lessonId","=",note.getLessonId()).and("sectionId","=",note.getSectionId()).and("pageId", "=", note.getPageId()),"note","date","sync");
			} else {
				mDbutils.save(note);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteNoteModel(NoteModel note) {
		try {
			mDbutils.delete(note);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void saveNoteModels(List<NoteModel> noteModels) {
		for (NoteModel noteModel : noteModels) {
			saveNoteModel(noteModel);
		}
	}
	
	public List<NoteModel> findByCourseId(int courseID) throws DbException {
		return mDbutils.findAll(Selector.from(NoteModel.class).where("courseId", "=", courseID));
	}
	
	public List<NoteModel> findAll() throws DbException {
		return mDbutils.findAll(NoteModel.class);
	}
	
	public List<NoteModel> findSyncNoteByCourseId(int courseID) throws DbException {
		// A sync value of 0 marks notes not yet synced.
		return mDbutils.findAll(Selector.from(NoteModel.class).where("courseId", "=", courseID).and("sync", "=", 0));
	}
	
	public void syncNote(List<NoteModel> notes) throws DbException {
		// A null list is ignored; the flag is set in memory first, then only the sync column is
		// written.
		if (notes != null) {
			for (NoteModel noteModel : notes) {
				noteModel.setSync(1);
			}
			mDbutils.updateAll(notes, "sync");
		}
	}
	
	public List<NoteModel> findSyncNoteAll() throws DbException {
		return mDbutils.findAll(Selector.from(NoteModel.class).where("sync", "=", 0));
	}
	
	/**
	 * Gives null when no row matches all four ids, which saveNoteModel relies on.
	 */
	public NoteModel findOne(int courseID,int lessonID,int sectionID,int pageID) throws DbException {
		return mDbutils.findFirst(Selector.from(NoteModel.class).where("courseId", "=", courseID).and("lessonId", "=", lessonID).and("sectionId", "=", sectionID).and("pageId", "=", pageID));
	}
	
	
}
