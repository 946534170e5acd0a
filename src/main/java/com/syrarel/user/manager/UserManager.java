/*
 * Gives callers one place to ask a UserLoader for a single user, a class's users, a class's users
 * as a map, or a user by username, reporting results through the Callback or UsersMapCallback
 * interfaces. requestUser and requestUsers share one lazily built loader and the mCallback field.
 * Each wraps mCallback in a UserCallback adapter that forwards only the results of its own
 * request. queryClassUsers and queryUserByUsername build a fresh loader on every call.
 */
package com.syrarel.user.manager;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.table.UserInfo;
import com.syrarel.user.loader.UserLoader;
import com.syrarel.user.loader.UserLoader.ClassUserMapCallback;
import com.syrarel.user.loader.UserLoader.UserCallback;

import java.util.HashMap;
import java.util.List;

public class UserManager {
	private Context mContext;
	/**
	 * Built on the first requestUser or requestUsers call and reused. It stays null if
	 * construction throws, so the next request tries again.
	 */
	private UserLoader mLoader;
	/**
	 * Overwritten by every request. The adapters read it when the loader answers, so a reply goes
	 * to whichever callback was set most recently.
	 */
	private Callback mCallback;

	public interface Callback {
		public void onDbException(DbException e);

		public void onRequestUserSuccessed(UserInfo userInfo);

		public void onRequestUserFailed();

		public void onRequestUsersSuccessed(List<UserInfo> userInfoList);

		public void onRequestUsersFailed();
	}

	public UserManager(Context context) {
		mContext = context;
	}

	public void requestUser(int userId, Callback callback) {
		mCallback = callback;
		// On a DbException the caller hears of it through onDbException and no request is made.
		if (mLoader == null) {
			try {
				mLoader = new UserLoader(mContext);
			} catch (DbException e) {
				mCallback.onDbException(e);
				return;
			}
		}

		// Replaces any adapter set by an earlier call. The list methods are empty because this
		// request only yields a single user.
		mLoader.setCallback(new UserCallback() {
			@Override
			public void onRequestUserSuccessed(UserInfo userInfo) {
				mCallback.onRequestUserSuccessed(userInfo);
			}

			@Override
			public void onRequestUserFailed() {
				mCallback.onRequestUserFailed();
			}

			@Override
			public void onRequestUsersSuccessed(List<UserInfo> userInfoList) {
			}

			@Override
			public void onRequestUsersFailed() {
			}
		});
		// The id has to be set before requestUser so the loader uses it.
		mLoader.setUserId(userId);
		mLoader.requestUser();
	}

	public void requestUsers(int classId, Callback callback) {
		mCallback = callback;
		if (mLoader == null) {
			try {
				mLoader = new UserLoader(mContext);
			} catch (DbException e) {
				mCallback.onDbException(e);
				return;
			}
		}

		mLoader.setCallback(new UserCallback() {
			@Override
			public void onRequestUserSuccessed(UserInfo userInfo) {
			}

			@Override
			public void onRequestUserFailed() {
			}

			@Override
			public void onRequestUsersSuccessed(List<UserInfo> userInfoList) {
				mCallback.onRequestUsersSuccessed(userInfoList);
			}

			@Override
			public void onRequestUsersFailed() {
				mCallback.onRequestUsersFailed();
			}
		});
		// Same ordering as requestUser: the class id goes in before requestUsers.
		mLoader.setClassId(classId);
		mLoader.requestUsers();
	}

	public void queryClassUsers(int classId,
			final UsersMapCallback callback) {
		try {
			// This loader is local to the call and is never stored in mLoader.
			UserLoader loader = new UserLoader(mContext);
			loader.queryUsers(classId, new ClassUserMapCallback() {
				
				@Override
				public void onGetUsersMapSuccessed(
						HashMap<Integer, List<UserInfo>> usersMap) {
					callback.onGetUsersMapSuccessed(usersMap);
				}
			});
		} catch (DbException e) {
			// Failure is only printed here, and the callback is never told.
			e.printStackTrace();
		}
	}
	
	public void queryUserByUsername(String username, Callback callback) {
		try {
			UserLoader loader = new UserLoader(mContext);
			// A final copy lets the anonymous adapter below capture the parameter.
			final Callback cb = callback;
			
			UserInfo userInfo = loader.findUserByUserName(username);
			// No local match, so the loader's requestUserByUserName is asked instead, with results
			// forwarded to cb.
			if (userInfo == null) {
				loader.setCallback(new UserCallback() {
					
					@Override
					public void onRequestUsersSuccessed(List<UserInfo> userInfoList) {
						
					}
					
					@Override
					public void onRequestUsersFailed() {
						
					}
					
					@Override
					public void onRequestUserSuccessed(UserInfo userInfo) {
						cb.onRequestUserSuccessed(userInfo);
					}
					
					@Override
					public void onRequestUserFailed() {
						cb.onRequestUserFailed();
					}
				});
				loader.requestUserByUserName(username);
			} else {
				callback.onRequestUserSuccessed(userInfo);
			}
		} catch (DbException e) {
			e.printStackTrace();
			callback.onDbException(e);
		}
	}

	public interface UsersMapCallback {
		public void onGetUsersMapSuccessed(
				HashMap<Integer, List<UserInfo>> usersMap);
	}
	
	
}
