/*
 * Keeps the signed-in user's course list, learning progress and lesson states in a per-user SQLite
 * file, and fetches course lists, class progress and class configuration through CourseLoader
 * callbacks. A fetched course list is written to the StoreCourses table by updateMyStoreSubjects
 * on a background thread. queryMyStoreCourses reads those rows back into StoreCourse objects,
 * parses the extracted package of each status-3 course and merges stored Courses and Lesson rows
 * into it. The cached list mMyStoreCourses backs the lookup methods, and every request method
 * replaces the single mCourseManagerCallback field, so results go to the most recent caller.
 * Database work is serialized on LOCK, and most writers reopen the shared connection through
 * initDatabaseReadAndWrite and close it when they finish.
 */
package com.syrarel.leitea.manager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.courseparse.Course;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.entity.StoreCourseNote;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.loader.CourseLoader;
import com.syrarel.leitea.model.view.LessonNoteTextItem;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.model.view.LessonSectionItem;
import com.syrarel.leitea.util.ApplicationSettings;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The SimpleDateFormat instances below are built from a pattern alone, using the default locale,
 * and this annotation keeps lint from flagging each of them.
 */
@SuppressLint("SimpleDateFormat")
public class CourseManager
{
    /**
     * The %s is filled with the signed-in user's ID, so each account gets its own database file; a
     * user ID of "1001" gives my_store_1001.sqlite.
     */
    private final static String MY_STORE_DB_FILENAME = "my_store_%s.sqlite";

