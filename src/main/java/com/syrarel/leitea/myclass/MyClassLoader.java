/*
 * Sends class-management requests (delete, rename, change code, update info, date and year,
 * archive and unarchive, course selection, approval of join applications) to the server through
 * BaseLoader, and reads Classes rows from a local database named after the login. Each request
 * method stores its request type in mRequestType, builds its URL from SERVICE_HOST, and then
 * issues either a GET with the ids as path segments or a POST with a JSON body. handleResponse
 * decides success from the reply's status field and keeps the error msg. handleSucceed and
 * handleFail then use mRequestType to pick the callback method. The callback for a request's group
 * must be set before that request is sent.
 */
package com.syrarel.leitea.myclass;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.manager.ManagerFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyClassLoader extends BaseLoader {

    /**
     * In every template the first %s is SERVICE_HOST. The GET templates also take the user id and
     * the class id as path segments: deleteClass("u1", "c9") requests SERVICE_HOST +
     * "/class/delClass/u1/c9". The ids are inserted exactly as given, so a '/' inside one would
     * add another path segment.
     */
    private final String DELETE_CLASS_URL = "%s/class/delClass/%s/%s";
    private final String UPDATE_CLASS_INFO = "%s/class/updateClassInfo";
    private final String UPDATE_CLASS_NAME = "%s/class/updateClassName";
    private final String UPDATE_CLASS_CODE = "%s/class/updateClassCode";
    private final String UPDATE_CLASS_CREATETIME = "%s/class/updateClassCreateDate";
    private final String UPDATE_CLASS_YEAR= "%s/class/updateClassYear";
    private final String UPDATE_CLASS_CHECKEDCOURSE = "%s/class/updateClassCourse";
    private final String UPDATE_CLASS_ARCHIVE = "%s/class/placeOnFileClass/%s/%s";
    private final String UPDATE_CLASS_UNARCHIVE = "%s/class/canclePlaceOnFileClass/%s/%s";
    private final String ALL_APPLY = "%s/class/updateClassUsersStatus";
    private final String ONE_APPLY = "%s/class/updateClassUserStatus";

    /**
     * The codes 1 to 11 are kept in mRequestType only so that the reply can be routed to the right
     * callback method. Each code must stay distinct, or two requests would share one branch in
     * handleSucceed and handleFail.
     */
    private static final int DEL_CLASS_REQUEST_TYPE = 1;
    private static final int UPDATE_CLASS_REQUEST_TYPE = 2;
    private static final int UPDATE_CLASS_NAME_REQUEST_TYPE = 3;
    private static final int UPDATE_CLASS_CODE_REQUEST_TYPE = 4;
    private static final int UPDATE_CLASS_CREATETIME_REQUEST_TYPE = 5;
    private static final int UPDATE_CLASS__YEAR_REQUEST_TYPE = 6;
    private static final int UPDATE_CLASS__ARCHIVE_REQUEST_TYPE = 7;
    private static final int UPDATE_CLASS__UNARCHIVE_REQUEST_TYPE = 8;
    private static final int UPDATE_CLASS__CHECKCOURSE_REQUEST_TYPE = 9;
    private static final int ALL_APPLY_REQUEST_TYPE = 10;
    private static final int ONE_APPLY_REQUEST_TYPE = 11;

    /**
     * Written only when a reply's status is not "success", and then passed to the failure
     * callback. Nothing clears it, so a failure that produces no new msg passes on whatever an
     * earlier reply left, or null.
     */
    private String mResultMsg;
    /**
     * Each callback field serves a group of request types. handleSucceed and handleFail call it
     * directly with no null check, so sending a request whose group has no callback set throws
     * NullPointerException when the result is handled.
     */
    private MyClassLoaderCallback classLoaderCallback;
    private MyClassLoaderNameCodeCallback classLoaderNameCodeCallback;
    private MyClassLoaderDateYearCallback classLoaderDateYearCallback;
    private MyClassLoaderArchiveCallback classLoaderArchiveCallback;
    private MyClassLoaderCoursesCallBack classLoaderCoursesCallBack;
    private ClassLoaderApply applyCallback;
    private Context mContext;
    /**
     * Database handle used only by the two lookups at the end of the class.
     */
    private DbUtils dbUtils;

    public MyClassLoader(Context context) {
        super(context);
        mContext = context;
        // The login name is read once, at construction, so the database file follows the account
        // that was logged in when the loader was created. Login "t01" opens "t01_db".
        String loginName = ManagerFactory.managerFactory().accountManager().getLoginName();
        dbUtils = DbUtils.create(context, loginName+"_"+"db");
    }

    /**
     * Delete and updateClassInfo report here; name and code go to the name/code callback; date and
     * year to the date/year callback; archive and unarchive to the archive callback; course
     * selection to the courses callback; the two apply calls to applyCallback.
     */
    public void setMyClassLoaderCallback(MyClassLoaderCallback classLoaderCallback) {
        this.classLoaderCallback = classLoaderCallback;
    }

    public void setMyClassLoaderNameCodeCallback(MyClassLoaderNameCodeCallback classLoaderNameCodeCallback) {
        this.classLoaderNameCodeCallback = classLoaderNameCodeCallback;
    }

    public void setMyClassLoaderDateYearCallback(MyClassLoaderDateYearCallback classLoaderDateYearCallback) {
        this.classLoaderDateYearCallback = classLoaderDateYearCallback;
    }

    public void setMyClassLoaderArchiveCallback(MyClassLoaderArchiveCallback classLoaderArchiveCallback) {
        this.classLoaderArchiveCallback = classLoaderArchiveCallback;
    }

    public void setMyClassCheckedCourseCallback(MyClassLoaderCoursesCallBack classCheckedCourseCallback) {
        this.classLoaderCoursesCallBack = classCheckedCourseCallback;
    }

    public void setApplyCallback(ClassLoaderApply applyCallback) {
        this.applyCallback = applyCallback;
    }

    /**
     * 修改班级名称
     */
    public void updateClassName(String userId, String classId, String newClassName) {
        // Shares mRequestType with every other request, and the result is routed by the value it
        // holds when handled. A second request sent before this one's reply arrives therefore
        // sends this reply to the second request's callback.
        mRequestType = UPDATE_CLASS_NAME_REQUEST_TYPE;
        mUrl = String.format(UPDATE_CLASS_NAME, SERVICE_HOST);
        setUrl(mUrl);
        pMap = new HashMap<String, String>();
        pMap.put("userID", userId);
        pMap.put("classID", classId);
        pMap.put("className", newClassName);
        // The JSONObject constructor copies the map's entries, so clearing the shared pMap
        // afterwards leaves the body intact. An example body is
        // {"userID":"u1","classID":"c9","className":"A"}, and key order is not fixed because pMap
        // is a HashMap.
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }
    /**
     * 修改班级码
     */
    public void updateClassCode(String userId, String classId, String newClassCode) {
        // Same POST shape as updateClassName, with the new code under the key "classCode".
        mRequestType = UPDATE_CLASS_CODE_REQUEST_TYPE;
        mUrl = String.format(UPDATE_CLASS_CODE, SERVICE_HOST);
        setUrl(mUrl);
        pMap = new HashMap<String, String>();
        pMap.put("userID", userId);
        pMap.put("classID", classId);
        pMap.put("classCode", newClassCode);
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }

    /**
     * 删除班级
     */
    public void deleteClass(String mUserId, String mClassId) {
        // Deletion is a GET with no body; both ids travel in the path built from DELETE_CLASS_URL.
        mRequestType = DEL_CLASS_REQUEST_TYPE;
        mUrl = String.format(DELETE_CLASS_URL, SERVICE_HOST, mUserId, mClassId);
        setUrl(mUrl);
        executeGet();
    }

    /**
     * 更新班级设置
     */
    public void updateClassInfo(String mUserId, String mClassId, String status, String opt) {
        // status and opt are forwarded unchanged as strings. Their meaning is set by the server,
        // not checked here.
        mRequestType = UPDATE_CLASS_REQUEST_TYPE;
        mUrl = String.format(UPDATE_CLASS_INFO, SERVICE_HOST);
        setUrl(mUrl);
        pMap = new HashMap<String, String>();
        pMap.put("userID", mUserId);
        pMap.put("classID", mClassId);
        pMap.put("status", status);
        pMap.put("opt", opt);
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }

    //修改班级创建日期
    public void updateDate(String mUserId, String mClassId, String createDate) {
        mRequestType = UPDATE_CLASS_CREATETIME_REQUEST_TYPE;
        // This sets the URL directly without storing it in mUrl, so mUrl keeps the previous
        // request's URL.
        setUrl(String.format(UPDATE_CLASS_CREATETIME, SERVICE_HOST));
        pMap = new HashMap<String, String>();
        pMap.put("userID", mUserId);
        pMap.put("classID", mClassId);
        pMap.put("createDate", createDate);
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }

    //修改课程年份
    public void updateYear(String mUserId, String mClassId, String year) {
        // Same POST shape as updateDate, with the value under the key "year".
        mRequestType = UPDATE_CLASS__YEAR_REQUEST_TYPE;
        setUrl(String.format(UPDATE_CLASS_YEAR, SERVICE_HOST));
        pMap = new HashMap<String, String>();
        pMap.put("userID", mUserId);
        pMap.put("classID", mClassId);
        pMap.put("year", year);
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }

    //归档班级
    public void archiveClass(String mUserId, String mClassId) {
        // Archiving and unarchiving are both GETs that differ only in path and request type, and
        // both report to the archive callback.
        mRequestType = UPDATE_CLASS__ARCHIVE_REQUEST_TYPE;
        mUrl = String.format(UPDATE_CLASS_ARCHIVE, SERVICE_HOST, mUserId, mClassId);
        setUrl(mUrl);
        executeGet();
    }

    //取消归档
    public void unArchiveClass(String mUserId, String mClassId) {
        mRequestType = UPDATE_CLASS__UNARCHIVE_REQUEST_TYPE;
        mUrl = String.format(UPDATE_CLASS_UNARCHIVE, SERVICE_HOST, mUserId, mClassId);
        setUrl(mUrl);
        executeGet();
    }

    //修改班级选课
    public void onUpdateCheckedCourse(String mUserId, String mClassId, String selectCourseIDs) {
        // selectCourseIDs is sent as one string in whatever format the caller prepares. No
        // splitting or checking happens here.
        mRequestType = UPDATE_CLASS__CHECKCOURSE_REQUEST_TYPE;
        setUrl(String.format(UPDATE_CLASS_CHECKEDCOURSE, SERVICE_HOST));
        pMap = new HashMap<String, String>();
        pMap.put("userID", mUserId);
        pMap.put("classID", mClassId);
        pMap.put("selectCourseIDs", selectCourseIDs);
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }

    //全部通过或全部拒绝
    public void onAllApply(String mUserId, String mClassId, String status, String opt) {
        // Applies one status and opt decision to all pending applications of the class, and
        // reports through onAllApply* on applyCallback.
        mRequestType = ALL_APPLY_REQUEST_TYPE;
        setUrl(String.format(ALL_APPLY, SERVICE_HOST));
        pMap = new HashMap<String, String>();
        pMap.put("userID", mUserId);
        pMap.put("classID", mClassId);
        pMap.put("status", status);
        pMap.put("opt", opt);
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }

    //某个学生通过或拒绝
    public void onOneApply(String mUserId, String mClassId, String studentUserID, String status, String opt) {
        // Like onAllApply, but it adds studentUserID so that only that student's application
        // changes.
        mRequestType = ONE_APPLY_REQUEST_TYPE;
        setUrl(String.format(ONE_APPLY, SERVICE_HOST));
        pMap = new HashMap<String, String>();
        pMap.put("userID", mUserId);
        pMap.put("classID", mClassId);
        pMap.put("studentUserID", studentUserID);
        pMap.put("status", status);
        pMap.put("opt", opt);
        JSONObject jsonObject = new JSONObject(pMap);
        pMap.clear();
        executePost(jsonObject.toString());
    }

    @Override
    public void handleFail() {
        // A request type matching no branch, such as 0 before any request, produces no callback at
        // all. Every failure callback receives mResultMsg rather than an exception.
        if (mRequestType == DEL_CLASS_REQUEST_TYPE) {
            classLoaderCallback.onDeleteClassFailed(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS_REQUEST_TYPE) {
            classLoaderCallback.onUpdateInfoFailed(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS_NAME_REQUEST_TYPE) {
            classLoaderNameCodeCallback.onUpdateClassNameFail(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS_CODE_REQUEST_TYPE) {
            classLoaderNameCodeCallback.onUpdateClassCodeFail(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS_CREATETIME_REQUEST_TYPE) {
            classLoaderDateYearCallback.onUpdateClassCreateTimeFail(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS__YEAR_REQUEST_TYPE) {
            classLoaderDateYearCallback.onUpdateClassYearFail(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS__ARCHIVE_REQUEST_TYPE) {
            classLoaderArchiveCallback.onUpdateClassArchiveFail(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS__UNARCHIVE_REQUEST_TYPE) {
            classLoaderArchiveCallback.onUpdateClassUNArchiveFail(mResultMsg);
        } else if (mRequestType == UPDATE_CLASS__CHECKCOURSE_REQUEST_TYPE) {
            classLoaderCoursesCallBack.onUpdateCheckedCourseFailed(mResultMsg);
        } else if (mRequestType == ALL_APPLY_REQUEST_TYPE) {
            applyCallback.onAllApplyFailed(mResultMsg);
        } else if (mRequestType == ONE_APPLY_REQUEST_TYPE) {
            applyCallback.onOneApplyFailed(mResultMsg);
        }
    }

    @Override
    public boolean handleResponse(String repsonse) {
        // Every raw reply is logged under the same tag, whichever request produced it.
        Log.i("取消归档", repsonse);

        try {
            JSONObject json = new JSONObject(repsonse);

            // The check is a case-sensitive match on "success". For {"status":"fail","msg":"x"},
            // mResultMsg becomes "x" and false is returned. A missing "status" or "msg" key makes
            // getString throw JSONException, which is caught, so the result is also false.
            if (json.getString("status").equals("success")) {
                return true;
            } else {
                mResultMsg = json.getString("msg");
                Log.i("错误信息==", mResultMsg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void handleContentLength(long contentLength) {
        // No handling of its own; it defers entirely to BaseLoader.
        super.handleContentLength(contentLength);
    }

    @Override
    public void handleSucceed() {
        // Mirrors handleFail branch for branch, calling the success method of the same callback
        // with no argument.
        if (mRequestType == DEL_CLASS_REQUEST_TYPE) {
            classLoaderCallback.onDeleteClassSuccessed();
        } else if (mRequestType == UPDATE_CLASS_REQUEST_TYPE) {
            classLoaderCallback.onUpdateInfoSuccessed();
        } else if (mRequestType == UPDATE_CLASS_NAME_REQUEST_TYPE) {
            classLoaderNameCodeCallback.onUpdateClassNameSuccessed();
        } else if (mRequestType == UPDATE_CLASS_CODE_REQUEST_TYPE) {
            classLoaderNameCodeCallback.onUpdateClassCodeSuccessed();
        } else if (mRequestType == UPDATE_CLASS_CREATETIME_REQUEST_TYPE) {
            classLoaderDateYearCallback.onUpdateClassCreateTimeSuccessed();
        } else if (mRequestType == UPDATE_CLASS__YEAR_REQUEST_TYPE) {
            classLoaderDateYearCallback.onUpdateClassYearSuccessed();
        } else if (mRequestType == UPDATE_CLASS__ARCHIVE_REQUEST_TYPE) {
            classLoaderArchiveCallback.onUpdateClassArchiveSuccessed();
        } else if (mRequestType == UPDATE_CLASS__UNARCHIVE_REQUEST_TYPE) {
            classLoaderArchiveCallback.onUpdateClassUNArchiveSuccessed();
        } else if (mRequestType == UPDATE_CLASS__CHECKCOURSE_REQUEST_TYPE) {
            classLoaderCoursesCallBack.onUpdateCheckedCourseSuccessed();
        } else if (mRequestType == ALL_APPLY_REQUEST_TYPE) {
            applyCallback.onAllApplySuccessed();
        } else if (mRequestType == ONE_APPLY_REQUEST_TYPE) {
            applyCallback.onOneApplySuccessed();
        }
    }

    /**
     * This loader fires no callback of its own when a request is cancelled.
     */
    @Override
    public void handleCancel() {

    }

    /**
     * No cleanup is done here; the callbacks and dbUtils stay referenced.
     */
    @Override
    public void handleDestroy() {

    }

    /**
     * Receives the delete and updateClassInfo results. The failure methods get the server's msg
     * text, or a stale or null value as described at mResultMsg.
     */
    public interface MyClassLoaderCallback {
        void onUpdateInfoFailed(String errorStatue);

        void onDeleteClassSuccessed();

        void onDeleteClassFailed(String errorStatue);

        void onUpdateInfoSuccessed();
    }

    /**
     * Receives the rename and class-code results, one success and one failure method for each.
     */
    public interface MyClassLoaderNameCodeCallback {
        void onUpdateClassNameFail(String errorStatue);

        void onUpdateClassNameSuccessed();

        void onUpdateClassCodeFail(String errorStatue);

        void onUpdateClassCodeSuccessed();
    }

    /**
     * Receives the creation-date and year results.
     */
    public interface MyClassLoaderDateYearCallback {
        void onUpdateClassCreateTimeFail(String errorStatue);

        void onUpdateClassCreateTimeSuccessed();

        void onUpdateClassYearFail(String errorStatue);

        void onUpdateClassYearSuccessed();
    }

    /**
     * Receives archive and unarchive results; the UN methods belong to unArchiveClass.
     */
    public interface MyClassLoaderArchiveCallback {
        void onUpdateClassArchiveFail(String errorStatue);

        void onUpdateClassArchiveSuccessed();

        void onUpdateClassUNArchiveFail(String errorStatue);

        void onUpdateClassUNArchiveSuccessed();

    }

    /**
     * Receives the course-selection result from onUpdateCheckedCourse.
     */
    public interface MyClassLoaderCoursesCallBack {
        void onUpdateCheckedCourseFailed(String errorStatue);

        void onUpdateCheckedCourseSuccessed();
    }

    /**
     * Receives the results of onAllApply and onOneApply, which share this one callback.
     */
    public interface ClassLoaderApply{
        void onAllApplyFailed(String errorStatus);

        void onAllApplySuccessed();

        void onOneApplyFailed(String errorStatus);

        void onOneApplySuccessed();
    }

    public Classes getClassByGroupID(String groupID) throws DbException {
        // Returns the first Classes row whose groupID column equals the argument. Database errors
        // reach the caller as DbException.
        return dbUtils.findFirst(Selector.from(Classes.class).where("groupID", "=", groupID));
    }

    public Classes getClassByClassID(String classID) throws DbException {
        // Same lookup, matching the classID column instead.
        return dbUtils.findFirst(Selector.from(Classes.class).where("classID", "=", classID));
    }

}
