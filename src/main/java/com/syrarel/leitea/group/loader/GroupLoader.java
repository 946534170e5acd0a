/*
 * Issues group requests to the service (create, rename, fetch one group's detail, list a class's
 * groups) through BaseLoader's GET and POST helpers, and logs an analytics event for each request.
 * Each request method stores its request code in mRequestType before executing. handleResponse
 * then parses the response body according to that code into mGroupID, mGroupModel or mGroupModels,
 * and handleSucceed passes the matching field to the one callback method for that request type.
 * Because all request types share one mRequestType field, an instance tracks only its most recent
 * request.
 */
package com.syrarel.leitea.group.loader;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.group.model.GroupModel;
import com.syrarel.leitea.group.model.GroupUser;
import com.syrarel.leitea.group.model.GroupUsers;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分组Http网络操作接口
 */
public class GroupLoader extends BaseLoader {

    /**
     * Request codes stored in mRequestType. handleResponse and handleSucceed both switch on them,
     * so each code needs a branch in both.
     */
    private final int CREATE_GROUP = 1;
    private final int UPDATE_GROUP = 2;
    private final int REQUEST_GROUP = 3;
    private final int REQUEST_GROUPLIST = 4;

    private GroupLoaderCallback groupLoaderCallback;

    private int mGroupID;//服务器端创建的分组的ID
    /**
     * Set only by parsing a detail response, and stays in place until the next detail response
     * replaces it.
     */
    private GroupModel mGroupModel;
    /**
     * Set only by parsing a list response, and handed to the callback as it is.
     */
    private ArrayList<GroupModel> mGroupModels;

    public GroupLoader(Context mContext) {
        super(mContext);
    }

    /**
     * Every entry in the map becomes a key of the JSON POST body without any renaming, so the
     * caller must use the key names the server expects.
     */
    public void createGroup(HashMap<String, Object> nMap) {
        uMenglog("LEITEA_GROUP_CREATE");
        // handleResponse needs this set before the request runs, or it would parse the response
        // under the previous request type.
        mRequestType = CREATE_GROUP;
        setUrl(String.format("%s/group/createGroup", SERVICE_HOST));

        JSONObject postBody = new JSONObject(nMap);
        executePost(postBody.toString());
    }

