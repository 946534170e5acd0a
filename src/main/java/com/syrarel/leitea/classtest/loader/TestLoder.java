/*
 * Builds the HTTP requests for quizzes and routes each reply to a listener chosen by request kind.
 * The read requests cover courses, units, question types, questions, the quiz list and quiz
 * detail; the write requests save, update and delete a quiz and remind students. Each public
 * request method stores a kind tag in the inherited mRequestType, formats a URL from SERVICE_HOST,
 * and calls executeGet or executePost with a JSON body. handleResponse switches on that tag to
 * parse the reply into a field and decide success, and handleSucceed and handleFail switch on it
 * again to call the matching callback. The tag and the parsed results are single instance fields,
 * so one instance serves one request at a time, and each kind's callback must be set before that
 * kind is requested.
 */
package com.syrarel.leitea.classtest.loader;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syrarel.leitea.classtest.model.Course;
import com.syrarel.leitea.classtest.model.CourseList;
import com.syrarel.leitea.classtest.model.QuestionListBean;
import com.syrarel.leitea.classtest.model.QuestionType;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.model.TestListBean;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.util.GsonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request at a time, keyed by mRequestType, and turns the server's success flag into a
 * call on the callback registered for that request kind.
 */
public class TestLoder extends BaseLoader {
    /**
     * Request-kind tags chained by +1, giving COURSELIST_TYPE = 1 up to TEST_DETAIL_TYPE = 10, so
     * every kind is distinct. All three switches below compare mRequestType against these values,
     * so a new kind needs a new constant and a case in each switch.
     */
    private final static int COURSELIST_TYPE = 1;
    private final static int COURSE_TYPE = COURSELIST_TYPE + 1;
    private final static int QUESTION_TYPE = COURSE_TYPE + 1;
    private final static int QUESTION_LIST_TYPE = QUESTION_TYPE + 1;
    private final static int RELEASETEST_TYPE = QUESTION_LIST_TYPE + 1;
    private final static int DELETETEST_TYPE = RELEASETEST_TYPE + 1;
    private final static int UPDATE_TEST_TYPE = DELETETEST_TYPE + 1;
    private final static int TEST_LIST_TYPE = UPDATE_TEST_TYPE + 1;
    private final static int REMIND_STU_TYPE = TEST_LIST_TYPE + 1;
    private final static int TEST_DETAIL_TYPE = REMIND_STU_TYPE + 1;
    /**
     * In every URL template the first %s is SERVICE_HOST and the others are filled in argument
     * order. For example, getCourse("u", "c") yields host + "/quiz/listUnit/userId/u/courseId/c".
     * The POST templates take only the host, and their data travels in the request body.
     */
    private final static String COURSE_LIST_URL = "%s/quiz/listCourseAndTag/userId/%s"; // 课程列表
    private final static String Course_URL = "%s/quiz/listUnit/userId/%s/courseId/%s"; // 章节列表
    private final static String QUESTIONTYPE_URL = "%s/quiz/listQuestionType/userId/%s/tagId/%s"; // 题型列表
    private final static String QUESTION_LIST_URL = "%s/quiz/listQuestion/userId/%s/type/%s/relationId/%s/parentId/%s/pageNumber/%s/pageSize/%s"; // 题目列表
    private final static String RELEASETEST_URL = "%s/quiz/save"; // 发布测验
    private final static String UPDATE_TEST_URL = "%s/quiz/update"; // 编辑测验
    private final static String DELETETEST_URL = "%s/quiz/delete"; // 删除测验
    private final static String TESTLIST_URL = "%s/quiz/list/userId/%s/classId/%s/pageNumber/%s/pageSize/%s"; // 测验列表
    private final static String REMIND_STU_URL = "%s/quiz/remind"; // 提醒学生
    private final static String TEST_DETAIL_URL = "%s/quiz/detail/userId/%s/classId/%s/quizId/%s"; // 测验详情
    /**
     * Parsed replies, written by handleResponse and read back by handleSucceed for the same
     * mRequestType. Each holds only the latest reply of its kind.
     */
    private CourseList courseList;
    private Course course;
    private QuestionType questionType;
    private QuestionListBean questionListBean;
    /**
     * Listeners set through the setters below. handleSucceed and handleFail call them without a
     * null check, so the listener for a kind must be set before that kind is requested.
     */
    private RequestCourseListCallback requestCourseListCallback;
    private RequestCourseCallback requestCourseCallback;
    private RequestQuestionTypeCallback requestQuestionTypeCallback;
    private RequestQuestionListCallback requestQuestionListCallback;
    private RequestReleaseTestCallback requestReleaseTestCallback;
    private RequestDeleteTestCallback questDeleteTestCallback;
    private RequestUpdateTestCallback requestUpdateTestCallback;
    private RequestTestListCallback requestTestListCallback;
    private TestListBean testListBean;
    private RequestRemindStuCallback requestRemindStuCallback;
    private RequestTestDetailCallback requestTestDetailCallback;
    private TestDetailBean testDetailBean;

