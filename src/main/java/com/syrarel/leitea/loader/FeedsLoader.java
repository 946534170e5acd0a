/*
 * Sends user feedback to the service and checks for an app upgrade, then reports back through
 * FeedsLoaderCallback. Each request method stores a type code and a URL and starts a GET or POST
 * through BaseLoader. handleResponse parses only the upgrade response, into mVersionMap.
 * handleSucceed and handleFail use the stored type to choose a callback, and only the feedback and
 * upgrade types have callbacks.
 */
package com.syrarel.leitea.loader;

import android.content.Context;

import org.json.JSONObject;

public class FeedsLoader extends BaseLoader {
    private static final String FEEDBACK_REQUEST_FORMAT = "%s/feeds/feedback?role=8";
    private static final String FEEDBACK_REQUEST_BY_USERID_FORMAT = "%s/feeds/%s?role=8";
    private static final String FEEDBACK_REQUEST_BY_USERID_AND_TIME_FORMAT = "%s/feeds/%s/%s?role=8";
    private static final String UPGRADE_REQUEST_FORMAT = "%s/feeds/checkupdate?role=8";
    /**
     * These codes are stored in mFeedsLoaderRequestType so the handlers can tell which request the
     * response belongs to.
     */
    private static final int FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST = 1;
    private static final int FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST = 2;
    private static final int FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID = 3;
    private static final int FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME = 4;

    private FeedsLoaderCallback mFeedsLoaderCallback;
    private String mUserId;
    private int mFeedsLoaderRequestType;
    private String mVersionCode;
    private String mVersionName;
    private String mVersionUrl;
    /**
     * Holds the parsed upgrade response. It is null until a parse succeeds.
     */
    private JSONObject mVersionMap;

    private String mVersionDesc;
    private String mVersionTime;
    private boolean mIsForce;

    public interface FeedsLoaderCallback {
        public void onFeedbackSucceed();

        public void onFeedbackFail(String message);

        public void onUpgradeSucceed(JSONObject map);

        public void onUpgradeFail(String message);
    }

    public FeedsLoader(Context context) {
        super(context);
    }

    public void setFeedsLoaderCallback(FeedsLoaderCallback feedsLoaderCallback) {
        mFeedsLoaderCallback = feedsLoaderCallback;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void requestFeedback(String content) {
        setUrl(String.format(FEEDBACK_REQUEST_FORMAT, SERVICE_HOST));

        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST;

        JSONObject obj = new JSONObject();

        try {
            // The installed versionName string is sent under the key "versionCode". If the package
            // lookup throws, none of the puts run, so "{}" is posted.
            String versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            obj.put("userid", mUserId);
            obj.put("content", content);
            obj.put("versionCode", versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonText = obj.toString();

        executePost(jsonText);
    }

    public void requestFeedbackByUserIdAndTime(String time) {
        // The formatted URL is trimmed and its spaces become %20, so a time of "a b" turns into
        // "a%20b".
        setUrl(String.format(FEEDBACK_REQUEST_BY_USERID_AND_TIME_FORMAT, SERVICE_HOST, mUserId, time).trim().replaceAll(" ", "%20"));
        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME;

        executeGet();
    }

    public void requestFeedbackByUserId() {
        setUrl(String.format(FEEDBACK_REQUEST_BY_USERID_FORMAT, SERVICE_HOST, mUserId));
        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID;

        executeGet();
    }

    public void requestUpgrade() {
        // The old version data is cleared so that a failed or empty response cannot report a stale
        // map.
        mVersionMap = null;
        setUrl(String.format(UPGRADE_REQUEST_FORMAT, SERVICE_HOST));
        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST;
        mVersionCode = null;
        mVersionName = null;
        mVersionUrl = null;
        executeGet();
    }

    @Override
    public boolean handleResponse(String result) {
        boolean bstate = true;
        // A null or empty response skips all parsing and still returns true. For the upgrade type,
        // mVersionMap then stays null.
        if (result != null && result.length() > 0) {
            if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST) {

            } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
                try {
                    // A body that is not valid JSON returns false and leaves mVersionMap null.
                    mVersionMap = new JSONObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    bstate = false;
                }
            } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID) {

            } else if (FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME == mFeedsLoaderRequestType) {

            }

        }

        return bstate;
    }

    @Override
    public void handleSucceed() {
        if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST) {
            if (mFeedsLoaderCallback != null) {
                mFeedsLoaderCallback.onFeedbackSucceed();
            }
        } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
            if (mFeedsLoaderCallback != null) {
                // A null map, for example after an empty response, is reported through
                // onUpgradeFail.
                if (mVersionMap != null) {
                    mFeedsLoaderCallback.onUpgradeSucceed(mVersionMap);
                } else {
                    mFeedsLoaderCallback.onUpgradeFail(null);
                }
            }
        } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID) {
            // The by-user-id types have no callback methods, so success is not reported for them.
            if (mFeedsLoaderCallback != null) {

            }
        } else if (FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME == mFeedsLoaderRequestType) {
            if (mFeedsLoaderCallback != null) {

            }
        }
    }

    @Override
    public void handleFail() {
        // Failures are reported only for feedback and upgrade requests.
        if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST) {
            if (mFeedsLoaderCallback != null) {
                mFeedsLoaderCallback.onFeedbackFail(null);
            }
        } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
            if (mFeedsLoaderCallback != null) {
                mFeedsLoaderCallback.onUpgradeFail(null);
            }
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleDestroy() {

    }

}