    public void updateGroup(int groupID, String newName) {
        uMenglog("LEITEA_GROUP_UPDATE");
        mRequestType = UPDATE_GROUP;
        setUrl(String.format("%s/group/updateGroupNameByTea", SERVICE_HOST));

        JSONObject postBody = new JSONObject();
        // If a put fails, the error is only printed and the partly built body is still posted.
        try {
            postBody.put("groupID", groupID);
            postBody.put("groupName", newName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        executePost(postBody.toString());
    }

    public void requestGroupDetail(int groupID) {
        uMenglog("LEITEA_GROUP_DETAIL");
        mRequestType = REQUEST_GROUP;
        // The group ID goes into the path, so groupID 7 requests SERVICE_HOST +
        // "/group/getGroupDetail/7".
        setUrl(String.format("%s/group/getGroupDetail/%d", SERVICE_HOST, groupID));
        executeGet();
    }

    public void requestGroupList(int userID, int classID, int page) {
        uMenglog("LEITEA_GROUP_LIST");
        mRequestType = REQUEST_GROUPLIST;
        // The path segments are user, class and page in that order; for example 12, 3, 1 gives
        // ".../getGroupList/12/3/1".
        setUrl(String.format("%s/group/getGroupList/%d/%d/%d", SERVICE_HOST, userID, classID, page));
        executeGet();
    }

    @Override
    public boolean handleResponse(String responseStr) {
        // A body that StringUtil.valid rejects fails at once, before any parsing.
        if (!StringUtil.valid(responseStr)) {
            return false;
        }
        switch (mRequestType) {
            case CREATE_GROUP: {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseStr);
                    // Stores the server-assigned ID that onCreateGroupSuccessed receives.
                    mGroupID = JsonUtil.getInt(jsonObject, "groupID");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            }
            case UPDATE_GROUP: {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // Only an explicit "fail" status counts as failure, with the server's msg
                    // copied into err_msg; any other status falls through to success.
                    if (JsonUtil.getString(jsonObject, "status").equals("fail")) {
                        err_msg = JsonUtil.getString(jsonObject, "msg");
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            }
            case REQUEST_GROUP: {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // Builds the model by hand. A missing "groupsUsers" array leaves its member
                    // groups unset, and a missing "users" array leaves a group's member list
                    // unset.
                    mGroupModel = new GroupModel();
                    mGroupModel.setGroupID(JsonUtil.getInt(jsonObject, "groupID"));
                    mGroupModel.setGroupName(JsonUtil.getString(jsonObject, "groupName"));
                    mGroupModel.setCreateDate(JsonUtil.getLong(jsonObject, "createDate"));
                    JSONArray gusArray = null;
                    if (JsonUtil.exists(jsonObject, "groupsUsers")) {
                        gusArray = jsonObject.getJSONArray("groupsUsers");
                    }
                    if (gusArray != null) {
                        mGroupModel.setGroupUserses(new ArrayList<GroupUsers>());
                        for (int i = 0; i < gusArray.length(); i++) {
                            JSONObject gus = gusArray.getJSONObject(i);
                            GroupUsers tempGroupUsers = new GroupUsers();
                            tempGroupUsers.setGroupIndex(JsonUtil.getInt(gus, "groupIndex"));
                            JSONArray usersArray = null;
                            if (JsonUtil.exists(gus, "users")) {
                                usersArray = gus.getJSONArray("users");
                            }
                            if (usersArray != null) {
                                tempGroupUsers.setGroupMember(new ArrayList<GroupUser>());
                                for (int j = 0; j < usersArray.length(); j++) {
                                    JSONObject gu = usersArray.getJSONObject(j);
                                    GroupUser mGroupUser = new GroupUser();
                                    mGroupUser.setUserID(JsonUtil.getInt(gu, "userID"));
                                    mGroupUser.setName(JsonUtil.getString(gu, "name"));
                                    mGroupUser.setStudentID(JsonUtil.getString(gu, "studentID"));
                                    // The server sends leader as a number; only 1 becomes true,
                                    // and 0 or 2 both become false.
                                    mGroupUser.setLeader(JsonUtil.getInt(gu, "leader") == 1);
                                    tempGroupUsers.getGroupMember().add(mGroupUser);
                                }
                            }
                            mGroupModel.getGroupUserses().add(tempGroupUsers);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            }
            case REQUEST_GROUPLIST: {
                try {
                    // Gson maps the body, a JSON array, onto GroupModel fields by name and builds
                    // an ArrayList for the List type, which the ArrayList field depends on.
                    // Catching Exception also covers Gson's own parse exceptions.
                    Gson gson = new Gson();
                    mGroupModels = gson.fromJson(responseStr, new TypeToken<List<GroupModel>>() {
                    }.getType());
                    // An empty list counts as a failure, with a message telling the user that
                    // there is no group information.
                    if (mGroupModels.size() == 0) {
                        err_msg = "没有分组信息!";
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void handleSucceed() {
        // With no callback registered, parsed results are dropped.
        if (groupLoaderCallback != null) {
            switch (mRequestType) {
                // Each branch hands over the field that the matching handleResponse branch filled.
                case CREATE_GROUP: {
                    groupLoaderCallback.onCreateGroupSuccessed(mGroupID);
                    break;
                }
                case UPDATE_GROUP: {
                    groupLoaderCallback.onUpdateGroupSuccessed();
                    break;
                }
                case REQUEST_GROUP: {
                    groupLoaderCallback.onRequestGroupModelSuccessed(mGroupModel);
                    break;
                }
                case REQUEST_GROUPLIST: {
                    groupLoaderCallback.onRequestGroupModelsSuccessed(mGroupModels);
                    break;
                }
            }
        }
    }

    @Override
    public void handleFail() {
        if (groupLoaderCallback != null) {
            // Passes whatever err_msg holds, which is a server or list message only in the two
            // cases that set it.
            groupLoaderCallback.onRequestFailed(err_msg);
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleDestroy() {

    }

    /**
     * Has one success method for each request type plus one shared failure method that receives
     * err_msg.
     */
    public interface GroupLoaderCallback {
        public void onCreateGroupSuccessed(int mGroupID);

        public void onUpdateGroupSuccessed();

        public void onRequestGroupModelSuccessed(GroupModel groupModel);

        public void onRequestGroupModelsSuccessed(ArrayList<GroupModel> groupModels);

        public void onRequestFailed(String err_msg);
    }

    /**
     * Without a callback, handleSucceed and handleFail do nothing.
     */
    public void setGroupLoaderCallback(GroupLoaderCallback mGroupLoaderCallback) {
        this.groupLoaderCallback = mGroupLoaderCallback;
    }

    /**
     * Sends the named event to MobclickAgent with the application instance as context; each
     * request method calls this before building its request.
     */
    public void uMenglog(String eventID) {
        MobclickAgent.onEvent(LEIApplication.getInstance(), eventID);
    }
}