    /**
     * Quiz id taken from the "id" field of a successful save reply and passed to
     * RequestReleaseTestCallback.
     */
    private int testId;

    public void setRequestTestDetailCallback(
            RequestTestDetailCallback requestTestDetailCallback) {
        this.requestTestDetailCallback = requestTestDetailCallback;
    }

    public void setRequestRemindStuCallback(
            RequestRemindStuCallback requestRemindStuCallback) {
        this.requestRemindStuCallback = requestRemindStuCallback;
    }

    public void setRequestTestListCallback(
            RequestTestListCallback requestTestListCallback) {
        this.requestTestListCallback = requestTestListCallback;
    }

    public void setRequestUpdateTestCallback(
            RequestUpdateTestCallback requestUpdateTestCallback) {
        this.requestUpdateTestCallback = requestUpdateTestCallback;
    }

    /**
     * Stores into questDeleteTestCallback, the field that the DELETETEST_TYPE branches of
     * handleSucceed and handleFail read.
     */
    public void setRequestDeleteTestCallback(RequestDeleteTestCallback questDeleteTestCallback) {
        this.questDeleteTestCallback = questDeleteTestCallback;
    }

    public void setRequestReleaseTestCallback(RequestReleaseTestCallback requestReleaseTestCallback) {
        this.requestReleaseTestCallback = requestReleaseTestCallback;
    }

    /**
     * Registers the listener for getQuestionList replies, despite the spelling of the method name.
     */
    public void setRuquestQuestionListCallback(RequestQuestionListCallback requestQuestionListCallback) {
        this.requestQuestionListCallback = requestQuestionListCallback;
    }

    public void setRequestQuestionTypeCallback(RequestQuestionTypeCallback requestQuestionTypeCallback) {
        this.requestQuestionTypeCallback = requestQuestionTypeCallback;
    }

    public void setRequestCourseCallback(RequestCourseCallback requestCourseCallback) {
        this.requestCourseCallback = requestCourseCallback;
    }

    public void setRequestCourseListCallback(RequestCourseListCallback requestCourseListCallback) {
        this.requestCourseListCallback = requestCourseListCallback;
    }

    public interface RequestCourseListCallback {
        void request_Successed(CourseList data);

        void request_Failed();
    }

    public interface RequestCourseCallback {
        void request_Successed(Course data);

        void request_Failed();
    }

    public interface RequestQuestionTypeCallback {
        void request_Successed(QuestionType data);

        void request_Failed();
    }

    public interface RequestQuestionListCallback {
        void request_Successed(QuestionListBean data);

        void request_Failed();
    }

    /**
     * Its success call carries the id the server assigned to the newly saved quiz, not a parsed
     * bean.
     */
    public interface RequestReleaseTestCallback {
        void request_Successed(int testId);

        void request_Failed();
    }

    /**
     * The delete, update and remind listeners take no data on success, because their replies are
     * checked only for the "success" flag.
     */
    public interface RequestDeleteTestCallback {
        void request_Successed();

        void request_Failed();
    }

    public interface RequestUpdateTestCallback {
        void request_Successed();

        void request_Failed();
    }

    public interface RequestTestListCallback {
        void request_Successed(TestListBean data);

        void request_Failed();
    }

    public interface RequestRemindStuCallback {
        void request_Successed();

        void request_Failed();
    }

    /**
     * Its success method is named request_Started_Successed, unlike the other listeners, and
     * handleSucceed calls it with the parsed TestDetailBean.
     */
    public interface RequestTestDetailCallback {
        void request_Started_Successed(TestDetailBean data);

        void request_Failed();
    }

    public TestLoder(Context context) {
        super(context);
    }

    /**
     * Each request method sets mRequestType before sending, so the later switches read the right
     * branch for the reply.
     */
    public void getCourseList(String userId) {
        mRequestType = COURSELIST_TYPE;
        setUrl(String.format(COURSE_LIST_URL, SERVICE_HOST, userId));
        executeGet();
    }

    public void getCourse(String userId, String courseId) {
        mRequestType = COURSE_TYPE;
        setUrl(String.format(Course_URL, SERVICE_HOST, userId, courseId));
        executeGet();
    }

