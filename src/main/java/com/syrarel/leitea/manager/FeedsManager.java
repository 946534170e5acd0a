/*
 * Sends app upgrade checks and user feedback through a FeedsLoader and reports through
 * FeedsUpgradeCallback or FeedsFeedbackCallback. Each request drops the previous loader reference
 * and builds a new loader with the current account's token and user ID. It then attaches a
 * callback that handles only its own kind of result and starts the request. After passing a result
 * on, that callback clears the loader field.
 */
package com.syrarel.leitea.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.leitea.loader.FeedsLoader;

import org.json.JSONObject;

public class FeedsManager {

    private Context mContext;
    /**
     * Both requests share this field, and each call replaces it without cancelling the old loader.
     */
    private FeedsLoader mFeedsUpgradeLoader;
    private FeedsUpgradeCallback mFeedsUpgradeCallback;
    private FeedsFeedbackCallback mCallback;

    public FeedsManager(Context context) {
        mContext = context;
    }

    /**
     * The field is cleared just before the null check, so a new loader is built on every call, and
     * a current user must exist in AccountManager. This loader clears the field only when a
     * callback was given, because the clearing sits inside the callback's null check.
     */
    public void requestUpgrade(FeedsUpgradeCallback callback) {
        mFeedsUpgradeCallback = callback;

        mFeedsUpgradeLoader = null;
        if (mFeedsUpgradeLoader == null) {
            mFeedsUpgradeLoader = new FeedsLoader(mContext);
            AccountManager accountManager = ManagerFactory.managerFactory()
                    .accountManager();
            mFeedsUpgradeLoader.setToken(accountManager.getUser().getToken());
            mFeedsUpgradeLoader.setUserId(accountManager.getUser().getUserID());
            mFeedsUpgradeLoader
                    .setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {

                        @Override
                        public void onUpgradeSucceed(JSONObject versionMap) {
                            if (mFeedsUpgradeCallback != null) {
                                mFeedsUpgradeCallback.onUpgradeSucceed(versionMap);
                                mFeedsUpgradeLoader = null;
                            }
                        }

                        @Override
                        public void onUpgradeFail(String error) {
                            if (mFeedsUpgradeCallback != null) {
                                mFeedsUpgradeCallback.onUpgradeFail(error);
                                mFeedsUpgradeLoader = null;
                            }
                        }

                        @Override
                        public void onFeedbackSucceed() {

                        }

                        @Override
                        public void onFeedbackFail(String error) {

                        }
                    });
        }
        mFeedsUpgradeLoader.requestUpgrade();
    }

    /**
     * Like requestUpgrade, this always builds a new loader. callback is kept in mCallback and
     * called without a null check, so it must not be null; content goes to the loader unchanged.
     */
    public void sendFeedback(final FeedsFeedbackCallback callback, String content) {
        mCallback = callback;
        mFeedsUpgradeLoader = null;
        if (mFeedsUpgradeLoader == null) {
            mFeedsUpgradeLoader = new FeedsLoader(mContext);
            AccountManager accountManager = ManagerFactory.managerFactory()
                    .accountManager();
            mFeedsUpgradeLoader.setToken(accountManager.getUser().getToken());
            mFeedsUpgradeLoader.setUserId(accountManager.getUser().getUserID());
            mFeedsUpgradeLoader
                    .setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {

                        @Override
                        public void onUpgradeSucceed(JSONObject versionMap) {
                        }

                        @Override
                        public void onUpgradeFail(String error) {
                        }

                        @Override
                        public void onFeedbackSucceed() {
                            mCallback.onFeedbackSucceed();
                            mFeedsUpgradeLoader = null;
                        }

                        @Override
                        public void onFeedbackFail(String error) {
                            mCallback.onFeedbackFail(error);
                            mFeedsUpgradeLoader = null;
                        }
                    });
        }
        mFeedsUpgradeLoader.requestFeedback(content);
    }

    class FeedbackDatabaseHelp extends SQLiteOpenHelper {

        public FeedbackDatabaseHelp(Context context, String name,
                                    SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Receives the server's version data as a JSONObject, or an error message.
     */
    public interface FeedsUpgradeCallback {
        void onUpgradeSucceed(JSONObject versionMap);

        void onUpgradeFail(String error);
    }

    /**
     * Outcome of sendFeedback.
     */
    public interface FeedsFeedbackCallback {
        void onFeedbackSucceed();

        void onFeedbackFail(String error);
    }


}
