/*
 * Builds the vote service URLs, sends one HTTP request at a time through the inherited base
 * loader, parses the text reply into model beans and hands the result to a listener the caller
 * registered. Each public request method stores a request-type code in mRequestType before
 * sending, and handleResponse, handleSucceed and handleFail all switch on that same code, so a new
 * request on the same instance replaces the type of an earlier one. Parsed beans and the created
 * vote id are kept in fields between parsing and dispatch. The listener for a request type must be
 * registered before that request is sent, because dispatch calls it without a null check.
 */
package com.syrarel.leitea.vote.loader;

import android.content.Context;

import com.google.gson.Gson;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.util.GsonUtil;
import com.syrarel.leitea.vote.model.TestVoteBean;
import com.syrarel.leitea.vote.model.VoteBean;
import com.syrarel.leitea.vote.model.VoteDetailBean;
import com.syrarel.leitea.vote.model.VoteOngoingBean;
import com.syrarel.leitea.vote.model.Vote_Item_nameBean;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteLoader extends BaseLoader {
    private final ACache aCache;
    private String mClassId;
    /**
     * Templates filled by String.format: the first placeholder always takes SERVICE_HOST, and the
     * rest take each method's arguments in parameter order.
     */
    private final String VOTE_LIST_URL = "%s/vote/list/%s/%s/%s/%s";
    private final String VOTE_DETAIL_URL = "%s/vote/detail/%s/%s/%s";
    private final String VOTE_DELETE_URL = "%s/vote/delete/%s/%s/%s";
    private final String VOTE_RELEARSE_URL = "%s/vote/publishDraft/%s/%s";
    private final String VOTE_ITEM_DETAIL_NAME_URL = "%s/vote/getVotedUser/%s/%s/%s";
    private final String VOTE_TEST_RELEASE = "%s/vote/save";
    private final String VOTE_ONGOING_URL = "%s/vote/getUnfinished/%s/%s";
    /**
     * Codes stored in mRequestType that pick which parser and which listener run; they only need
     * to be distinct.
     */
    private static final int REQUEST_VOTE_LIST = 1;
    private static final int REQUEST_VOTE_DETAIL = 2;
    private static final int REQUEST_VOTE_DELETE = 3;
    private static final int REQUEST_VOTE_RELEASE = 4;
    private static final int REQUEST_VOTE_ITEM_DETAIL_NAME = 5;
    private static final int REQUEST_VOTE_TEST = 6;
    private static final int REQUEST_VOTE_ONGOING = 7;
    /**
     * One listener slot per request type, filled by the setter methods below; registering again
     * replaces the previous listener.
     */
    private RequestVoteList requestVoteList;
    private RequestVoteDatail requestVoteDetail;
    private RequestVoteDelete requestVoteDelete;
    private RequestVoteRelease requestVoteRelease;
    private RequestVoteNameDetail requestVoteNameDetail;
    private Request_VoteTest request_voteTest;
    private RequestVoteOngoing requestVoteOngoing;
    /**
     * Set in handleResponse and read back in handleSucceed; they stay set after dispatch until the
     * next reply of the same type overwrites them.
     */
    private VoteBean voteBean;
    private VoteDetailBean voteDetailBean;
    private Vote_Item_nameBean vote_item_nameBean;
    private VoteOngoingBean voteOngoingBean;
    /**
     * Id of the vote created by test_Vote, held as a decimal string; it stays empty until a save
     * reply with success true is parsed.
     */
    private String voteId = "";
    HashMap<String, String> content = new HashMap<String, String>();

    public interface RequestVoteList {
        public void requestVoteListSuccessed(VoteBean voteBean);

        public void requestVoteListFailed();
    }

    public interface RequestVoteDatail {
        public void requestVoteListSuccessed(VoteDetailBean voteDetailBean);

        public void requestVoteListFailed();
    }

    public interface RequestVoteDelete {
        public void requestVoteDeleteSuccessed();

        public void requestVoteFailed();
    }

    public interface RequestVoteRelease {
        public void requestVoteReleaseSuccessed();

        public void requestVoteReleaseFailed();
    }

    public interface RequestVoteNameDetail {
        public void requestVoteNameDetailSuccessed(Vote_Item_nameBean vote_item_nameBean);

        public void requestVoteNameDetailFailed();
    }

    public interface Request_VoteTest {
        public void request_TestSuccessed(String voteId);

        public void request_TestFailed();
    }

    public interface RequestVoteOngoing {
        public void requestVoteOngoingSuccessed(VoteOngoingBean voteOngoingBean);

        public void requestVoteOngoingFailed();

    }


    /**
     * Registers the listener for test_Vote; like the setters below it only stores the reference,
     * so it must be called before the matching request.
     */
    public void Request_VoteTest(Request_VoteTest request_voteTest) {
        this.request_voteTest = request_voteTest;
    }

    public void requestVote_ItemNameDetail(RequestVoteNameDetail requestVoteNameDetail) {
        this.requestVoteNameDetail = requestVoteNameDetail;
    }

    public void setRequestVoteRelease(RequestVoteRelease requestVoteRelease) {
        this.requestVoteRelease = requestVoteRelease;
    }

    public void setRequestVoteDelete(RequestVoteDelete requestVoteDelete) {
        this.requestVoteDelete = requestVoteDelete;
    }

    public void requestVoteDetailCallback(RequestVoteDatail requestVoteDetail) {
        this.requestVoteDetail = requestVoteDetail;
    }

    public void requestVoteListCallback(RequestVoteList requestVoteList) {
        this.requestVoteList = requestVoteList;
    }

    public void requestVoteOngoingCallback(RequestVoteOngoing requestVoteOngoing) {
        this.requestVoteOngoing = requestVoteOngoing;
    }

    /**
     * The cache is fetched once per loader from the given context and is written only when a vote
     * list reply is parsed.
     */
    public VoteLoader(Context context) {
        super(context);
        aCache = ACache.get(context);
    }

    //活动----全部列表
    public void getVoteList(String classId, String pageSize, String pageNumber, String userId) {
        // Kept so handleResponse can build the per-class cache key for this list reply.
        mClassId = classId;
        uMenglog("LEITEA_VOTE_ALLLIST");
        mRequestType = REQUEST_VOTE_LIST;
        // For example classId "7", pageSize "20", pageNumber "1" and userId "u5" give SERVICE_HOST
        // followed by /vote/list/7/20/1/u5; path parts are inserted as given, with no encoding.
        mUrl = String.format(VOTE_LIST_URL, SERVICE_HOST, classId, pageSize, pageNumber, userId);
        setUrl(mUrl);
        executeGet();
    }

    //活动----详情
    public void getVoteDetail(String voteId, String classId, String userId) {
        uMenglog("LEITEA_VOTE_DETAIL");
        mRequestType = REQUEST_VOTE_DETAIL;
        mUrl = String.format(VOTE_DETAIL_URL, SERVICE_HOST, voteId, classId, userId);
        setUrl(mUrl);
        executeGet();
    }

    //活动——删除
    public void deleteVote(String voteId, String classId, String userId) {
        uMenglog("LEITEA_VOTE_DELETE");
        mRequestType = REQUEST_VOTE_DELETE;
        mUrl = String.format(VOTE_DELETE_URL, SERVICE_HOST, voteId, classId, userId);
        setUrl(mUrl);
        executeGet();
    }

    //活动---投票项详细姓名
    public void getItemVoteName(String optionId, String classId, String userId) {
        uMenglog("LEITEA_VOTE_ITEMNAME");
        mRequestType = REQUEST_VOTE_ITEM_DETAIL_NAME;
        mUrl = String.format(VOTE_ITEM_DETAIL_NAME_URL, SERVICE_HOST, optionId, classId, userId);
        setUrl(mUrl);
        executeGet();
    }

    //活动---发布接口
    public void releaseVote(String voteId, String userId) {
        uMenglog("LEITEA_VOTE_RELEASE1");
        mRequestType = REQUEST_VOTE_RELEASE;
        mUrl = String.format(VOTE_RELEARSE_URL, SERVICE_HOST, voteId, userId);
        setUrl(mUrl);
        executeGet();
    }

    /**
     * Creates a vote by posting the Gson-serialized bean as the JSON request body to the save
     * endpoint; the new id reaches the caller through request_TestSuccessed.
     */
    public void test_Vote(TestVoteBean test) {
        uMenglog("LEITEA_VOTE_RELEASE");
        mRequestType = REQUEST_VOTE_TEST;
        mUrl = String.format(VOTE_TEST_RELEASE, SERVICE_HOST);
        setUrl(mUrl);
        Gson gson = new Gson();
        String jsonParams = gson.toJson(test);
        executePost(jsonParams);
    }

    public void getVoteOngoing(String classId, String userId) {
        uMenglog("LEITEA_VOTE_ONGOING");
        mRequestType = REQUEST_VOTE_ONGOING;
        mUrl = String.format(VOTE_ONGOING_URL, SERVICE_HOST, classId, userId);
        setUrl(mUrl);
        executeGet();
    }


    /**
     * Turns the raw reply into a result for the current mRequestType and returns whether it counts
     * as a success; any JSONException, including a missing success or voteId key, is printed and
     * leaves the result false.
     */
    @Override
    public boolean handleResponse(String repsonse) {
        // A null reply, a blank one, or the literal text null, with surrounding whitespace
        // ignored, fails before any parsing.
        if (repsonse == null || repsonse.trim().equals("") || repsonse.trim().equals("null")) {
            return false;
        }
        boolean success = false;
        switch (mRequestType) {
            case REQUEST_VOTE_LIST:
                // The list reply is accepted without a success flag check; whatever GsonUtil
                // returns is both cached and dispatched.
                voteBean = GsonUtil.jsonToBean(repsonse, VoteBean.class);
                success = true;
                // Cached under voteOldList joined to the class id from the last getVoteList call,
                // e.g. voteOldList7, with 10368000 passed as ACache's lifetime argument.
                aCache.put("voteOldList"+mClassId, voteBean, 10368000);
                break;
            case REQUEST_VOTE_TEST:
                try {
                    JSONObject jsonObject = new JSONObject(repsonse);
                    boolean resultVote = jsonObject.getBoolean("success");
                    if (!resultVote) {
                        success = false;
                    } else {
                        int id = jsonObject.getInt("voteId");
                        // "".trim() is evaluated first and yields an empty string, so this
                        // converts the int to a decimal string, e.g. 42 becomes "42".
                        voteId = id + "".trim();
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_VOTE_ONGOING:
                try {
                    JSONObject jsonObject = new JSONObject(repsonse);
                    boolean result = jsonObject.getBoolean("success");
                    if (!result) {
                        success = false;
                    } else {
                        success = true;
                        // The bean is built only once the success flag reads true, so after a
                        // failed reply voteOngoingBean keeps its earlier value.
                        voteOngoingBean = GsonUtil.jsonToBean(repsonse, VoteOngoingBean.class);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case REQUEST_VOTE_DETAIL:
                try {
                    JSONObject jsonObject = new JSONObject(repsonse);
                    boolean result = jsonObject.getBoolean("success");
                    if (!result) {
                        success = false;
                    } else {
                        success = true;
                        voteDetailBean = GsonUtil.jsonToBean(repsonse, VoteDetailBean.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Delete and release replies carry no data for the caller; only the boolean success
            // field decides the result.
            case REQUEST_VOTE_DELETE:
            case REQUEST_VOTE_RELEASE:
                try {
                    JSONObject jsonObject = new JSONObject(repsonse);
                    boolean resultDelete = jsonObject.getBoolean("success");
                    if (!resultDelete) {
                        success = false;

                    } else {
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_VOTE_ITEM_DETAIL_NAME:
                // Like the list case, the voter-name reply has no success check: any non-blank
                // reply is parsed and reported as success.
                success = true;
                vote_item_nameBean = GsonUtil.jsonToBean(repsonse, Vote_Item_nameBean.class);
                break;

        }
        return success;
    }

    /**
     * Delivers the stored result to the listener registered for the current request type; a
     * missing listener for that type raises a NullPointerException here.
     */
    @Override
    public void handleSucceed() {
        switch (mRequestType) {
            case REQUEST_VOTE_LIST:
                requestVoteList.requestVoteListSuccessed(voteBean);
                break;
            case REQUEST_VOTE_DETAIL:
                requestVoteDetail.requestVoteListSuccessed(voteDetailBean);
                break;
            case REQUEST_VOTE_DELETE:
                requestVoteDelete.requestVoteDeleteSuccessed();
                break;
            case REQUEST_VOTE_RELEASE:
                requestVoteRelease.requestVoteReleaseSuccessed();
                break;
            case REQUEST_VOTE_ITEM_DETAIL_NAME:
                requestVoteNameDetail.requestVoteNameDetailSuccessed(vote_item_nameBean);
                break;
            case REQUEST_VOTE_TEST:
                request_voteTest.request_TestSuccessed(voteId);
                break;
            case REQUEST_VOTE_ONGOING:
                requestVoteOngoing.requestVoteOngoingSuccessed(voteOngoingBean);
                break;
        }
    }


    /**
     * Reports failure through the same listener slot handleSucceed uses; the detail request fails
     * through requestVoteListFailed, the name its own interface declares.
     */
    @Override
    public void handleFail() {
        switch (mRequestType) {
            case REQUEST_VOTE_LIST:
                requestVoteList.requestVoteListFailed();
                break;
            case REQUEST_VOTE_DETAIL:
                requestVoteDetail.requestVoteListFailed();
                break;
            case REQUEST_VOTE_DELETE:
                requestVoteDelete.requestVoteFailed();
                break;
            case REQUEST_VOTE_RELEASE:
                requestVoteRelease.requestVoteReleaseFailed();
                break;
            case REQUEST_VOTE_ITEM_DETAIL_NAME:
                requestVoteNameDetail.requestVoteNameDetailFailed();
                break;
            case REQUEST_VOTE_TEST:
                request_voteTest.request_TestFailed();
                break;
            case REQUEST_VOTE_ONGOING:
                requestVoteOngoing.requestVoteOngoingFailed();
                break;


        }

    }

    /**
     * Cancel and destroy need no cleanup here, since the loader holds only listener references and
     * parsed results.
     */
    @Override
    public void handleCancel() {

    }

    @Override
    public void handleDestroy() {

    }

    //友盟统计事件
    public void uMenglog(String str) {
        MobclickAgent.onEvent(LEIApplication.getInstance(), str);
    }

}