    public void getQuestionType(String userId, String tagId) {
        mRequestType = QUESTION_TYPE;
        setUrl(String.format(QUESTIONTYPE_URL, SERVICE_HOST, userId, tagId));
        executeGet();
    }

    /**
     * Arguments fill the placeholders in declaration order, so swapping them changes the path. For
     * example, pageNumber "1" and pageSize "20" end the URL with /pageNumber/1/pageSize/20.
     */
    public void getQuestionList(String userId, String type,
                                String relationId, String parentId, String pageNumber,
                                String pageSize) {
        mRequestType = QUESTION_LIST_TYPE;
        setUrl(String.format(QUESTION_LIST_URL, SERVICE_HOST, userId, type,
                relationId, parentId, pageNumber, pageSize));
        executeGet();
    }

    /**
     * Serializes the whole bean with Gson as the POST body. On success the server's "id" is stored
     * in testId and passed to the listener.
     */
    public void reLeaseTest(ReleaseModifyTestBean releaseTest) {
        mRequestType = RELEASETEST_TYPE;
        setUrl(String.format(RELEASETEST_URL, SERVICE_HOST));
        Gson gson = new Gson();
        String json = gson.toJson(releaseTest);
        executePost(json);
    }

    /**
     * The body holds three string keys. The testId argument is sent under the key "quizId",
     * matching the detail and remind requests.
     */
    public void deleteTest(String userId, String classId, String testId) {
        mRequestType = DELETETEST_TYPE;
        setUrl(String.format(DELETETEST_URL, SERVICE_HOST));
        try {
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("userId",userId);
            jsonObject.put("classId",classId);
            jsonObject.put("quizId",testId);
            // executePost sits inside the try, so if building the body throws, nothing is sent and
            // neither callback fires.
            executePost(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same bean type as reLeaseTest but the update endpoint. Its success reply is checked
     * only for the "success" flag.
     */
    public void updateTest(ReleaseModifyTestBean updateTestBean) {
        mRequestType = UPDATE_TEST_TYPE;
        setUrl(String.format(UPDATE_TEST_URL, SERVICE_HOST));
        Gson gson = new Gson();
        String json = gson.toJson(updateTestBean);
        executePost(json);
    }

    public void getTestList(String userId, String classId,
                            String pageNumber, String pageSize) {
        mRequestType = TEST_LIST_TYPE;
        setUrl(String.format(TESTLIST_URL, SERVICE_HOST, userId, classId,
                pageNumber, pageSize));
        executeGet();
    }

    /**
     * Each stuIds entry must be a decimal integer string, because it is parsed and sent as a JSON
     * number. For example, ["12", "7"] becomes "studentIds":[12,7], and an empty list sends [].
     */
    public void remindStu(String userId, String classId,String testId,List<String> stuIds) {
        mRequestType = REMIND_STU_TYPE;
        setUrl(String.format(REMIND_STU_URL, SERVICE_HOST));
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray=new JSONArray();
            for (String stuId : stuIds) {
                jsonArray.put(Integer.parseInt(stuId));
            }
            jsonObject.put("userId",userId);
            jsonObject.put("classId",classId);
            jsonObject.put("quizId",testId);
            jsonObject.put("studentIds",jsonArray);
            executePost(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * quizId fills the last placeholder of TEST_DETAIL_URL, after userId and classId.
     */
    public void getTestDetail(String userId, String classId, String quizId) {
        mRequestType = TEST_DETAIL_TYPE;
        setUrl(String.format(TEST_DETAIL_URL, SERVICE_HOST, userId, classId,
                quizId));
        executeGet();
    }

    /**
     * Returns true only when the reply parses and its success flag is true. handleSucceed then
     * reads the field filled here for the same request kind.
     */
    @Override
    public boolean handleResponse(String repsonse) {
        boolean result = false;
        // A null, empty or whitespace-only reply, such as "  ", returns false before any parsing.
        if (TextUtils.isEmpty(repsonse) || "".equals(repsonse.trim())) {
            return result;
        }
        // List and detail kinds are parsed into beans by GsonUtil and judged by isSuccess(). Save,
        // delete, update and remind are read with JSONObject only for their flags.
        switch (mRequestType) {
            case COURSELIST_TYPE:
                courseList = GsonUtil.jsonToBean(repsonse, CourseList.class);
                if (courseList.isSuccess()) {
                    result = true;
                }
                break;
            case COURSE_TYPE:
                course = GsonUtil.jsonToBean(repsonse, Course.class);
                if (course.isSuccess()) {
                    result = true;
                }
                break;
            case QUESTION_TYPE:
                questionType = GsonUtil.jsonToBean(repsonse, QuestionType.class);
                if (questionType.isSuccess()) {
                    result = true;
                }
                break;
            case QUESTION_LIST_TYPE:
                questionListBean = GsonUtil.jsonToBean(repsonse, QuestionListBean.class);
                if (questionListBean.isSuccess()) {
                    result = true;
                }
                break;
            case RELEASETEST_TYPE:
                try {
                    // testId is assigned before result is set to true, so a success reply with no
                    // "id" throws JSONException at getInt and leaves result false. For example,
                    // {"success":true,"id":42} stores 42 and returns true.
                    JSONObject jsonObject = new JSONObject(repsonse);
                    boolean success=jsonObject.getBoolean("success");
                    if (success) {
                        testId = jsonObject.getInt("id");
                        result = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // A reply that is not a JSON object, or has no boolean "success", is caught here and
            // counts as failure.
            case DELETETEST_TYPE:
                try {
                    boolean success=new JSONObject(repsonse).getBoolean("success");
                    if (success) {
                        result = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case UPDATE_TEST_TYPE:
                try {
                    boolean success=new JSONObject(repsonse).getBoolean("success");
                    if (success) {
                        result = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TEST_LIST_TYPE:
                testListBean = GsonUtil.jsonToBean(repsonse, TestListBean.class);
                if (testListBean.isSuccess()) {
                    result = true;
                }
                break;
            case REMIND_STU_TYPE:
                try {
                    boolean success= new JSONObject(repsonse).getBoolean("success");
                    if (success) {
                        result = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TEST_DETAIL_TYPE:
                testDetailBean = GsonUtil.jsonToBean(repsonse,
                        TestDetailBean.class);
                if (testDetailBean.isSuccess()) {
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * Passes the field that handleResponse filled for the current mRequestType to that kind's
     * listener. The release branch hands over the int testId instead of a bean.
     */
    @Override
    public void handleSucceed() {
        switch (mRequestType) {
            case COURSELIST_TYPE:
                requestCourseListCallback.request_Successed(courseList);
                break;
            case COURSE_TYPE:
                requestCourseCallback.request_Successed(course);
                break;
            case QUESTION_TYPE:
                requestQuestionTypeCallback.request_Successed(questionType);
                break;
            case QUESTION_LIST_TYPE:
                requestQuestionListCallback.request_Successed(questionListBean);
                break;
            case RELEASETEST_TYPE:
                requestReleaseTestCallback.request_Successed(testId);
                break;
            case DELETETEST_TYPE:
                questDeleteTestCallback.request_Successed();
                break;
            case UPDATE_TEST_TYPE:
                requestUpdateTestCallback.request_Successed();
                break;
            case TEST_LIST_TYPE:
                requestTestListCallback.request_Successed(testListBean);
                break;
            case REMIND_STU_TYPE:
                requestRemindStuCallback.request_Successed();
                break;
            case TEST_DETAIL_TYPE:
                requestTestDetailCallback
                        .request_Started_Successed(testDetailBean);
                break;
        }
    }

    /**
     * Cancellation calls no listener, so no callback fires for a cancelled request.
     */
    @Override
    public void handleCancel() {
    }

    /**
     * Calls the failure method of the listener for the current mRequestType. It carries no reason,
     * so every listener learns only that the request did not succeed.
     */
    @Override
    public void handleFail() {
        switch (mRequestType) {
            case COURSELIST_TYPE:
                requestCourseListCallback.request_Failed();
                break;
            case COURSE_TYPE:
                requestCourseCallback.request_Failed();
                break;
            case QUESTION_TYPE:
                requestQuestionTypeCallback.request_Failed();
                break;
            case QUESTION_LIST_TYPE:
                requestQuestionListCallback.request_Failed();
                break;
            case RELEASETEST_TYPE:
                requestReleaseTestCallback.request_Failed();
                break;
            case DELETETEST_TYPE:
                questDeleteTestCallback.request_Failed();
                break;
            case UPDATE_TEST_TYPE:
                requestUpdateTestCallback.request_Failed();
                break;
            case TEST_LIST_TYPE:
                requestTestListCallback.request_Failed();
                break;
            case REMIND_STU_TYPE:
                requestRemindStuCallback.request_Failed();
                break;
            case TEST_DETAIL_TYPE:
                requestTestDetailCallback.request_Failed();
                break;
        }
    }

    /**
     * Nothing is released here. The listeners and parsed fields stay referenced by this instance.
     */
    @Override
    public void handleDestroy() {
    }
}