    /**
     * Holds one row per course from the server list. course_date stores the timestamp of the sync
     * pass that last wrote the row, and updateMyStoreSubjects deletes every row whose stamp
     * differs from its own pass.
     */
    private final static String MY_STORE_COURSE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS StoreCourses (" + "course_id TEXT, " + "course_index INTEGER, " + "course_date TEXT, " + "course_title TEXT, "
            + "course_code TEXT, " + "course_introduction TEXT, " + "course_objective TEXT, " + "course_cover TEXT, " + "course_link TEXT, " + "course_price REAL, " + "course_download TEXT, "
            + "course_extract TEXT, " + "course_status INTEGER, " + "course_size INTEGER, " + "course_progress INTEGER, " + "course_limit TEXT, " + "level integer" + ")";

    /**
     * Indexes course_id because the count and status lookups during a sync both filter on it, once
     * per course in the list.
     */
    private final static String MY_STORE_COURSE_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS StoreCoursesIndex ON StoreCourses (" + "course_id" + ")";

    /**
     * The count decides whether updateMyStoreSubjects inserts a new row or updates the existing
     * one.
     */
    private final static String MY_STORE_COURSE_QUERY_COUNT_SQL = "SELECT count(*) FROM StoreCourses WHERE course_id = ?";

    /**
     * Reads the locally stored status, so that a stored status of 3 is kept when the server sends
     * a different value for the same course.
     */
    private final static String MY_STORE_COURSE_QUERY_COURSE_SQL = "SELECT course_status FROM StoreCourses WHERE course_id = ?";

    /**
     * queryMyStoreCourses reads these columns by position, 0 for course_id through 14 for level,
     * so any change to this list needs matching getX(n) calls. Because course_id is TEXT, the
     * order is textual, so "10" comes before "9".
     */
    private final static String MY_STORE_COURSE_QUERY_ALL_SQL = "SELECT course_id, course_title, course_code, course_introduction, " + "course_objective, course_cover, course_link, course_price, "
            + "course_download, course_extract, course_status, course_size, " + "course_progress, course_limit, level" + " FROM StoreCourses ORDER BY course_id asc ";

    /**
     * Holds per-course learning state. The create and complete dates are stored as "yyyy-MM-dd
     * HH:mm:ss" text, or as an empty string when the date is unset.
     */
    private final static String COURSE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS Courses (" + "course_id TEXT, " + "course_index INTEGER, " + "course_percentage INTEGER, " + "course_score INTEGER, "
            + "course_create_date TEXT, " + "course_expire_date TEXT, " + "course_complete_date TEXT" + ")";

    /**
     * Composite index over course_id and course_index. Lookups in this class filter on course_id
     * alone, which is the leading column.
     */
    private final static String COURSE_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS CoursesIndex ON Courses (" + "course_id, course_index" + ")";

    /**
     * Used by both updateStoreCourse overloads to choose between inserting and updating the
     * Courses row.
     */
    private final static String COURSE_QUERY_COUNT_SQL = "SELECT count(*) FROM Courses WHERE course_id = ?";

    /**
     * The merge code reads positions 0 to 4 and 6 of this result, so the expire date at position 5
     * sits between the create and complete dates.
     */
    private final static String COURSE_TABLE_QUERY_ONE_SQL = "SELECT course_id, course_index, course_percentage, course_score, " + "course_create_date, course_expire_date, course_complete_date FROM Courses WHERE course_id = ?";

    /**
     * Bookmarks are keyed by course, lesson and page, and each holds its content text and a
     * creation timestamp.
     */
    private final static String BOOKMARK_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS Bookmarks (" + "course_id TEXT, " + "bookmark_lesson INTEGER, " + "bookmark_page INTEGER, "
            + "bookmark_content TEXT, " + "bookmark_create_date TEXT" + ")";

    /**
     * Indexes bookmarks by course and creation time.
     */
    private final static String BOOKMARK_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS BookmarksIndex ON Bookmarks (" + "course_id, bookmark_create_date" + ")";

    /**
     * Notes are keyed by course, lesson and page, with note_start and note_length giving a span
     * inside the page text.
     */
    private final static String NOTE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS Notes (" + "course_id TEXT, " + "note_lesson INTEGER, " + "note_page INTEGER, " + "note_content TEXT, "
            + "note_start INTEGER, " + "note_length INTEGER" + ")";

    /**
     * Indexes notes by course and lesson.
     */
    private final static String NOTE_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS NotesIndex ON Notes (" + "course_id, note_lesson" + ")";

    /**
     * Holds one row per course and lesson pair. Rows are inserted with status 0 when a parsed
     * lesson has none, updated by updateLesson and reset to 0 by clearLesson.
     */
    private final static String LESSON_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS Lesson" + "(" + "lessonid TEXT, " + "courseid TEXT, " + "status INTEGER, " + "length INTEGER" + ")";

    /**
     * Matches the two-column filter in LESSON_QUERY_SQL and the update in updateLesson.
     */
    private final static String LESSON_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS LessonIndex on Lesson(courseid, lessonid)";

    /**
     * Status is read from column 2 and length from column 3 of this result; the first argument is
     * the course ID and the second the lesson ID.
     */
    private final static String LESSON_QUERY_SQL = "select lessonid, courseid, status, length from Lesson where courseid = ? and lessonid = ?";

    /**
     * Stores per-course class settings: class ID, score line and an answer-display flag kept as
     * text.
     */
    private final static String COURSE_CLASS_CONFIG_TABLE_CREATE_SQL = "create table if not exists CourseClassConfig(courseid text, classid integer, scoreline integer, displayanswer text)";

    /**
     * Selects the class settings for one course ID.
     */
    private final static String COURSE_CLASS_CONFIG_QUERY_SQL = "select classid, scoreline, displayanswer from CourseClassConfig where courseid = ?";

    /**
     * Key format for mYearClassCourseMap, made of the year and the class ID joined by a semicolon;
     * year "2015" with class 7 gives "2015;7".
     */
    public final static String YEAR_CLASS_COURSE_FORMAT = "%s;%d";

    /**
     * Holds the application context, not the caller's, so the manager does not keep an Activity
     * alive through this field.
     */
    private Context mContext;

    /**
     * Cached course list. The load paths put courses with a status other than 0 first and status-0
     * courses last, while a fresh server list replaces it sorted by ID alone.
     */
    private ArrayList<StoreCourse> mMyStoreCourses;

    /**
     * Shared by requestMyStoreCourses, requestCourseClassConfig and saveScoreLineConfig. A
     * non-null value means a request is in flight, and each completion path sets it back to null.
     */
    private CourseLoader mCourseLoader;

    /**
     * Kept separate from mCourseLoader, so a progress request neither blocks nor cancels a
     * course-list request.
     */
    private CourseLoader mProgressLoader;

    /**
     * Receives every result. Each public request method overwrites it, so an earlier caller whose
     * request is still running gets no further results.
     */
    private CourseManagerCallback mCourseManagerCallback;

    /**
     * Shared connection. Most database methods close it when they finish, and
     * initDatabaseReadAndWrite reopens it on the next use.
     */
    private SQLiteDatabase databaseWrite;

    /**
     * Owns the per-user database file. It is set to null by closeDatabase, after which no method
     * here can open the database again.
     */
    private CourseDatabseHelper mDatabaseHelper;

    /**
     * Maps YEAR_CLASS_COURSE_FORMAT keys to string-to-integer maps. It stays null until the first
     * successful progress request loads it from ACache, so putYearClassCourseValue requires that
     * request to have succeeded.
     */
    private HashMap<String, HashMap<String, Integer>> mYearClassCourseMap;

    /*
     * <HashMap <Year,Classes>>
     */
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses;

    /**
     * Serializes database access between callers on the UI thread and the background sync thread
     * started when a course list arrives.
     */
    private final Object LOCK = new Object();

    /**
     * Class configuration from the server. It stays null until a config request succeeds through
     * either loader callback.
     */
    private HashMap<String, HashMap<String, Object>> mCourseClassesConfig;

    /**
     * Requires a signed-in user, because the database file name is built from the user ID. The
     * database is opened here, so table creation or upgrade scripts run during construction.
     */
    public CourseManager(Context context)
    {

        mContext = context.getApplicationContext();

        AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
        mDatabaseHelper = new CourseDatabseHelper(mContext, String.format(MY_STORE_DB_FILENAME, accountManager.getUser().getUserID()), null, LEIApplication.DBVERSION);
        // Opening the database here runs the helper's onCreate or onUpgrade before any query
        // method is called.
        databaseWrite = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closes the shared connection and the helper, then drops both references. The manager must
     * not be used for database work after this call, because initDatabaseReadAndWrite and
     * updateLesson both need the helper.
     */
    public void closeDatabase()
    {
        if (databaseWrite != null && databaseWrite.isOpen())
        {
            databaseWrite.close();
            databaseWrite = null;
        }

        if (mDatabaseHelper != null)
        {
            // Any exception thrown while closing is swallowed, so the helper reference below is
            // still cleared.
            try
            {
                mDatabaseHelper.close();
            }
            catch (Exception e)
            {
            }

            mDatabaseHelper = null;
        }
    }

    /**
     * Loads from the database when the cache is null or empty, so an empty table is queried again
     * on every call. It then regroups the list: courses whose status is not 0 come first and
     * status-0 courses last, each group keeping the query's ID order. For A (status 0), B (status
     * 3) and C (status 1), the result is B, C, A.
     */
    public ArrayList<StoreCourse> getMyStoreCourses()
    {

        if ((mMyStoreCourses == null) || (mMyStoreCourses.size() == 0))
        {

            mMyStoreCourses = queryMyStoreCourses();

            ArrayList<StoreCourse> tempCourses1 = new ArrayList<StoreCourse>();
            ArrayList<StoreCourse> tempCourses2 = new ArrayList<StoreCourse>();

            for (StoreCourse storeCourse : mMyStoreCourses)
            {

                if (storeCourse.getStatus() == 0)
                {

                    tempCourses2.add(storeCourse);
                }
                else
                {

                    tempCourses1.add(storeCourse);
                }
            }

            // The list is rebuilt in place, so a caller holding the same list object sees the new
            // order.
            mMyStoreCourses.clear();

            mMyStoreCourses.addAll(tempCourses1);
            mMyStoreCourses.addAll(tempCourses2);
        }

        return mMyStoreCourses;
    }

    /**
     * Linear search by course ID over the cached list. The list must already be loaded, because a
     * null cache is not handled here.
     */
    public boolean containCourse(String courseID)
    {
        for (int i = 0; i < mMyStoreCourses.size(); i++)
        {
            if (mMyStoreCourses.get(i).getId().equals(courseID))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the cache when it is null but does not regroup it, so right after such a load the
     * index follows the query's ID order rather than the status grouping. An out-of-range index
     * throws IndexOutOfBoundsException.
     */
    public StoreCourse getMyStoreCourse(int index)
    {

        if (mMyStoreCourses == null)
        {
            mMyStoreCourses = queryMyStoreCourses();
        }

        return mMyStoreCourses.get(index);
    }

    /**
     * Loads the cache if needed and returns the first course whose ID equals id, or null when none
     * matches.
     */
    public StoreCourse getStoreCourse(String id)
    {

        if (mMyStoreCourses == null)
        {
            mMyStoreCourses = queryMyStoreCourses();
        }

        if (mMyStoreCourses != null)
        {
            for (int i = 0; i < mMyStoreCourses.size(); i++)
            {
                if (mMyStoreCourses.get(i).getId().equals(id))
                {
                    return mMyStoreCourses.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Compares with ==, so the caller must pass the exact instance held in the cache; an equal
     * copy returns -1, as does a null cache.
     */
    public int getCourseIndex(StoreCourse storeCourse)
    {

        if (mMyStoreCourses != null)
        {
            for (int i = 0; i < mMyStoreCourses.size(); i++)
            {
                if (mMyStoreCourses.get(i) == storeCourse)
                {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * Deletes the downloaded file and the extract directory, and resets the download fields in
     * memory to status 1, size 0 and progress 0. When the previous status was 3, it also clears
     * the course's dates, percentage and score and every lesson's status. clearLesson and
     * clearCourse then write the reset state to the database. For a status-3 course, getCourse()
     * must be non-null.
     */
    public void clearStoreCourse(StoreCourse storeCourse)
    {

        // The stored download path is used as it stands, and nothing is done when no file exists
        // there.
        File downloadFile = new File(storeCourse.getDownload());

        if (downloadFile.exists())
        {
            downloadFile.delete();
        }

        File extractFile = new File(storeCourse.getExtract());

        if (extractFile.exists())
        {
            deleteRecursive(extractFile);
        }

        // Saved before setStatus(1) overwrites it, because the branch below depends on the status
        // the course had before clearing.
        int temp_status = storeCourse.getStatus();
        storeCourse.setStatus(1);
        storeCourse.setSize(0L);
        storeCourse.setProgress(0);
        if (3 == temp_status)
        {
            storeCourse.getCourse().setCompleteDate(null);
            storeCourse.getCourse().setCreateDate(null);
            storeCourse.getCourse().setExpireDate(null);
            storeCourse.getCourse().setPercentage(0);
            storeCourse.getCourse().setScore(0);

            List<Lesson> lessons = storeCourse.getCourse().getLessons();
            for (int i = 0; lessons != null && i < lessons.size(); i++)
            {
                Lesson lesson = lessons.get(i);
                lesson.setStatus(0);
            }
        }
        // Each of these two calls takes LOCK on its own and closes the connection when it
        // finishes. Lesson rows are reset first, then the StoreCourses and Courses rows are
        // rewritten from the objects changed above.
        clearLesson(storeCourse.getId());
        clearCourse(storeCourse);
    }

    /**
     * Always reloads from the database, regroups the list the same way as getMyStoreCourses and
     * replaces the cached list object. A caller holding the previous list keeps the old contents.
     */
    public ArrayList<StoreCourse> updateMyStoreCourses()
    {

        mMyStoreCourses = queryMyStoreCourses();

        ArrayList<StoreCourse> tempCourses1 = new ArrayList<StoreCourse>();
        ArrayList<StoreCourse> tempCourses2 = new ArrayList<StoreCourse>();

        for (StoreCourse storeCourse : mMyStoreCourses)
        {

            if (storeCourse.getStatus() == 0)
            {

                tempCourses2.add(storeCourse);
            }
            else
            {

                tempCourses1.add(storeCourse);
            }
        }

        mMyStoreCourses.clear();

        mMyStoreCourses.addAll(tempCourses1);
        mMyStoreCourses.addAll(tempCourses2);

        return mMyStoreCourses;
    }

    /**
     * Flow: requestTimestamp, then the stored list timestamp is compared with the server one. A
     * changed timestamp is saved and the full list is fetched; an unchanged one returns the cached
     * list, which is null if nothing has been loaded yet. When a loader is already running, the
     * method returns without a new request, but the callback field is still replaced, so the
     * running request reports to this caller.
     */
    public void requestMyStoreCourses(CourseManagerCallback callback)
    {

        mCourseManagerCallback = callback;

        if (mCourseLoader == null)
        {

            mCourseLoader = new CourseLoader(mContext);
            UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
            mCourseLoader.setToken(user.getToken());
            mCourseLoader.setUserId(user.getUserID());
            mCourseLoader.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback()
            {

                @Override
                public void onCoursesListTimestampRequestSucceed(String timestamp)
                {

                    // The timestamp is kept in the user preferences file, so it persists across
                    // launches until the list request fails.
                    SharedPreferences userPreferences = mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);

                    String myStoreTimestamp = userPreferences.getString("BankAppSharedPreferenceKeyMyStoreTimestamp", "");

                    if (!myStoreTimestamp.equals(timestamp))
                    {

                        SharedPreferences.Editor editor = userPreferences.edit();

                        editor.putString("BankAppSharedPreferenceKeyMyStoreTimestamp", timestamp);

                        // commit writes synchronously, so the new timestamp is stored before the
                        // list request starts; onCoursesListRequestFail removes it again if the
                        // fetch fails.
                        editor.commit();

                        // destroy() may have cleared the loader while the timestamp request was
                        // running, so a null loader means the list is not fetched.
                        if (mCourseLoader != null)
                        {
                            mCourseLoader.requestCourses();
                        }
                    }
                    else
                    {

                        // Unchanged timestamp: no list is fetched, and the current cache is
                        // delivered as the result.
                        if (mCourseManagerCallback != null)
                        {

                            mCourseManagerCallback.onCoursesRequestSucceed(mMyStoreCourses);

                            mCourseLoader = null;
                        }
                    }
                }

                @Override
                public void onCoursesListTimestampRequestFail(String error)
                {

                    if (mCourseManagerCallback != null)
                    {

                        // The loader is cleared before the callback runs, so the callee can start
                        // a new request from inside onCoursesRequestFail.
                        mCourseLoader = null;

                        mCourseManagerCallback.onCoursesRequestFail(error);
                    }
                }

                @Override
                public void onCoursesListRequestSucceed(final ArrayList<StoreCourse> courses)
                {

                    // Cancels and clears the loader, so the next requestMyStoreCourses builds a
                    // fresh one instead of returning early.
                    destroy();

                    // The server list replaces the cache without the status grouping and is sorted
                    // by ID with String.compareTo, so "10" comes before "9".
                    mMyStoreCourses = courses;

                    Collections.sort(mMyStoreCourses, new Comparator<StoreCourse>()
                    {

                        @Override
                        public int compare(StoreCourse lhs, StoreCourse rhs)
                        {
                            return lhs.getId().compareTo(rhs.getId());
                        }

                    });

                    // The database write runs on its own thread and takes LOCK. It uses the same
                    // list object now held in mMyStoreCourses, and it may change the status and
                    // course of its elements while callers are reading them.
                    new Thread()
                    {

                        public void run()
                        {
                            updateMyStoreSubjects(courses);
                        }
                    }.start();

                    // The caller receives the list right away, before the background write has
                    // finished.
                    if (mCourseManagerCallback != null)
                    {
                        mCourseManagerCallback.onCoursesRequestSucceed(courses);
                    }
                }

                @Override
                public void onCoursesListRequestFail(String error)
                {

                    // Removing the stored timestamp makes the next comparison see a change, so the
                    // next request fetches the full list again.
                    mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE).edit().remove("BankAppSharedPreferenceKeyMyStoreTimestamp").commit();

                    if (mCourseManagerCallback != null)
                    {

                        mCourseLoader = null;

                        mCourseManagerCallback.onCoursesRequestFail(error);
                    }
                }

                // These progress and score-line callbacks belong to the shared CourseLoader
                // interface and do nothing on this loader.
                @Override
                public void onCoursesProgressTimestampRequestSucceed(String timestamp)
                {

                }

                @Override
                public void onCoursesProgressTimestampRequestFail(String error)
                {

                }

                @Override
                public void onCoursesProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> value)
                {

                }

                @Override
                public void onCoursesProgressRequestFail(String error)
                {

                }

                @Override
                public void onPostScoreLineConfigSuccessed()
                {

                }

                @Override
                public void onPostScoreLineConfigFailed()
                {

                }

                // mCourseLoader is shared with requestCourseClassConfig, which calls getConfig on
                // an existing loader without replacing its callback. Config results that arrive on
                // this loader are therefore cached and forwarded here as well.
                @Override
                public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> value)
                {

                    mCourseClassesConfig = value;

                    if (mCourseManagerCallback != null)
                    {
                        mCourseManagerCallback.onRequsetCourseClassConfigSuccessed(value);
                    }
                }

                @Override
                public void onRequsetCourseClassConfigFailed()
                {

                    if (mCourseManagerCallback != null)
                    {
                        mCourseManagerCallback.onRequsetCourseClassConfigFailed();
                    }
                }
            });
        }
        else
        {

            return;
        }

        mCourseLoader.requestTimestamp();
    }

    /**
     * Returns null until the first successful progress request has loaded the map.
     */
    public HashMap<String, HashMap<String, Integer>> getYearClassCourseMap()
    {
        return mYearClassCourseMap;
    }

    /**
     * Stores the whole map under the cache key "yearclasscourse", the same key that the progress
     * callback reads it back from.
     */
    public void saveYearClassCourseMapToDisk()
    {
        ACache.getCache().put("yearclasscourse", mYearClassCourseMap);
    }

    /**
     * Adds or replaces one entry and rewrites the whole map to the cache. For example, year "2016"
     * and class 12 store the value under "2016;12".
     */
    public void putYearClassCourseValue(String year, int classID, HashMap<String, Integer> value)
    {
        mYearClassCourseMap.put(String.format(YEAR_CLASS_COURSE_FORMAT, year, classID), value);
        saveYearClassCourseMapToDisk();
    }

    /**
     * A list of maps from year to classes, sorted by year with the newest first after each
     * successful progress request. It is null before the first one.
     */
    public ArrayList<HashMap<Integer, ArrayList<Classes>>> getYearClasses()
    {
        return mYearClasses;
    }

    /**
     * Flattens every year's classes into one list, in list order and then the HashMap key order
     * within each map. It returns null when progress was never loaded, and an empty list when the
     * loaded data holds no classes.
     */
    public ArrayList<Classes> getClasses()
    {
        ArrayList<Classes> list = null;
        if (mYearClasses != null)
        {
            list = new ArrayList<Classes>();
            for (int i = 0; i < mYearClasses.size(); i++)
            {
                HashMap<Integer, ArrayList<Classes>> yearClasses = mYearClasses.get(i);
                Iterator<Integer> years = yearClasses.keySet().iterator();

                while (years.hasNext())
                {
                    Integer integer = years.next();
                    list.addAll(yearClasses.get(integer));
                }
            }
        }

        return list;
    }

    /**
     * Returns the first class across all years whose ID matches, or null if none does or progress
     * is not loaded.
     */
    public Classes getClassesByClassID(int classID)
    {
        if (mYearClasses != null)
        {
            for (int i = 0; i < mYearClasses.size(); i++)
            {
                HashMap<Integer, ArrayList<Classes>> yearClasses = mYearClasses.get(i);
                Iterator<Integer> years = yearClasses.keySet().iterator();

                while (years.hasNext())
                {
                    Integer integer = years.next();
                    ArrayList<Classes> classes = yearClasses.get(integer);

                    for (Classes classes1 : classes)
                    {
                        if (classes1.getClassID() == classID)
                        {
                            return classes1;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getClassesByClassID, matching on group ID through StringUtil.eqStr and
     * returning the first hit.
     */
    public Classes getClassesByGroupID(String groupID)
    {
        if (mYearClasses != null)
        {
            for (int i = 0; i < mYearClasses.size(); i++)
            {
                HashMap<Integer, ArrayList<Classes>> yearClasses = mYearClasses.get(i);
                Iterator<Integer> years = yearClasses.keySet().iterator();

                while (years.hasNext())
                {
                    Integer integer = years.next();
                    ArrayList<Classes> classes = yearClasses.get(integer);

                    for (Classes classes1 : classes)
                    {
                        if (StringUtil.eqStr(groupID, classes1.getGroupID()))
                        {
                            return classes1;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Flow: requestProgressTimestamp, then requestProgress whether or not the timestamp request
     * succeeded, then the sorted year classes are stored and reported. Unlike the course-list
     * request, a running progress request is cancelled and the same loader is asked again.
     */
    public void requestProgress(CourseManagerCallback callback)
    {
        mCourseManagerCallback = callback;

        if (null == mProgressLoader)
        {
            mProgressLoader = new CourseLoader(mContext);
            UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
            mProgressLoader.setToken(user.getToken());
            mProgressLoader.setUserId(user.getUserID());
            mProgressLoader.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback()
            {

                @Override
                public void onCoursesProgressTimestampRequestSucceed(String timestamp)
                {
                    // The timestamp is not compared with anything, so progress is fetched on every
                    // request.
                    mProgressLoader.requestProgress();
                }

                @Override
                public void onCoursesProgressTimestampRequestFail(String error)
                {
                    // A failed timestamp request still goes on to fetch progress.
                    mProgressLoader.requestProgress();
                }

                @Override
                public void onCoursesProgressRequestSucceed(final ArrayList<HashMap<Integer, ArrayList<Classes>>> value)
                {
                    // The result may be null. It is replaced by an empty list below, so the
                    // callback and getYearClasses receive a non-null list.
                    mYearClasses = value;

                    // The map is read from the disk cache once, on the first success, and starts
                    // empty when nothing is cached. Later successes keep the in-memory map.
                    if (null == mYearClassCourseMap)
                    {
                        mYearClassCourseMap = (HashMap<String, HashMap<String, Integer>>) ACache.getCache().getAsObject("yearclasscourse");
                        if (null == mYearClassCourseMap)
                        {
                            mYearClassCourseMap = new HashMap<String, HashMap<String, Integer>>();
                        }
                    }

                    if (null == mYearClasses)
                    {
                        mYearClasses = new ArrayList<HashMap<Integer, ArrayList<Classes>>>();
                    }

                    if (mYearClasses.size() > 0)
                    {
                        // Each map is compared by the first key its iterator yields, so each map
                        // is expected to hold one year. Years 2014, 2016 and 2015 are ordered
                        // 2016, 2015, 2014.
                        Collections.sort(mYearClasses, new Comparator<HashMap<Integer, ArrayList<Classes>>>()
                        {

                            @Override
                            public int compare(HashMap<Integer, ArrayList<Classes>> lhs, HashMap<Integer, ArrayList<Classes>> rhs)
                            {
                                // 降序
                                return rhs.keySet().iterator().next() - lhs.keySet().iterator().next();
                            }

                        });
                    }
                    // The loader is cleared before the callback runs, so the callee can call
                    // requestProgress again and get a fresh loader.
                    mProgressLoader = null;
                    mCourseManagerCallback.onCourseProgressRequestSucceed(mYearClasses);
                }

                @Override
                public void onCoursesProgressRequestFail(String error)
                {
                    mProgressLoader = null;
                    mCourseManagerCallback.onCourseProgressRequestFail(error);
                }

                @Override
                public void onCoursesListTimestampRequestSucceed(String timestamp)
                {

                }

                @Override
                public void onCoursesListTimestampRequestFail(String error)
                {

                }

                @Override
                public void onCoursesListRequestSucceed(ArrayList<StoreCourse> courses)
                {

                }

                @Override
                public void onCoursesListRequestFail(String error)
                {

                }

                @Override
                public void onPostScoreLineConfigSuccessed()
                {

                }

                @Override
                public void onPostScoreLineConfigFailed()
                {

                }

                @Override
                public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> value)
                {

                }

                @Override
                public void onRequsetCourseClassConfigFailed()
                {

                }
            });
        }
        else
        {
            // Cancels the in-flight request and reuses the same loader and callback for a new
            // timestamp request.
            mProgressLoader.cancel();
        }

        mProgressLoader.requestProgressTimestamp();
    }

    /**
     * Builds a loader with no token or user ID set and asks for the class configuration. If
     * mCourseLoader already exists, getConfig is issued on it and the callback attached to that
     * loader handles the result.
     */
    public void requestCourseClassConfig(CourseManagerCallback callback)
    {

        mCourseManagerCallback = callback;

        if (mCourseLoader == null)
        {

            mCourseLoader = new CourseLoader(mContext);

            mCourseLoader.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback()
            {

                // Caches the configuration, clears the loader so another request can start, then
                // notifies the current callback.
                public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> value)
                {

                    mCourseClassesConfig = value;
                    mCourseLoader = null;
                    mCourseManagerCallback.onRequsetCourseClassConfigSuccessed(value);
                }

                // Clears the loader before reporting failure, so a retry from inside the callback
                // is not blocked.
                public void onRequsetCourseClassConfigFailed()
                {

                    mCourseLoader = null;
                    mCourseManagerCallback.onRequsetCourseClassConfigFailed();
                }

                @Override
                public void onPostScoreLineConfigSuccessed()
                {

                }

                @Override
                public void onPostScoreLineConfigFailed()
                {

                }

                @Override
                public void onCoursesProgressTimestampRequestSucceed(String timestamp)
                {

                }

                @Override
                public void onCoursesProgressTimestampRequestFail(String error)
                {

                }

                @Override
                public void onCoursesProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> value)
                {

                }

                @Override
                public void onCoursesProgressRequestFail(String error)
                {

                }

                @Override
                public void onCoursesListTimestampRequestSucceed(String timestamp)
                {

                }

                @Override
                public void onCoursesListTimestampRequestFail(String error)
                {

                }

                @Override
                public void onCoursesListRequestSucceed(ArrayList<StoreCourse> courses)
                {

                }

                @Override
                public void onCoursesListRequestFail(String error)
                {

                }
            });
        }

        mCourseLoader.getConfig();
    }

    /**
     * Posts argMap through saveConfig and reports the outcome through the score-line callbacks.
     * Like requestCourseClassConfig, it reuses any existing mCourseLoader together with that
     * loader's own callback.
     */
    public void saveScoreLineConfig(HashMap<String, Integer> argMap, CourseManagerCallback callback)
    {
        mCourseManagerCallback = callback;

        if (mCourseLoader == null)
        {

            mCourseLoader = new CourseLoader(mContext);

            mCourseLoader.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback()
            {
                // Clears the loader before notifying, so later config or score-line calls can
                // create a new one.
                @Override
                public void onPostScoreLineConfigSuccessed()
                {
                    mCourseLoader = null;
                    mCourseManagerCallback.onPostScoreLineConfigSuccessed();
                }

                @Override
                public void onPostScoreLineConfigFailed()
                {
                    mCourseLoader = null;
                    mCourseManagerCallback.onPostScoreLineConfigFailed();
                }

                @Override
                public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> value)
                {

                }

                @Override
                public void onRequsetCourseClassConfigFailed()
                {

                }

                @Override
                public void onCoursesProgressTimestampRequestSucceed(String timestamp)
                {

                }

                @Override
                public void onCoursesProgressTimestampRequestFail(String error)
                {

                }

                @Override
                public void onCoursesProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> value)
                {

                }

                @Override
                public void onCoursesProgressRequestFail(String error)
                {

                }

                @Override
                public void onCoursesListTimestampRequestSucceed(String timestamp)
                {

                }

                @Override
                public void onCoursesListTimestampRequestFail(String error)
                {

                }

                @Override
                public void onCoursesListRequestSucceed(ArrayList<StoreCourse> courses)
                {

                }

                @Override
                public void onCoursesListRequestFail(String error)
                {

                }
            });
        }

        mCourseLoader.saveConfig(argMap);
    }

    /**
     * Reads the last lesson the user opened in this course from a preference key made of a fixed
     * prefix, an underscore and the course ID. It returns -1 when nothing has been saved.
     */
    public int getLastLearningLesson(Course course)
    {
        SharedPreferences userPreferences = mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);
        int lesson = userPreferences.getInt(String.format("%s_%s", "BankAppSharedPreferenceKeyCourseLearning", course.getId()), -1);
        return lesson;
    }

    /**
     * Saves the lesson under the same key format that getLastLearningLesson reads; commit writes
     * it synchronously.
     */
    public void setLastLearningLesson(Course course, int lesson)
    {
        SharedPreferences userPreferences = mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = userPreferences.edit();

        editor.putInt(String.format("%s_%s", "BankAppSharedPreferenceKeyCourseLearning", course.getId()), lesson);

        editor.commit();
    }

    /**
     * Removes the saved lesson, so the next getLastLearningLesson returns -1.
     */
    public void clearLastLearningLesson(Course course)
    {
        SharedPreferences userPreferences = mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = userPreferences.edit();

        editor.remove(String.format("%s_%s", "BankAppSharedPreferenceKeyCourseLearning", course.getId()));

        editor.commit();
    }

    /**
     * Writes the server list into StoreCourses under LOCK. Every row inserted or updated in this
     * pass is stamped with the same timestamp string, and rows carrying any other stamp are
     * deleted at the end, so courses missing from the list disappear. New courses are inserted
     * with all fields from the server, and existing ones get their catalogue fields refreshed. The
     * method returns true whenever it completes.
     */
    public boolean updateMyStoreSubjects(ArrayList<StoreCourse> storeCourses)
    {

        synchronized (LOCK)
        {
            initDatabaseReadAndWrite();

            // One second-resolution stamp is taken for the whole pass, and the delete at the end
            // relies on every row written here having exactly this string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Calendar calendar = Calendar.getInstance();

            Date date = calendar.getTime();

            String dateString = dateFormat.format(date);

            for (int storeCourseIndex = 0; storeCourseIndex < storeCourses.size(); storeCourseIndex++)
            {

                StoreCourse storeCourse = storeCourses.get(storeCourseIndex);

                int queryCourseCount = 0;

                Cursor queryCourseCountCursor = databaseWrite.rawQuery(MY_STORE_COURSE_QUERY_COUNT_SQL, new String[] { storeCourse.getId() });

                if (queryCourseCountCursor.moveToNext())
                {
                    queryCourseCount = queryCourseCountCursor.getInt(0);
                }

                queryCourseCountCursor.close();

                if (queryCourseCount == 0)
                {

                    ContentValues contentValues = new ContentValues();

                    contentValues.put("course_id", storeCourse.getId());
                    // course_index is the course's position in the passed list, which the caller
                    // has sorted by ID.
                    contentValues.put("course_index", storeCourseIndex);
                    contentValues.put("course_date", dateString);
                    contentValues.put("course_title", storeCourse.getTitle());
                    contentValues.put("course_code", storeCourse.getCode());
                    contentValues.put("course_introduction", storeCourse.getIntroduction());
                    contentValues.put("course_objective", storeCourse.getObjective());
                    contentValues.put("course_cover", storeCourse.getCover());
                    contentValues.put("course_link", storeCourse.getLink());
                    contentValues.put("course_price", storeCourse.getPrice());
                    contentValues.put("course_download", storeCourse.getDownload());
                    contentValues.put("course_extract", storeCourse.getExtract());
                    contentValues.put("course_status", storeCourse.getStatus());
                    contentValues.put("course_size", storeCourse.getSize());
                    contentValues.put("course_progress", storeCourse.getProgress());
                    contentValues.put("level", storeCourse.getLevel());

                    databaseWrite.insert("StoreCourses", null, contentValues);
                }
                else
                {

                    // The update leaves course_extract, course_size and course_progress unchanged,
                    // so local download state survives a refresh of the catalogue fields.
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("course_index", storeCourseIndex);
                    contentValues.put("course_date", dateString);
                    contentValues.put("course_title", storeCourse.getTitle());
                    contentValues.put("course_code", storeCourse.getCode());
                    contentValues.put("course_introduction", storeCourse.getIntroduction());
                    contentValues.put("course_objective", storeCourse.getObjective());
                    contentValues.put("course_cover", storeCourse.getCover());
                    contentValues.put("course_link", storeCourse.getLink());
                    contentValues.put("course_price", storeCourse.getPrice());
                    contentValues.put("course_download", storeCourse.getDownload());
                    contentValues.put("level", storeCourse.getLevel());

                    // Reads the stored status. A stored 3 wins over the server's value: it is
                    // written back, copied onto the object, and parseCourse loads the extracted
                    // package and stored progress into that object.
                    Cursor courseCursor = databaseWrite.rawQuery(MY_STORE_COURSE_QUERY_COURSE_SQL, new String[] { storeCourse.getId() });

                    try
                    {
                        int status = storeCourse.getStatus();
                        if (courseCursor.moveToNext())
                        {
                            status = courseCursor.getInt(0);
                        }

                        courseCursor.close();
                        if (status == 3)
                        {
                            contentValues.put("course_status", 3);
                            storeCourse.setStatus(status);
                            // 解析文件
                            parseCourse(storeCourse);
                        }
                        else
                        {
                            contentValues.put("course_status", storeCourse.getStatus());
                        }
                    }
                    catch (Exception e)
                    {
                        contentValues.put("course_status", storeCourse.getStatus());
                    }
                    databaseWrite.update("StoreCourses", contentValues, "course_id = ?", new String[] { storeCourse.getId() });
                }
            }

            // Removes rows not written in this pass. With stored IDs 1, 2 and 3 and a server list
            // of 1 and 3, row 2 keeps an older course_date and is deleted; its Courses and Lesson
            // rows are left as they are.
            databaseWrite.delete("StoreCourses", "course_date != ?", new String[] { dateString });

            // Closes the shared connection; the next database method reopens it through
            // initDatabaseReadAndWrite.
            databaseWrite.close();
        }

        return true;
    }

    /**
     * Runs only for status 3 and builds the course from its extract directory. A null course or
     * null lessons set the in-memory status to 1. Otherwise the stored Courses row is merged in, a
     * missing Lesson row is inserted with status 0, and each lesson's saved notes from
     * RecordManager are appended as note items. The course ID must parse as an integer, because
     * the record course is looked up by Integer.valueOf.
     */
    private void parseCourse(StoreCourse storeCourse)
    {
        if (storeCourse.getStatus() == 3)
        {
            CourseParser courseParser = new CourseParser();
            // The extract path is rebuilt from the app space directory, the user ID and the course
            // ID rather than taken from the stored column; user 1001 and course 12 give
            // "<space>/course_extract_1001_12".
            String extractPath = String.format("%s/course_extract_%s_%s", ApplicationUtil.getSpaceDirectory(mContext), ManagerFactory.managerFactory().accountManager().getUser().getUserID(), storeCourse.getId());

            storeCourse.setExtract(extractPath);

            Course course = courseParser.parseCourse(storeCourse);

            if (course == null)
            {
                storeCourse.setStatus(1);
            }
            else if (course.getLessons() == null)
            {
                storeCourse.setStatus(1);
            }
            else
            {
                storeCourse.setCourse(course);

                // When a Courses row exists, its ID, index, percentage, score and create and
                // complete dates replace the parsed values. A date that fails to parse is logged
                // and set to null.
                Cursor queryCourseCursor = databaseWrite.rawQuery(COURSE_TABLE_QUERY_ONE_SQL, new String[] { storeCourse.getId() });

                if (queryCourseCursor.moveToFirst())
                {
                    String courseId = queryCourseCursor.getString(0);
                    int couseIndex = queryCourseCursor.getInt(1);
                    int coursePercentage = queryCourseCursor.getInt(2);
                    int courseScore = queryCourseCursor.getInt(3);
                    String courseCreateDateString = queryCourseCursor.getString(4);
                    String courseCompleteDateString = queryCourseCursor.getString(6);

                    course.setId(courseId);
                    course.setIndex(couseIndex);
                    course.setPercentage(coursePercentage);
                    course.setScore(courseScore);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    if ((courseCreateDateString != null) && (courseCreateDateString.length() > 0))
                    {
                        Date courseCreateDate = null;

                        try
                        {
                            courseCreateDate = dateFormat.parse(courseCreateDateString);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        course.setCreateDate(courseCreateDate);
                    }
                    if ((courseCompleteDateString != null) && (courseCompleteDateString.length() > 0))
                    {
                        Date courseCompleteDate = null;

                        try
                        {
                            courseCompleteDate = dateFormat.parse(courseCompleteDateString);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        course.setCompleteDate(courseCompleteDate);
                    }
                    storeCourse.setCourse(course);
                }

                queryCourseCursor.close();

                ArrayList<Lesson> lessons = storeCourse.getCourse().getLessons();
                for (int i = 0; i < lessons.size(); i++)
                {
                    Lesson lesson = lessons.get(i);

                    Cursor lessonCursor = databaseWrite.rawQuery(LESSON_QUERY_SQL, new String[] { storeCourse.getId(), lesson.getId() });

                    // An existing Lesson row supplies the status and length. Otherwise a row with
                    // status 0 is inserted, so later updateLesson calls have a row to update.
                    if (lessonCursor.moveToNext())
                    {
                        int status = lessonCursor.getInt(2);
                        long length = lessonCursor.getInt(3);
                        lesson.setStatus(status);
                        lesson.setLength(length);
                    }
                    else
                    {
                        ContentValues lessonValues = new ContentValues();
                        lessonValues.put("courseid", storeCourse.getId());
                        lessonValues.put("lessonid", lesson.getId());
                        lessonValues.put("status", 0);
                        databaseWrite.insert("Lesson", null, lessonValues);
                    }
                    lessonCursor.close();

                    ArrayList<LessonSection> lessonSections = lesson.getSections();
                    for (int j = 0; j < lessonSections.size(); j++)
                    {
                        int notePage = lessonSections.get(j).getIndex();
                        // The note key is the lesson index twice followed by the section index, so
                        // lesson 2 and section 5 give "2;2;5".
                        StoreCourseNote record = ((com.syrarel.leitea.record.model.Course) RecordManager.getRecordCourse().get(Integer.valueOf(storeCourse.getId()))).getNote(String.format("%d;%d;%d", lesson.getIndex(), lesson.getIndex(), notePage));

                        if (record != null)
                        {
                            String noteContent = record.getText();

                            // The section is looked up with its index value used as a list
                            // position, so a section's index must equal its place in
                            // getSections().
                            LessonSection lessonSection = lesson.getSections().get(notePage);

                            ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
                            LessonNoteTextItem lessonNoteTextItem = new LessonNoteTextItem();
                            lessonNoteTextItem.setText(noteContent);
                            // The note item's index equals the current item count, so it goes
                            // after the section's own items; a section with 4 items gives the note
                            // index 4.
                            lessonNoteTextItem.setIndex(lessonSectionItems.size());
                            lessonSectionItems.add(lessonNoteTextItem);
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads every StoreCourses row under LOCK into a new StoreCourse, numbering them 0, 1, 2 in
     * course_id order. Each status-3 course is then parsed from its extract directory and merged
     * with its Courses and Lesson rows, as in parseCourse. The connection is closed before the
     * list is returned.
     */
    private ArrayList<StoreCourse> queryMyStoreCourses()
    {

        synchronized (LOCK)
        {
            initDatabaseReadAndWrite();

            Cursor queryMyCourseAllCursor = databaseWrite.rawQuery(MY_STORE_COURSE_QUERY_ALL_SQL, null);

            ArrayList<StoreCourse> storeCourses = new ArrayList<StoreCourse>();

            // Position of the row in the query's course_id order, stored on each course as its
            // index.
            int courseIndex = 0;

            while (queryMyCourseAllCursor.moveToNext())
            {

                String courseId = queryMyCourseAllCursor.getString(0);
                String courseTitle = queryMyCourseAllCursor.getString(1);
                String courseCode = queryMyCourseAllCursor.getString(2);
                String courseIntroduction = queryMyCourseAllCursor.getString(3);
                String courseObjective = queryMyCourseAllCursor.getString(4);
                String courseCover = queryMyCourseAllCursor.getString(5);
                String courseLink = queryMyCourseAllCursor.getString(6);
                float coursePrice = queryMyCourseAllCursor.getFloat(7);
                String courseDownload = queryMyCourseAllCursor.getString(8);
                String courseExtract = queryMyCourseAllCursor.getString(9);
                int courseStatus = queryMyCourseAllCursor.getInt(10);
                int courseSize = queryMyCourseAllCursor.getInt(11);
                int courseProgress = queryMyCourseAllCursor.getInt(12);
                // level is read from position 14 of MY_STORE_COURSE_QUERY_ALL_SQL.
                int level = queryMyCourseAllCursor.getInt(14);

                StoreCourse storeCourse = new StoreCourse();

                storeCourse.setId(courseId);
                storeCourse.setTitle(courseTitle);
                storeCourse.setCode(courseCode);
                storeCourse.setIntroduction(courseIntroduction);
                storeCourse.setObjective(courseObjective);
                storeCourse.setCover(courseCover);
                storeCourse.setLink(courseLink);
                storeCourse.setPrice(coursePrice);
                storeCourse.setDownload(courseDownload);
                storeCourse.setExtract(courseExtract);
                storeCourse.setStatus(courseStatus);
                storeCourse.setSize(courseSize);
                storeCourse.setProgress(courseProgress);
                storeCourse.setIndex(courseIndex);
                storeCourse.setLevel(level);

                storeCourses.add(storeCourse);

                courseIndex += 1;
            }

            queryMyCourseAllCursor.close();

            // This second pass runs after the row cursor is closed, so the Courses and Lesson
            // queries below use the same connection one cursor at a time.
            for (StoreCourse storeCourse : storeCourses)
            {

                if (storeCourse.getStatus() == 3)
                {

                    CourseParser courseParser = new CourseParser();
                    String extractPath = String.format("%s/course_extract_%s_%s", ApplicationUtil.getSpaceDirectory(mContext), ManagerFactory.managerFactory().accountManager().getUser().getUserID(), storeCourse.getId());

                    storeCourse.setExtract(extractPath);

                    Course course = courseParser.parseCourse(storeCourse);

                    // A failed parse sets status 1 on the returned object only; the stored row
                    // keeps its status.
                    if (course == null)
                    {
                        storeCourse.setStatus(1);
                    }
                    else if (course.getLessons() == null)
                    {
                        storeCourse.setStatus(1);
                    }
                    else
                    {
                        storeCourse.setCourse(course);

                        Cursor queryCourseCursor = databaseWrite.rawQuery(COURSE_TABLE_QUERY_ONE_SQL, new String[] { storeCourse.getId() });

                        // Stored progress overrides the parsed values; an unparsable date string
                        // is logged and becomes null.
                        if (queryCourseCursor.moveToFirst())
                        {
                            String courseId = queryCourseCursor.getString(0);
                            int couseIndex = queryCourseCursor.getInt(1);
                            int coursePercentage = queryCourseCursor.getInt(2);
                            int courseScore = queryCourseCursor.getInt(3);
                            String courseCreateDateString = queryCourseCursor.getString(4);
                            String courseCompleteDateString = queryCourseCursor.getString(6);

                            course.setId(courseId);
                            course.setIndex(couseIndex);
                            course.setPercentage(coursePercentage);
                            course.setScore(courseScore);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            if ((courseCreateDateString != null) && (courseCreateDateString.length() > 0))
                            {

                                Date courseCreateDate = null;

                                try
                                {
                                    courseCreateDate = dateFormat.parse(courseCreateDateString);
                                }
                                catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }

                                course.setCreateDate(courseCreateDate);
                            }
                            if ((courseCompleteDateString != null) && (courseCompleteDateString.length() > 0))
                            {
                                Date courseCompleteDate = null;

                                try
                                {
                                    courseCompleteDate = dateFormat.parse(courseCompleteDateString);
                                }
                                catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }

                                course.setCompleteDate(courseCompleteDate);
                            }
                            storeCourse.setCourse(course);
                        }

                        queryCourseCursor.close();

                        ArrayList<Lesson> lessons = storeCourse.getCourse().getLessons();
                        for (int i = 0; i < lessons.size(); i++)
                        {
                            Lesson lesson = lessons.get(i);

                            Cursor lessonCursor = databaseWrite.rawQuery(LESSON_QUERY_SQL, new String[] { storeCourse.getId(), lesson.getId() });

                            // A missing Lesson row is created with status 0, so this read can also
                            // insert rows.
                            if (lessonCursor.moveToNext())
                            {
                                int status = lessonCursor.getInt(2);
                                long length = lessonCursor.getInt(3);
                                lesson.setStatus(status);
                                lesson.setLength(length);
                            }
                            else
                            {
                                ContentValues lessonValues = new ContentValues();
                                lessonValues.put("courseid", storeCourse.getId());
                                lessonValues.put("lessonid", lesson.getId());
                                lessonValues.put("status", 0);
                                databaseWrite.insert("Lesson", null, lessonValues);
                            }
                            lessonCursor.close();

                            ArrayList<LessonSection> lessonSections = lesson.getSections();

                            if (lessonSections != null)
                            {
                                for (int j = 0; j < lessonSections.size(); j++)
                                {

                                    int notePage = lessonSections.get(j).getIndex();

                                    StoreCourseNote record = null;

                                    if (record != null)
                                    {

                                        String noteContent = record.getText();

                                        ArrayList<LessonSectionItem> lessonSectionItems = lesson.getSections().get(notePage).getItems();

                                        LessonNoteTextItem lessonNoteTextItem = new LessonNoteTextItem();

                                        lessonNoteTextItem.setText(noteContent);

                                        lessonNoteTextItem.setIndex(lessonSectionItems.size());

                                        lessonSectionItems.add(lessonNoteTextItem);
                                    }
                                }
                            }
                        }
                    }
                }

            }
            databaseWrite.close();
            return storeCourses;
        }

    }

    /**
     * Writes the download state of storeCourse to StoreCourses, then inserts or updates its
     * Courses row. On the first insert the course's create date becomes the current time and its
     * expire date comes from the store course's limit. Null dates are written as empty strings. A
     * null storeCourse writes nothing.
     */
    public void updateStoreCourse(StoreCourse storeCourse)
    {
        synchronized (LOCK)
        {
            initDatabaseReadAndWrite();

            if (storeCourse != null)
            {

                ContentValues storeCourseUpdateContentValues = new ContentValues();

                storeCourseUpdateContentValues.put("course_download", storeCourse.getDownload());
                storeCourseUpdateContentValues.put("course_extract", storeCourse.getExtract());
                storeCourseUpdateContentValues.put("course_status", storeCourse.getStatus());
                storeCourseUpdateContentValues.put("course_size", storeCourse.getSize());
                storeCourseUpdateContentValues.put("course_progress", storeCourse.getProgress());

                databaseWrite.update("StoreCourses", storeCourseUpdateContentValues, "course_id = ?", new String[] { storeCourse.getId() });

                Course course = storeCourse.getCourse();

                if (course != null)
                {

                    int queryCourseCount = 0;

                    Cursor queryCourseCountCursor = databaseWrite.rawQuery(COURSE_QUERY_COUNT_SQL, new String[] { course.getId() });

                    if (queryCourseCountCursor.moveToNext())
                    {
                        queryCourseCount = queryCourseCountCursor.getInt(0);
                    }

                    queryCourseCountCursor.close();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    if (queryCourseCount == 0)
                    {
                        // The first time a Courses row is written, that moment becomes the
                        // course's create date, and it is set on the object so the caller's
                        // instance shows it.
                        Calendar calendar = Calendar.getInstance();
                        Date currentDate = calendar.getTime();
                        course.setCreateDate(currentDate);
                        course.setExpireDate(storeCourse.getLimit());
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("course_id", course.getId());
                        contentValues.put("course_index", course.getIndex());
                        contentValues.put("course_percentage", course.getPercentage());
                        contentValues.put("course_score", course.getScore());

                        if (course.getCreateDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCreateDate());
                            contentValues.put("course_create_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_create_date", "");
                        }

                        if (course.getCompleteDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCompleteDate());
                            contentValues.put("course_complete_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_complete_date", "");
                        }

                        databaseWrite.insert("Courses", null, contentValues);
                    }
                    else
                    {

                        // An existing row gets only percentage, score and the two dates;
                        // course_index is written only when the row is first created.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("course_percentage", course.getPercentage());
                        contentValues.put("course_score", course.getScore());

                        if (course.getCreateDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCreateDate());
                            contentValues.put("course_create_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_create_date", "");
                        }

                        if (course.getCompleteDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCompleteDate());
                            contentValues.put("course_complete_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_complete_date", "");
                        }

                        databaseWrite.update("Courses", contentValues, "course_id = ?", new String[] { course.getId() });
                    }
                }

                databaseWrite.close();
            }
        }
    }

    /**
     * Reads a per-course preference file keyed by lesson ID, returning false when the lesson has
     * no entry.
     */
    public boolean isNeedSync(StoreCourse storeCourse, String lessonID)
    {
        return LEIApplication.getInstance().getSharePref(storeCourse.getId()).getBoolean(lessonID, false);
    }

    /**
     * Stores the flag in the same per-course file that isNeedSync reads; commit writes it
     * synchronously.
     */
    public void setNeedSync(StoreCourse storeCourse, String lessonID, boolean isNeed)
    {
        LEIApplication.getInstance().getSharePref(storeCourse.getId()).edit().putBoolean(lessonID, isNeed).commit();
    }

    /**
     * Same Courses insert or update as updateStoreCourse(StoreCourse), but StoreCourses is written
     * only when fromPackage is true. It returns true in every case that completes, including a
     * null storeCourse.
     */
    public boolean updateStoreCourse(StoreCourse storeCourse, boolean fromPackage)
    {

        synchronized (LOCK)
        {

            initDatabaseReadAndWrite();

            if (storeCourse != null)
            {
                if (fromPackage)
                {
                    ContentValues storeCourseUpdateContentValues = new ContentValues();

                    storeCourseUpdateContentValues.put("course_download", storeCourse.getDownload());
                    storeCourseUpdateContentValues.put("course_extract", storeCourse.getExtract());
                    storeCourseUpdateContentValues.put("course_status", storeCourse.getStatus());
                    storeCourseUpdateContentValues.put("course_size", storeCourse.getSize());
                    storeCourseUpdateContentValues.put("course_progress", storeCourse.getProgress());

                    databaseWrite.update("StoreCourses", storeCourseUpdateContentValues, "course_id = ?", new String[] { storeCourse.getId() });
                }
                Course course = storeCourse.getCourse();

                if (course != null)
                {

                    int queryCourseCount = 0;

                    Cursor queryCourseCountCursor = databaseWrite.rawQuery(COURSE_QUERY_COUNT_SQL, new String[] { course.getId() });

                    if (queryCourseCountCursor.moveToNext())
                    {
                        queryCourseCount = queryCourseCountCursor.getInt(0);
                    }

                    queryCourseCountCursor.close();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    if (queryCourseCount == 0)
                    {
                        Calendar calendar = Calendar.getInstance();
                        Date currentDate = calendar.getTime();
                        course.setCreateDate(currentDate);
                        course.setExpireDate(storeCourse.getLimit());
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("course_id", course.getId());
                        contentValues.put("course_index", course.getIndex());
                        contentValues.put("course_percentage", course.getPercentage());
                        contentValues.put("course_score", course.getScore());

                        if (course.getCreateDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCreateDate());
                            contentValues.put("course_create_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_create_date", "");
                        }

                        if (course.getCompleteDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCompleteDate());
                            contentValues.put("course_complete_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_complete_date", "");
                        }

                        databaseWrite.insert("Courses", null, contentValues);
                    }
                    else
                    {

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("course_percentage", course.getPercentage());
                        contentValues.put("course_score", course.getScore());

                        if (course.getCreateDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCreateDate());
                            contentValues.put("course_create_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_create_date", "");
                        }

                        if (course.getCompleteDate() != null)
                        {
                            String dateString = dateFormat.format(course.getCompleteDate());
                            contentValues.put("course_complete_date", dateString);
                        }
                        else
                        {
                            contentValues.put("course_complete_date", "");
                        }

                        databaseWrite.update("Courses", contentValues, "course_id = ?", new String[] { course.getId() });
                    }
                }

                databaseWrite.close();
            }
        }

        return true;
    }

    /**
     * Reopens the shared connection when it is null or closed; mDatabaseHelper must still be set,
     * which it is not after closeDatabase.
     */
    private void initDatabaseReadAndWrite()
    {
        if (databaseWrite == null || !databaseWrite.isOpen())
        {
            databaseWrite = mDatabaseHelper.getWritableDatabase();
        }
    }

    /**
     * Updates the status and length of an existing Lesson row; when no row matches, nothing
     * changes. It takes the connection straight from the helper, and SQLiteOpenHelper hands back
     * its cached open database, so the close below also closes databaseWrite until the next
     * initDatabaseReadAndWrite.
     */
    public void updateLesson(String courseID, Lesson lesson)
    {
        synchronized (LOCK)
        {
            SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

            String whereClause = "courseid = ? and lessonid = ?";
            String[] whereArgs = { courseID, lesson.getId() };

            ContentValues values = new ContentValues();
            values.put("status", lesson.getStatus());
            values.put("length", lesson.getLength());
            // These two columns are set to the same values the WHERE clause matches on.
            values.put("courseid", courseID);
            values.put("lessonid", lesson.getId());

            database.update("Lesson", values, whereClause, whereArgs);
            database.close();
        }
    }

    /**
     * Writes the download state to StoreCourses and, when a course is attached, its percentage,
     * score and dates to Courses. It only updates existing rows. After clearStoreCourse on a
     * status-3 course, both dates are written as empty strings and percentage and score as 0.
     */
    public void clearCourse(StoreCourse storeCourse)
    {
        synchronized (LOCK)
        {

            initDatabaseReadAndWrite();

            String storeCourseId = storeCourse.getId();

            ContentValues storeCourseUpdateContentValues = new ContentValues();
            storeCourseUpdateContentValues.put("course_download", storeCourse.getDownload());
            storeCourseUpdateContentValues.put("course_extract", storeCourse.getExtract());
            storeCourseUpdateContentValues.put("course_status", storeCourse.getStatus());
            storeCourseUpdateContentValues.put("course_size", storeCourse.getSize());
            storeCourseUpdateContentValues.put("course_progress", storeCourse.getProgress());

            databaseWrite.update("StoreCourses", storeCourseUpdateContentValues, "course_id = ?", new String[] { storeCourse.getId() });

            Course course = storeCourse.getCourse();
            if (course != null)
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ContentValues courseContentValues = new ContentValues();
                courseContentValues.put("course_percentage", course.getPercentage());
                courseContentValues.put("course_score", course.getScore());
                courseContentValues.put("course_create_date", course.getCreateDate() != null ? dateFormat.format(course.getCreateDate()) : "");
                courseContentValues.put("course_complete_date", course.getCompleteDate() != null ? dateFormat.format(course.getCompleteDate()) : "");
                databaseWrite.update("Courses", courseContentValues, "course_id = ?", new String[] { storeCourseId });
            }
            databaseWrite.close();
        }
    }

    /**
     * Sets every lesson of the course back to status 0 with a bound argument; lesson lengths are
     * left unchanged.
     */
    public void clearLesson(String courseID)
    {
        synchronized (LOCK)
        {
            initDatabaseReadAndWrite();
            String sql = "update Lesson set status = 0 where courseid = ?";
            databaseWrite.execSQL(sql, new Object[] { courseID });
            databaseWrite.close();
        }
    }

    /**
     * Deletes depth-first: files and subdirectories first, then the directory itself. A path that
     * is not a directory is left untouched, and failed deletes are not reported.
     */
    private void deleteRecursive(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                File temp = new File(dir, children[i]);
                if (temp.isDirectory())
                {
                    deleteRecursive(temp);
                }
                else
                {
                    temp.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * One method per outcome of the four request kinds: course list, class progress, class config
     * and score-line save.
     */
    public interface CourseManagerCallback
    {

        public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses);

        public void onCoursesRequestFail(String error);

        public void onCourseProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses);

        public void onCourseProgressRequestFail(String error);

        public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> classConfig);

        public void onRequsetCourseClassConfigFailed();

        public void onPostScoreLineConfigSuccessed();

        public void onPostScoreLineConfigFailed();
    }

    /**
     * Returns null until a class-config request has succeeded.
     */
    public HashMap<String, HashMap<String, Object>> getClassesConfig()
    {
        return mCourseClassesConfig;
    }

    /**
     * Cancels and clears only the shared course loader; a running progress request is not
     * affected.
     */
    public void destroy()
    {

        if (mCourseLoader != null)
        {

            mCourseLoader.cancel();

            mCourseLoader = null;
        }
    }

    /**
     * Empties the cached list in place, so the next getMyStoreCourses reloads from the database.
     * The list must already be loaded.
     */
    public void resetCourses()
    {
        mMyStoreCourses.clear();
    }

    // 数据库操作
    private class CourseDatabseHelper extends SQLiteOpenHelper
    {

        private Context mContext;

        /**
         * Passes the name, factory and version to SQLiteOpenHelper, which creates or upgrades the
         * file when the database is first opened.
         */
        public CourseDatabseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {

            super(context, name, factory, version);

            mContext = context;
        }

        /**
         * Creates every table and index. All statements use IF NOT EXISTS, so onUpgrade can run
         * the same list again. CourseClassConfig is the one table created without an index.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {

            db.execSQL(MY_STORE_COURSE_TABLE_CREATE_SQL);

            db.execSQL(MY_STORE_COURSE_TABLE_INDEX_CREATE_SQL);

            db.execSQL(COURSE_TABLE_CREATE_SQL);

            db.execSQL(COURSE_TABLE_INDEX_CREATE_SQL);

            db.execSQL(BOOKMARK_TABLE_CREATE_SQL);

            db.execSQL(BOOKMARK_TABLE_INDEX_CREATE_SQL);

            db.execSQL(NOTE_TABLE_CREATE_SQL);

            db.execSQL(NOTE_TABLE_INDEX_CREATE_SQL);

            db.execSQL(LESSON_TABLE_CREATE_SQL);

            db.execSQL(LESSON_INDEX_CREATE_SQL);

            db.execSQL(COURSE_CLASS_CONFIG_TABLE_CREATE_SQL);
        }

        /**
         * Runs the create statements again to add any missing tables, then runs the scripts of
         * each version key greater than oldVersion, in the map's iteration order. With oldVersion
         * 3 and keys 2, 4 and 5, the scripts for 4 and 5 run. A failing script is logged and the
         * next one still runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            try
            {
                db.execSQL(MY_STORE_COURSE_TABLE_CREATE_SQL);

                db.execSQL(MY_STORE_COURSE_TABLE_INDEX_CREATE_SQL);

                db.execSQL(COURSE_TABLE_CREATE_SQL);

                db.execSQL(COURSE_TABLE_INDEX_CREATE_SQL);

                db.execSQL(BOOKMARK_TABLE_CREATE_SQL);

                db.execSQL(BOOKMARK_TABLE_INDEX_CREATE_SQL);

                db.execSQL(NOTE_TABLE_CREATE_SQL);

                db.execSQL(NOTE_TABLE_INDEX_CREATE_SQL);

                db.execSQL(LESSON_TABLE_CREATE_SQL);

                db.execSQL(LESSON_INDEX_CREATE_SQL);

                db.execSQL(COURSE_CLASS_CONFIG_TABLE_CREATE_SQL);

                // 遍历每个数据库的变更并执行
                HashMap<Integer, List<String>> dbVersionScriptMap = LEIApplication.getInstance().getDBVersionScriptsMap();

                if (dbVersionScriptMap != null)
                {
                    Iterator<Integer> version = dbVersionScriptMap.keySet().iterator();

                    while (version.hasNext())
                    {
                        Integer i = version.next();
                        if (oldVersion < i)
                        {
                            List<String> scripts = dbVersionScriptMap.get(i);

                            for (int j = 0; j < scripts.size(); j++)
                            {
                                try
                                {
                                    db.execSQL(scripts.get(j));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Errors outside the per-script catch are logged and the upgrade returns normally,
                // so SQLiteOpenHelper still records the new version.
                e.printStackTrace();
            }
        }
    }
}
