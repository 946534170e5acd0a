/*
 * Keeps the signed-in user as a UserInfo, loading it from ACache when constructed and writing it
 * back after login and profile updates. Login goes through an AccountLoader. On success a worker
 * thread asks the backend whether the user exists, creates a chat account unless the backend
 * answers "true", saves the user and then notifies the caller. Profile, info and tag requests also
 * run through AccountLoader instances and report through AccountManagerCallback or
 * AccountUpdateCallback. performLogin and updateUser(params, callback) share one loader and one
 * callback field, so the latest call decides who hears the result, and most getters assume a user
 * is present.
 */
package com.syrarel.leitea.manager;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.loader.AccountLoader;
import com.syrarel.leitea.util.URLConnectionUtil;
import com.syrarel.leitea.util.WebURLConstans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AccountManager {

    /**
     * Current account, or null after reset, after a failed login, or when nothing was cached.
     * Every method here shares it, and other managers read it through getUser.
     */
    public UserInfo user;
    /**
     * Set by each performLogin and updateUser(params, callback) call, so a result from an earlier
     * request is delivered to the newer caller.
     */
    private AccountManagerCallback mAccountManagerCallback;
    /**
     * Loader shared by login and user updates. It is set back to null after a failed login or a
     * finished user update, so the next call builds a fresh one.
     */
    private AccountLoader mAccountLoader;
    private Context mContext;


    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public AccountManager(Context context) {
        mContext = context;
        // Restores the user saved under the UserInfo class's simple name, the same key every save
        // and removal here uses; user stays null if the cache yields nothing.
        user = (UserInfo) ACache.get(mContext).getAsObject(UserInfo.class.getSimpleName());
        if (user == null) {
        }
    }

    public void addClass() {

    }

    /**
     * Logs out locally by clearing the push alias and tags for this user ID, then dropping the
     * in-memory and cached user. user must be non-null, and the push call must come before user is
     * cleared because it reads the user ID.
     */
    public void performReset() {
        JPushInterface.setAliasAndTags(mContext, user.getUserID(), new HashSet<String>());
        user = null;
        ACache.get(mContext).remove(UserInfo.class.getSimpleName());
    }

    /**
     * Starts a login, replacing the current user with a new UserInfo that holds only these
     * credentials. The loader gets the login callback only when it is built, on the first call or
     * after a failed login cleared it. Otherwise the request in flight is cancelled and the
     * existing loader is reused with whatever callback was last set on it.
     */
    public void performLogin(String loginName, String password, AccountManagerCallback callback) {
        mAccountManagerCallback = callback;
        user = new UserInfo();
        user.setLoginName(loginName);
        user.setPassword(password);
        if (mAccountLoader == null) {
            mAccountLoader = new AccountLoader(mContext);
            mAccountLoader.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {
                @Override
                public void onUserUpdateSucceed(String msg) {

                }

                @Override
                public void onUserUpdateFail(String msg) {

                }

                @Override
                public void onLoginSucceed() {
                    // The backend check and chat registration run off the calling thread, so the
                    // caller's onLoginSucceed is invoked on this worker thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String _loginName = user.getUserID();
                                String result = URLConnectionUtil
                                        .doGet(String.format(
                                                "%s/auth/checkUser/%s",
                                                WebURLConstans.BACKEND_SERVICE_HOST,
                                                user.getUserID()));
                                // Any reply other than the exact string "true", including no
                                // reply, counts as a missing chat account, so one is created with
                                // the user ID as the account name.
                                if (result == null || !result.equals("true")) {
                                    EMChatManager.getInstance()
                                            .createAccountOnServer(_loginName,
                                                    "syrarel");
                                }
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            } finally {
                                // Placed in finally so the user is saved and success is reported
                                // whether or not the chat registration throws.
                                updateUser();
                                if (mAccountManagerCallback != null) {
                                    mAccountManagerCallback.onLoginSucceed();
                                }
                            }
                        }
                    }.start();

                }

                @Override
                public void onLoginFail(String error) {
                    // The caller hears of the failure before the cache, the user field and the
                    // loader are cleared. Clearing the loader makes the next performLogin build
                    // one with this callback again.
                    if (mAccountManagerCallback != null) {
                        mAccountManagerCallback.onLoginFail(error);
                    }
                    ACache.get(mContext).remove(UserInfo.class.getSimpleName());
                    user = null;
                    mAccountLoader = null;
                }

                @Override
                public void onUpdateInfoSuccessed() {

                }

                @Override
                public void onUpdateInfoFailed(String error) {

                }

                @Override
                public void onTagsSuccessed(HashSet<String> mTags) {

                }

                @Override
                public void onTagsFail(String error) {

                }
            });
        } else {
            mAccountLoader.cancel();
        }
        mAccountLoader.requestLogin(user.getLoginName(), user.getPassword());
    }

    /**
     * Sends the given fields as a user update, reusing the shared loader without cancelling it,
     * and always replaces the loader's callback. callback must not be null because both results
     * call it without a check, and the loader is dropped after either result.
     */
    public void updateUser(HashMap<String, String> params, AccountManagerCallback callback) {
        mAccountManagerCallback = callback;
        if (mAccountLoader == null) {
            mAccountLoader = new AccountLoader(mContext);
        }
        mAccountLoader.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {
            @Override
            public void onUserUpdateSucceed(String msg) {
                mAccountManagerCallback.onUserUpdateSucceed(msg);
                mAccountLoader = null;
            }

            @Override
            public void onUserUpdateFail(String msg) {
                mAccountManagerCallback.onUserUpdateFail(msg);
                mAccountLoader = null;
            }

            @Override
            public void onLoginSucceed() {

            }

            @Override
            public void onLoginFail(String error) {

            }

            @Override
            public void onUpdateInfoSuccessed() {

            }

            @Override
            public void onUpdateInfoFailed(String error) {

            }

            @Override
            public void onTagsSuccessed(HashSet<String> mTags) {

            }

            @Override
            public void onTagsFail(String error) {

            }
        });
        mAccountLoader.updateUser(params);
    }

    /**
     * Saves the user to ACache on a new thread, removing the old entry first. The user field is
     * read when the thread runs, not when this method is called.
     */
    public void updateUser() {
        new Thread() {
            @Override
            public void run() {
                ACache.get(mContext).remove(UserInfo.class.getSimpleName());
                ACache.get(mContext).put(UserInfo.class.getSimpleName(), user);
            }
        }.start();
    }

    public void cancel() {
        if (mAccountLoader != null) {
            mAccountLoader.cancel();
        }
    }

    /**
     * Returns -1 when there is no user; otherwise it parses the stored ID string, so "42" gives 42
     * and a non-numeric ID throws NumberFormatException.
     */
    public int getUserId() {
        return user == null ? -1 : Integer.parseInt(user.getUserID());
    }

    /**
     * Requires a current user; with user null this throws NullPointerException.
     */
    public String getLoginName() {
        return user.getLoginName();
    }

    public UserInfo getAccount() {
        return user;
    }

    /**
     * Like getLoginName, this needs a non-null user.
     */
    public String getToken() {
        return user.getToken();
    }

    /**
     * Results of login, user update and tag requests; which methods fire depends on the request
     * made.
     */
    public interface AccountManagerCallback {
        void onUserUpdateSucceed(String msg);

        void onUserUpdateFail(String msg);

        void onLoginSucceed();

        void onLoginFail(String error);

        void onTagsSuccessed(Set<String> mTags);

        void onTagsFail(String error);
    }

    public int getOrgID() {
        return 0;
    }

    /**
     * Uses a loader of its own, so it neither cancels nor is cancelled by login or updateUser. On
     * success the caller is told first, then each recognised key present in params is copied into
     * user and the user is cached again. Keys not listed below are not copied locally.
     */
    public void updateUserInfo(final HashMap<String, String> params, final AccountUpdateCallback callback) {
        AccountLoader loader = new AccountLoader(mContext);
        loader.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {

            @Override
            public void onLoginSucceed() {

            }

            @Override
            public void onLoginFail(String error) {

            }

            @Override
            public void onUpdateInfoSuccessed() {
                if (callback != null) {
                    callback.onUpdateInfoSuccessed();
                }
                // A new name is also sent as the chat nickname on a separate thread, which reads
                // the user's name when it runs.
                if (params.containsKey("name")) {
                    user.setName(params.get("name"));
                    new Thread(new Runnable() {
                        public void run() {
                            EMChatManager.getInstance().updateCurrentUserNick(user.getName());
                        }
                    }).start();
                }
                if (params.containsKey("email")) {
                    user.setEmail(params.get("email"));
                }
                if (params.containsKey("sex")) {
                    // sex arrives as a string and is parsed, so "1" becomes 1. A non-numeric value
                    // throws here, after the caller has already been told of success.
                    int sex = Integer.valueOf(params.get("sex"));
                    user.setSex(sex);
                }
                if (params.containsKey("telephone")) {
                    user.setTelphone(params.get("telephone"));
                }
                if (params.containsKey("studentID")) {
                    user.setStudentID(params.get("studentID"));
                }
                ACache.get(mContext).put(UserInfo.class.getSimpleName(), user);
            }

            @Override
            public void onUpdateInfoFailed(String error) {
                if (callback != null) {
                    callback.onUpdateInfoFailed(error);
                }
            }

            public void onUpdatePwdSuccessed() {

            }

            public void onUpdatePwdFailed(String error) {

            }

            @Override
            public void onUserUpdateSucceed(String msg) {

            }

            @Override
            public void onUserUpdateFail(String msg) {

            }

            @Override
            public void onTagsSuccessed(HashSet<String> mTags) {

            }

            @Override
            public void onTagsFail(String error) {

            }
        });
        loader.updateUserInfo(params);
    }

    /**
     * Fetches push tags with a new loader given the user's ID, parsed as an int, and the token, so
     * a user must exist when this is called. The tags are stored on user only if it still exists
     * when the answer arrives, then passed to callback when one was given.
     */
    public void getAccountTags(final AccountManagerCallback callback) {
        AccountLoader tagsLoader = new AccountLoader(mContext);
        tagsLoader.setUserID(Integer.parseInt(user.getUserID()));
        tagsLoader.setToken(user.getToken());
        tagsLoader.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {

            @Override
            public void onLoginSucceed() {

            }

            @Override
            public void onLoginFail(String error) {

            }

            @Override
            public void onUpdateInfoSuccessed() {

            }

            @Override
            public void onUpdateInfoFailed(String error) {

            }

            @Override
            public void onTagsSuccessed(HashSet<String> mTags) {
                if (user != null) {
                    user.setPushTags(mTags);
                }
                if (callback != null) {
                    callback.onTagsSuccessed(mTags);
                }
            }

            @Override
            public void onTagsFail(String error) {
                if (callback != null) {
                    callback.onTagsFail(error);
                }
            }

            @Override
            public void onUserUpdateSucceed(String msg) {

            }

            @Override
            public void onUserUpdateFail(String msg) {

            }
        });
        tagsLoader.requestTags();
    }

    /**
     * Results of updateUserInfo; this class calls only the info pair.
     */
    public interface AccountUpdateCallback {
        void onUpdateInfoSuccessed();

        void onUpdateInfoFailed(String error);

        void onUpdatePwdSuccessed();

        void onUpdatePwdFailed(String error);
    }
}
