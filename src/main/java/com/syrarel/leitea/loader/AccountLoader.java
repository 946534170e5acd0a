/*
 * Sends account requests to the server and turns the replies into callback calls: login, two kinds
 * of user update, and fetching a user's tags. Each request method records a request type in
 * mRequestType, clears the result fields it uses, builds the URL from SERVICE_HOST and then posts
 * a JSON body or issues a GET. handleResponse parses the reply and stores the outcome in
 * mUserJson, mMessage or mTags, and handleSucceed and handleFail read those fields under the same
 * request type to pick the callback. Because this state lives in shared fields, a second request
 * on the same loader overwrites the type and results of the first.
 */
package com.syrarel.leitea.loader;

import android.content.Context;

import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLoader extends BaseLoader {

    private static final String ACCOUNT_LOGIN_FORMAT = "%s/auth/login";
    private static final String ACCOUNT_UPDATE_USER_FORMAT = "%s/auth/updateUser";
    /**
     * The user ID is formatted as a decimal number, so host "h" with mUserID 7 gives
     * "h/auth/tags/7".
     */
    private static final String ACCOUNT_TAGS_FORMAT = "%s/auth/tags/%d";

    /**
     * Values stored in mRequestType; they select the branch in handleResponse, handleSucceed and
     * handleFail.
     */
    private static final int ACCOUNT_LOADER_REQUEST_TYPE_LOGIN = 1;
    private static final int ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_USER = 2;
    private static final int ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_INFO = 3;
    private static final int ACCOUNT_LOADER_REQUEST_TYPE_TAGS = 4;

    private AccountLoaderCallback mAccountLoaderCallback;
    /**
     * Only read by requestTags, so setUserID must be called before it; if it is never set, the
     * value stays 0.
     */
    private int mUserID;
    /**
     * Full login reply, kept from handleResponse until handleSucceed copies it into the account's
     * UserInfo; cleared by requestLogin and handleDestroy.
     */
    private JSONObject mUserJson;
    /**
     * Fields sent by the last updateUserInfo, replayed onto the cached UserInfo once the server
     * reports success.
     */
    private HashMap<String, String> mUpdateParams;
    private HashSet<String> mTags;
    /**
     * Server text passed to the update and failure callbacks; null when the reply had no usable
     * "msg" or could not be parsed.
     */
    private String mMessage;

    public interface AccountLoaderCallback {
        public void onUserUpdateSucceed(String msg);

        public void onUserUpdateFail(String msg);

        public void onLoginSucceed();

        /**
         * @param error 服务器返回的提示；null 表示连接失败
         */
        public void onLoginFail(String error);

        public void onUpdateInfoSuccessed();

        public void onUpdateInfoFailed(String error);

        public void onTagsSuccessed(HashSet<String> mTags);

        public void onTagsFail(String error);
    }

    public AccountLoader(Context context) {
        super(context);
    }

    public void setAccountLoaderCallback(AccountLoaderCallback accountLoaderCallback) {
        mAccountLoaderCallback = accountLoaderCallback;
    }

    public void setUserID(int userID) {
        mUserID = userID;
    }

    public void requestLogin(String loginName, String password) {
        mRequestType = ACCOUNT_LOADER_REQUEST_TYPE_LOGIN;
        // Clearing earlier results means a failed login reports a null message rather than one
        // left over from a previous request.
        mUserJson = null;
        mMessage = null;
        setUrl(String.format(ACCOUNT_LOGIN_FORMAT, SERVICE_HOST));

        JSONObject obj = new JSONObject();
        try {
            obj.put("loginName", loginName);
            obj.put("password", password);
        } catch (Exception e) {
            // If a put throws, the remaining fields are skipped and the partial object is still
            // posted.
            e.printStackTrace();
        }

        executePost(obj.toString());
    }

    public void updateUser(HashMap<String, String> params) {
        mRequestType = ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_USER;
        mMessage = null;
        setUrl(String.format(ACCOUNT_UPDATE_USER_FORMAT, SERVICE_HOST));

        // Every map entry becomes a string-valued JSON field; unlike updateUserInfo, the params
        // are not kept, so the cached UserInfo is left untouched on success.
        executePost(new JSONObject(params).toString());
    }

    public void updateUserInfo(HashMap<String, String> params) {
        mRequestType = ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_INFO;
        mMessage = null;
        // Kept so handleSucceed can apply the same changes to the local UserInfo.
        mUpdateParams = params;
        // Posts to the same endpoint as updateUser; only the request type differs, and with it
        // what happens on success.
        setUrl(String.format(ACCOUNT_UPDATE_USER_FORMAT, SERVICE_HOST));

        executePost(new JSONObject(params).toString());
    }

    public void requestTags() {
        mRequestType = ACCOUNT_LOADER_REQUEST_TYPE_TAGS;
        mMessage = null;
        mTags = null;
        setUrl(String.format(ACCOUNT_TAGS_FORMAT, SERVICE_HOST, mUserID));

        executeGet();
    }

    @Override
    public boolean handleResponse(String response) {
        try {
            JSONObject jo = new JSONObject(response);
            switch (mRequestType) {
                case ACCOUNT_LOADER_REQUEST_TYPE_LOGIN:
                    // Login succeeds only when the reply has a "userID" key and a token that
                    // StringUtil.valid accepts; otherwise the server's "msg" becomes the failure
                    // message.
                    if (jo.has("userID") && StringUtil.valid(JsonUtil.getString(jo, "token"))) {
                        mUserJson = jo;
                        return true;
                    }
                    mMessage = failMessage(jo);
                    return false;
                case ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_USER:
                case ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_INFO:
                    // Both update types succeed only when status is exactly "success"; the reply's
                    // "msg" is kept for onUserUpdateSucceed.
                    if ("success".equals(JsonUtil.getString(jo, "status"))) {
                        mMessage = JsonUtil.getString(jo, "msg");
                        return true;
                    }
                    mMessage = failMessage(jo);
                    return false;
                case ACCOUNT_LOADER_REQUEST_TYPE_TAGS:
                    // A missing or non-array "tags" throws, which is caught below and reported as
                    // a failure with mMessage still null. Duplicate tags collapse in the set, and
                    // an empty array is a success with an empty set.
                    JSONArray tags = jo.getJSONArray("tags");
                    mTags = new HashSet<String>();
                    for (int i = 0; i < tags.length(); i++) {
                        mTags.add(tags.getString(i));
                    }
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after any exception, including a reply that is not a JSON object, or an unknown
        // request type.
        return false;
    }

    private String failMessage(JSONObject jo) {
        String msg = JsonUtil.getString(jo, "msg");
        // Returns null when StringUtil.valid rejects the message, so callers see no difference
        // between an empty message and a missing one.
        return StringUtil.valid(msg) ? msg : null;
    }

    /**
     * 把登录返回的账号信息填进 AccountManager 持有的 UserInfo
     */
    private void fillUser(UserInfo user, JSONObject jo) {
        // Overwrites each field from the reply except loginName, which is replaced only when the
        // reply holds a valid one, so an existing login name survives a reply without it.
        user.setUserID(JsonUtil.getString(jo, "userID"));
        user.setToken(JsonUtil.getString(jo, "token"));
        String loginName = JsonUtil.getString(jo, "loginName");
        if (StringUtil.valid(loginName)) {
            user.setLoginName(loginName);
        }
        user.setName(JsonUtil.getString(jo, "name"));
        user.setSex(JsonUtil.getInt(jo, "sex"));
        user.setRole(JsonUtil.getInt(jo, "role"));
        user.setEmail(JsonUtil.getString(jo, "email"));
        user.setTelphone(JsonUtil.getString(jo, "telphone"));
        user.setStudentID(JsonUtil.getString(jo, "studentID"));

        // A fresh Org is set every time, left empty when the reply has no "org" object, so the
        // user never keeps a previous org.
        UserInfo.Org org = new UserInfo.Org();
        JSONObject orgJson = jo.optJSONObject("org");
        if (orgJson != null) {
            org.setOrgID(JsonUtil.getInt(orgJson, "orgID"));
            org.setOrgName(JsonUtil.getString(orgJson, "orgName"));
        }
        user.setOrg(org);
    }

    /**
     * 资料修改成功后同步 AccountManager 持有的 UserInfo
     */
    private void updateUserFields(UserInfo user, HashMap<String, String> params) {
        // Only keys present in the map are applied; the phone number is taken from the "telephone"
        // key.
        if (params.containsKey("name")) {
            user.setName(params.get("name"));
        }
        if (params.containsKey("email")) {
            user.setEmail(params.get("email"));
        }
        if (params.containsKey("sex")) {
            try {
                // A non-numeric "sex" value is logged and skipped, and the other fields are still
                // applied.
                user.setSex(Integer.parseInt(params.get("sex")));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (params.containsKey("telephone")) {
            user.setTelphone(params.get("telephone"));
        }
        if (params.containsKey("studentID")) {
            user.setStudentID(params.get("studentID"));
        }
    }

    @Override
    public void handleSucceed() {
        // With no callback set, nothing below runs, including the copy of login data into
        // UserInfo.
        if (mAccountLoaderCallback == null) {
            return;
        }

        switch (mRequestType) {
            case ACCOUNT_LOADER_REQUEST_TYPE_LOGIN:
                // The reply is copied into the UserInfo held by the account manager before
                // onLoginSucceed, so listeners already see the new data; a null user or reply
                // skips the copy but still reports success.
                UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
                if (user != null && mUserJson != null) {
                    fillUser(user, mUserJson);
                }
                mAccountLoaderCallback.onLoginSucceed();
                break;
            case ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_USER:
                mAccountLoaderCallback.onUserUpdateSucceed(mMessage);
                break;
            case ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_INFO:
                UserInfo account = ManagerFactory.managerFactory().accountManager().getUser();
                if (account != null && mUpdateParams != null) {
                    updateUserFields(account, mUpdateParams);
                }
                mAccountLoaderCallback.onUpdateInfoSuccessed();
                break;
            case ACCOUNT_LOADER_REQUEST_TYPE_TAGS:
                mAccountLoaderCallback.onTagsSuccessed(mTags);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleFail() {
        if (mAccountLoaderCallback == null) {
            return;
        }

        // Every failure passes mMessage, which is null when the server sent no valid message or
        // the reply could not be parsed.
        switch (mRequestType) {
            case ACCOUNT_LOADER_REQUEST_TYPE_LOGIN:
                mAccountLoaderCallback.onLoginFail(mMessage);
                break;
            case ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_USER:
                mAccountLoaderCallback.onUserUpdateFail(mMessage);
                break;
            case ACCOUNT_LOADER_REQUEST_TYPE_UPDATE_INFO:
                mAccountLoaderCallback.onUpdateInfoFailed(mMessage);
                break;
            case ACCOUNT_LOADER_REQUEST_TYPE_TAGS:
                mAccountLoaderCallback.onTagsFail(mMessage);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleDestroy() {
        // Drops only the stored login reply; mMessage, mTags and mUpdateParams are kept.
        mUserJson = null;
    }

}
