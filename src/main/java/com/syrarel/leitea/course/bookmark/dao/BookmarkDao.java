/*
 * Stores the signed-in user's course bookmarks in an SQLite database, one per login name, through
 * xUtils DbUtils, and tracks which rows still need syncing. getInstance reads the current user and
 * rebuilds the shared instance whenever the login name differs from the one its database was
 * opened for. Bookmarks are identified by the four ids course, lesson, section and page. Saving
 * skips any bookmark that already exists at that position. Rows whose sync column is 0 are
 * pending; syncBookmark sets the flag to 1 and writes only that column.
 */
package com.syrarel.leitea.course.bookmark.dao;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.course.bookmark.model.BookMarkModel;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;

import java.util.List;

public class BookmarkDao {
	private Context mContext;
	private DbUtils mDbutils;
	private String mDbName;
	public static UserInfo mUser;
	private static BookmarkDao mBookmarkDao;
	
	public synchronized static BookmarkDao getInstance(Context context) {
		
		// The constructor reads the login name from this static, so it must be assigned before the
		// check and before any new instance is built.
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		// TextUtils.equals treats two nulls as equal. After an account switch a fresh instance
		// opens the new user's database and replaces the old one.
		if (mBookmarkDao == null || !TextUtils.equals(mBookmarkDao.mDbName, mUser.getLoginName())) {
			mBookmarkDao = new BookmarkDao(context);
		}
		return mBookmarkDao;
	}
	private BookmarkDao(Context context) {
		this.mContext = context;
		String dbName = mUser.getLoginName();
		mDbName = dbName;
		// Every account gets its own file in the ".dbs" folder under the app base directory, so a
		// login of "amy" opens "amy_course_db".
		mDbutils = DbUtils.create(context,LEIApplication.getInstance().getBaseDir() + "/.dbs",dbName + "_course_db");
		try {
			// If table creation fails, the error is only printed and the instance is still
			// returned.
			mDbutils.createTableIfNotExist(BookMarkModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	

	public void saveBookmark(BookMarkModel mark) {
		try {
			
			// A match on all four ids counts as a duplicate, and nothing is written; the stored
			// row keeps its existing values.
			BookMarkModel model = mDbutils.findFirst(Selector.from(BookMarkModel.class).where("courseId", "=", mark.getCourseId()).and("lessonId","=",mark.getLessonId()).and("sectionId","=",mark.getSectionId()).and("pageId", "=", mark.getPageId())) ;
			if (model == null) {
				mDbutils.save(mark);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteBookmark(BookMarkModel mark) {
		try {
			mDbutils.delete(mark);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each item goes through the duplicate check, and an error on one item is printed without
	 * stopping the loop. A null list throws NullPointerException.
	 */
	public void saveBookmarks(List<BookMarkModel> bookmarks) {
		for (BookMarkModel bookMarkModel : bookmarks) {
			saveBookmark(bookMarkModel);
		}
	}
	
	public List<BookMarkModel> findByCourseId(int courseID) throws DbException {
		return mDbutils.findAll(Selector.from(BookMarkModel.class).where("courseId", "=", courseID));
	}
	
	public List<BookMarkModel> findAll() throws DbException {
		return mDbutils.findAll(BookMarkModel.class);
	}
	
	public List<BookMarkModel> findSyncBookmarkByCourseId(int courseID) throws DbException {
		// Returns the course's bookmarks that have not been marked as synced yet.
		return mDbutils.findAll(Selector.from(BookMarkModel.class).where("courseId", "=", courseID).and("sync", "=", 0));
	}
	/**
	 * A null list is ignored. The flags are changed on the passed objects before the update, so
	 * the callers' copies also read as synced.
	 */
	public void syncBookmark(List<BookMarkModel> bookmarks) throws DbException {
		if (bookmarks != null) {
			for (BookMarkModel bookMarkModel : bookmarks) {
				bookMarkModel.setSync(1);
			}
			// Only the "sync" column of each given row is written.
			mDbutils.updateAll(bookmarks, "sync");
		}
	}
	
	public List<BookMarkModel> findSyncBookmarkAll() throws DbException {
		return mDbutils.findAll(Selector.from(BookMarkModel.class).where("sync", "=", 0));
	}
	
	/**
	 * Returns null when no bookmark sits at that exact position.
	 */
	public BookMarkModel findOne(int courseID,int lessonID,int sectionID,int pageID) throws DbException {
		return mDbutils.findFirst(Selector.from(BookMarkModel.class).where("courseId", "=", courseID).and("lessonId", "=", lessonID).and("sectionId", "=", sectionID).and("pageId", "=", pageID));
	}
}
