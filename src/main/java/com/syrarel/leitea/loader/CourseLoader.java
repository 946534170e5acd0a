/*
 * Fetches a user's course list, class progress and score-line settings from the service, and posts
 * score-line settings back to it. Each request method stores a request type code, builds a URL
 * from SERVICE_HOST, and starts a GET or POST through the BaseLoader methods. The response then
 * comes back through handleResponse, which parses it into one of the result fields, and
 * handleSucceed or handleFail passes that field to the matching CourseLoaderCallback method.
 * Because the type code is one shared field, the response handling always follows the request that
 * was started most recently.
 */
package com.syrarel.leitea.loader;

import android.content.Context;

import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.ClassConfig;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.GsonUtil;
import com.syrarel.leitea.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLoader extends BaseLoader {

    /**
     * Both templates take the service host first and then the user id, so requestTimestamp and
     * requestCourses need setUserId to be called first. A null id is formatted as the text "null".
     */
    private static final String COURSE_TIMESTAMP_REQUEST_FORMAT = "%s/course/mycourses/timestamp/%s?role=8";
    private static final String COURSE_COURSES_REQUEST_FORMAT = "%s/course/mycourses/%s?role=8";
    /**
     * These codes are stored in mCourseLoaderRequestType. handleResponse, handleSucceed and
     * handleFail compare against them to choose which field to fill and which callback to fire.
     */
    private static final int COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST = 1;
    private static final int COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST = 2;
    private static final int COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST = 3;
    private static final int COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST = 4;
    private static final int COURSE_LOADER_POST_SAVE_CONFIG = 5;
    private static final int COURSE_LOADER_POST_GET_CONFIG = 6;


    private CourseLoaderCallback mCourseLoaderCallback;
    private String mUserId;
    private String mTimestamp;
    private ArrayList<StoreCourse> mMyStoreCourses;
    private int mCourseLoaderRequestType;
    /**
     * Holds one single-entry map per entry of the progress response, in response order. Each map's
     * key is the grade parsed as an integer and its value is that grade's classes.
     */
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses = new ArrayList<HashMap<Integer, ArrayList<Classes>>>();
    /**
     * Each value map has a "level" Integer and a "classconfigs" ArrayList of ClassConfig. The key
     * is the course id written as a decimal string.
     */
    private HashMap<String, HashMap<String, Object>> mCourseClassesConfig; /*
    mCourseClassesConfig<"courseID", {level, scorelineconfigarray>}
     */


    public interface CourseLoaderCallback {
        public void onCoursesListTimestampRequestSucceed(String timestamp);

        public void onCoursesListTimestampRequestFail(String message);

        public void onCoursesListRequestSucceed(ArrayList<StoreCourse> mMyStoreCourses);

        public void onCoursesListRequestFail(String message);

        public void onCoursesProgressTimestampRequestSucceed(String timestamp);

        public void onCoursesProgressTimestampRequestFail(String message);

        public void onCoursesProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses);

        public void onCoursesProgressRequestFail(String message);

        public void onPostScoreLineConfigSuccessed();

        public void onPostScoreLineConfigFailed();

        public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> classConfigs);

        public void onRequsetCourseClassConfigFailed();
    }


    public CourseLoader(Context context) {
        super(context);
    }


    public void setCourseLoaderCallback(CourseLoaderCallback courseLoaderCallback) {
        mCourseLoaderCallback = courseLoaderCallback;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;

    }


    /**
     * Clears the timestamp and stores the URL, but no request is made. The success callback
     * therefore receives the null timestamp that was just cleared.
     */
    public void requestProgressTimestamp() {
        mTimestamp = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST;
        setUrl(String.format(COURSE_TIMESTAMP_REQUEST_FORMAT, SERVICE_HOST, mUserId));

        // Reports success right away without sending the request
        handleSucceed();

    }

    /**
     * Takes the user id from the account manager rather than mUserId. The result is cleared first,
     * so an old result is never reported for this request.
     */
    public void requestProgress() {
        mYearClasses = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST;
        String userId = ManagerFactory.managerFactory().accountManager().getUser().getUserID();

        String url = SERVICE_HOST + "/class/classDetailList?userID=" + userId;

        setUrl(url);
        executeGet();

    }

    /**
     * Overwrites mUserId and the token with the current account's values. A later requestCourses
     * or requestTimestamp will use that id.
     */
    public void saveConfig(HashMap<String, Integer> scorelineArray) {
        mCourseLoaderRequestType = COURSE_LOADER_POST_SAVE_CONFIG;
        String userId = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
        setUserId(userId);
        String token = ManagerFactory.managerFactory().accountManager().getUser().getToken();
        setToken(token);
        String url = SERVICE_HOST + "/scoreline/config";
        setUrl(url);
        // Each map entry becomes a JSON field with an integer value, so {"12": 60} is posted as
        // {"12":60}.
        JSONObject jsonObject = new JSONObject(scorelineArray);

        executePost(jsonObject.toString());
    }

    /**
     * Clears the old config before the GET, so a parse that fails early leaves the field null.
     */
    public void getConfig() {
        mCourseClassesConfig = null;
        mCourseLoaderRequestType = COURSE_LOADER_POST_GET_CONFIG;
        String userId = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
        setUserId(userId);
        String token = ManagerFactory.managerFactory().accountManager().getUser().getToken();
        setToken(token);
        String url = String.format("%s/scoreline/config?userID=%s", SERVICE_HOST, userId);
        setUrl(url);
        executeGet();

    }

    public void requestTimestamp() {
        mTimestamp = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST;
        setUrl(String.format(COURSE_TIMESTAMP_REQUEST_FORMAT, SERVICE_HOST, mUserId));

        executeGet();
    }

    public void requestCourses() {
        mMyStoreCourses = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST;
        setUrl(String.format(COURSE_COURSES_REQUEST_FORMAT, SERVICE_HOST, mUserId));

        executeGet();
    }

    @Override
    public boolean handleResponse(String repsonse) {
        // Stays true unless an exception is thrown or the save-config status is not "success".
        boolean result = true;

        try {
            if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                JSONObject map = new JSONObject(repsonse);

                // org.json's get throws JSONException when "timestamp" is absent. The catch below
                // then returns false and mTimestamp stays null.
                Object obj = map.get("timestamp");

                if (obj != null) {
                    mTimestamp = obj.toString();
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                JSONArray array = new JSONArray(repsonse);

                mMyStoreCourses = parseMyCoursesDownloadsData(array);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST) {
                JSONObject map = new JSONObject(repsonse);

                Object obj = map.get("timestamp");

                if (obj != null) {
                    mTimestamp = obj.toString();
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST) {
                JSONArray ja = new JSONArray(repsonse);

                // A new list is assigned before parsing. If an entry then throws, the entries
                // already added stay in the field.
                mYearClasses = new ArrayList<HashMap<Integer, ArrayList<Classes>>>();

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);

                    String year = JsonUtil.getString(jo, "grade");
                    HashMap<Integer, ArrayList<Classes>> yearclasses = new HashMap<Integer, ArrayList<Classes>>();
                    ArrayList<Classes> classes = new ArrayList<Classes>();
                    // The grade is trimmed before parsing, so " 3 " becomes key 3. A grade that is
                    // not a number throws NumberFormatException, which the catch turns into false.
                    yearclasses.put(Integer.valueOf(year.trim()), classes);
                    // The map is added before its list is filled. The later classes.add calls
                    // still show up because both hold the same list.
                    mYearClasses.add(yearclasses);

                    // If "classes" is missing or JSON null, the grade keeps an empty list.
                    if (jo.has("classes") && !jo.isNull("classes")) {
                        JSONArray classesJa = jo.getJSONArray("classes");
                        for (int j = 0; j < classesJa.length(); j++) {
                            JSONObject classesJo = classesJa.getJSONObject(j);
                            // Gson maps each class object's fields onto Classes by name.
                            Classes clazz = GsonUtil.jsonToBean(classesJo.toString(), Classes.class);
                            classes.add(clazz);
                        }
                    }
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_SAVE_CONFIG) {
                JSONObject jo = new JSONObject(repsonse);
                String status = JsonUtil.getString(jo, "status");
                // This returns from inside the try. An exception while reading the status still
                // reaches the catch and gives false.
                return status.equals("success") ? true : false;

            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_GET_CONFIG) {
                JSONArray ja = new JSONArray(repsonse);
                mCourseClassesConfig = new HashMap<String, HashMap<String, Object>>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    // The course id is read as an int and stored as a string key. A second entry
                    // with the same id replaces the first.
                    String courseID = String.valueOf(JsonUtil.getInt(jo, "courseID"));
                    int level = JsonUtil.getInt(jo, "level");

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    mCourseClassesConfig.put(courseID, map);
                    map.put("level", level);

                    ArrayList<ClassConfig> classConfigs = new ArrayList<ClassConfig>();
                    // The list is stored before it is filled, so the config entries added below
                    // are visible through the map.
                    map.put("classconfigs", classConfigs);
                    // Without a "config" field the course keeps an empty classconfigs list.
                    if (JsonUtil.exists(jo, "config")) {
                        JSONArray configs = jo.getJSONArray("config");
                        for (int j = 0; j < configs.length(); j++) {
                            ClassConfig conf = new ClassConfig();
                            JSONObject config = configs.getJSONObject(j);
                            conf.setClassID(JsonUtil.getInt(config, "classID"));
                            conf.setScoreLine(JsonUtil.getInt(config, "scoreLine"));
                            conf.setDisplayAnswer(JsonUtil.getBoolean(config, "displayAnswer"));
                            classConfigs.add(conf);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure of any request type ends here, so the method returns false.
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds one StoreCourse for each array element, in array order. It throws if a required field
     * is missing or has the wrong type.
     */
    ArrayList<StoreCourse> parseMyCoursesDownloadsData(JSONArray array) throws JSONException {
        ArrayList<StoreCourse> result = new ArrayList<StoreCourse>();

        for (int index = 0; index < array.length(); ++index) {
            JSONObject jsonObject = array.getJSONObject(index);
            // code and description are cast to String, so a value of another type throws
            // ClassCastException. handleResponse's catch turns that into false.
            String code = (String) jsonObject.get("code");
            String description = (String) jsonObject.get("description");
            String id = jsonObject.get("id").toString();
            // The price goes through toString and then Float, so 12.5 or "12.5" both give 12.5f.
            // Text that is not a number throws NumberFormatException.
            float price = Float.valueOf(jsonObject.get("price").toString());
            String title = JsonUtil.getString(jsonObject, "title");
            String link = JsonUtil.getString(jsonObject, "link");
            String cover = JsonUtil.getString(jsonObject, "androidCover");
            StoreCourse course = new StoreCourse();

            // Empty strings stand in for absent values, so the setters and link.equals below never
            // get null.
            if (cover == null) {
                cover = "";
            }

            if (link == null) {
                link = "";
            }


            if (description == null) {
                description = "";

            }

            String introduction = "";
            String objective = "";

            // The description is split at these two markers. Each marker is five characters long.
            String introductionStartFlag = ("课程介绍：");
            String objectiveStartFlag = ("教学目标：");
            int introductionStartIdx = description.indexOf(introductionStartFlag);
            int introductionStartLen = introductionStartFlag.length();

            int objectiveStartIdx = description.indexOf(objectiveStartFlag);
            int objectiveStartLen = objectiveStartFlag.length();


            // A split happens only when both markers exist and the objective marker comes after
            // the introduction marker. Example: with the introduction marker at 0 and the
            // objective marker at 8, the introduction is characters 5 to 7 and the objective is
            // everything from 13 to the end.
            if (introductionStartIdx != -1 && objectiveStartIdx > introductionStartIdx) {
                introductionStartIdx += introductionStartLen;
                introductionStartLen = objectiveStartIdx - introductionStartIdx;
                introduction = description.substring(introductionStartIdx, introductionStartIdx + introductionStartLen);
                objectiveStartIdx += objectiveStartLen;
                objectiveStartLen = description.length() - objectiveStartIdx;
                objective = description.substring(objectiveStartIdx, objectiveStartIdx + objectiveStartLen);
            } else {
                // If a marker is missing or the order is reversed, the whole description becomes
                // the introduction and the objective stays "".
                introduction = description;
            }

            // The index is the course's position in the response array.
            course.setIndex(index);
            course.setId(id);
            course.setTitle(title);
            course.setCode(code);
            course.setIntroduction(introduction);
            course.setObjective(objective);
            course.setLink(link);
            course.setPrice(price);
            course.setCover(cover);
            // Status is 0 when there is no link and 1 when there is one.
            if (link.equals("")) {
                course.setStatus(0);
            } else {
                course.setStatus(1);
            }

            // Download and extract always start empty for a freshly parsed course.
            course.setDownload("");

            course.setExtract("");

            result.add(course);
        }

        return result;
    }

    @Override
    public void handleSucceed() {
        if (mCourseLoaderCallback == null) {
            return;
        }

        if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
            if (mTimestamp != null) {
                mCourseLoaderCallback.onCoursesListTimestampRequestSucceed(mTimestamp);
            } else {
                mCourseLoaderCallback.onCoursesListTimestampRequestFail(null);
            }
        } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
            if (mMyStoreCourses != null) {
                mCourseLoaderCallback.onCoursesListRequestSucceed(mMyStoreCourses);
            } else {
                mCourseLoaderCallback.onCoursesListRequestFail(null);
            }
        } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST) {
            // The progress and config types pass their field through as it is, even when it is
            // null.
            mCourseLoaderCallback.onCoursesProgressTimestampRequestSucceed(mTimestamp);
        } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST) {
            mCourseLoaderCallback.onCoursesProgressRequestSucceed(mYearClasses);
        } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_SAVE_CONFIG) {
            mCourseLoaderCallback.onPostScoreLineConfigSuccessed();
        } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_GET_CONFIG) {
            mCourseLoaderCallback.onRequsetCourseClassConfigSuccessed(mCourseClassesConfig);
        }
    }

    @Override
    public void handleFail() {
        if (mCourseLoaderCallback == null) {
            return;
        }

        if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
            mCourseLoaderCallback.onCoursesListTimestampRequestFail(null);
        } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
            mCourseLoaderCallback.onCoursesListRequestFail(null);
        } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST) {
            mCourseLoaderCallback.onCoursesProgressTimestampRequestFail(null);
        } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST) {
            mCourseLoaderCallback.onCoursesProgressRequestFail(null);
        } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_SAVE_CONFIG) {
            mCourseLoaderCallback.onPostScoreLineConfigFailed();
        } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_GET_CONFIG) {
            mCourseLoaderCallback.onRequsetCourseClassConfigFailed();
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleDestroy() {
        // Only the timestamp and the course list are released. Progress and config results stay in
        // their fields.
        mTimestamp = null;
        mMyStoreCourses = null;
    }


}
